/*
 * Checks that showOffers starts an activity whose data URI carries the app id given to init as
 * app_id and the player as user_id.
 */
package com.zenlavia.managers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;

import com.zenlavia.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TapjoyManagerTest
{
	@Test
	public void showOffersShowsTheWallForTheAppAndUser()
	{
		Start.startGame();
		TapjoyManager.init("tapjoy-app", "secret");
		TapjoyManager.showOffers("player-7");

		// The offer wall is opened as an activity started on the shared context, not as a dialog.
		Uri wall = shadowOf(SharedContext.context).getNextStartedActivity().getData();
		assertEquals("tapjoy-app", wall.getQueryParameter("app_id"));
		assertEquals("player-7", wall.getQueryParameter("user_id"));
	}
}
