/*
 * Starts the game activity and checks that it becomes both Unity's current activity and the
 * managers' shared context. It then checks that a product request answers Unity with
 * productsRequestDidFail and an empty message.
 */
package com.zenlavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.unity3d.player.UnityPlayer;
import com.zenlavia.managers.PayManager;
import com.zenlavia.managers.SharedContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameTest
{
	@Test
	public void gameStartsAndManagersAnswerUnityThroughIt() throws Exception
	{
		Game game = Start.startGame();
		assertSame(game, UnityPlayer.currentActivity);
		assertSame(game, SharedContext.context);

		// No store server is set, so the store can't be reached
		PayManager.requestProductData("gems100");
		assertEquals("", Start.await("StoreKitManager.productsRequestDidFail"));
	}
}
