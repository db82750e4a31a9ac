// Stand-in for Tapjoy's SDK (an ad service): not Tapjoy's code. showOffers opens the offer wall's
// page for the app and the user as a started intent.
package com.tapjoy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class TapjoyConnect
{
	private static TapjoyConnect instance;

	private final Context context;
	private final String appID;
	private String userID;

	private TapjoyConnect(Context context, String appID)
	{
		this.context = context;
		this.appID = appID;
	}

	public static void requestTapjoyConnect(Context context, String appID, String secretKey)
	{
		instance = new TapjoyConnect(context, appID);
	}

	public static TapjoyConnect getTapjoyConnectInstance()
	{
		return instance;
	}

	public void setUserID(String userID)
	{
		this.userID = userID;
	}

	public void showOffers()
	{
		Uri offers = Uri.parse("https://offers.tapjoy.invalid/").buildUpon()
				.appendQueryParameter("app_id", appID).appendQueryParameter("user_id", userID).build();
		context.startActivity(new Intent(Intent.ACTION_VIEW, offers));
	}
}
