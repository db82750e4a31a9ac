package com.zenlavia.managers;

import android.content.Context;

/**
 * The store server's PayPal checkout page; it ends at the callback "paypal://done", with
 * signedData and signature once paid.
 */
public class PayPalDialog extends TwitterDialog
{
	public PayPalDialog(Context context, String url, DialogListener listener)
	{
		super(context, url, "paypal://done", listener);
	}
}
