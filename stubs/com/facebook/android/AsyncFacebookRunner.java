// Stand-in for the Facebook SDK's request runner (a sign-in service): not Facebook's code.
// Each request runs on a thread of its own and is answered from a small graph kept in memory.
package com.facebook.android;

import android.os.Bundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AsyncFacebookRunner
{
	public interface RequestListener
	{
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	/** The posts made to the feed, newest last. */
	public static final JSONArray feed = new JSONArray();

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook)
	{
		this.facebook = facebook;
	}

	public void request(String graphPath, RequestListener listener)
	{
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	public void request(String graphPath, Bundle parameters, RequestListener listener)
	{
		request(graphPath, parameters, "GET", listener, null);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod,
			final RequestListener listener, final Object state)
	{
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					listener.onComplete(answer(graphPath, parameters, httpMethod), state);
				}
				catch (JSONException e)
				{
					listener.onFacebookError(new FacebookError(e.getMessage()), state);
				}
			}
		}).start();
	}

	/**
	 * Answers from a fixed user and two friends held in memory instead of calling the Graph API,
	 * so no network exception callback is ever raised.
	 */
	private String answer(String graphPath, Bundle parameters, String httpMethod) throws JSONException
	{
		if (!facebook.isSessionValid())
		{
			return error("An active access token must be used to query information about the current user.");
		}
		JSONObject me = new JSONObject().put("id", "100001").put("name", "Ann Lee").put("first_name", "Ann");
		if (graphPath.equals("me"))
		{
			String fields = parameters.getString("fields");
			return fields == null ? me.toString() : new JSONObject(me, fields.split(",")).toString();
		}
		if (graphPath.equals("me/friends"))
		{
			JSONArray data = new JSONArray();
			data.put(new JSONObject().put("id", "100002").put("name", "Ben Moss"));
			data.put(new JSONObject().put("id", "100003").put("name", "Cleo Hart"));
			return new JSONObject().put("data", data).toString();
		}
		if (graphPath.equals("feed") && "POST".equals(httpMethod))
		{
			JSONObject post = new JSONObject();
			synchronized (feed)
			{
				// Post ids count up in the shared static feed, as "100001_1" and then "100001_2",
				// so they are unique within one JVM.
				post.put("id", me.getString("id") + "_" + (feed.length() + 1));
				for (String key : parameters.keySet())
				{
					post.put(key, parameters.getString(key));
				}
				feed.put(post);
			}
			return new JSONObject().put("id", post.getString("id")).toString();
		}
		return error("Unknown path components: /" + graphPath);
	}

	private static String error(String message) throws JSONException
	{
		return new JSONObject().put("error", new JSONObject().put("message", message).put("type", "OAuthException")).toString();
	}
}
