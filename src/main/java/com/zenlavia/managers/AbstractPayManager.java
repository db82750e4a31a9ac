/*
 * Base for payment providers: it keeps unconfirmed purchase receipts as keys in a per-provider
 * SharedPreferences file and replays them to Unity one at a time from a background thread. A
 * subclass saves a receipt and calls awakeBackground. The worker then sends it through
 * purchaseSuccessful, which sets processing, and waits until completeTransaction removes the
 * receipt, clears the flag and wakes it on waitOne. savedReceipts is the lock for every
 * preferences edit.
 */
package com.zenlavia.managers;

import android.content.SharedPreferences;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.util.Map;

import org.json.JSONObject;

public abstract class AbstractPayManager
{
	protected boolean		processing	= false;
	protected Object		waitOne		= new Object();
	protected boolean		inited		= false;

	protected SharedPreferences	savedReceipts;

	protected AbstractPayManager()
	{
		// getName() is abstract and runs here before any subclass field initialiser, so it must
		// return a constant; SharedContext.context must already be set.
		savedReceipts = SharedContext.context.getSharedPreferences(getName(), 0);
	}

	public abstract boolean canMakePayments();

	protected abstract String getName();
	
	public abstract void init(String key);

	public abstract void purchaseProduct(String productIdentifier);

	protected abstract View getButton(final PayDialog pd, final String productIdentifier);

	protected void startBackgroundWork()
	{
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				while (true)
				{
					if (processing)
					{
						synchronized (waitOne)
						{
							try
							{
								// Re-checked under the lock, so a completeTransaction that cleared
								// the flag just before this point does not leave the worker
								// waiting.
								if (processing)
								{
									waitOne.wait();
								}
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}

					String saved = null;

					synchronized (savedReceipts)
					{
						Map<String, ?> map = savedReceipts.getAll();
						if (map.size() > 0)
						{
							saved = map.keySet().iterator().next();
						}
					}

					if (saved == null)
					{
						synchronized (waitOne)
						{
							try
							{
								if (savedReceipts.getAll().isEmpty())
								{
									waitOne.wait();
								}
							}
							catch (InterruptedException e)
							{
								e.printStackTrace();
							}
						}
					}
					else
					{
						try
						{
							// A receipt that is not JSON or lacks productId is removed in the
							// catch below; otherwise the loop would keep picking it up.
							String productId = new JSONObject(saved).getString("productId");
							purchaseSuccessful(productId, saved);
						}
						catch (Exception e)
						{
							synchronized (savedReceipts)
							{
								savedReceipts.edit().remove(saved).commit();
							}
						}
					}
				}
			}
		}).start();
	}

	protected void saveReceipt(String receipt)
	{
		synchronized (savedReceipts)
		{
			savedReceipts.edit().putInt(receipt, 1).commit();
		}
	}

	protected void removeReceipt(String receipt)
	{
		synchronized (savedReceipts)
		{
			savedReceipts.edit().remove(receipt).commit();
		}
	}

	protected void awakeBackground()
	{
		synchronized (waitOne)
		{
			waitOne.notifyAll();
		}
	}

	protected void purchaseSuccessful(String productId, String receipt)
	{
		processing = true;
		// The message joins productId, receipt and 1 with "|||", e.g.
		// "coins|||{\"productId\":\"coins\"}|||1".
		UnityPlayer.UnitySendMessage("StoreKitManager", "productPurchased", productId + "|||" + receipt + "|||1");
	}

	protected void purchaseFailed(String msg)
	{
		UnityPlayer.UnitySendMessage("StoreKitManager", "productPurchaseFailed", msg);
	}

	public void completeTransaction(String receipt)
	{
		removeReceipt(receipt);
		processing = false;
		awakeBackground();		
	}
}
