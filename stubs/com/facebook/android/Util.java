// Stand-in for the Facebook SDK's JSON helper: parses a Graph response's text.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util
{
	/** The JSONObject of the text; a Graph error in it throws FacebookError with its message. */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError
	{
		JSONObject json = new JSONObject(response);
		// Only the "error" key is read; the SDK also reads error_code and error_msg.
		if (json.has("error"))
		{
			throw new FacebookError(json.getJSONObject("error").optString("message"));
		}
		return json;
	}
}
