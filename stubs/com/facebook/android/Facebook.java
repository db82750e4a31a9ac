// Stand-in for the Facebook SDK's session (a sign-in service): not Facebook's code.
// authorize grants a session at once: a new token that expires in an hour.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Facebook
{
	public interface DialogListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	private String appId;
	private String accessToken;
	private long accessExpires;

	public Facebook(String appId)
	{
		this.appId = appId;
	}

	public void setAppId(String appId)
	{
		this.appId = appId;
	}

	/**
	 * The activity and permissions are ignored and no login dialog is shown, unlike the SDK.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener)
	{
		accessToken = appId + "|" + UUID.randomUUID();
		accessExpires = System.currentTimeMillis() + 3600 * 1000L;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	public boolean isSessionValid()
	{
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	/**
	 * Ignores the context and returns "true" without any server call, unlike the SDK.
	 */
	public String logout(Context context)
	{
		accessToken = null;
		accessExpires = 0;
		return "true";
	}

	public String getAccessToken()
	{
		return accessToken;
	}

	public void setAccessToken(String token)
	{
		accessToken = token;
	}

	public long getAccessExpires()
	{
		return accessExpires;
	}

	public void setAccessExpires(long time)
	{
		accessExpires = time;
	}
}
