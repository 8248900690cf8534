// Stand-in for the Facebook SDK's SessionDefaultAudience: the stand-in sign-in ignores it.
package com.facebook;

/**
 * Only FRIENDS here; the SDK also has NONE, ONLY_ME and EVERYONE.
 */
public enum SessionDefaultAudience
{
	FRIENDS
}
