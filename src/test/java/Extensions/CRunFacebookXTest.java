/*
 * Drives one CRunFacebookX object the way the game runtime calls it, and checks the events it
 * fires and the expression values it reads back against a Graph JSON document loaded from
 * src/test/resources/graph.json. setUp builds the Main activity and a fresh object for every test.
 * act runs an action, idles the main looper so that posted session and request callbacks complete,
 * and returns the event codes fired. exp and text queue expression parameters on the object before
 * evaluating, and lastPost reads the newest entry that a POST appended to a Graph path. The Graph
 * document and the active session are both static, so setUp resets both before each test.
 */
package Extensions;

import static Extensions.CRunFacebookX.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Expressions.CValue;
import Runtime.MMFRuntime;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import com.facebook.Request;
import com.facebook.Session;
import com.sylelix.diamondsgrabs.Main;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CRunFacebookXTest
{
	/**
	 * Passed as property data to every object that setUp creates; the pause test expects it in the
	 * logged activate and deactivate lines.
	 */
	private static final String APP_ID = "1234567890";
	/**
	 * ARGB colour the tests expect at pixel (0,0) while no user picture is shown: right after
	 * creation, and again after logout.
	 */
	private static final int PLACEHOLDER = 0xff8a9bb5;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private Main main;
	private CRunFacebookX fb;

	@Before
	public void setUp()
	{
		// Must be set before loadGraph, which reads the file this property names; reloading undoes
		// the posts and edits that earlier tests made to the shared static document.
		System.setProperty("facebook.graph", "src/test/resources/graph.json");
		Request.loadGraph();
		// The active session is static, so without this an open session from an earlier test would
		// carry into this one.
		Session.setActiveSession(null);
		main = Robolectric.buildActivity(Main.class).setup().get();
		// Created after the activity, because create reads MMFRuntime.inst, which the activity's
		// onCreate sets.
		fb = CExtension.create(new CRunFacebookX(), 64, 48, APP_ID);
	}

	private List<Integer> act(int num, Object... params)
	{
		// Cleared first so the returned list holds only this action's events; it is the object's
		// own list and the next act clears it again, so callers must compare it before acting
		// again.
		fb.ho.events.clear();
		fb.action(num, new CActExtension(params));
		// Runs the callbacks that Session and Request post to the main looper; without this, login
		// and request results would not yet have fired their events.
		shadowOf(Looper.getMainLooper()).idle();
		return fb.ho.events;
	}

	private CValue exp(int num, Object... params)
	{
		for (Object param : params)
		{
			// Only String and Integer parameters are supported, and any other type fails the cast;
			// getExpParam polls the queue head, so parameters are read back in the order given.
			fb.ho.expParams.add(param instanceof String ? new CValue((String) param) : new CValue((Integer) param));
		}
		return fb.expression(num);
	}

	private String text(int num, Object... params)
	{
		return exp(num, params).getString();
	}

	private static JSONObject lastPost(String path) throws Exception
	{
		JSONArray data = Request.graph().getJSONObject(path).getJSONArray("data");
		// Each POST appends at the end of the path's data array, so the last element is the
		// newest; a path that was never posted to throws JSONException.
		return data.getJSONObject(data.length() - 1);
	}

	private int pictureColor()
	{
		// Reads the top-left pixel, which assumes the view is an ImageView showing a
		// BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) fb.view).getDrawable()).getBitmap().getPixel(0, 0);
	}

	// Start, create, app id

	@Test
	public void startCreatesObjectWithPlaceholderAndAppId()
	{
		assertSame(main, MMFRuntime.inst);
		assertEquals(PLACEHOLDER, pictureColor());
		assertEquals(APP_ID, text(EXPAPPID));
		act(ACTSETAPPID, "555");
		assertEquals("555", text(EXPAPPID));
	}

	@Test
	public void createOnOpenSessionReadsUserAtOnce() throws Exception
	{
		// Logs in first so the active session is already open when the next object is created.
		act(ACTDOLOGIN);
		// A user who granted no email and whose profile has no gender or timezone
		for (String field : new String[] { "email", "gender", "timezone" })
		{
			Request.graph().getJSONObject("me").remove(field);
		}
		// A second object on the same open session; the test expects it to read the edited user
		// without any login action, so only CNDUSERLOGIN fires.
		fb = CExtension.create(new CRunFacebookX(), 64, 48, APP_ID);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(asList(CNDUSERLOGIN), fb.ho.events);
		// Fields missing from the user are expected to read as empty text, and a missing timezone
		// as 0.
		assertEquals(asList("100001", "", ""), asList(text(EXPUSERID), text(EXPUSEREMAIL), text(EXPUSERGENDER)));
		assertEquals(0, exp(EXPUSERTIMEZONE).getDouble(), 0);
	}

	// Log in and the user's data

	@Test
	public void loginReadsUserData()
	{
		// The login success event is expected before the user-data event.
		assertEquals(asList(CNDLOGINOK, CNDUSERLOGIN), act(ACTDOLOGIN));
		assertEquals(asList("100001", "Ada", "Lark", "Ada Lark", "https://fb.test/ada", "ada@example.com", "https://fb.test/ada", "04/12/1990", "female", "Lyon"),
			asList(text(EXPUSERID), text(EXPUSERFIRSTNAME), text(EXPUSERLASTNAME), text(EXPUSERNAME), text(EXPUSERLINK), text(EXPUSEREMAIL),
				text(EXPUSERWEBSITE), text(EXPUSERBIRTHDAY), text(EXPUSERGENDER), text(EXPUSERLOCATION)));
		assertEquals(-5, exp(EXPUSERTIMEZONE).getDouble(), 0);
	}

	@Test
	public void loginWithoutAppIdFails()
	{
		Session.setActiveSession(null);
		// With an empty app id, the test expects the session to close with the message that
		// Session.openForRead gives for a missing id.
		fb = CExtension.create(new CRunFacebookX(), 64, 48, "");
		// Called directly, without idling, so the error set during the call can be read before the
		// posted session callback replaces it.
		fb.action(ACTDOLOGIN, new CActExtension());
		assertEquals("No Opened Session", text(EXPLASTERROR));
		shadowOf(Looper.getMainLooper()).idle();
		// Two CNDERROR events are expected in all, counting both what the direct call fired and
		// what the posted callbacks fired.
		assertEquals(asList(CNDERROR, CNDERROR), fb.ho.events);
		assertEquals("The session has no application id.", text(EXPLASTERROR));
	}

	// Permissions

	@Test
	public void setPermissionsGrantsOrRefuses()
	{
		act(ACTDOLOGIN);
		// Mask 0x0d has the bits 1, 4 and 8 set; the test expects it to grant read_stream, email
		// and user_friends, but not user_photos.
		assertEquals(asList(CNDPERMISSIONOK), act(ACTSETPERM, 0x0d));
		assertTrue(Session.getActiveSession().getPermissions().containsAll(asList("read_stream", "email", "user_friends")));
		assertFalse(Session.getActiveSession().getPermissions().contains("user_photos"));
		// Session.grant reports true only when a permission is new: the first request for mask
		// 0x02 adds one and the session reports OPENED_TOKEN_UPDATED. Repeating it adds none, the
		// state is plain OPENED, and the refusal event is expected.
		assertEquals(asList(CNDPERMISSIONOK), act(ACTSETPERM, 0x02));
		assertEquals(asList(CNDPERMISSIONNOT), act(ACTSETPERM, 0x02));
	}

	@Test
	public void withoutSessionPermissionsAndFriendsListsFail()
	{
		// No login runs here, so each action finds no active session.
		for (int action : new int[] { ACTSETPERM, ACTREADFRIENDS, ACTREADAPPFRIENDS })
		{
			assertEquals(asList(CNDERROR), act(action, 1));
			assertEquals("No Session", text(EXPLASTERROR));
		}
	}

	// Log out, the profile picture

	@Test
	public void logoutRestoresPlaceholder()
	{
		act(ACTDOLOGIN);
		((ImageView) fb.view).setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		fb.ho.events.clear();
		// Called without idling: the logout event is expected from the call itself, before any
		// posted session callback runs.
		fb.action(ACTDOLOGOUT, new CActExtension());
		assertEquals(PLACEHOLDER, pictureColor());
		assertEquals(asList(CNDLOGOUT), fb.ho.events);
	}

	@Test
	public void pictureActionsMoveSizeCropAndShow()
	{
		ImageView picture = (ImageView) fb.view;
		act(ACTSETIMGPOS, 10, 20);
		act(ACTSETIMGSIZE, 30, 40);
		// Position and size are expected on the runtime object's fields, not on the view.
		assertEquals(asList(10, 20, 30, 40), asList(fb.ho.hoX, fb.ho.hoY, fb.ho.hoImgWidth, fb.ho.hoImgHeight));
		// 1 is expected to crop the picture to fill its frame, and 0 to centre it uncropped.
		act(ACTSETIMGCROPPED, 1);
		assertEquals(ImageView.ScaleType.CENTER_CROP, picture.getScaleType());
		act(ACTSETIMGCROPPED, 0);
		assertEquals(ImageView.ScaleType.CENTER, picture.getScaleType());
		act(ACTSETIMGHIDE);
		assertEquals(View.INVISIBLE, picture.getVisibility());
		act(ACTSETIMGSHOW);
		assertEquals(View.VISIBLE, picture.getVisibility());
	}

	// Posts

	@Test
	public void postMessageAndLinkWithoutCaption() throws Exception
	{
		act(ACTDOLOGIN);
		// Both posts go to me/feed and lastPost reads only the newest, so each check must follow
		// its own post.
		assertEquals(asList(CNDPOSTM), act(ACTPOSTMESSAGE, "Hi", "Name", "Cap", "Desc", "https://l.test", ""));
		assertEquals("Cap", lastPost("me/feed").getString("caption"));
		assertEquals(asList(CNDPOSTL), act(ACTPOSTLINK, "https://l.test", "Look", "Cap", "Desc", ""));
		assertEquals("https://l.test", lastPost("me/feed").getString("link"));
		// The link post is expected to carry no caption even though "Cap" is passed.
		assertFalse(lastPost("me/feed").has("caption"));
	}

	@Test
	public void postImageWithTags() throws Exception
	{
		act(ACTDOLOGIN);
		// A real 4 by 4 PNG; Request stores posted bytes as their count, so any positive picture
		// value shows that the image bytes were sent.
		File image = folder.newFile("a.png");
		try (FileOutputStream out = new FileOutputStream(image))
		{
			Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertEquals(asList(CNDPOSTI), act(ACTPOSTIMAGE, image.getPath(), "Look", "Cap", "tagBen,tagEmil"));
		JSONObject post = lastPost("me/photos");
		assertTrue(post.getInt("picture") > 0);
		// The second tag, for tagEmil, is expected as this exact string with zero coordinates, not
		// as a nested JSON object.
		assertEquals("{ \"id\" : \"tagEmil\",\"x\":0,\"y\":0}", post.getJSONArray("tags").getString(1));
		// The action's parameters give no place, yet the test expects 110001 in the post.
		assertEquals("110001", post.getString("place"));
		// A missing file and a file that is not an image are both expected to fire no event at
		// all, not CNDERROR.
		assertEquals(asList(), act(ACTPOSTIMAGE, image.getPath() + ".gone", "", "", ""));
		assertEquals(asList(), act(ACTPOSTIMAGE, folder.newFile("notes.txt").getPath(), "", "", ""));
		// An unchanged newest id shows that neither failed post reached me/photos.
		assertEquals(post.getString("id"), lastPost("me/photos").getString("id"));
	}

	@Test
	public void postVideoOrMissingVideo() throws Exception
	{
		act(ACTDOLOGIN);
		File video = folder.newFile("v.mp4");
		// Five bytes, so the post records the size 5, keyed by the file's path.
		Files.write(video.toPath(), new byte[] { 1, 2, 3, 4, 5 });
		assertEquals(asList(CNDPOSTV), act(ACTPOSTVIDEO, video.getPath(), "Watch", ""));
		assertEquals(5, lastPost("me/videos").getInt(video.getPath()));
		// Unlike a missing image, a missing video is expected to fire CNDERROR.
		assertEquals(asList(CNDERROR), act(ACTPOSTVIDEO, video.getPath() + ".gone", "", ""));
	}

	// Friends lists

	@Test
	public void taggableFriendsAndGraphError() throws Exception
	{
		act(ACTDOLOGIN);
		assertEquals(asList(CNDREADF), act(ACTREADFRIENDS));
		assertEquals(2, exp(EXPGETTAGFRIENDQTY).getInt());
		assertEquals("Emil Strand", text(EXPGETTAGFRIENDNAME, 1));
		assertEquals("tagEmil", text(EXPGETTAGFRIENDID, 1));
		// The last parameter picks the list: 0 searches the taggable friends and returns a tag id,
		// while 1 searches the app friends and returns a user id.
		assertEquals("tagBen", text(EXPFINDUSERID, "Ben Ortiz", 0));
		// Replacing the path with an error object makes the GET answer with that error; its
		// message is expected in EXPLASTERROR.
		Request.graph().put("me/taggable_friends", new JSONObject("{\"error\":{\"message\":\"Tags unavailable\"}}"));
		assertEquals(asList(CNDERROR), act(ACTREADFRIENDS));
		assertEquals("Tags unavailable", text(EXPLASTERROR));
	}

	@Test
	public void appFriendsAndGraphError() throws Exception
	{
		act(ACTDOLOGIN);
		assertEquals(asList(CNDREADAF), act(ACTREADAPPFRIENDS));
		assertEquals(2, exp(EXPGETAPPFRIENDQTY).getInt());
		assertEquals("Chloe Weber", text(EXPGETAPPFRIENDNAME, 1));
		assertEquals("100003", text(EXPGETAPPFRIENDID, 1));
		assertEquals("100002", text(EXPFINDUSERID, "Ben Ortiz", 1));
		// An unknown name gives empty text, not an error event.
		assertEquals("", text(EXPFINDUSERID, "Nobody", 1));
		Request.graph().put("me/friends", new JSONObject("{\"error\":{\"message\":\"Friends unavailable\"}}"));
		assertEquals(asList(CNDERROR), act(ACTREADAPPFRIENDS));
		assertEquals("Friends unavailable", text(EXPLASTERROR));
	}

	// The requests dialog

	private List<Integer> answerDialog(int button)
	{
		fb.ho.events.clear();
		// Assumes the action just before opened a dialog; getLatestAlertDialog returns the newest
		// one shown.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return fb.ho.events;
	}

	@Test
	public void requestsDialogSendsOrCancels() throws Exception
	{
		act(ACTDOLOGIN);
		act(ACTMSGTO, "Play with me", "100002");
		// Nothing is posted until the dialog is answered; the positive button is expected to post
		// to me/apprequests and fire CNDPOSTM.
		assertEquals(asList(CNDPOSTM), answerDialog(DialogInterface.BUTTON_POSITIVE));
		assertEquals("100002", lastPost("me/apprequests").getString("to"));
		act(ACTMSGSUGG, "Try it", "100002,100003");
		assertEquals(asList(CNDPOSTM), answerDialog(DialogInterface.BUTTON_POSITIVE));
		// Suggestions keep the comma-separated text exactly as given.
		assertEquals("100002,100003", lastPost("me/apprequests").getString("suggestions"));
		act(ACTMSGTO, "Play with me", "100002");
		// Cancelling is expected to be reported as an error with the message below.
		assertEquals(asList(CNDERROR), answerDialog(DialogInterface.BUTTON_NEGATIVE));
		assertEquals("Send Cancelled", text(EXPLASTERROR));
	}

	// Credentials

	@Test
	public void loadCredentialsRestoresSavedSession()
	{
		act(ACTDOLOGIN);
		// Saved while the session is open, then closed by logout; loading must bring back an
		// opened session and fire only the user-data event.
		act(ACTSAVECREDENTIALS);
		act(ACTDOLOGOUT);
		assertEquals(asList(CNDUSERLOGIN), act(ACTLOADCREDENTIALS));
		assertTrue(Session.getActiveSession().isOpened());
	}

	// Key hash, pause and continue

	@Test
	public void keyHashIsBase64Sha1OfCertificate() throws Exception
	{
		Signature certificate = new Signature("308201a2a003020102");
		// Robolectric's package manager starts with no signing certificate, so the test installs
		// one.
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).signatures = new Signature[] { certificate };
		byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(certificate.toByteArray());
		// The expected key hash ends with a newline, which java.util.Base64 does not add, so the
		// comparison appends it.
		assertEquals(Base64.getEncoder().encodeToString(sha1) + "\n", text(EXPGETKEYHASH));
	}

	@Test
	public void pauseAndContinueLogActivation()
	{
		// Clears lines logged during creation so that only the pause and continue calls are
		// compared.
		ShadowLog.clear();
		fb.pauseRunObject();
		fb.continueRunObject();
		// Null intent data must be accepted without failing.
		fb.onActivityResult(1, 0, null);
		assertEquals(0, fb.handleRunObject());
		// Deactivate then activate are expected, in that order, both carrying the app id.
		assertEquals(asList("deactivateApp " + APP_ID, "activateApp " + APP_ID),
			ShadowLog.getLogsForTag("AppEventsLogger").stream().map(item -> item.msg).collect(java.util.stream.Collectors.toList()));
	}
}
