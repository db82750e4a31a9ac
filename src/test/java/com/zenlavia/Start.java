package com.zenlavia;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.zenlavia.managers.FacebookManager;
import com.zenlavia.managers.PayManager;
import com.zenlavia.managers.TapjoyManager;
import com.zenlavia.managers.TwitterDialog;
import com.zenlavia.managers.TwitterManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.MarketBillingService;
import standin.StoreServer;
import standin.TwitterService;

/**
 * The start: does Unity's part. It starts Game under Robolectric and calls the managers the way
 * the game's scripts would; every message that reaches Unity shows as "I/Unity: object.method:
 * message". Run it with: mvn -q test -Dtest=Start. The tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		startGame();

		StoreServer store = store();
		MarketBillingService market = market();
		PayManager.init("game-1", true);
		idle();
		System.out.println("canMakePayments: " + PayManager.canMakePayments());
		PayManager.requestProductData("gems100,gems500");
		await("StoreKitManager.productsReceived");

		PayManager.purchaseProduct("gems100");
		choose(0);
		browse();
		await("StoreKitManager.productPurchaseFailed");
		store.setPaying(true);
		PayManager.purchaseProduct("gems100");
		choose(0);
		browse();
		PayManager.completeTransaction(await("StoreKitManager.productPurchased").split("\\|\\|\\|")[1]);

		market.setPaying(true);
		PayManager.purchaseProduct("gems500");
		choose(1);
		PayManager.completeTransaction(await("StoreKitManager.productPurchased").split("\\|\\|\\|")[1]);
		System.out.println("Market confirmed: " + market.confirmed);

		PayManager.purchaseProduct("gems500");
		ShadowDialog.getLatestDialog().cancel();
		await("StoreKitManager.productPurchaseFailed");

		FacebookManager.init("fb-app");
		FacebookManager.login();
		await("FacebookManager.loginSucess");
		FacebookManager.getMe();
		await("FacebookManager.getMeSucess");
		FacebookManager.getFriends();
		await("FacebookManager.getFriendsSucess");
		FacebookManager.publishStream("Level 3 done!", "https://example.org/game", "https://example.org/icon.png", "Game", "A caption", "A description");
		await("FacebookManager.requestSucess");
		FacebookManager.logout();
		FacebookManager.getMe();
		await("FacebookManager.getMeFailed");

		twitter();
		TwitterManager.init("consumer-key", "consumer-secret");
		TwitterManager.login();
		System.out.println("Loading shown: " + ShadowDialog.getLatestDialog().isShowing());
		browse();
		await("TwitterManager.loginSucess");
		System.out.println("isLogin: " + TwitterManager.isLogin() + ", " + TwitterManager.getUserID() + " " + TwitterManager.getUsername());
		TwitterManager.getFriendIds();
		await("TwitterManager.requestSucceeded");
		TwitterManager.getUserInfo("13");
		await("TwitterManager.requestSucceeded");
		TwitterManager.publishStream("Level 3 done!");
		await("TwitterManager.requestSucceeded");
		TwitterManager.logout();
		System.out.println("isLogin after logout: " + TwitterManager.isLogin());
		TwitterManager.publishStream("Logged out");
		await("TwitterManager.requestFailed");
		TwitterManager.login();
		browse();
		await("TwitterManager.loginSucess");

		TapjoyManager.init("tapjoy-app", "secret");
		TapjoyManager.showOffers("player-7");
		System.out.println("Offer wall: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
	}

	/** Starts the game on a phone that has a device id. */
	public static Game startGame()
	{
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("358240051111110");
		return Robolectric.buildActivity(Game.class).setup().get();
	}

	private static StoreServer store;

	/** The store server stand-in, which PayManager is pointed at before it loads. */
	public static StoreServer store() throws Exception
	{
		if (store == null)
		{
			store = new StoreServer();
			System.setProperty("zenlavia.store.host", store.url());
		}
		return store;
	}

	/** A Market billing service stand-in, bound for the Market's intent. */
	public static MarketBillingService market()
	{
		Application app = RuntimeEnvironment.getApplication();
		MarketBillingService market = new MarketBillingService(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		return market;
	}

	private static TwitterService twitter;

	/** The Twitter service stand-in, which twitter4j is pointed at before it is first used. */
	public static TwitterService twitter() throws Exception
	{
		if (twitter == null)
		{
			twitter = new TwitterService();
			twitter.configureTwitter4j();
		}
		return twitter;
	}

	public static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view that the dialog on top was given as its content. */
	public static View content()
	{
		return ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
	}

	/** Clicks the payment method at that place in the PayDialog on top. */
	public static void choose(int button)
	{
		idle();
		((ViewGroup) content()).getChildAt(button).performClick();
	}

	/** The WebView of the Twitter or PayPal dialog on top, once it shows. */
	public static WebView webView() throws Exception
	{
		until(() -> ShadowDialog.getLatestDialog() instanceof TwitterDialog);
		return (WebView) content();
	}

	/** Does the WebView's part for the dialog on top: loads its page and hands where it goes to the dialog's client. */
	public static void browse() throws Exception
	{
		WebView web = webView();
		HttpURLConnection http = (HttpURLConnection) new URL(shadowOf(web).getLastLoadedUrl()).openConnection();
		http.setInstanceFollowRedirects(false);
		String location = http.getHeaderField("Location");
		http.disconnect();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, location);
	}

	/** Runs the main looper until done, for ten seconds at most. */
	public static void until(Callable<Boolean> done) throws Exception
	{
		for (int i = 0; !done.call(); i++)
		{
			if (i == 500)
			{
				throw new AssertionError("timed out");
			}
			idle();
			Thread.sleep(20);
		}
	}

	private static final Set<ShadowLog.LogItem> read = Collections.newSetFromMap(new IdentityHashMap<ShadowLog.LogItem, Boolean>());

	/** Waits for the next message to "object.method" that reaches Unity, and returns it. */
	public static String await(String objectMethod) throws Exception
	{
		String[] message = new String[1];
		until(() -> {
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			{
				if (item.msg.startsWith(objectMethod + ": ") && read.add(item))
				{
					message[0] = item.msg.substring(objectMethod.length() + 2);
					return true;
				}
			}
			return false;
		});
		return message[0];
	}
}
