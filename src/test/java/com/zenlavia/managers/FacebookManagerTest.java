/*
 * Checks FacebookManager's session against the Facebook stubs. A saved, unexpired token in the
 * "facebook" preferences gives a session at init, and logout clears both the session and those
 * preferences, after which each request fails to Unity. After login, the new token is saved, and
 * the me, friends and feed requests answer with the stub's graph.
 */
package com.zenlavia.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.facebook.android.AsyncFacebookRunner;
import com.zenlavia.Start;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookManagerTest
{
	@Test
	public void sessionIsKeptAndTheGraphAnswers() throws Exception
	{
		SharedPreferences prefs = Start.startGame().getSharedPreferences("facebook", 0);
		// An expiry one minute ahead passes the stub's isSessionValid check. An expiry in the past
		// would fail it.
		prefs.edit().putString("fb_access_token", "saved").putLong("fb_exp_date", System.currentTimeMillis() + 60000).commit();
		FacebookManager.init("fb-app");
		assertTrue(FacebookManager.isLoggedIn());

		FacebookManager.logout();
		assertFalse(FacebookManager.isLoggedIn());
		assertTrue(prefs.getAll().isEmpty());
		FacebookManager.getMe();
		// getMeFailed carries the error's message text, not the whole error JSON that the stub
		// returns.
		assertTrue(Start.await("FacebookManager.getMeFailed").startsWith("An active access token"));
		FacebookManager.getFriends();
		Start.await("FacebookManager.getFriendsFailed");
		FacebookManager.publishStream("hi", "link", "icon", "name", "caption", "des");
		Start.await("FacebookManager.requestFailed");

		FacebookManager.login();
		Start.await("FacebookManager.loginSucess");
		assertTrue(FacebookManager.isLoggedIn());
		// The stub's authorize builds tokens as appId + "|" + a random UUID, so the saved token
		// starts with "fb-app|".
		assertTrue(prefs.getString("fb_access_token", null).startsWith("fb-app|"));

		FacebookManager.getMe();
		// The stub's me also has first_name, so getting only id and name shows that the manager
		// asks for those two fields.
		assertEquals("{\"id\":\"100001\",\"name\":\"Ann Lee\"}", Start.await("FacebookManager.getMeSucess"));
		FacebookManager.getFriends();
		assertEquals(2, new JSONObject(Start.await("FacebookManager.getFriendsSucess")).getJSONArray("data").length());
		FacebookManager.publishStream("Level 3 done!", "https://example.org/game", "icon", "Game", "caption", "des");
		String id = new JSONObject(Start.await("FacebookManager.requestSucess")).getString("id");
		// The stub's static feed keeps each post together with the parameters that were sent, so
		// the message can be checked there.
		JSONObject post = AsyncFacebookRunner.feed.getJSONObject(0);
		assertEquals(id, post.getString("id"));
		assertEquals("Level 3 done!", post.getString("message"));
	}
}
