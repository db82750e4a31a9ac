/*
 * Checks the PayPal-only path with the Market made unbindable. Receipts are kept as keys in the
 * "PayPal" preferences with an int count, and a receipt saved before start is delivered to Unity
 * after init. Product data lists only the products the store knows, and a checkout the store does
 * not pay reports "Purchase Canceled.". A receipt that DoPay refuses is dropped, and an error
 * callback reports "Purchase Error.".
 */
package com.zenlavia.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.webkit.WebView;

import com.zenlavia.Start;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StoreServer;

/** Payments with PayPal alone: no Market on this phone. */
@RunWith(RobolectricTestRunner.class)
public class PayPalManagerTest
{
	@Test
	public void buysWithPayPalAndDeliversSavedReceipts() throws Exception
	{
		StoreServer store = Start.store();
		// With the Market unbindable, PayPal is the only method, so purchases skip the choice
		// dialog and go straight to checkout.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.android.vending.billing.MarketBillingService.BIND");
		SharedPreferences receipts = Start.startGame().getSharedPreferences("PayPal", 0);
		String beforeRestart = new JSONObject().put("productId", "gems500").put("type", "PayPal").toString();
		receipts.edit().putInt(beforeRestart, 1).commit();

		PayManager.init("game-1", false);
		Start.idle();
		assertTrue(PayManager.canMakePayments());
		assertFalse(IabManager.getInstance().canMakePayments());
		// The message fields are the productId, the receipt JSON and its stored count, joined by
		// |||.
		assertEquals("gems500|||" + beforeRestart + "|||1", Start.await("StoreKitManager.productPurchased"));

		PayManager.requestProductData("gems100,unknown");
		// "unknown" is left out of the list instead of failing the whole request.
		assertEquals("[{\"productId\":\"gems100\",\"title\":\"100 Gems\",\"price\":\"0.99\"}]", Start.await("StoreKitManager.productsReceived"));

		PayManager.purchaseProduct("gems100");
		Start.browse();
		assertEquals("Purchase Canceled.", Start.await("StoreKitManager.productPurchaseFailed"));

		// Paid: the receipt waits until the one before it is complete
		store.setPaying(true);
		PayManager.purchaseProduct("gems100");
		Start.browse();
		// The new receipt is stored next to the saved one before either is completed.
		assertEquals(2, receipts.getAll().size());
		PayManager.completeTransaction(beforeRestart);
		String[] purchased = Start.await("StoreKitManager.productPurchased").split("\\|\\|\\|");
		assertEquals("gems100", purchased[0]);
		assertEquals("1", purchased[2]);
		PayManager.completeTransaction(purchased[1]);
		// Completing each receipt removes its entry, which leaves the preferences empty.
		assertTrue(receipts.getAll().isEmpty());

		// A receipt that the store's DoPay refuses is dropped
		PayManager.purchaseProduct("gems100");
		WebView web = Start.webView();
		// The page load is skipped and the client gets a callback directly, with a signature the
		// store refuses.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "paypal://done?signedData=%7B%22productId%22%3A%22gems100%22%7D&signature=forged");
		// No Unity message is awaited here; the test only waits for the receipt to leave the
		// preferences.
		Start.until(() -> receipts.getAll().isEmpty());

		PayManager.purchaseProduct("gems100");
		web = Start.webView();
		// An error query goes to the dialog listener's onError, which the manager reports as a
		// purchase error.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "paypal://done?error=declined");
		assertEquals("Purchase Error.", Start.await("StoreKitManager.productPurchaseFailed"));
	}
}
