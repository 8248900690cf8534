// Stand-in for the Facebook SDK's SessionTracker: the given session, else the active one.
package com.facebook.internal;

import android.content.Context;
import com.facebook.Session;

public class SessionTracker
{
	private Session session;

	/**
	 * The callback and startTracking are ignored; the SDK calls the callback on state changes.
	 */
	public SessionTracker(Context context, Session.StatusCallback callback, Session session, boolean startTracking)
	{
		this.session = session;
	}

	public Session getSession()
	{
		return session != null ? session : Session.getActiveSession();
	}

	public void setSession(Session session)
	{
		this.session = session;
	}
}
