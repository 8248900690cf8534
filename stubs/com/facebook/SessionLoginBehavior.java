// Stand-in for the Facebook SDK's SessionLoginBehavior: the stand-in sign-in ignores it.
package com.facebook;

public enum SessionLoginBehavior
{
	/**
	 * Only this value here; the SDK also has SSO_ONLY and SUPPRESS_SSO.
	 */
	SSO_WITH_FALLBACK
}
