package com.zenlavia.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.zenlavia.Game;
import com.zenlavia.Start;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.MarketBillingService;

/** Payments when the Market answers "supported": PayPal and Market billing. */
@RunWith(RobolectricTestRunner.class)
public class IabManagerTest
{
	@Test
	public void choosesAMethodAndBuysWithTheMarketThroughBillingReceiver() throws Exception
	{
		Start.store();
		Game game = Start.startGame();
		MarketBillingService market = Start.market();
		PayManager.init("game-1", false);
		Start.idle();
		// Idling the main looper lets the work queued by init, such as binding the Market service,
		// run before the check.
		assertTrue(IabManager.getInstance().canMakePayments());

		PayManager.purchaseProduct("gems500");
		Start.idle();
		assertTrue(ShadowDialog.getLatestDialog() instanceof PayDialog);
		assertEquals(2, ((ViewGroup) Start.content()).getChildCount());
		ShadowDialog.getLatestDialog().cancel();
		assertEquals("Purchase Canceled.", Start.await("StoreKitManager.productPurchaseFailed"));

		PayManager.purchaseProduct("gems500");
		Start.choose(0);
		// Place 0 is PayPal, which opens the PayPal checkout dialog.
		assertTrue(ShadowDialog.getLatestDialog() instanceof PayPalDialog);

		PayManager.purchaseProduct("gems500");
		Start.choose(1);
		assertEquals("Purchase Canceled.", Start.await("StoreKitManager.productPurchaseFailed"));

		market.setPaying(true);
		PayManager.purchaseProduct("gems500");
		Start.choose(1);
		String receipt = Start.await("StoreKitManager.productPurchased").split("\\|\\|\\|")[1];
		PayManager.completeTransaction(receipt);
		// signedData is itself a JSON string inside the receipt JSON, so it is parsed a second
		// time to reach the order.
		String notificationId = new JSONObject(new JSONObject(receipt).getString("signedData")).getJSONArray("orders").getJSONObject(0).getString("notificationId");
		assertEquals(Arrays.asList(notificationId), market.confirmed);
		// Nothing is left in the "iab" preferences once the transaction is complete.
		assertTrue(game.getSharedPreferences("iab", 0).getAll().isEmpty());

		// An error code, or purchase information for a nonce that was not asked for
		game.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE").setPackage(game.getPackageName()).putExtra("response_code", 6));
		assertEquals("Purchase Error.", Start.await("StoreKitManager.productPurchaseFailed"));

		// Nonce 42 was never requested, so this well-formed order is still refused.
		String signedData = "{\"nonce\":42,\"orders\":[{\"notificationId\":\"n1\",\"productId\":\"gems500\",\"purchaseState\":0}]}";
		game.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED").setPackage(game.getPackageName())
				.putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", "sig"));
		assertEquals("Purchase Error.", Start.await("StoreKitManager.productPurchaseFailed"));
	}
}
