// Stand-in for the Facebook SDK's GraphObject: a Graph node over its JSON.
package com.facebook.model;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.json.JSONObject;

/**
 * In this stub, GraphObject is a class, while in the SDK it is an interface; asMap returns a copy
 * that doesn't write through to the JSON.
 */
public class GraphObject
{
	protected final JSONObject json;

	public GraphObject(JSONObject json)
	{
		this.json = json;
	}

	public String getId()
	{
		return json.optString("id", null);
	}

	public String getName()
	{
		return json.optString("name", null);
	}

	public Map<String, Object> asMap()
	{
		Map<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> keys = json.keys(); keys.hasNext();)
		{
			String key = keys.next();
			map.put(key, json.opt(key));
		}
		return map;
	}

	public JSONObject getInnerJSONObject()
	{
		return json;
	}
}
