// Stand-in for the Facebook SDK's FacebookException (the SDK signs in only through Facebook's servers).
package com.facebook;

public class FacebookException extends RuntimeException
{
	public FacebookException(String message)
	{
		super(message);
	}
}
