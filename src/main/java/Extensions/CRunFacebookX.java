/*
 * Connects a runtime view object to the Facebook SDK. It shows the signed-in user's profile
 * picture in an ImageView, opens and closes the SDK session, asks for permissions, posts to the
 * feed, photos and videos, sends request dialogs and reads two friend lists. The runtime calls
 * action, condition and expression with a number, and each switch dispatches to one private
 * method. Actions start asynchronous requests. Their callbacks store results in userdata,
 * facebookdata and the friend arrays, record the last error text in fbError, and report back with
 * ho.pushEvent. createRunView must run first, because it builds the data holders, the picture
 * view, the session tracker and the session that later calls use.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.Log;
import Runtime.MMFRuntime;

import Services.CBinaryFile;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;
import com.facebook.internal.SessionTracker;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one view handed to setView is the profile ImageView, so the image actions move, resize,
 * crop, show and hide that view. The object holds one session, one set of post data and one saved
 * credential bundle at a time.
 */
public class CRunFacebookX extends CRunViewExtension
{
	public int androidapi = 0;
	 
	/*  Data of the pending post or request */
	class FacebookData 
	{

		/**
		 * Each field stays null unless the matching action parameter was non-empty, and the post
		 * builders add a request parameter only for non-null fields.
		 */
		public String FBMessage      	=  null;
		public String FBName     		=  null;
		public String FBLink     		=  null;
		public String FBCaption  		=  null;
		public String FBDescription  	=  null;
		public String FBPicture     	=  null;
		public String FBVideo     		=  null;
		public String FBTo     			=  null;
		public String FBSuggested     	=  null;
		/**
		 * After convertTag this holds JSON tag objects rather than bare ids, and it is sent as the
		 * "tags" array of photo and video posts.
		 */
		public String [] FBTagList 		=  null;
		/**
		 * Stays -1 while nothing is pending. The post builders set 0 for a message, 1 for a link,
		 * 2 for a picture and 3 for a video, and the shared request callback picks its success
		 * event from this value.
		 */
		public int nType     			=  -1;
		
		/**
		 * Splits a comma-separated id list and rewrites each entry in place as a tag object at
		 * position 0,0. Ids are not trimmed, so a space after a comma stays part of the next id.
		 */
		void convertTag(String inlist)
		{
			if(inlist != null)
			{
				FBTagList = inlist.split(",");
			}
			
			// Turn each id into a Graph API tag object
			for(int i=0;i<FBTagList.length;i++)
			{
				// Example: "12,34" becomes the two entries { "id" : "12","x":0,"y":0} and { "id" :
				// "34","x":0,"y":0}.
				FBTagList[i] = "{ \"id\" : \""+FBTagList[i]+"\",\"x\":0,\"y\":0}";
			}
		}
		
		/**
		 * Every post action calls this before it fills in its own parameters, so no value from an
		 * earlier post reaches the next request; nType also returns to -1.
		 */
		void clear()
		{
			FBMessage      	=  null;
			FBName   		=  null;
			FBLink     		=  null;
			FBCaption  		=  null;
			FBDescription  	=  null;
			FBPicture     	=  null;
			FBVideo   		=  null;
			FBTagList 		=  null;
			FBTo     		=  null;
			FBSuggested     =  null;
			nType     		=  -1;
		}
		
	}
	
	/**
	 * Filled by getUserData from the /me request and read by the user expressions; user_pic is
	 * created once in createRunView and becomes the object's view.
	 */
	class UserData 
	{

		public String user_name      	=  null;
		public ImageView user_pic      	=  null;
		public String FBToken      		=  null;
		public String FBUserID     		=  null;
		public String FBFirstName     	=  null;
		public String FBLastName  		=  null;
		public String FBUserName     	=  null;
		public String FBURL 			=  null;
		public String FBWebsite   		=  null;
		public String FBBirthday   		=  null;
		public String FBLocation   		=  null;
		public String FBLoc_ID     		=  null;
		public String FBGender    		=  null;
		public String FBemail    		=  null;
		public float FBTimezone    		=  0;
		
		/**
		 * Leaves user_name and user_pic as they are, so the view survives a reset.
		 */
		void clear()
		{
			FBToken    		=  null;
			FBUserID   		=  null;
			FBFirstName   	=  null;
			FBLastName  	=  null;
			FBUserName   	=  null;
			FBURL			=  null;
			FBWebsite 		=  null;
			FBBirthday 		=  null;
			FBLocation 		=  null;
			FBLoc_ID   		=  null;
			FBGender   		=  null;
			FBemail   		=  null;
			FBTimezone    	=  0;
		
		}
	}
	
	

	private String[] tmpTags;
	/**
	 * Set after the first login event and not cleared by FacebookLogout, so only the first opened
	 * state seen by this object pushes LOGIN_RESULT_CODE.
	 */
	private boolean once;
	private UserData userdata = null;
	private FacebookData facebookdata	= null;
	/**
	 * True between a permission request in askPermissions and the next opened state, which
	 * onSessionStateChange then reports as granted or refused instead of as a login.
	 */
	private boolean pendingPublishReauthorization = false;
	/**
	 * Default permission list. actSetPerm replaces it, and askPermissions requests whatever part
	 * of it the session does not yet hold.
	 */
	private List<String> PERMISSIONS = Arrays.asList("publish_actions", "read_stream", "user_photos", "user_friends","user_videos","user_birthday","user_location","email");
	private Session session;
	/**
	 * Starts as an empty bundle, so loadcredentials before any savecredentials restores from a
	 * bundle with nothing in it.
	 */
	private Bundle savedCredentials = new Bundle();
	/**
	 * Tracks the show and hide actions so continueRunObject redraws the picture only while it is
	 * visible.
	 */
	private Boolean bVisible;
	private AppEventsLogger logger;
	
	//Data List
	private String[][] friendTaglist = null;
	/**
	 * Always equals the row count of friendTaglist after a successful read, and stays 0 before
	 * one.
	 */
	private int   friendTagQty=0;
	
	private String[][] friendApplist = null;
	/**
	 * Row count of friendApplist, set together with it in the friends callback.
	 */
	private int   friendAppQty=0;


	//EventsPush
	static final int LOGIN_RESULT_CODE = 0;
	/**
	 * The event codes share numbers with the condition constants below, so pushing
	 * LOGIN_RESULT_CODE (0) fires CNDLOGINOK, GETUSER_RESULT_CODE (4) fires CNDUSERLOGIN,
	 * GETFRIENDLIST_RESULT_CODE (5) fires CNDREADF, and POSTMSG through POSTVID (6 to 9) fire
	 * CNDPOSTM through CNDPOSTV. Errors push CNDERROR directly.
	 */
	static final int LOGOUT_RESULT_CODE = 1;
	static final int READ_PERMS_RESULT_CODE = 2;
	static final int PUBLISH_PERMS_RESULT_CODE = 3;
	static final int GETUSER_RESULT_CODE = 4;
	static final int GETFRIENDLIST_RESULT_CODE = 5;
	static final int POSTMSG_RESULT_CODE = 6;
	static final int POSTLNK_RESULT_CODE = 7;
	static final int POSTPIC_RESULT_CODE = 8;
	static final int POSTVID_RESULT_CODE = 9;
	static final int SAVECRED_CODE = 10;
	static final int LOADCRED_CODE = 11;
	static final int PICK_PHOTO_RESULT_CODE = 12;
	static final int START_CODE = 18;
	static final int FINISH_CODE = 19;

	// Conditions
		public static final int CNDLOGINOK						=	0;
		public static final int CNDLOGOUT						=	1;
		public static final int CNDPERMISSIONOK					=	2;
		public static final int CNDPERMISSIONNOT				=	3;
		public static final int CNDUSERLOGIN					= 	4;
		public static final int CNDREADF						=	5;
		public static final int CNDPOSTM						=	6;
		public static final int CNDPOSTL						=	7;
		public static final int CNDPOSTI						=	8;
		public static final int CNDPOSTV						=	9;
		public static final int CNDERROR						=	10;
		public static final int CNDREADAF						=	11;
		
		/**
		 * One past the highest condition number (11), returned by getNumberOfConditions as the
		 * condition count.
		 */
		public static final int CND_LAST						= 	12;
		
	// Actions	
		public static final int ACTSETAPPID						=	0;
		public static final int ACTSETPERM						=	1;
		public static final int ACTDOLOGIN						=	2;
		public static final int ACTDOLOGOUT						=	3;
		public static final int ACTSETIMGPOS					=	4;
		public static final int ACTSETIMGSIZE					=	5;
		public static final int ACTSETIMGCROPPED				=	6;
		public static final int ACTSETIMGSHOW					=	7;
		public static final int ACTSETIMGHIDE					=	8;
		public static final int ACTPOSTMESSAGE					=	9;
		public static final int ACTPOSTLINK						=	10;
		public static final int ACTPOSTIMAGE					=	11;
		public static final int ACTPOSTVIDEO					=	12;
		public static final int ACTREADFRIENDS					=	13;
		public static final int ACTSAVECREDENTIALS				=	14;
		public static final int ACTLOADCREDENTIALS				=	15;
		public static final int ACTREADAPPFRIENDS				=	16;
		public static final int ACTMSGTO						=	17;
		public static final int ACTMSGSUGG						=	18;
		
	// Expressions
		public static final int EXPLASTERROR					= 	0;
		public static final int EXPAPPID						=	1;
		public static final int EXPUSERID						= 	2;
		public static final int EXPUSERFIRSTNAME				= 	3;
		public static final int EXPUSERLASTNAME					= 	4;
		public static final int EXPUSERNAME					 	= 	5;
		public static final int EXPUSERLINK					 	= 	6;
		public static final int EXPUSEREMAIL				 	= 	7;
		public static final int EXPUSERWEBSITE					= 	8;
		public static final int EXPUSERBIRTHDAY				 	= 	9;
		public static final int EXPUSERGENDER				 	= 	10;
		public static final int EXPUSERLOCATION				 	= 	11;
		public static final int EXPUSERTIMEZONE				 	= 	12;
		public static final int EXPFINDUSERID				 	= 	13;
		public static final int EXPGETTAGFRIENDQTY			 	= 	14;
		public static final int EXPGETTAGFRIENDNAME			 	= 	15;	
		public static final int EXPGETTAGFRIENDID			 	= 	16;
		public static final int EXPGETAPPFRIENDQTY			 	= 	17;
		public static final int EXPGETAPPFRIENDNAME			 	= 	18;	
		public static final int EXPGETAPPFRIENDID			 	= 	19;
		public static final int EXPGETKEYHASH				 	= 	20;
		
	/**
	 * Shared result object. Each expression that returns it overwrites the value handed out by the
	 * previous such call.
	 */
	private CValue expRet = new CValue(0);
	/**
	 * Read from the object data in createRunView and replaceable by actSetAppID. It is used only
	 * when a new session is built and when app events are activated.
	 */
	private String App_id = null;
	/**
	 * Set when a session opens and cleared by logout only once the session reports closed.
	 */
	private Boolean isLogin = false;
	private String user_name = null;
	/**
	 * Last error text for expLastError. Every failure path sets it before or after pushing
	 * CNDERROR, and successful friend and post results set it back to "".
	 */
	private String fbError;
	/**
	 * Built in createRunView with statusCallback; signInToFacebook asks it for the current session
	 * before building a new one.
	 */
	private SessionTracker mSessionTracker; 



	/**
	 * Linear search of the tag-friend rows for an exact, case-sensitive name match. With duplicate
	 * names the first row's id wins. An unloaded list or no match gives "".
	 */
	private String GetTagFriendID(String name)
	{   
		if(friendTaglist == null)
			return "";
		for(int i=0;i<friendTaglist.length;i++)
        {
			// Rows are [id, name], so column 1 is compared and column 0 returned; for example the
			// name "Ann" in row {"77","Ann"} yields "77".
			if(name.contentEquals(friendTaglist[i][1]))
			{	
					return friendTaglist[i][0];
			}
        }
		return "";
	}
	
	/**
	 * Same search as GetTagFriendID but over the rows loaded by GetAppFriendsList.
	 */
	private String GetAppFriendID(String name)
	{   
		if(friendApplist == null)
			return "";
		for(int i=0;i<friendApplist.length;i++)
        {
			if(name.contentEquals(friendApplist[i][1]))
			{
					return friendApplist[i][0];
			}
        }
		return "";
	}
	
	
	/**
	 * Shows the blank placeholder at once, then downloads the large profile picture on a new
	 * thread and swaps it in. The placeholder therefore stays visible when ID is null or while the
	 * download runs.
	 */
	private void getUserImage(final ImageView userpicture, final String ID)
	{
		if( userpicture != null)
		{
			userpicture.setImageResource(MMFRuntime.inst.getResourceID("drawable/picture_blank_user"));
			if(ID!=null)
			{
				try
				{
					// Only the user id varies in the URL; type=large selects the size.
					final String url = "http://graph.facebook.com/"+ID+"/picture?type=large";
					Thread t = new Thread(new Runnable() {
						@Override
						public void run()
						{
							// XHttpRequest blocks on the network, which is why it runs on this
							// worker thread and not on the UI thread.
							final Bitmap bitmap = BitmapFactory.decodeStream(XHttpRequest( url ));
						    // ImageView may only be changed on the UI thread, so the decoded
						    // bitmap is handed back through runOnUiThread.
						    MMFRuntime.inst.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									userpicture.setImageBitmap(bitmap);
							     }
							});
						}
					});
					t.start();
				}
				catch(Exception e)
				{
				   e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Fills userdata asynchronously from the /me request. gender, email and timezone are read from
	 * the raw map; an absent gender or email becomes "" and an absent timezone 0. When there is no
	 * location, both location fields become "" rather than null.
	 */
	private void getUserData()
	{
		// The request runs asynchronously; the callback fills userdata later, so user expressions
		// read null or old values until GETUSER_RESULT_CODE is pushed.
		Request.newMeRequest(session, new Request.GraphUserCallback() 
		{
			@Override
			public void onCompleted(GraphUser user, Response response) 
			{
			   if (user != null) 
			   {
				   Log.Log("user: "+user.getId()+" "+user.getName()+" "+user.getInnerJSONObject());
				   
				   // The display name is stored both here and in FBUserName, and both are read
				   // from the same getName call.
				   userdata.user_name = user.getName();

				   userdata.FBUserID = user.getId();
				   userdata.FBUserName = user.getName();
				   userdata.FBFirstName = user.getFirstName();
				   userdata.FBLastName = user.getLastName();
				   // Website and profile URL both come from getLink, so the two expressions return
				   // the same text.
				   userdata.FBWebsite = user.getLink();
				   userdata.FBURL = user.getLink();
				   userdata.FBGender = user.asMap().get("gender") != null ? user.asMap().get("gender").toString() : "";
				   userdata.FBemail = user.asMap().get("email") != null ? user.asMap().get("email").toString() : "";
				   // The timezone arrives as a number in the raw map and is parsed from its text
				   // form; for example "2" gives 2.0 and "-5.5" gives -5.5.
				   userdata.FBTimezone = user.asMap().get("timezone") != null ? Float.valueOf(user.asMap().get("timezone").toString()) : 0;
				   userdata.FBBirthday = user.getBirthday();
				   if(user.getLocation()!=null)
	        	   {
	        		   userdata.FBLocation = user.getLocation().getName();	
	        		   userdata.FBLoc_ID = user.getLocation().getId();
	        	   }
	        	   else
	        	   {
	        		   userdata.FBLocation = "";
	        		   userdata.FBLoc_ID ="";
	        	   }

				   // The picture download is started before the event is pushed, so the event can
				   // fire before the image appears.
				   getUserImage(userdata.user_pic, user.getId());
				   ho.pushEvent(GETUSER_RESULT_CODE,0);
				} 
				else 
				{
				   // fbError is left unchanged here.
				   ho.pushEvent(CNDERROR, 0);
				}
			}
		}).executeAsync();
	}

	/**
	 * Performs a blocking HTTP GET and returns the response body as a live stream, or null when a
	 * client, I/O, URI or null-pointer exception is caught. The caller must read and close the
	 * stream, and must call from a worker thread because Android forbids network access on the
	 * main thread.
	 */
	public static InputStream XHttpRequest(String strUrl)
	{
	    try {
	        DefaultHttpClient httpClient = new DefaultHttpClient();
	        HttpGet request = new HttpGet();
	        request.setURI(new URI(strUrl));
	        HttpResponse response = httpClient.execute(request);

	        HttpEntity entity = response.getEntity();
	        // The content stream still reads from the open connection, so it is returned unread.
	        return entity.getContent();
	      } 
		catch (ClientProtocolException e) 
	      {
	      	e.printStackTrace();
	      } 
		catch (IOException e) 
	      {
	        e.printStackTrace();
	      } 
		catch (URISyntaxException e) 
	      {
	    	e.printStackTrace();
	      }
		catch (NullPointerException e) 
	      {
	          e.printStackTrace();
	      }
	    return null;
	}

	/**
	 * Returns true only when every element of subset is in superset, so an empty subset always
	 * passes; for example [email] against [public_profile,email] is true, and [email,user_friends]
	 * against the same set is false.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) 
	{
		for (String string : subset) 
		{
			if (!superset.contains(string)) 
			{
				return false;
		    }
	    }
		return true;
	}

	/**
	 * Reached only through statusCallback when no exception came with the change. An opened state
	 * means either a permission answer (when a request is pending) or a login, and a closed state
	 * means an error.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) 
	{ 
	 	if (state.isOpened())
	 	{
	 		if (pendingPublishReauthorization)
		 	{
		 		// OPENED_TOKEN_UPDATED follows a change to the token's permissions. Any other
		 		// opened state while a request is pending counts as a refusal, and the pending
		 		// flag stays set for the next change.
		 		if (state.equals(SessionState.OPENED_TOKEN_UPDATED))
	            {
				     pendingPublishReauthorization = false;
				     ho.pushEvent(CNDPERMISSIONOK,0);
	            }
	            else
	            {
	            	ho.pushEvent(CNDPERMISSIONNOT,0);
	            }
			}
			else
		 	{
				// User data is fetched again on every opened state outside a permission request,
				// but the login event itself is guarded by once.
				getUserData();
				isLogin = true;
				if (isLogin && !once)
				{
					ho.pushEvent(LOGIN_RESULT_CODE,0);
					once = true;
				}
			}
		} 
	 	else if (state.isClosed()) 
		{
			// Every closed state ends up here, so a closed session always surfaces as CNDERROR
			// with this text.
			fbError = "Session is Close";
			ho.pushEvent(CNDERROR, 0);
		}
	}

	/**
	 * Shared by the session tracker, the open request and restoreSession. An exception shows a
	 * dialog, blanks the picture and raises the error event. Otherwise the state change is handled
	 * as usual.
	 */
	private Session.StatusCallback statusCallback = new Session.StatusCallback() 
	{
		public void call(Session session, SessionState state, Exception exception) 
		{
			if(exception != null) 
			{
			    // The exception text is shown to the user in a dialog and also kept in fbError for
			    // the error expression.
			    new AlertDialog.Builder(ho.getControlsContext()).
			    setMessage(exception.getMessage()).
			    setPositiveButton("OK", null).show();
				userdata.user_pic.setImageResource(MMFRuntime.inst.getResourceID("drawable/picture_blank_user"));
				fbError = exception.getMessage();
			    ho.pushEvent(CNDERROR, 0);
			}
			else
			{
				onSessionStateChange(session, state, exception);
			}
		}
	};


	/**
	 * Requests the whole PERMISSIONS list as publish permissions, but only when the open session
	 * lacks at least one entry. If all are already granted, nothing is requested and no event is
	 * pushed. Without an open session it reports "No Session".
	 */
	private void askPermissions() 
	{
		if (session != null && session.isOpened()) 
		{
				List<String> permissions = session.getPermissions();
				
				if (!isSubsetOf(PERMISSIONS, permissions)) 
				{
					// Set before the request so the state change that answers it is routed to the
					// permission events rather than treated as a new login.
					pendingPublishReauthorization = true;
					Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(MMFRuntime.inst,PERMISSIONS);
					session.requestNewPublishPermissions(newPermissionsRequest);
				}
		}
		else
		{
			fbError = "No Session";
			ho.pushEvent(CNDERROR, 0);
		}
    }
	
	/**
	 * Reuses the tracker's session unless it is missing or closed, in which case a fresh session
	 * for App_id becomes the active one. An unopened session is then opened for reading, and the
	 * outcome arrives through statusCallback.
	 */
	private void signInToFacebook()
	{
		session = mSessionTracker.getSession();
	    if (session == null || session.getState().isClosed()) 
	    {
	    	// Detaches the closed session from the tracker before the replacement is built.
	    	mSessionTracker.setSession(null);
	    	Session lsession = new Session.Builder(MMFRuntime.inst.getApplicationContext()).setApplicationId(App_id).build();
			Session.setActiveSession(lsession);
			session = lsession;
	    }
	         
	    if (session != null && !session.isOpened()) 
	    {
	    	// The second setPermissions call below replaces this list, so login asks only for the
	    	// four fixed read permissions; PERMISSIONS is requested later through askPermissions.
	    	Session.OpenRequest openRequest = new Session.OpenRequest(MMFRuntime.inst).setCallback(statusCallback).setPermissions(PERMISSIONS);
	    	if (openRequest != null) 
	        {
	            openRequest.setDefaultAudience(SessionDefaultAudience.FRIENDS);
	            openRequest.setPermissions(Arrays.asList("public_profile", "user_birthday", "email", "user_location"));
	            // Uses single sign-on through the installed Facebook app when possible and falls
	            // back to the web login dialog.
	            openRequest.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);	            
	            session.openForRead(openRequest);
	        }
	    	// openForRead normally returns before the login finishes; the session is then still
	    	// opening, and the later state change through statusCallback delivers the login event.
	    	if(session.isOpened())
	    	{
			    // App events are activated here only when the open finished at once; the
			    // asynchronous path does not reach these lines.
			    logger = AppEventsLogger.newLogger(MMFRuntime.inst.getApplicationContext());
			    AppEventsLogger.activateApp(MMFRuntime.inst.getApplicationContext(),App_id);
			    logger.logEvent("fb_mobile_activate_app");
			    isLogin = true;
	        }
		    else if(session.getState() != SessionState.OPENING)
			{
		    	// A state that is neither opened nor still opening means the open attempt failed
		    	// immediately.
		    	fbError = "No Opened Session";
		        ho.pushEvent(CNDERROR, 0);
			}
	    }
	    else if(session == null)
	    {
	    	fbError= "No Session";
	    	ho.pushEvent(CNDERROR, 0);
	    }
		
	}
	
	/**
	 * Closes the session and clears its stored token, so a later sign-in must log in again. With
	 * no session, a new one is created and cleared so any token cached from an earlier run is
	 * removed. The logout event is pushed in every case.
	 */
	private void FacebookLogout()
	{
		if (session == null)
		{
	        session = new Session(MMFRuntime.inst.getApplicationContext());
	        Session.setActiveSession(session);
	        session.closeAndClearTokenInformation();
	    } 
	    else if (!session.isClosed())
		{
	        session.closeAndClearTokenInformation();
	    }
	   	// Resets the picture to the placeholder; userdata fields themselves are left as they were.
	   	userdata.user_pic.setImageResource(MMFRuntime.inst.getResourceID("drawable/picture_blank_user"));
		ho.pushEvent(LOGOUT_RESULT_CODE,0);
		// isLogin is cleared only if the close took effect immediately.
		if(session.isClosed())
			isLogin = false;
	}

	/**
	 * Loads the signed-in user's friend list with only the id and name fields, replacing
	 * friendApplist and friendAppQty on success, then pushes CNDREADAF. A closed session reports
	 * "No Session". The session field must already be set, which createRunView ensures.
	 */
	private void GetAppFriendsList()
	{
		final Session activeSession = session;
	    
		if(activeSession.isOpened())
		{
			Bundle params = new Bundle();

			Request friendRequest = Request.newMyFriendsRequest(activeSession, new Request.GraphUserListCallback() 
			{
				@Override
				public void onCompleted(List<GraphUser> users, Response response) 
				{
						Log.Log("INFO: "+response.toString());
						// A failed request delivers no user list; the error message is copied when
						// present, otherwise fbError becomes "".
						if(users == null)
						{
							FacebookRequestError error = response.getError();
							fbError = error != null ? error.getErrorMessage() : "";
							ho.pushEvent(CNDERROR, 0);
							return;
						}
					 	// The whole array is rebuilt, so rows from a previous read never mix with
					 	// the new ones; an empty result gives 0 rows and a count of 0.
					 	friendApplist = new String[users.size()][2]; 
					 	friendAppQty = users.size();
					 	for(int i=0;i<users.size();i++)
					 	{ 
					 		friendApplist[i][0] = users.get(i).getId();
					 		friendApplist[i][1] = users.get(i).getName();
					 	}
					 	ho.pushEvent(CNDREADAF,0);			
				}
			});

			// Parameters are attached after the request is built but before executeAsync, which is
			// the point where they take effect.
			params.putString("fields", "id,name");
		    friendRequest.setParameters(params);
			friendRequest.executeAsync();
		}
		else
		{
			fbError="No Session";
			ho.pushEvent(CNDERROR, 0);
		}
	}
	
	/**
	 * Reads me/taggable_friends and fills friendTaglist with [id, name] rows, then pushes
	 * GETFRIENDLIST_RESULT_CODE. Only the "data" array of this single response is read; no further
	 * pages are requested.
	 */
	private void GetTagFriendsList()
	{
		 if(session.isOpened())
		 {
			 	Request request = new Request(session,"me/taggable_friends?fields=id,name",null,HttpMethod.GET,new Request.Callback() 
				{
					public void onCompleted(Response response) 
					{
						try 
						{
								// The graph object is converted to text and parsed again into a
								// JSONObject. A failed request has no graph object, and the
								// resulting null-pointer exception is caught below.
								JSONObject jso = Util
										.parseJson(response.getGraphObject().getInnerJSONObject().toString());
	
								JSONArray friendsData = jso.getJSONArray("data");
	
								// Count and array are set from the same length, so the quantity
								// expression always matches the number of rows.
								friendTagQty = friendsData.length();
						
							 	friendTaglist = new String[friendsData.length()][2];
							 	for(int i=0;i<friendsData.length();i++)
							 	{ 
							 		friendTaglist[i][0] = friendsData.getJSONObject(i).getString("id");
							 		friendTaglist[i][1] = friendsData.getJSONObject(i).getString("name");
							 	}
							 	// Cleared only on success, so a failed read leaves its own message
							 	// until the next success.
							 	fbError = "";
							 	ho.pushEvent(GETFRIENDLIST_RESULT_CODE,0);			
						
					   	} 
						catch (JSONException e) 
					   	{
							Log.Log("JSON error "+e.getMessage());
							// All three catch blocks prefer the SDK's request error text over the
							// exception message, because the exception is usually a side effect of
							// a failed request.
							FacebookRequestError error = response.getError();
			       			if (error != null) 
			       			{
			       				fbError=  error.getErrorMessage();
			            	} 
						   	else 
						   	{
						   		fbError = e.getMessage();
						   	}
			       			ho.pushEvent(CNDERROR, 0);
						} 
						catch (NullPointerException e) 
						{
							Log.Log("JSON error "+e.getMessage());
							FacebookRequestError error = response.getError();
			       			if (error != null) 
			       			{
			       				fbError = error.getErrorMessage();
			            	} 
						   	else 
						   	{
						   		fbError = e.getMessage();
						   	}
							ho.pushEvent(CNDERROR, 0);
						}
						catch (FacebookError e) 
						{
							Log.Log("JSON error "+e.getMessage());
							FacebookRequestError error = response
			       					.getError();
			       			if (error != null) 
			       			{
			       				fbError = error.getErrorMessage();
			       			} 
						   	else 
						   	{
						   		fbError =  e.getMessage();
						   	}
							ho.pushEvent(CNDERROR, 0);
						}
				}

				});
				request.executeAsync();
		 }
		 else
		 {
			 	fbError = "No Session";
			 	ho.pushEvent(CNDERROR, 0);
		 }
	}
	
	/**
	 * Reads the stream to its end into memory and returns all of its bytes. The stream is not
	 * closed here, so the caller keeps ownership of it.
	 */
	@SuppressWarnings("resource")
	public byte[] readBytes(InputStream inputStream) throws IOException {
	  // this dynamically extends to take the bytes you read
	  ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

	  // this is storage overwritten on each iteration with bytes
	  int bufferSize = 16384;
	  // Fixed 16 KB chunk reused on every pass.
	  byte[] buffer = new byte[bufferSize];

	  // we need to know how may bytes were read to write them to the byteBuffer
	  int len = 0;
	  // read may return fewer bytes than the buffer holds, so only len bytes are copied; for
	  // example a 40,000-byte stream read in full chunks arrives as 16,384 + 16,384 + 7,232 bytes.
	  while ((len = inputStream.read(buffer)) != -1) {
		  byteBuffer.write(buffer, 0, len);
	  }
	  // and then we can return your byte array.
	  return byteBuffer.toByteArray();
	}
	
	 /**
	  * Completion handler shared by the wall, photo, video and tag requests. A request error
	  * pushes CNDERROR with the SDK message. Success pushes the event chosen by facebookdata.nType
	  * and then clears the pending post data.
	  */
	 private Request.Callback callback = new Request.Callback() 
	 {
	        @Override
	        public void onCompleted(Response response) 
	        {
	        	if(response==null)
				{
					ho.pushEvent(CNDERROR, 0);
					fbError = "Null response";
				}
				else
				{
					String postId = null;
		            
		            try 
		            {
		                // The post id only feeds the log. When the response has no graph object or
		                // no "id", the exception is caught and postId stays null, and success is
		                // still judged only by getError.
		                postId = response.getGraphObject().getInnerJSONObject().getString("id");
		            } 
		            catch (JSONException e) 
		            {
		                Log.Log("JSON error " + e.getMessage());
		            }
		            catch (NullPointerException e) 
		            {
		                Log.Log("JSON error "+e.getMessage());
		            }
		            
		            FacebookRequestError error = response.getError();
		            Log.Log("Id post:" + postId + "post response " + response.toString());
		            if (error != null) 
		            {
		            	fbError= error.getErrorMessage();
		            	ho.pushEvent(CNDERROR, 0);
		            }
		            else
		            {
			            // With nType outside 0 to 3 (for example -1 after a clear), no success
			            // event is pushed, but fbError and the post data are still reset.
			            switch(facebookdata.nType)
			            {
			            	case 0: ho.pushEvent(POSTMSG_RESULT_CODE,0);break;
			            	case 1: ho.pushEvent(POSTLNK_RESULT_CODE,0);break;
			            	case 2: ho.pushEvent(POSTPIC_RESULT_CODE,0);break;
			            	case 3: ho.pushEvent(POSTVID_RESULT_CODE,0);break;
			            }
			            fbError = "";
						// Clearing returns nType to -1, so a late second response for the same
						// post pushes no success event.
						facebookdata.clear();
		            }
				}
	        }
	 };
	
	/**
	 * Adds tags and a place to an existing post by POSTing to postId/tags with the active session;
	 * the result goes through the shared callback. The place is the signed-in user's location id,
	 * which is "" when the profile has no location.
	 */
	private void tagPost(String postId)
	{
		Bundle params = new Bundle();
		params.putStringArray("tags", tmpTags);
		params.putString("place", userdata.FBLoc_ID);
		Request request = new Request(Session.getActiveSession(), postId + "/tags", params, HttpMethod.POST, callback);

     	RequestAsyncTask task = new RequestAsyncTask(request);
     	task.execute();
	}
	
	/**
	 * Opens a request dialog addressed to FBTo with FBMessage, and does nothing, with no event,
	 * unless both are set. The listener itself pushes the result: POSTMSG_RESULT_CODE when the
	 * dialog returns a request id, otherwise CNDERROR with "Send Cancelled" or "Network Error".
	 */
	private void postMessageTo(FacebookData fbdata)
	{
		Bundle params = new Bundle();
		
		/**  Message CHECK   **/
		if(fbdata.FBTo != null && fbdata.FBMessage != null)
		{
			// Set for consistency with the other posts, although this path reports through the
			// dialog listener and never reaches the shared callback.
			fbdata.nType = 0;
			
			WebDialog dialog = new WebDialog.RequestsDialogBuilder(MMFRuntime.inst,
	                Session.getActiveSession(),params)
	                .setTitle(ho.hoAdRunHeader.rhApp.appName)
	                .setMessage(fbdata.FBMessage)
	                .setTo(fbdata.FBTo)
	                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	                    public void onComplete(Bundle values, FacebookException error) 
	                    {
	                        if (error != null) 
	                        {
	                            // A user cancel is reported as a distinct text; any other failure
	                            // is reported as "Network Error".
	                            if (error instanceof FacebookOperationCanceledException) 
	                            {
				            			fbError = "Send Cancelled";

	                            } 
	                            else 
	                            {
	                            	fbError = "Network Error";
	                            }
	                            ho.pushEvent(CNDERROR, 0);
	                        } 
	                        else 
	                        {
	                            // Closing the dialog without sending can complete without an error
	                            // but with no "request" value, which is also reported as a cancel.
	                            final String requestId = values.getString("request");
	                            if (requestId != null) 
	                            {
	        	                	fbError = "";
	        	                	ho.pushEvent(POSTMSG_RESULT_CODE,0);
	                            } 
	                            else 
	                            {
	                            	fbError = "Send Cancelled";
	            	                ho.pushEvent(CNDERROR, 0);
	                            }
	                        }
	                    }
	                })
	                .build();
				dialog.show();
		}
	}
	
	/**
	 * Same request dialog flow as postMessageTo, but it requires FBSuggested rather than a
	 * recipient. The message is optional, and nothing happens without a suggestion list.
	 */
	private void postSuggestedTo(FacebookData fbdata)
	{
		Bundle params = new Bundle();
    
		if(fbdata.FBMessage != null)
			params.putString("message",  fbdata.FBMessage);
		
		/**  Suggestions CHECK   **/
		if(fbdata.FBSuggested != null)
		{
			// The suggestion text is sent exactly as the action received it, as a comma-separated
			// string, without the tag conversion applied to photo and video posts.
			params.putString("suggestions",fbdata.FBSuggested);
			fbdata.nType = 0;
			WebDialog dialog = new WebDialog.RequestsDialogBuilder(MMFRuntime.inst,
	                Session.getActiveSession(),params)
	                .setTitle(ho.hoAdRunHeader.rhApp.appName)
	                .setOnCompleteListener(new WebDialog.OnCompleteListener() {

	                    public void onComplete(Bundle values, FacebookException error) 
	                    {
	                        if (error != null) 
	                        {
	                            if (error instanceof FacebookOperationCanceledException) 
	                            {
				            			fbError = "Send Cancelled";

	                            } 
	                            else 
	                            {
	                            	fbError = "Network Error";
	                            }
	                            ho.pushEvent(CNDERROR, 0);
	                        } 
	                        else 
	                        {
	                            final String requestId = values.getString("request");
	                            if (requestId != null) 
	                            {
	        	                	fbError = "";
	        	                	ho.pushEvent(POSTMSG_RESULT_CODE,0);
	                            } 
	                            else 
	                            {
	                            	fbError = "Send Cancelled";
	            	                ho.pushEvent(CNDERROR, 0);
	                            }
	                        }
	                    }
	                })
	                .build();
				dialog.show();
		}
	}
	
	
	/**
	 * Builds "me/feed" parameters from the non-null post fields and posts with the active session;
	 * the shared callback reports the result by flg. flg 0 is a message post and 1 a link post.
	 */
	private void postToFacebookWall(FacebookData fbdata,int flg)
	{
		Bundle params = new Bundle();
			
		/**  Message CHECK   **/
		if(fbdata.FBMessage != null)
			params.putString("message",  fbdata.FBMessage);
		
		/**  Name CHECK   **/
		if(fbdata.FBName != null)
			params.putString("name",  fbdata.FBName);
			
			
		/**  Caption CHECK   **/
		if(fbdata.FBCaption != null && flg!= 1)
			params.putString("caption",fbdata.FBCaption);
			
		/**  Link CHECK   **/
		if(fbdata.FBLink != null)
			params.putString("link",fbdata.FBLink);
		
		/**  Description CHECK   **/
		if(fbdata.FBDescription != null)
			params.putString("description", fbdata.FBDescription);
			
		/**  Picture CHECK   **/
		if(fbdata.FBPicture != null)
			params.putString("picture", fbdata.FBPicture);
		
		// Stored before the request starts, because the callback reads it to choose the success
		// event.
		fbdata.nType = flg;
		
		// Uses the SDK's active session rather than the session field, so these two can differ
		// after loadcredentials returns null.
		Request request = new Request(Session.getActiveSession(), "me/feed", params, HttpMethod.POST, callback);

     	RequestAsyncTask task = new RequestAsyncTask(request);
     	task.execute();
	}
	
	
	/**
	 * Posts to "me/photos" with the non-null text fields and, when tags are given, the tag objects
	 * plus the user's location id as the place. The image itself is sent as bytes. Completion goes
	 * through the shared callback with nType 2.
	 */
	private void postToFacebookPics(FacebookData fbdata,int flg)
	{
		Bundle params = new Bundle();
			
		if(fbdata.FBMessage != null)
			params.putString("message",  fbdata.FBMessage);
		
		if(fbdata.FBName != null)
			params.putString("name",  fbdata.FBName);

		if(fbdata.FBCaption != null)
			params.putString("caption", fbdata.FBCaption);
		
		if(fbdata.FBLink != null)
			params.putString("link", fbdata.FBLink);
		
		if(fbdata.FBDescription != null)
			params.putString("description", fbdata.FBDescription);
		
		if(fbdata.FBTagList != null)
		{
			params.putStringArray("tags", fbdata.FBTagList);
			// The place is the user's location id: "" when the profile had no location, and null
			// if user data was never loaded.
			params.putString("place", userdata.FBLoc_ID);
		}

		// If the picture path does not exist or holds no image, the post is dropped with no event
		// and no error text.
		// Otherwise the file is re-encoded as JPEG at quality 100 and uploaded as raw bytes.
		if(fbdata.FBPicture != null)
		{
			if(!new File(fbdata.FBPicture).exists())
				return;
			
			// decodeFile returns null for a file that is not a decodable image, which ends the
			// post silently.
			Bitmap bmp = BitmapFactory.decodeFile(fbdata.FBPicture);
			if(bmp == null)
				return;
			ByteArrayOutputStream ImgRaw = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, ImgRaw);
			byte[] data = ImgRaw.toByteArray();
			if(data==null)
				return;
			params.putByteArray("picture",data);
		}
		
		// Set only after every early return, so a dropped post leaves nType at -1.
		fbdata.nType = flg;
		Request request = new Request(Session.getActiveSession(), "me/photos", params, HttpMethod.POST, callback);

     	RequestAsyncTask task = new RequestAsyncTask(request);
     	task.execute();
		
	}
	
	
	
	/**
	 * The video is attached as a read-only file descriptor keyed by its own path. The "filename"
	 * parameter carries the same path. A missing file raises the error event without setting
	 * fbError.
	 */
	private void postToFacebookVideos(FacebookData fbdata,int flg)
	{
		Bundle params = new Bundle();
			
		if(fbdata.FBMessage != null)
			params.putString("message", fbdata.FBMessage);
			
		if(fbdata.FBTagList != null)
		{
			params.putStringArray("tags", fbdata.FBTagList);
		}
		
		if(fbdata.FBVideo != null)
		{
	    	  // Only a missing file is checked here; an unreadable file fails at open below and
	    	  // reports the exception text.
	    	  File fbFile = new File(fbdata.FBVideo);
	    	  
	    	  if(!fbFile.exists())
	    	  	{
	    		  ho.pushEvent(CNDERROR, 0);
	    		  return;
	    	  	}
	    	  
	    	params.putString("filename", fbdata.FBVideo);
	    	
	      // With a video, the tag array is put again together with the place, so tagged video
	      // posts carry the user's location id.
	      if(fbdata.FBTagList != null)
	      {
				params.putStringArray("tags", fbdata.FBTagList);
				params.putString("place", userdata.FBLoc_ID);
	      }
	     	try
	      {
	      	ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(fbFile, ParcelFileDescriptor.MODE_READ_ONLY);
	      	params.putParcelable(fbdata.FBVideo, descriptor);
	      }	
	      catch(Exception e)
	      {
	     	 fbError = e.getMessage();
	     	 ho.pushEvent(CNDERROR, 0);
	     	 e.printStackTrace();
	     	 return;
	      }
		}
		
		// Without a video path the request still goes out to "me/videos" with just the message and
		// tags.
		fbdata.nType = flg;
		Request request = new Request(Session.getActiveSession(), "me/videos", params, HttpMethod.POST, callback);

     	RequestAsyncTask task = new RequestAsyncTask(request);
     	task.execute();
	}
	

	/**
	 * Saves the session state into a bundle that the object keeps for loadcredentials.
	 */
	public void savecredentials() 
	{
		// The "Username" key holds the user_name field, and Session.saveSession adds the session's
		// own state to the same bundle.
		Bundle bundle = new Bundle();
		bundle.putString("Username", user_name);
		Session.saveSession(session, bundle);
		// Replaces any earlier bundle; only the latest save can be restored.
		savedCredentials = bundle;
	}
	
	/**
	 * Restores from the last saved bundle; a restored session becomes the object's session and the
	 * active one. The final getString call uses user_name as the key and its result is discarded.
	 */
	@SuppressLint("NewApi")
	public void loadcredentials() 
	{
		// When nothing was saved yet, this is the empty bundle created with the object.
		Bundle savedState = savedCredentials;
		Session restored = Session.restoreSession(ho.getControlsContext(), null, statusCallback, savedState);
		// A null result leaves both the session field and the active session as they were.
		if (restored != null)
		{
			session = restored;
			Session.setActiveSession(restored);
		}
		savedState.getString(user_name);
	}
	


	/**
	 * The runtime uses this count to size its condition table; it must stay one past the highest
	 * CND constant.
	 */
	public int getNumberOfConditions()
	{
		
		return CND_LAST;
	}
	
	/**
	 * Reads the object's data in a fixed order: width and height as shorts, then a 25-character
	 * app id. It then creates the data holders and the placeholder picture view, and attaches the
	 * session. A session that is already open is activated for app events and its user data is
	 * requested at once.
	 */
	public void createRunView(final CBinaryFile file, final CCreateObjectInfo cob, final int version) 
	{   
		// Must be set before readString so the app id is read as Unicode text.
		file.bUnicode = true;
		ho.hoImgWidth = file.readShort();
		ho.hoImgHeight = file.readShort(); 
		// Fixed-width field; the read always consumes 25 characters, whatever the length of the
		// id.
		App_id = file.readString(25);
		userdata = new UserData();
		facebookdata = new FacebookData();
		userdata.user_pic  = new ImageView(ho.getControlsContext());
		userdata.user_pic.setImageResource(MMFRuntime.inst.getResourceID("drawable/picture_blank_user"));
		bVisible = true;
		
		
		// The picture view is the object's displayed view, so it appears from creation, showing
		// the placeholder.
		setView(userdata.user_pic);
		
	    // statusCallback receives this tracker's state changes, so login and permission results
	    // are routed through onSessionStateChange.
	    mSessionTracker = new SessionTracker(MMFRuntime.inst, statusCallback, null, false);
	    session = mSessionTracker.getSession();
	    // Same fallback as signInToFacebook: a missing or closed session is replaced with a new
	    // one for App_id, which also becomes the active session.
	    if (session == null || session.getState().isClosed()) 
	    {
	    	mSessionTracker.setSession(null);
	    	Session lsession = new Session.Builder(MMFRuntime.inst.getApplicationContext()).setApplicationId(App_id).build();
			Session.setActiveSession(lsession);
			session = lsession;
	    }
	    
		fbError = "";
		if(session.isOpened()) 
		{    
			Session.openActiveSessionFromCache(MMFRuntime.inst.getApplicationContext());
		    logger = AppEventsLogger.newLogger(MMFRuntime.inst.getApplicationContext());
		    AppEventsLogger.activateApp(MMFRuntime.inst.getApplicationContext(),App_id);
		    logger.logEvent("fb_mobile_activate_app");
		    // Only an already open session loads user data here; otherwise the first opened state
		    // after login does it.
		    getUserData();
		}
	}
	
	
	/**
	 * The result depends only on whether a view exists; no per-frame work is done here.
	 */
	public int handleRunObject()
	{
		if(view == null)
			return 2;
		else
			return 0;
	}
	
	/**
	 * Pausing deactivates app events and continuing reactivates them, so the SDK sees the app's
	 * active periods.
	 */
	public void pauseRunObject()
	{  
        AppEventsLogger.deactivateApp(MMFRuntime.inst, App_id);
	}
	
	public void continueRunObject()
	{    

        AppEventsLogger.activateApp(MMFRuntime.inst, App_id);
		// The view is redrawn only while shown, and only if it exists.
		if(bVisible && view!=null) 
		{
			view.invalidate(); 
		}
	}
	
	/**
	 * Login and permission screens report back through the activity result. Forwarding it to the
	 * active session lets those requests finish and deliver their state change.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		Session.getActiveSession().onActivityResult(MMFRuntime.inst, requestCode, resultCode, data);
	}

	/**
	 * Dispatches a condition number to its method; unknown numbers give false.
	 */
	public boolean condition(int num, CCndExtension cnd)
	{
		// CNDLOGINOK						=	0;
		// CNDLOGOUT						=	1;
		// CNDPERMISSIONOK					=	2;
		// CNDPERMISSIONNOT					=	3;
		// CNDUSERLOGIN						= 	4;
		// CNDREADF							=	5;
		// CNDPOSTM							=	6;
		// CNDPOSTL							=	7;
		// CNDPOSTI							=	8;
		// CNDPOSTV							=	9;
		// CNDERROR							=	10;
		// CNDREADAF						=	11;
		boolean bRet = false;
		
		switch(num)
		{
		
				case CNDLOGINOK:		
					bRet=cndLoginOk(cnd);
					break;
				case CNDLOGOUT:
					bRet=cndLogoutOk(cnd);
					break;
				case CNDPERMISSIONOK:
					bRet=cndPermissionOk(cnd);
					break;
				case CNDPERMISSIONNOT:
					bRet=cndPermissionNot(cnd);
					break;
				case CNDUSERLOGIN:
					bRet=cndUserLogin(cnd);
					break;
				case CNDREADF:
					bRet=cndReadF(cnd);
					break;
				case CNDREADAF:
					bRet=cndReadAppF(cnd);
					break;
				case CNDPOSTM:
					bRet=cndPostM(cnd);
					break;
				case CNDPOSTL:
					bRet=cndPostL(cnd);
					break;
				case CNDPOSTI:
					bRet=cndPostI(cnd);
					break;
				case CNDPOSTV:
					bRet=cndPostV(cnd);
					break;
				case CNDERROR:
					bRet=cndError(cnd);
					break;
		}
      	return bRet;
	}
	
	
	/**
	 * Dispatches an action number to its method; unknown numbers are ignored.
	 */
	public void action(int num, CActExtension act)
	{
		switch(num)
		{
			case ACTSETAPPID:
				actSetAppID(act);
				break;
			case ACTSETPERM:
				actSetPerm(act);
				break;
			case ACTDOLOGIN:
				actDoLogIn(act);
				break;
			case ACTDOLOGOUT:
				actDoLogOut(act);
				break;
			case ACTSETIMGPOS:
				actSetImgPos(act);
				break;
			case ACTSETIMGSIZE:
				actSetImgSize(act);
				break;
			case ACTSETIMGCROPPED:
				actSetImgCropped(act);
				break;
			case ACTSETIMGSHOW:
				actSetImgShow(act);
				break;
			case ACTSETIMGHIDE:
				actSetImgHide(act);
				break;
			case ACTPOSTMESSAGE:
				actPostMessage(act);
				break;
			case ACTPOSTLINK:
				actPostLink(act);
				break;
			case ACTPOSTIMAGE:
				actPostImage(act);
				break;
			case ACTPOSTVIDEO:
				actPostVideo(act);
				break;
			case ACTREADFRIENDS:
				actReadTagFriends(act);
				break;
			case ACTSAVECREDENTIALS:
				actSaveCredentials(act);
				break;
			case ACTLOADCREDENTIALS:
				actLoadCredentials(act);
				break;
			case ACTREADAPPFRIENDS:
				actReadAppFriends(act);
				break;
			case ACTMSGTO:
				actSendMessageTo(act);
				break;
			case ACTMSGSUGG:
				actMakeSuggestion(act);
		}
	}
	
	
	/**
	 * Dispatches an expression number to its method; unknown numbers return null.
	 */
	public CValue expression(int num)
	{
		switch(num)
		{
				case EXPLASTERROR:
					return expLastError();
				case EXPAPPID:
					return expAppId();
				case EXPUSERID:
					return expUserId();
				case EXPUSERFIRSTNAME:
					return expUserFirstName();
				case EXPUSERLASTNAME:
					return expUserLastName();	
				case EXPUSERNAME:
					return expUserName();
				case EXPUSERLINK:
					return expUserLink();	
				case EXPUSEREMAIL:
					return expUserEmail();
				case EXPUSERWEBSITE:
					return expUserWebsite();
				case EXPUSERBIRTHDAY:
					return expUserBirthday();	
				case EXPUSERGENDER:
					return expUserGender();
				case EXPUSERLOCATION:
					return expUserLocation();
				case EXPUSERTIMEZONE:
					return expUserTimezone();	
				case EXPFINDUSERID:
					return expFindUserID();
				case EXPGETTAGFRIENDQTY:
					return expGetTagFriendQty();
				case EXPGETTAGFRIENDNAME:
					return expGetTagFriendName();
				case EXPGETTAGFRIENDID:
					return expGetTagFriendID();
				case EXPGETAPPFRIENDQTY:
					return expGetAppFriendQty();
				case EXPGETAPPFRIENDNAME:
					return expGetAppFriendName();
				case EXPGETAPPFRIENDID:
					return expGetAppFriendID();
				case EXPGETKEYHASH:
					return expGetKeyHash();
		}
		return null;
	}
	
		
	/**
	 * Every condition returns true, so each one holds exactly when its event is pushed and never
	 * on its own.
	 */
	private boolean cndLoginOk(CCndExtension cnd) 
	{
		return true;
	}
		
	private boolean cndLogoutOk(CCndExtension cnd) 
	{
		return true;
	}
		
	private boolean cndPermissionOk(CCndExtension cnd) 
	{
		return  true;
	}
	
	private boolean cndPermissionNot(CCndExtension cnd) 
	{
		return  true;	
	}
	
	private boolean cndUserLogin(CCndExtension cnd) 
	{
		return true;	
	}
	
	private boolean cndReadF(CCndExtension cnd) 
	{
		return true;	
	}
	
	private boolean cndPostM(CCndExtension cnd) 
	{
		return  true;	
	}
	
	private boolean cndPostL(CCndExtension cnd) 
	{
		return true;	
	}
	
	private boolean cndPostI(CCndExtension cnd) 
	{
		return true;	
	}
	
	private boolean cndPostV(CCndExtension cnd) 
	{
		return true;	
	}
	
	private boolean cndError(CCndExtension cnd) 
	{
		return true;	
	}
	
	private boolean cndReadAppF(CCndExtension cnd) 
	{
		return true;	
	}
	
	// ACTIONS
	
	private void actSetAppID(CActExtension act) 
	{
		// Affects only sessions built afterwards; an existing or open session keeps its own id.
		App_id=act.getParamExpString(rh, 0);	
	}
	
	/**
	 * Builds a permission list from a bit mask, always starting with public_profile, replaces
	 * PERMISSIONS with it and requests any missing entries right away, so the session must already
	 * be open. Example: mask 5 (1 and 4) gives public_profile, user_location, user_birthday,
	 * read_stream and email.
	 */
	private void actSetPerm(CActExtension act) 
	{
		int perm = act.getParamExpression(rh, 0);   
		String permlist = "public_profile";
		// Only the low byte is kept, and of that only bits 0x01 to 0x08 add permissions; for
		// example 0x13 acts as 0x03.
		perm = perm & 0xff;
		   /* 1	user_location
			2	publish_stream
			4	email
			8	user_friends 
		    */
		if((perm&0x01) !=0)
			permlist +=",user_location,user_birthday,read_stream";
		
		if((perm&0x02) !=0)
			permlist +=",user_videos,user_photos,publish_stream,publish_actions";
	
		if((perm&0x04) !=0)
			permlist +=",email";
		
		if((perm&0x08) !=0)
			permlist +=",user_friends";
		
		PERMISSIONS = Arrays.asList(permlist.split(","));
	    askPermissions();
	}
	
	private void actDoLogIn(CActExtension act) 
	{
		signInToFacebook();
	}
	
	private void actDoLogOut(CActExtension act) 
	{
		FacebookLogout();			
	}
	
	private void actSetImgPos(CActExtension act) 
	{
		// Sets the object position and redraws the picture.
		ho.hoX = act.getParamExpression(rh, 0);
		ho.hoY = act.getParamExpression(rh, 1);
		if(userdata != null && userdata.user_pic !=null)
			userdata.user_pic.invalidate();
	}
	
	private void actSetImgSize(CActExtension act) 
	{
		// Stores the new size on the object and applies it through setWidth and setHeight, then
		// redraws the picture.
		ho.hoImgWidth =act.getParamExpression(rh, 0);
		ho.hoImgHeight=act.getParamExpression(rh, 1);
		ho.setWidth(ho.hoImgWidth);
        ho.setHeight(ho.hoImgHeight);
        if(userdata != null && userdata.user_pic !=null)
			userdata.user_pic.invalidate();
	}
	
	private void actSetImgCropped(CActExtension act) 
	{
		int cropFlag =act.getParamExpression(rh, 0);
		
		if(userdata !=null && userdata.user_pic !=null)
		{
			if(cropFlag!=0)
			{
				// CENTER_CROP scales the picture to fill the view and cuts off the overflow;
				// CENTER leaves it unscaled and centred.
				userdata.user_pic.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			else
			{
				userdata.user_pic.setScaleType(ImageView.ScaleType.CENTER);
			}
		}
	}
	
	private void actSetImgShow(CActExtension act) 
	{
		if(userdata != null && userdata.user_pic !=null)
		{
			bVisible = true;
			// The picture is downloaded again on every show; before user data is loaded the user
			// id is null and only the placeholder appears.
			getUserImage(userdata.user_pic,userdata.FBUserID);
			userdata.user_pic.setVisibility(View.VISIBLE); 
		}
	}
	
	private void actSetImgHide(CActExtension act) 
	{
		if(userdata != null && userdata.user_pic !=null)
		{
			// INVISIBLE hides the picture but keeps its place in the layout.
			userdata.user_pic.setVisibility(View.INVISIBLE); 
			bVisible = false;
		}

	}
	
	/**
	 * Action parameters in order: message, name, caption, description, link, picture. Empty
	 * strings stay null and are left out of the feed request.
	 */
	private void actPostMessage(CActExtension act) 
	{
		if(facebookdata!=null)
		{
			String Message =act.getParamExpString(rh, 0);
			String Name =act.getParamExpString(rh, 1);
			String Caption =act.getParamExpString(rh, 2);
			String Description =act.getParamExpString(rh, 3);
			String Link =act.getParamExpString(rh, 4);
			String Picture =act.getParamExpString(rh, 5);
			
			facebookdata.clear();
			
			if(Message.length()!=0)
				facebookdata.FBMessage=Message;
			
			if(Name.length()!=0)
				facebookdata.FBName=Name;
			
			if(Caption.length()!=0)
				facebookdata.FBCaption=Caption;
			
			if(Link.length()!=0)
				facebookdata.FBLink=Link;
			
			if(Description.length()!=0)
				facebookdata.FBDescription=Description;
			
			if(Picture.length()!=0)
				facebookdata.FBPicture=Picture;
			
			postToFacebookWall(facebookdata,0);
		}
	}
	
	private void actPostLink(CActExtension act) 
	{
		if(facebookdata!=null)
		{
			// Link posts read their parameters in a different order, starting with the link, and
			// take no name.
			String Link =act.getParamExpString(rh, 0);
			String Message =act.getParamExpString(rh, 1);
			String Caption =act.getParamExpString(rh, 2);
			String Description =act.getParamExpString(rh, 3);
			String Picture =act.getParamExpString(rh, 4);
		
			
			facebookdata.clear();
			
			if(Message.length()!=0) 
				facebookdata.FBMessage=Message;
			
			if(Caption.length()!=0)
				facebookdata.FBCaption=Caption;
			 
			if(Link.length()!=0)
				facebookdata.FBLink=Link;
			if(Description.length()!=0)
				facebookdata.FBDescription=Description;

			if(Picture.length()!=0)
				facebookdata.FBPicture=Picture;					
				
			postToFacebookWall(facebookdata,1);
		}
	}
	
	private void actPostImage(CActExtension act) 
	{
		if(facebookdata!=null)
		{
			// Parameters: picture file path, message, caption and a comma-separated list of friend
			// ids to tag.
			String Picture = act.getParamExpString(rh, 0);
			String Message = act.getParamExpString(rh, 1);
			String Caption = act.getParamExpString(rh, 2);
			String taglist = act.getParamExpString(rh, 3);

			facebookdata.clear();
			
			if(Message.length() != 0) 
				facebookdata.FBMessage=Message;

			if(Caption.length() != 0)
				facebookdata.FBCaption=Caption;
			
			if(Picture.length() != 0)
				facebookdata.FBPicture=Picture;
			
		    // Tags are converted only when given, which keeps convertTag from running on a null
		    // list.
		    if(taglist.length() != 0)
		    	facebookdata.convertTag(taglist);
			
			postToFacebookPics(facebookdata,2);
		}
	}
	
	private void actPostVideo(CActExtension act) 
	{
		if(facebookdata!=null)
		{
			// Parameters: video file path, message and a comma-separated list of ids to tag.
			String Video = act.getParamExpString(rh, 0);
			String Message = act.getParamExpString(rh, 1);
			String taglist = act.getParamExpString(rh, 2);
			
			facebookdata.clear();
			
			if(Message.length()!=0) 
				facebookdata.FBMessage=Message;
			
			if(Video.length() != 0)
				facebookdata.FBVideo=Video;
			
			if(taglist.length() != 0)
				facebookdata.convertTag(taglist);
			
			postToFacebookVideos(facebookdata,3);
		}
	}
	
	private void actReadTagFriends(CActExtension act) 
	{
		GetTagFriendsList();
	}
	
	private void actSaveCredentials(CActExtension act) 
	{
		savecredentials(); 
	}
	
	private void actLoadCredentials(CActExtension act) 
	{
		loadcredentials();
	}
	
	private void actReadAppFriends(CActExtension act) 
	{    
		GetAppFriendsList();
	}
		
	private void actSendMessageTo(CActExtension act) 
	{
		if(facebookdata!=null)
		{
			String Message =act.getParamExpString(rh, 0);
			// The recipient text goes to the request dialog exactly as given.
			String to =act.getParamExpString(rh, 1);
			
			facebookdata.clear();
			
			if(Message.length()!=0)
				facebookdata.FBMessage=Message;
			
			if(to.length()!=0)
				facebookdata.FBTo=to;
			
			postMessageTo(facebookdata);
		}
	}
	
	private void actMakeSuggestion(CActExtension act) 
	{
		if(facebookdata!=null)
		{
			String Message =act.getParamExpString(rh, 0);
			// The second parameter becomes the suggestion string; it is not converted into tag
			// objects.
			String taglist =act.getParamExpString(rh, 1);
			
			facebookdata.clear();
			
			if(Message.length()!=0)
				facebookdata.FBMessage=Message;
			
			if(taglist.length()!=0)
				facebookdata.FBSuggested=taglist;
			
			postSuggestedTo(facebookdata);
		}
	}
	
	//EXPRESSIONS
	
	private CValue expLastError()
	 {
		 // A null fbError, which can only occur before createRunView, is turned into "" before
		 // returning.
		 expRet.forceString(fbError);
		 if(fbError!=null)
		 {
			 return expRet;
		 }
		 else
		 {
			 expRet.forceString("");
			 return expRet;
		 }
	 }
	
	private CValue expAppId()
	{
		// A set value comes back as a new CValue; a missing one comes back through the shared
		// expRet holding "". The user expressions below follow the same pattern.
		if(App_id!=null)
		{	
			return new CValue(App_id);
		}
		else
		{
			expRet.forceString("");
			return expRet;
		}
	}
	
	private CValue expUserId()
	{
		if(userdata !=null && userdata.FBUserID!=null)
		{	
			return new CValue(userdata.FBUserID);
		}
		else
		{
			expRet.forceString("");
			return expRet;
		}
	}
	
	private CValue expUserFirstName()
	{
		if(userdata !=null && userdata.FBFirstName!=null)
		{	
			return new CValue(userdata.FBFirstName);
		}
		else
		{
			expRet.forceString("");
			return expRet;
		}
	}
	
	private CValue expUserLastName()
	{
		if(userdata !=null && userdata.FBLastName!=null)
		{	
			return new CValue(userdata.FBLastName);
		}
		else
		{
			expRet.forceString("");
			return expRet;
		}
	}
	
	private CValue expUserName()
	{
		if(userdata !=null && userdata.FBUserName!=null)
		{	
			return new CValue(userdata.FBUserName);
		}
		else
		{
			expRet.forceString("");
			return expRet;
		}
	}
	
	private CValue expUserLink()
	{
		if(userdata !=null && userdata.FBURL!=null)
		{	
			return new CValue(userdata.FBURL);
		}
		else
		{
			expRet.forceString("");
			return expRet;
		}
	}
	
	private CValue expUserEmail()
	{
		// This expression tests the user id rather than the email, so once user data is loaded it
		// returns FBemail, which getUserData sets to "" when absent.
		if(userdata !=null && userdata.FBUserID!=null)
		{	
			return new CValue(userdata.FBemail);
		}
		else
		{
			expRet.forceString("");
			return expRet;
		}
	}
	
	private CValue expUserWebsite()
	{
		if(userdata !=null && userdata.FBWebsite!=null)
		{	
			return new CValue(userdata.FBWebsite);
		}
		else
		{
			expRet.forceString("");
			return expRet;
		}
	}
	
	private CValue expUserBirthday()
	{
		if(userdata !=null && userdata.FBBirthday!=null)
		{	
			return new CValue(userdata.FBBirthday);
		}
		else
		{
			expRet.forceString("");
			return expRet;
		}
	}
	
	private CValue expUserGender()
	{
		if(userdata !=null && userdata.FBGender!=null)
		{	
			return new CValue(userdata.FBGender);
		}
		else
		{
			expRet.forceString("");
			return expRet;
		}
	}

	private CValue expUserLocation()
	{
		if(userdata !=null && userdata.FBLocation!=null)
		{	
			return new CValue(userdata.FBLocation);
		}
		else
		{
			expRet.forceString("");
			return expRet;
		}
	}

	private CValue expUserTimezone()
	{
		// -24 is returned only when userdata does not exist yet; afterwards the value is 0 until
		// user data arrives, then the profile's offset, for example 2.0.
		float timezone = -24;
		if(userdata !=null)
		{	
			timezone = userdata.FBTimezone;
		}
		
		expRet.forceDouble(timezone);
		return expRet;
	}

	private CValue expFindUserID() 
	{
		// The name parameter is read before the type, which is their order in the expression; type
		// 0 searches the taggable friends and any other value the app friends.
		String name = ho.getExpParam().getString();
		int Type = ho.getExpParam().getInt();
		
		if(Type!=0)
			expRet.forceString(GetAppFriendID(name));	
		else
			expRet.forceString(GetTagFriendID(name));	
		return expRet;
		
	}

	private CValue expGetTagFriendQty() 
	{
		expRet.forceInt(friendTagQty);	
		return expRet; 
	}

	private CValue expGetTagFriendName()
	{
		// The index must be between 0 and the tag-friend count minus one, because the row is read
		// directly from the array.
		int index = ho.getExpParam().getInt();

		if(friendTaglist!=null)
		{
			expRet.forceString(friendTaglist[index][1]);	
				return expRet;
		}
		else
			{
				expRet.forceString("");	
				return expRet;
		}

	}

	private CValue expGetTagFriendID() 
	{
		int index = ho.getExpParam().getInt();
		if(friendTaglist!=null)
		{
			expRet.forceString(friendTaglist[index][0]);	
				return expRet;
		}
		else
			{
			expRet.forceString("");	
				return expRet;
		}

	}

	private CValue expGetAppFriendQty() 
	{
		expRet.forceInt(friendAppQty);	
		return expRet; 
	}

	private CValue expGetAppFriendName()
	{
		// Same range rule as the tag-friend lookups, using the app-friend count.
		int index = ho.getExpParam().getInt();

		if(friendApplist!=null)
		{
			expRet.forceString(friendApplist[index][1]);	
				return expRet;
		}
		else
			{
				expRet.forceString("");	
				return expRet;
		}

	}

	private CValue expGetAppFriendID() 
	{
		int index = ho.getExpParam().getInt();
		if(friendApplist!=null)
		{
			expRet.forceString(friendApplist[index][0]);	
				return expRet;
		}
		else
			{
			expRet.forceString("");	
				return expRet;
		}

	}
	
	private CValue expGetKeyHash()
	 {
		// Returns the signing key hash of the running package as text, or "" when it cannot be
		// computed.
		expRet.forceString(GetAppKeyHash());	
		return expRet;

	 }
	/**
	 * Returns the Base64 SHA-1 digest of the first signing certificate only. Base64.DEFAULT appends
	 * a line break. Returns "" when the package or the algorithm is unavailable.
	 */
	private String GetAppKeyHash()
	{
		PackageInfo info;
		try 
		{
		    // GET_SIGNATURES makes the package info include the signing certificates.
		    info = MMFRuntime.inst.getPackageManager().getPackageInfo(MMFRuntime.inst.getPackageName(), PackageManager.GET_SIGNATURES);
		    // With no signatures the loop body never runs and the method falls through to "".
		    for (Signature signature : info.signatures) 
		    {
		        MessageDigest md = MessageDigest.getInstance("SHA");
		        md.update(signature.toByteArray());
		        return Base64.encodeToString(md.digest(), Base64.DEFAULT);
		    }
		} 
		catch (PackageManager.NameNotFoundException e1) 
		{
		} 
		catch (NoSuchAlgorithmException e) 
		{
		} 
		return "";
	}

}
