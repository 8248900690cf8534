// Stand-in for the Facebook SDK's FacebookError: a Graph error found in a response's text.
package com.facebook.android;

public class FacebookError extends RuntimeException
{
	public FacebookError(String message)
	{
		super(message);
	}
}
