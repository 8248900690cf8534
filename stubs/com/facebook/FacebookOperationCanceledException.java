// Stand-in for the Facebook SDK's FacebookOperationCanceledException (the SDK signs in only through Facebook's servers).
package com.facebook;

public class FacebookOperationCanceledException extends FacebookException
{
	public FacebookOperationCanceledException(String message)
	{
		super(message);
	}
}
