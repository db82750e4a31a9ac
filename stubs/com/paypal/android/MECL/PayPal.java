// Stand-in for PayPal's library (a billing service): not PayPal's code. It keeps the context it is
// started with and the device reference token it is handed.
package com.paypal.android.MECL;

import android.content.Context;

public class PayPal
{
	private static PayPal instance;

	private final Context parentContext;
	public String deviceReferenceToken;
	public boolean couldNotFetch;

	public PayPal(Context parentContext)
	{
		this.parentContext = parentContext;
		instance = this;
	}

	public static PayPal getInstance()
	{
		return instance;
	}

	public Context getParentContext()
	{
		return parentContext;
	}

	public void receivedDeviceReferenceToken(String token)
	{
		deviceReferenceToken = token;
	}

	public void couldNotFetchDeviceReferenceToken()
	{
		couldNotFetch = true;
	}
}
