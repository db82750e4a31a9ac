/*
 * Pay manager for Android Market in-app billing at API version 1. init binds the billing service,
 * checks support, registers the broadcast callback and starts the receipt worker. purchaseProduct
 * asks the service for a purchase intent and launches it. On the Market's notification, notify
 * requests purchase details with a fresh random nonce, and purchaseStateChanged checks that nonce,
 * builds a receipt of product id, type, signed data and signature, and queues it.
 * completeTransaction later confirms the order's notification id to the service and removes the
 * receipt.
 */
package com.zenlavia.managers;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.android.vending.billing.IMarketBillingService;
import com.zenlavia.iab.BillingReceiver;
import com.zenlavia.iab.IBillingCallback;

import java.lang.reflect.Method;
import java.security.SecureRandom;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

public class IabManager extends AbstractPayManager
{
	private static final String TAG = "In-App Billing";

	private static IabManager instance;

	/**
	 * Creates the manager on first call; the base constructor needs SharedContext.context to be
	 * set by then.
	 */
	public static IabManager getInstance()
	{
		if (instance == null)
		{
			instance = new IabManager();
		}

		return instance;
	}

	/**
	 * Set only after the service answers CHECK_BILLING_SUPPORTED with code 0, and cleared on
	 * disconnect; purchaseProduct does nothing while it is false.
	 */
	public boolean ready = false;

	private IMarketBillingService imbService;
	private SecureRandom random = new SecureRandom();
	/**
	 * Nonces issued by notify and not yet matched; each one is accepted once by
	 * purchaseStateChanged and then removed.
	 */
	private HashSet<Long> nonces = new HashSet<Long>();

	@Override
	protected String getName()
	{
		return "iab";
	}

	@Override
	public boolean canMakePayments()
	{
		return ready;
	}

	@Override
	public void init(String ignore)
	{
		// Guarded so repeated calls neither bind again nor start a second worker thread; the key
		// argument is not used.
		if (!inited)
		{
			inited = true;

			try
			{
				boolean bindResult = SharedContext.context.bindService(new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), new ServiceConnection()
				{
					public void onServiceDisconnected(ComponentName name)
					{
						imbService = null;
						ready = false;
					}

					public void onServiceConnected(ComponentName name, IBinder service)
					{
						Log.i(TAG, "MarketBillingService connected.");
						imbService = IMarketBillingService.Stub.asInterface(service);

						Bundle bundle = makeHead("CHECK_BILLING_SUPPORTED");

						try
						{
							// Support is checked synchronously inside onServiceConnected, so ready
							// becomes true only after this reply carries code 0; any other code or
							// a remote failure leaves it false.
							Bundle response = imbService.sendBillingRequest(bundle);
							int responseCode = response.getInt("RESPONSE_CODE");

							if (responseCode == 0)
							{
								ready = true;
							}
						}
						catch (RemoteException e)
						{
							Log.e(TAG, e.getMessage());
						}
					}
				}, Context.BIND_AUTO_CREATE);
				if (bindResult)
				{
					Log.i(TAG, "Service bind successful.");
				}
				else
				{
					Log.e(TAG, "Could not bind to the MarketBillingService.");
				}
			}
			catch (SecurityException e)
			{
				Log.e(TAG, "Security exception: " + e);
			}

			BillingReceiver.callback = new IBillingCallback()
			{
				public void purchaseStateChanged(Bundle bundle)
				{
					String signedData = bundle.getString("inapp_signed_data");
					String signature = bundle.getString("inapp_signature");

					boolean error = false;
					JSONObject receipt = new JSONObject();

					try
					{
						JSONObject obj = new JSONObject(signedData);

						// A nonce that was never issued, or was already used, marks an error, but
						// parsing continues so a failed order can still be confirmed.
						long nonce = obj.getLong("nonce");
						synchronized (nonces)
						{
							if (!nonces.contains(nonce))
							{
								error = true;
							}
							else
							{
								nonces.remove(nonce);
							}
						}

						JSONArray orders = obj.getJSONArray("orders");
						// Only the first order is read; with no orders and a known nonce the
						// receipt stays empty, and the worker later removes it because it has no
						// productId.
						if (orders.length() > 0)
						{
							JSONObject order = orders.getJSONObject(0);

							int purchaseState = order.getInt("purchaseState");
							// A non-zero state is not a completed purchase, so its notification is
							// confirmed at once and nothing is queued.
							if (purchaseState != 0)
							{
								error = true;
								String notifyId = order.optString("notificationId");
								if (notifyId != null)
								{
									_completeTransaction(notifyId);
								}
							}
							else
							{
								String productId = order.optString("productId");
								receipt.put("productId", productId);
								receipt.put("type", getName());
								receipt.put("signedData", signedData);
								receipt.put("signature", signature);
							}
						}
					}
					catch (Exception e)
					{
						error = true;
					}

					Log.d(TAG, signedData + signature);

					if (error)
					{
						purchaseFailed("Purchase Error.");
					}
					else
					{
						// The receipt's JSON text itself becomes the preference key, e.g.
						// {"productId":"coins","type":"iab",...}, and the worker is woken to
						// deliver it.
						saveReceipt(receipt.toString());
						awakeBackground();
					}
				}

				public void notify(Bundle bundle)
				{
					String notifyId = bundle.getString("notification_id");
					// A fresh random nonce for each notification lets purchaseStateChanged match
					// the signed reply to this request.
					long nonce = random.nextLong();
					synchronized (nonces)
					{
						nonces.add(nonce);
					}

					Bundle request = makeHead("GET_PURCHASE_INFORMATION");
					request.putLong("NONCE", nonce);
					request.putStringArray("NOTIFY_IDS", new String[] { notifyId });

					try
					{
						imbService.sendBillingRequest(request);
					}
					catch (RemoteException e)
					{
						Log.e(TAG, e.getMessage());
					}
				}

				public void responseCode(Bundle bundle)
				{
					// A missing code reads as -1 and counts as an error; 1 is reported as a
					// cancel, and 0 sends nothing because success arrives through the notify path.
					int response_code = bundle.getInt("response_code", -1);
					switch (response_code)
					{
						case 1:
							purchaseFailed("Purchase Canceled.");
							break;

						case 0:
							break;
						default:
							purchaseFailed("Purchase Error.");
							break;
					}
				}
			};

			startBackgroundWork();
		}
	}

	@Override
	public void purchaseProduct(String productIdentifier)
	{
		// When billing is not ready the call returns silently, and no failure message reaches
		// Unity.
		if (ready)
		{
			Bundle bundle = makeHead("REQUEST_PURCHASE");
			bundle.putString("ITEM_ID", productIdentifier);
			try
			{
				final Bundle bundle1 = imbService.sendBillingRequest(bundle);
				final int response = bundle1.getInt("RESPONSE_CODE");
				if (response == 0)
				{
					// The returned PURCHASE_INTENT is launched on the UI thread with the activity
					// as context.
					SharedContext.context.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							PendingIntent pendingIntent = bundle1.getParcelable("PURCHASE_INTENT");
							try
							{
								Method mStartIntentSender = null;
								try
								{
									// startIntentSender is looked up by reflection; where the
									// activity lacks it, the pending intent is sent directly
									// instead.
									mStartIntentSender = SharedContext.context.getClass().getMethod("startIntentSender", IntentSender.class, Intent.class, int.class, int.class, int.class);
								}
								catch (SecurityException e)
								{
								}
								catch (NoSuchMethodException e)
								{
								}

								if (mStartIntentSender != null)
								{
									Object[] mStartIntentSenderArgs = new Object[5];
									mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
									mStartIntentSenderArgs[1] = new Intent();
									mStartIntentSenderArgs[2] = Integer.valueOf(0);
									mStartIntentSenderArgs[3] = Integer.valueOf(0);
									mStartIntentSenderArgs[4] = Integer.valueOf(0);
									
									try
									{
										mStartIntentSender.invoke(SharedContext.context, mStartIntentSenderArgs);
									}
									catch (Exception e)
									{
										Log.e(TAG, "error starting activity", e);
									}
								}
								else
								{
									pendingIntent.send(SharedContext.context, 0, new Intent());
								}
							}
							catch (PendingIntent.CanceledException e)
							{
								Log.e(TAG, "error starting activity", e);
							}

						}
					});
				}
			}
			catch (RemoteException e)
			{
				Log.e(TAG, e.getMessage());
			}
		}
	}

	public void completeTransaction(String receipt)
	{
		try
		{
			JSONObject obj = new JSONObject(receipt);

			// Receipts of another provider type are left untouched, and the base removal is
			// skipped for them as well.
			String type = obj.getString("type");
			if (!type.equals(getName()))
			{
				return;
			}

			// The orders are kept inside the signed data of the receipt
			JSONObject signedData = new JSONObject(obj.getString("signedData"));
			// Reads the notification id of the first order, as it was stored by
			// purchaseStateChanged.
			JSONArray orders = signedData.getJSONArray("orders");
			JSONObject order = orders.getJSONObject(0);
			String notifyId = order.getString("notificationId");

			_completeTransaction(notifyId);
		}
		catch (Exception e)
		{
		}

		// Runs even when the receipt cannot be parsed, so a malformed receipt is still removed and
		// the worker resumes.
		super.completeTransaction(receipt);
	}

	private void _completeTransaction(String notifyId)
	{
		Bundle request = makeHead("CONFIRM_NOTIFICATIONS");
		request.putStringArray("NOTIFY_IDS", new String[] { notifyId });

		try
		{
			imbService.sendBillingRequest(request);
		}
		catch (RemoteException e)
		{
			Log.e(TAG, e.getMessage());
		}
	}
	
	private Bundle makeHead(String method)
	{
		Bundle bundle = new Bundle();
		bundle.putString("BILLING_REQUEST", method);
		bundle.putInt("API_VERSION", 1);
		bundle.putString("PACKAGE_NAME", SharedContext.context.getPackageName());
		return bundle;
	}
	
	/**
	 * Button for a PayDialog that closes the dialog before starting the purchase.
	 */
	@Override
	protected View getButton(final PayDialog pd, final String productIdentifier)
	{
		Button bt = new Button(SharedContext.context);
		bt.setText("In-App Billing");
		bt.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				pd.dismiss();
				purchaseProduct(productIdentifier);
			}
		});

		return bt;
	}
}
