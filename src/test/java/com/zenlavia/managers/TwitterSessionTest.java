/*
 * Checks that a token pair saved in the "twitter" preferences gives a session at init, and that
 * logout clears it together with the preferences and leaves an empty user id and name. Login can
 * then run twice, each time showing a spinner that is gone once the authorization page reaches its
 * callback, and each time storing a token for user 12, alice. Cancelling the authorization dialog
 * reports loginFailed.
 */
package com.zenlavia.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.SharedPreferences;

import com.zenlavia.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TwitterSessionTest
{
	@Test
	public void keepsTheSessionAcrossLoginsAndLogouts() throws Exception
	{
		Start.twitter();
		SharedPreferences prefs = Start.startGame().getSharedPreferences("twitter", 0);
		// A saved token begins with the user id and a dash, the same form that a fresh login
		// stores.
		prefs.edit().putString("token", "12-saved").putString("token_secret", "secret").commit();
		TwitterManager.init("consumer-key", "consumer-secret");
		assertTrue(TwitterManager.isLogin());

		TwitterManager.logout();
		assertFalse(TwitterManager.isLogin());
		assertTrue(prefs.getAll().isEmpty());
		assertEquals("", TwitterManager.getUserID());
		assertEquals("", TwitterManager.getUsername());

		// Login, logout and login again: each login exchanges a request token of its own
		for (int i = 0; i < 2; i++)
		{
			TwitterManager.login();
			Dialog spinner = ShadowDialog.getLatestDialog();
			assertTrue(spinner.isShowing());
			Start.browse();
			assertFalse(spinner.isShowing());
			assertEquals("12|||alice", Start.await("TwitterManager.loginSucess"));
			assertTrue(TwitterManager.isLogin());
			assertTrue(prefs.getString("token", "").startsWith("12-"));
			TwitterManager.logout();
		}
		TwitterManager.login();
		Start.webView();
		// cancel, unlike the dismiss that TwitterDialog does at its callback, runs the cancel
		// listener, which calls the listener's onCancel.
		ShadowDialog.getLatestDialog().cancel();
		Start.await("TwitterManager.loginFailed");
	}
}
