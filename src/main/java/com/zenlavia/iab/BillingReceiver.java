package com.zenlavia.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BillingReceiver extends BroadcastReceiver
{
	private static final String TAG = "BillingReceiver";

	public static IBillingCallback callback;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String notifyId = intent.getAction();
		Log.i(TAG, "notifyId: " + notifyId);

		if (callback != null)
		{
			if (notifyId
					.equals("com.android.vending.billing.PURCHASE_STATE_CHANGED"))
			{
				callback.purchaseStateChanged(intent.getExtras());
			}
			else if (notifyId.equals("com.android.vending.billing.IN_APP_NOTIFY"))
			{
				callback.notify(intent.getExtras());
			}
			else if (notifyId.equals("com.android.vending.billing.RESPONSE_CODE"))
			{
				callback.responseCode(intent.getExtras());
			}
		}
	}
}
