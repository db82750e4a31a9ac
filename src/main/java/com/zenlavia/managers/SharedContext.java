/*
 * Shares Unity's current activity with the other managers and holds one non-cancelable
 * "Loading..." spinner.
 */
package com.zenlavia.managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Window;

import com.unity3d.player.UnityPlayer;

public class SharedContext {
	public static Activity context = UnityPlayer.currentActivity;

	private static ProgressDialog mSpinner;
	static {
		// The spinner is built later on the UI thread, so the show and hide calls need that
		// runnable to have run.
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mSpinner = new ProgressDialog(context);
				mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
				mSpinner.setMessage("Loading...");
				mSpinner.setCancelable(false);
			}
		});
	}

	public static void showLoading() {
		mSpinner.show();
	}

	public static void hideLoading() {
		mSpinner.dismiss();
	}
}
