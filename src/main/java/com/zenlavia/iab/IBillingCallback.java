/*
 * Handlers that BillingReceiver calls with the extras of each billing broadcast it matches.
 */
package com.zenlavia.iab;

import android.os.Bundle;

public interface IBillingCallback
{
	public void purchaseStateChanged(Bundle bundle);

	public void notify(Bundle bundle);

	public void responseCode(Bundle bundle);
}
