/*
 * Wraps Tapjoy: init connects using the shared activity, and showOffers sets the user ID before
 * opening offers.
 */
package com.zenlavia.managers;

import com.tapjoy.TapjoyConnect;

public class TapjoyManager {
	public static void init(String appID, String secretKey) {
		TapjoyConnect.requestTapjoyConnect(SharedContext.context, appID,
				secretKey);
	}

	public static void showOffers(String userID) {
		TapjoyConnect.getTapjoyConnectInstance().setUserID(userID);
		TapjoyConnect.getTapjoyConnectInstance().showOffers();
	}
}
