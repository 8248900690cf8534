// Stand-in for the Facebook SDK's AppEventsLogger: logs each call (tag "AppEventsLogger")
// instead of sending it to Facebook.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger
{
	private static final String TAG = "AppEventsLogger";

	public static AppEventsLogger newLogger(Context context)
	{
		Log.i(TAG, "newLogger");
		return new AppEventsLogger();
	}

	public static void activateApp(Context context, String applicationId)
	{
		Log.i(TAG, "activateApp " + applicationId);
	}

	public static void deactivateApp(Context context, String applicationId)
	{
		Log.i(TAG, "deactivateApp " + applicationId);
	}

	public void logEvent(String eventName)
	{
		Log.i(TAG, "logEvent " + eventName);
	}
}
