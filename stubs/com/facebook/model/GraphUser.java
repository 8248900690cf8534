// Stand-in for the Facebook SDK's GraphUser: a user node over its JSON.
package com.facebook.model;

import org.json.JSONObject;

public class GraphUser extends GraphObject
{
	public GraphUser(JSONObject json)
	{
		super(json);
	}

	public String getFirstName()
	{
		return json.optString("first_name", null);
	}

	public String getLastName()
	{
		return json.optString("last_name", null);
	}

	public String getLink()
	{
		return json.optString("link", null);
	}

	public String getBirthday()
	{
		return json.optString("birthday", null);
	}

	/** The user's place, with its id and name, or null. */
	public GraphObject getLocation()
	{
		// The SDK returns a GraphPlace here.
		JSONObject location = json.optJSONObject("location");
		return location == null ? null : new GraphObject(location);
	}
}
