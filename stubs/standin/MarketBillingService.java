// Stand-in for the Market's billing service (a billing service): it answers requests and sends
// the Market's broadcasts to the asking package. Its checkout answers unpaid (response code 1)
// unless a test's own call to setPaying(true) made it pay.
package standin;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketBillingService extends IMarketBillingService.Stub
{
	private static final String CHECKOUT = "standin.market.CHECKOUT";

	private final Context context;
	private final Map<String, String> notified = new HashMap<String, String>();
	/** The notification ids that the app has confirmed. */
	public final List<String> confirmed = new ArrayList<String>();
	private volatile boolean paying;
	private int requests;

	public MarketBillingService(Context context)
	{
		this.context = context;
		context.registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent)
			{
				checkout(intent.getStringExtra("ITEM_ID"), intent.getStringExtra("PACKAGE_NAME"));
			}
		}, new IntentFilter(CHECKOUT), Context.RECEIVER_EXPORTED);
	}

	public void setPaying(boolean paying)
	{
		this.paying = paying;
	}

	@Override
	public synchronized Bundle sendBillingRequest(Bundle request)
	{
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", 0);
		response.putLong("REQUEST_ID", ++requests);

		if ("REQUEST_PURCHASE".equals(method))
		{
			Intent checkout = new Intent(CHECKOUT).setPackage(context.getPackageName())
					.putExtra("ITEM_ID", request.getString("ITEM_ID")).putExtra("PACKAGE_NAME", packageName);
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(context, requests, checkout, PendingIntent.FLAG_IMMUTABLE));
		}
		else if ("GET_PURCHASE_INFORMATION".equals(method))
		{
			try
			{
				JSONArray orders = new JSONArray();
				for (String id : request.getStringArray("NOTIFY_IDS"))
				{
					orders.put(new JSONObject().put("notificationId", id).put("orderId", "GPA." + id)
							.put("productId", notified.get(id)).put("purchaseState", 0));
				}
				String signedData = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", orders).toString();
				// The signature here is the hex of String.hashCode, not the Base64 RSA signature
				// that the Market sends, and each order lacks the packageName and purchaseTime
				// that the Market's orders carry.
				broadcast(packageName, new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
						.putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", Integer.toHexString(signedData.hashCode())));
			}
			catch (JSONException e)
			{
				response.putInt("RESPONSE_CODE", 6);
			}
		}
		else if ("CONFIRM_NOTIFICATIONS".equals(method))
		{
			for (String id : request.getStringArray("NOTIFY_IDS"))
			{
				notified.remove(id);
				confirmed.add(id);
			}
		}
		return response;
	}

	private synchronized void checkout(String itemId, String packageName)
	{
		// Unlike the Market, this RESPONSE_CODE broadcast carries no request_id extra.
		broadcast(packageName, new Intent("com.android.vending.billing.RESPONSE_CODE").putExtra("response_code", paying ? 0 : 1));
		if (paying)
		{
			String id = "notification-" + (++requests);
			notified.put(id, itemId);
			broadcast(packageName, new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", id));
		}
	}

	private void broadcast(String packageName, Intent intent)
	{
		context.sendBroadcast(intent.setPackage(packageName));
	}
}
