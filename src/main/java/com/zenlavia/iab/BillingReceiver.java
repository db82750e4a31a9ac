/*
 * Receives Android Market billing broadcasts and forwards the extras of each of three known
 * actions to one static callback. While no callback is set it only logs the action.
 */
package com.zenlavia.iab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BillingReceiver extends BroadcastReceiver
{
	private static final String TAG = "BillingReceiver";

	/**
	 * Assigned in IabManager.init; until then every broadcast is logged and otherwise ignored.
	 */
	public static IBillingCallback callback;

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();
		Log.i(TAG, "action: " + action);

		if (callback != null)
		{
			if (action
					.equals("com.android.vending.billing.PURCHASE_STATE_CHANGED"))
			{
				callback.purchaseStateChanged(intent.getExtras());
			}
			else if (action.equals("com.android.vending.billing.IN_APP_NOTIFY"))
			{
				callback.notify(intent.getExtras());
			}
			else if (action.equals("com.android.vending.billing.RESPONSE_CODE"))
			{
				callback.responseCode(intent.getExtras());
			}
		}
	}
}
