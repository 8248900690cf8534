// Stand-in for the Facebook SDK's Session, the sign-in: it grants the requested permissions that
// the Graph stand-in's "me/permissions" lists as granted. Each new state is told to the session's
// callback on the main looper, never from inside the call that changed it. As with a login
// screen, openForRead leaves the session OPENING; it opens later, on the main looper.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

public class Session
{
	public interface StatusCallback
	{
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder
	{
		private final Context context;
		private String applicationId;

		public Builder(Context context)
		{
			this.context = context;
		}

		public Builder setApplicationId(String applicationId)
		{
			this.applicationId = applicationId;
			return this;
		}

		public Session build()
		{
			Session session = new Session(context);
			session.applicationId = applicationId;
			return session;
		}
	}

	public static class OpenRequest
	{
		private StatusCallback callback;
		private List<String> permissions = new ArrayList<String>();

		public OpenRequest(Activity activity)
		{
		}

		public OpenRequest setCallback(StatusCallback callback)
		{
			this.callback = callback;
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions)
		{
			this.permissions = permissions;
			return this;
		}

		/**
		 * Audience and login behaviour are ignored here, while the SDK applies them to the login.
		 */
		public OpenRequest setDefaultAudience(SessionDefaultAudience defaultAudience)
		{
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior)
		{
			return this;
		}
	}

	public static class NewPermissionsRequest
	{
		private final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions)
		{
			this.permissions = permissions;
		}
	}

	private static final String SAVED_APP_ID = "com.facebook.Session.applicationId";
	private static final String SAVED_STATE = "com.facebook.Session.state";
	private static final String SAVED_PERMISSIONS = "com.facebook.Session.permissions";
	private static Session activeSession;
	private String applicationId;
	private SessionState state = SessionState.CREATED;
	private final List<String> permissions = new ArrayList<String>();
	private StatusCallback callback;

	/**
	 * The context is ignored; the SDK's constructor reads the application id from the app's
	 * manifest metadata, which this one never does.
	 */
	public Session(Context context)
	{
	}

	public static Session getActiveSession()
	{
		return activeSession;
	}

	public static void setActiveSession(Session session)
	{
		activeSession = session;
	}

	public static Session openActiveSessionFromCache(Context context)
	{
		return activeSession != null && activeSession.isOpened() ? activeSession : null;
	}

	public void openForRead(OpenRequest openRequest)
	{
		callback = openRequest.callback;
		if (applicationId == null || applicationId.isEmpty())
		{
			changeState(SessionState.CLOSED, new FacebookException("The session has no application id."));
			return;
		}
		changeState(SessionState.OPENING, null);
		new Handler(Looper.getMainLooper()).post(() ->
		{
			grant(openRequest.permissions);
			changeState(SessionState.OPENED, null);
		});
	}

	/**
	 * Grants at once from the Graph's list, with no permission dialog as in the SDK.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest newPermissionsRequest)
	{
		changeState(grant(newPermissionsRequest.permissions) ? SessionState.OPENED_TOKEN_UPDATED : SessionState.OPENED, null);
	}

	/** Adds the requested permissions that the Graph's user has granted; true when one was new. */
	private boolean grant(List<String> requested)
	{
		boolean added = false;
		JSONArray listed = Request.graph().optJSONObject("me/permissions").optJSONArray("data");
		for (int i = 0; i < listed.length(); i++)
		{
			JSONObject permission = listed.optJSONObject(i);
			String name = permission.optString("permission");
			if ("granted".equals(permission.optString("status")) && requested.contains(name) && !permissions.contains(name))
			{
				permissions.add(name);
				added = true;
			}
		}
		return added;
	}

	private void changeState(final SessionState newState, final Exception exception)
	{
		state = newState;
		final StatusCallback told = callback;
		if (told != null)
		{
			new Handler(Looper.getMainLooper()).post(() -> told.call(this, newState, exception));
		}
	}

	public List<String> getPermissions()
	{
		return new ArrayList<String>(permissions);
	}

	public SessionState getState()
	{
		return state;
	}

	public boolean isOpened()
	{
		return state.isOpened();
	}

	public boolean isClosed()
	{
		return state.isClosed();
	}

	public void closeAndClearTokenInformation()
	{
		permissions.clear();
		changeState(SessionState.CLOSED, null);
	}

	/**
	 * Always false: no login activity runs here, whereas the SDK hands the result to a pending
	 * login and reports whether it handled it.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data)
	{
		return false;
	}

	public static void saveSession(Session session, Bundle bundle)
	{
		bundle.putString(SAVED_APP_ID, session.applicationId);
		bundle.putString(SAVED_STATE, session.state.name());
		bundle.putStringArrayList(SAVED_PERMISSIONS, new ArrayList<String>(session.permissions));
	}

	/** A new session in the state that the bundle holds, or null when it holds none. */
	public static Session restoreSession(Context context, Object cachingStrategy, StatusCallback callback, Bundle bundle)
	{
		if (!bundle.containsKey(SAVED_STATE))
		{
			return null;
		}
		Session session = new Session(context);
		session.applicationId = bundle.getString(SAVED_APP_ID);
		session.permissions.addAll(bundle.getStringArrayList(SAVED_PERMISSIONS));
		session.callback = callback;
		session.changeState(SessionState.valueOf(bundle.getString(SAVED_STATE)), null);
		return session;
	}
}
