/*
 * Routes in-app purchase calls from Unity to a fixed list of payment backends, the PayPalManager
 * and IabManager singletons. init must run first: it stores the app id and test flag that other
 * calls put in URLs, and passes the app id to each backend. Product data is fetched from the store
 * server on a worker thread and returned to the Unity object "StoreKitManager". A purchase goes
 * straight to the only backend that can pay, or to a PayDialog chooser when several can. Finished
 * receipts are handed to the backend whose name equals the receipt's "type" field.
 */
package com.zenlavia.managers;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class PayManager {
	/**
	 * Array order matters: with one payer the last capable entry is used, chooser buttons follow
	 * this order, and receipts go to the first name match.
	 */
	private static AbstractPayManager pms[] = new AbstractPayManager[] {
		PayPalManager.getInstance(),
		IabManager.getInstance(),
	};
	
	private static String appId;
	/**
	 * Paths are appended directly, so the host value must end with a slash.
	 */
	protected static final String host = System.getProperty("zenlavia.store.host", "https://store-server.example/");

	/**
	 * Switches PayPalManager to its "PayPalTest" endpoints.
	 */
	public static boolean test = false;
	public static void init(String appId, boolean test) {
		PayManager.appId = appId;
		PayManager.test = test;
		
		for (int i=0; i<pms.length; i++) {
			pms[i].init(appId);
		}
	}

	/**
	 * PayPalManager always answers true, so with this array the result is always true.
	 */
	public static boolean canMakePayments() {
		for (int i=0; i<pms.length; i++) {
			if (pms[i].canMakePayments()) {
				return true;
			}
		}
		return false;
	}

	public static void requestProductData(final String productIds) {
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpURLConnection http = (HttpURLConnection)(new URL(host + "GetProductsData.ashx?appId=" + appId + "&productIds=" + productIds)).openConnection();
					InputStream ins = http.getInputStream();
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					byte[] buff = new byte[1024];
					while (true) {
						int len = ins.read(buff);
						if (len < 0) {
							break;
						}
						baos.write(buff, 0, len);
					}
					// The whole body, decoded with the default charset, goes to Unity; any
					// exception, including an error status raised by getInputStream, sends the
					// failure message with an empty string.
					UnityPlayer.UnitySendMessage("StoreKitManager", "productsReceived", new String(baos.toByteArray()));
					http.disconnect();
				} catch (Exception e) {
					UnityPlayer.UnitySendMessage("StoreKitManager", "productsRequestDidFail", "");
				}
			}
		}).start();
	}

	public static void purchaseProduct(final String productIdentifier) {
		// count holds the number of capable backends, and pm the last one found.
		int count = 0;
		AbstractPayManager pm = null;
		
		for (int i=0; i<pms.length; i++) {
			if (pms[i].canMakePayments()) {
				pm = pms[i];
				count++;
			}
		}
		
		// With no capable backend the call returns without sending any message.
		if (count == 1) {
			final AbstractPayManager pm2 = pm;
			SharedContext.context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					pm2.purchaseProduct(productIdentifier);
				}
			});
		} else if (count >= 2) {
			// Several payment methods available: let the user choose one
			SharedContext.context.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					PayDialog pd = new PayDialog(SharedContext.context);
					// Capability is checked again on the UI thread, so the buttons may differ from
					// the count above.
					for (int i=0; i<pms.length; i++) {
						AbstractPayManager pm2 = pms[i];
						if (pm2.canMakePayments()) {
							pd.AddButton(pm2.getButton(pd, productIdentifier));
						}
					}
					pd.show();
				}
			});
		}
	}
	
	/**
	 * Example: a receipt such as {"type":"PayPal",...} reaches PayPalManager; bad JSON, a missing
	 * type or an unknown name is ignored without notice.
	 */
	public static void completeTransaction(String receipt) {
		try {
			JSONObject json = new JSONObject(receipt);
			String type = json.getString("type");
			
			for (int i=0; i<pms.length; i++) {
				if (pms[i].getName().equals(type)) {
					pms[i].completeTransaction(receipt);
					break;
				}
			}
		} catch (Exception e) {
		}
	}
}
