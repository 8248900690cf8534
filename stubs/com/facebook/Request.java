// Stand-in for the Facebook SDK's Request, and the Graph it asks: one JSON document in memory,
// keyed by Graph path, loaded from the file that the system property "facebook.graph" names
// (stubs/graph.json by default). GET answers the object at the path; POST appends the
// parameters, with a new id, to the "data" array at the path. Callbacks run on the main looper.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import com.facebook.model.GraphUser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request
{
	public interface Callback
	{
		void onCompleted(Response response);
	}

	public interface GraphUserCallback
	{
		void onCompleted(GraphUser user, Response response);
	}

	public interface GraphUserListCallback
	{
		void onCompleted(List<GraphUser> users, Response response);
	}

	private static JSONObject graph;
	private static int lastId;
	private final Session session;
	private final String graphPath;
	private Bundle parameters;
	private final HttpMethod httpMethod;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback)
	{
		this.session = session;
		this.graphPath = graphPath;
		this.parameters = parameters;
		this.httpMethod = httpMethod;
		this.callback = callback;
	}

	/** Reads the Graph document anew from its file. */
	public static void loadGraph()
	{
		String file = System.getProperty("facebook.graph", "stubs/graph.json");
		try
		{
			graph = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
		}
		catch (IOException | JSONException e)
		{
			throw new IllegalStateException("Graph file " + file + ": " + e.getMessage(), e);
		}
	}

	public static JSONObject graph()
	{
		if (graph == null)
		{
			loadGraph();
		}
		return graph;
	}

	public static Request newMeRequest(Session session, final GraphUserCallback callback)
	{
		return new Request(session, "me", null, HttpMethod.GET, response ->
			callback.onCompleted(response.getError() != null ? null : new GraphUser(response.getGraphObject().getInnerJSONObject()), response));
	}

	public static Request newMyFriendsRequest(Session session, final GraphUserListCallback callback)
	{
		return new Request(session, "me/friends", null, HttpMethod.GET, response ->
		{
			List<GraphUser> users = null;
			if (response.getError() == null)
			{
				JSONArray data = response.getGraphObject().getInnerJSONObject().optJSONArray("data");
				users = new ArrayList<GraphUser>();
				for (int i = 0; i < data.length(); i++)
				{
					users.add(new GraphUser(data.optJSONObject(i)));
				}
			}
			callback.onCompleted(users, response);
		});
	}

	public void setParameters(Bundle parameters)
	{
		this.parameters = parameters;
	}

	/**
	 * Runs the request at once on the calling thread and posts only the callback to the main
	 * looper, whereas the SDK sends it over the network from a background task and returns that
	 * task.
	 */
	public void executeAsync()
	{
		final Response response = execute();
		if (callback != null)
		{
			new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(response));
		}
	}

	private Response execute()
	{
		if (session == null || !session.isOpened())
		{
			return Response.error("An active access token must be used to query the Graph.");
		}
		// Everything after ? is dropped, so fields and other query options have no effect, unlike
		// the SDK, which sends them to the server.
		String path = graphPath.split("\\?")[0];
		try
		{
			if (httpMethod == HttpMethod.POST)
			{
				JSONObject post = new JSONObject().put("id", String.valueOf(++lastId));
				if (parameters != null)
				{
					for (String key : parameters.keySet())
					{
						post.put(key, toJson(parameters.get(key)));
					}
				}
				if (!graph().has(path))
				{
					graph().put(path, new JSONObject().put("data", new JSONArray()));
				}
				graph().getJSONObject(path).getJSONArray("data").put(post);
				return new Response(new JSONObject().put("id", post.get("id")));
			}
			if (!graph().has(path))
			{
				return Response.error("Unknown path components: /" + path);
			}
			return new Response(graph().getJSONObject(path));
		}
		catch (JSONException e)
		{
			return Response.error(e.getMessage());
		}
	}

	/** Strings stay, string arrays become arrays, bytes and files are kept as their size. */
	private static Object toJson(Object value) throws JSONException
	{
		if (value instanceof String[])
		{
			return new JSONArray(value);
		}
		if (value instanceof byte[])
		{
			return ((byte[]) value).length;
		}
		if (value instanceof ParcelFileDescriptor)
		{
			return ((ParcelFileDescriptor) value).getStatSize();
		}
		return value;
	}
}
