package com.zenlavia.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zenlavia.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.TwitterService;

@RunWith(RobolectricTestRunner.class)
public class TwitterRequestsTest
{
	@Test
	public void requestsAnswerWithTheirIds() throws Exception
	{
		TwitterService service = Start.twitter();
		Start.startGame();
		TwitterManager.init("consumer-key", "consumer-secret");
		// login opens the authorization page, and browse follows its redirect to the callback so
		// that the dialog completes.
		TwitterManager.login();
		Start.browse();
		Start.await("TwitterManager.loginSucess");

		String requestId = TwitterManager.getFriendIds();
		assertEquals(requestId + "|||<IDs><id>13</id><id>14</id></IDs>", Start.await("TwitterManager.requestSucceeded"));
		requestId = TwitterManager.getUserInfo("13");
		assertEquals(requestId + "|||<user><id>13</id><screen_name>bob</screen_name></user>", Start.await("TwitterManager.requestSucceeded"));
		requestId = TwitterManager.publishStream("Level 3 done!");
		assertEquals(requestId + "|||Level 3 done!", Start.await("TwitterManager.requestSucceeded"));
		assertEquals("Level 3 done!", service.statuses.getJSONObject(0).getString("text"));

		// A lookup by the screen name "bob" fails here, while a lookup of the same user by id 13
		// succeeds.
		requestId = TwitterManager.getUserInfo("bob");
		assertTrue(Start.await("TwitterManager.requestFailed").startsWith(requestId + "|||"));
		TwitterManager.logout();
		requestId = TwitterManager.getFriendIds();
		assertTrue(Start.await("TwitterManager.requestFailed").startsWith(requestId + "|||"));
		requestId = TwitterManager.publishStream("Level 4 done!");
		assertTrue(Start.await("TwitterManager.requestFailed").startsWith(requestId + "|||"));
	}
}
