// Stand-in for the Facebook SDK's RequestAsyncTask: executes its requests against the Graph
// stand-in; each callback is called on the main looper.
package com.facebook;

public class RequestAsyncTask
{
	private final Request[] requests;

	public RequestAsyncTask(Request... requests)
	{
		this.requests = requests;
	}

	/**
	 * Runs the requests in turn on this thread; the SDK's task is an AsyncTask.
	 */
	public void execute()
	{
		for (Request request : requests)
		{
			request.executeAsync();
		}
	}
}
