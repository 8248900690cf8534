// Stand-in for the Facebook SDK's Response: the JSON that the Graph stand-in answered. Like the
// SDK's, its text describes the response and is not the JSON body.
package com.facebook;

import com.facebook.model.GraphObject;
import java.util.Collections;
import org.json.JSONObject;

public class Response
{
	private final JSONObject body;

	Response(JSONObject body)
	{
		this.body = body;
	}

	static Response error(String message)
	{
		return new Response(new JSONObject(Collections.singletonMap("error", Collections.singletonMap("message", message))));
	}

	public GraphObject getGraphObject()
	{
		return body.has("error") ? null : new GraphObject(body);
	}

	public FacebookRequestError getError()
	{
		JSONObject error = body.optJSONObject("error");
		return error == null ? null : new FacebookRequestError(error.optString("message"));
	}

	@Override
	public String toString()
	{
		return "{Response: graphObject: " + (getError() == null ? body : null) + ", error: " + body.opt("error") + "}";
	}
}
