/*
 * Static bridge between Unity and the Facebook Android SDK. It holds one Facebook session and one
 * async request runner, keeps the access token and its expiry in the "facebook" preferences, and
 * reports each outcome to the Unity object FacebookManager through UnitySendMessage. init must run
 * first, since login, getMe, getFriends and publishStream use the session or runner without null
 * checks. The callback objects are shared by all requests and turn SDK replies, Graph error
 * objects and exceptions into a success message with the raw response or a failure message with an
 * error text.
 */
package com.zenlavia.managers;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.unity3d.player.UnityPlayer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class FacebookManager
{
	private static final String[] PERMISSIONS = new String[] { "publish_stream", "read_stream", "offline_access" };
	
	private static Facebook				facebook;
	private static AsyncFacebookRunner	fbR;

	/**
	 * Outer instance used only to create the inner, non-static callback classes; it is declared
	 * before the four callback fields, so it is already set when they are built.
	 */
	private static FacebookManager		fbm					= new FacebookManager();
	private static LoginCallback		loginCallback		= fbm.new LoginCallback();
	private static GetMeCallback		getMeCallback		= fbm.new GetMeCallback();
	private static GetFriendsCallback	getFriendsCallback	= fbm.new GetFriendsCallback();
	private static PublishStreamCallback publishStreamCallback = fbm.new PublishStreamCallback();

	public static void init(final String appId)
	{
		// On later calls the existing session is kept and only its app id changes, so the runner
		// created first stays bound to it.
		if (facebook == null)
		{
			facebook = new Facebook(appId);
			fbR = new AsyncFacebookRunner(facebook);
		}
		else
		{
			facebook.setAppId(appId);
		}

		SharedPreferences sp = SharedContext.context.getSharedPreferences("facebook", Activity.MODE_PRIVATE);
		// Restores a token saved by LoginCallback; with nothing saved the defaults are a null
		// token and an expiry of 0.
		facebook.setAccessToken(sp.getString("fb_access_token", null));
		facebook.setAccessExpires(sp.getLong("fb_exp_date", 0));
	}

	public static boolean isLoggedIn()
	{
		return facebook == null ? false : facebook.isSessionValid();
	}

	public static void login()
	{
		// authorize shows UI, so it is posted to the activity's UI thread; its result comes back
		// through loginCallback.
		SharedContext.context.runOnUiThread(new Runnable()
		{

			@Override
			public void run()
			{
				facebook.authorize(SharedContext.context, PERMISSIONS, loginCallback);
			}
		});
	}

	public static void logout()
	{
		SharedPreferences sp = SharedContext.context.getSharedPreferences("facebook", Activity.MODE_PRIVATE);
		SharedPreferences.Editor se = sp.edit();
		// Clears every key in the facebook preferences, so the next init restores no token.
		se.clear();
		se.commit();
		try
		{
			// Any failure from the SDK logout, including a null session before init, is ignored;
			// the stored token is already gone by then.
			facebook.logout(SharedContext.context);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Handles the authorize dialog result: the token and expiry are saved only when the session is
	 * valid after completion, and every other outcome, cancel included, sends loginFailed with no
	 * payload.
	 */
	public class LoginCallback implements Facebook.DialogListener
	{

		@Override
		public void onComplete(Bundle values)
		{
			// A completed dialog alone is not taken as success; only a valid session is saved and
			// reported.
			if (isLoggedIn())
			{
				SharedPreferences sp = SharedContext.context.getSharedPreferences("facebook", Activity.MODE_PRIVATE);
				SharedPreferences.Editor se = sp.edit();
				se.putString("fb_access_token", facebook.getAccessToken());
				se.putLong("fb_exp_date", facebook.getAccessExpires());
				se.commit();
				UnityPlayer.UnitySendMessage("FacebookManager", "loginSucess", null);
			}
			else
			{
				UnityPlayer.UnitySendMessage("FacebookManager", "loginFailed", null);
			}
		}

		@Override
		public void onFacebookError(FacebookError e)
		{
			UnityPlayer.UnitySendMessage("FacebookManager", "loginFailed", null);
		}

		@Override
		public void onError(DialogError e)
		{
			UnityPlayer.UnitySendMessage("FacebookManager", "loginFailed", null);
		}

		@Override
		public void onCancel()
		{
			UnityPlayer.UnitySendMessage("FacebookManager", "loginFailed", null);
		}
	}

	/**
	 * Asks only for the id and name fields of the current user; the reply arrives asynchronously
	 * on getMeCallback.
	 */
	public static void getMe()
	{
		Bundle b = new Bundle();
		b.putString("fields", "id,name");
		fbR.request("me", b, getMeCallback);
	}

	/**
	 * Maps a /me reply to getMeSucess with the raw JSON, or to getMeFailed with the Graph error
	 * message, "error" for a reply that cannot be parsed, or the exception message for request
	 * failures.
	 */
	public class GetMeCallback implements AsyncFacebookRunner.RequestListener
	{

		@Override
		public void onComplete(String response, Object state)
		{
			try
			{
				JSONObject me = new JSONObject(response);
				// An error object is answered with its message, e.g. {"error":{"message":"Invalid
				// token"}} sends "Invalid token".
				if (me.has("error"))
				{
					UnityPlayer.UnitySendMessage("FacebookManager", "getMeFailed", me.getJSONObject("error").getString("message"));
				}
				else
				{
					UnityPlayer.UnitySendMessage("FacebookManager", "getMeSucess", response);
				}
			}
			catch (Exception e)
			{
				UnityPlayer.UnitySendMessage("FacebookManager", "getMeFailed", "error");
			}
		}

		@Override
		public void onIOException(IOException e, Object state)
		{
			UnityPlayer.UnitySendMessage("FacebookManager", "getMeFailed", e.getMessage());
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state)
		{
			UnityPlayer.UnitySendMessage("FacebookManager", "getMeFailed", e.getMessage());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state)
		{
			UnityPlayer.UnitySendMessage("FacebookManager", "getMeFailed", e.getMessage());
		}

		@Override
		public void onFacebookError(FacebookError e, Object state)
		{
			UnityPlayer.UnitySendMessage("FacebookManager", "getMeFailed", e.getMessage());
		}
	}

	/**
	 * Asks for the friend list with no extra parameters; the reply goes to getFriendsCallback.
	 */
	public static void getFriends()
	{
		fbR.request("me/friends", getFriendsCallback);
	}

	/**
	 * Same mapping as GetMeCallback, using the getFriendsSucess and getFriendsFailed messages.
	 */
	public class GetFriendsCallback implements AsyncFacebookRunner.RequestListener
	{

		@Override
		public void onComplete(String response, Object state)
		{
			try
			{
				JSONObject json = new JSONObject(response);
				if (json.has("error"))
				{
					UnityPlayer.UnitySendMessage("FacebookManager", "getFriendsFailed", json.getJSONObject("error").getString("message"));
				}
				else
				{
					UnityPlayer.UnitySendMessage("FacebookManager", "getFriendsSucess", response);
				}
			}
			catch (Exception e)
			{
				UnityPlayer.UnitySendMessage("FacebookManager", "getFriendsFailed", "error");
			}
		}

		@Override
		public void onIOException(IOException e, Object state)
		{
			UnityPlayer.UnitySendMessage("FacebookManager", "getFriendsFailed", e.getMessage());
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state)
		{
			UnityPlayer.UnitySendMessage("FacebookManager", "getFriendsFailed", e.getMessage());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state)
		{
			UnityPlayer.UnitySendMessage("FacebookManager", "getFriendsFailed", e.getMessage());
		}

		@Override
		public void onFacebookError(FacebookError e, Object state)
		{
			UnityPlayer.UnitySendMessage("FacebookManager", "getFriendsFailed", e.getMessage());
		}
	}
	
	/**
	 * Posts a feed story for the current user. Each argument fills one feed field, and the reply
	 * goes to publishStreamCallback with a null state.
	 */
	public static void publishStream(String msg, String link, String iconUrl, String name, String caption, String des)
	{
		Bundle p = new Bundle();
		p.putString("link", link);
		p.putString("picture", iconUrl);
		p.putString("name", name);
		p.putString("caption", caption);
		p.putString("message", msg);
		p.putString("description", des);
		fbR.request("feed", p, "POST", publishStreamCallback, null);
	}
	
	/**
	 * Same mapping again, with requestSucess and requestFailed as the Unity messages.
	 */
	public class PublishStreamCallback implements AsyncFacebookRunner.RequestListener
	{
		@Override
		public void onComplete(String response, Object state)
		{
			try
			{
				JSONObject json = new JSONObject(response);
				if (json.has("error"))
				{
					UnityPlayer.UnitySendMessage("FacebookManager", "requestFailed", json.getJSONObject("error").getString("message"));
				}
				else
				{
					UnityPlayer.UnitySendMessage("FacebookManager", "requestSucess", response);
				}
			}
			catch (Exception e)
			{
				UnityPlayer.UnitySendMessage("FacebookManager", "requestFailed", "error");
			}
		}

		@Override
		public void onIOException(IOException e, Object state)
		{
			UnityPlayer.UnitySendMessage("FacebookManager", "requestFailed", e.getMessage());
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e, Object state)
		{
			UnityPlayer.UnitySendMessage("FacebookManager", "requestFailed", e.getMessage());
		}

		@Override
		public void onMalformedURLException(MalformedURLException e, Object state)
		{
			UnityPlayer.UnitySendMessage("FacebookManager", "requestFailed", e.getMessage());
		}

		@Override
		public void onFacebookError(FacebookError e, Object state)
		{
			UnityPlayer.UnitySendMessage("FacebookManager", "requestFailed", e.getMessage());
		}
	}
}
