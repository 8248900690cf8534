// Stand-in for the Facebook SDK's requests dialog: a plain dialog with the title, the message, and
// Send and Cancel. Send posts the request to "me/apprequests" in the Graph stand-in.
package com.facebook.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;

/**
 * Unlike the SDK's WebDialog, which loads the dialog in a web view, this stub shows an AlertDialog
 * and posts the request itself through Request.
 */
public class WebDialog
{
	public interface OnCompleteListener
	{
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder
	{
		private final Context context;
		private final Session session;
		private final Bundle parameters;
		private String title;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters)
		{
			this.context = context;
			this.session = session;
			this.parameters = parameters;
		}

		public RequestsDialogBuilder setTitle(String title)
		{
			this.title = title;
			return this;
		}

		public RequestsDialogBuilder setMessage(String message)
		{
			parameters.putString("message", message);
			return this;
		}

		public RequestsDialogBuilder setTo(String to)
		{
			parameters.putString("to", to);
			return this;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener)
		{
			this.listener = listener;
			return this;
		}

		public WebDialog build()
		{
			return new WebDialog(this);
		}
	}

	private final AlertDialog dialog;

	private WebDialog(final RequestsDialogBuilder builder)
	{
		dialog = new AlertDialog.Builder(builder.context)
			.setTitle(builder.title)
			.setMessage(builder.parameters.getString("message"))
			.setPositiveButton("Send", (shown, which) -> send(builder))
			.setNegativeButton("Cancel", (shown, which) ->
				builder.listener.onComplete(null, new FacebookOperationCanceledException("The request was cancelled.")))
			.create();
	}

	private static void send(final RequestsDialogBuilder builder)
	{
		new Request(builder.session, "me/apprequests", builder.parameters, HttpMethod.POST, response ->
		{
			if (response.getError() != null)
			{
				builder.listener.onComplete(null, new FacebookException(response.getError().getErrorMessage()));
				return;
			}
			// This stub returns only the request id, while the SDK's bundle also lists recipients
			// as to[0], to[1] and so on.
			Bundle values = new Bundle();
			values.putString("request", response.getGraphObject().getInnerJSONObject().optString("id"));
			builder.listener.onComplete(values, null);
		}).executeAsync();
	}

	public void show()
	{
		dialog.show();
	}
}
