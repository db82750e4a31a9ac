/*
 * Untitled dialog holding a centred vertical list of provider buttons; cancelling it tells Unity's
 * StoreKitManager that the purchase was canceled.
 */
package com.zenlavia.managers;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.unity3d.player.UnityPlayer;

public class PayDialog extends Dialog
{
	/**
	 * Built with the dialog's context during field initialisation, before the constructor body
	 * sets the padding.
	 */
	private LinearLayout layout = new LinearLayout(getContext());

	public PayDialog(Context context)
	{
		super(context, android.R.style.Theme_Dialog);
		layout.setPadding(8, 8, 8, 8);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setOnCancelListener(new OnCancelListener()
		{
			
			@Override
			public void onCancel(DialogInterface arg0)
			{
				UnityPlayer.UnitySendMessage("StoreKitManager", "productPurchaseFailed", "Purchase Canceled.");
			}
		});
		
		// requestWindowFeature has to come before setContentView, so the title is removed before
		// the layout is attached.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		layout.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setHorizontalGravity(Gravity.CENTER);
		setContentView(layout);
	}
	
	public void AddButton(View bt)
	{
		// Each added view is stretched to the dialog's width; views can be added before or after
		// onCreate, since they go into the same layout.
		bt.setLayoutParams(new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT));
		layout.addView(bt);
	}
}
