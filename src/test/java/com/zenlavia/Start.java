package com.zenlavia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenlavia.managers.FacebookManager;
import com.zenlavia.managers.TapjoyManager;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does Unity's part. It starts Game under Robolectric and calls the managers the way
 * the game's scripts would; every message that reaches Unity shows as "I/Unity: object.method:
 * message". Run it with: mvn -q test -Dtest=Start. The tests use its helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class Start
{
	@Test
	public void run() throws Exception
	{
		ShadowLog.stream = System.out;
		startGame();

		FacebookManager.init("fb-app");
		FacebookManager.login();
		await("FacebookManager.loginSucess");
		FacebookManager.getMe();
		await("FacebookManager.getMeSucess");
		FacebookManager.getFriends();
		await("FacebookManager.getFriendsSucess");
		FacebookManager.publishStream("Level 3 done!", "https://example.org/game", "https://example.org/icon.png", "Game", "A caption", "A description");
		await("FacebookManager.requestSucess");
		FacebookManager.logout();
		FacebookManager.getMe();
		await("FacebookManager.getMeFailed");

		TapjoyManager.init("tapjoy-app", "secret");
		TapjoyManager.showOffers("player-7");
		System.out.println("Offer wall: " + shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
	}

	public static Game startGame()
	{
		return Robolectric.buildActivity(Game.class).setup().get();
	}

	private static final Set<ShadowLog.LogItem> read = Collections.newSetFromMap(new IdentityHashMap<ShadowLog.LogItem, Boolean>());

	/** Waits for the next message to "object.method" that reaches Unity, and returns it. */
	public static String await(String objectMethod) throws InterruptedException
	{
		for (int i = 0; i < 500; i++)
		{
			shadowOf(Looper.getMainLooper()).idle();
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			{
				if (item.msg.startsWith(objectMethod + ": ") && read.add(item))
				{
					return item.msg.substring(objectMethod.length() + 2);
				}
			}
			Thread.sleep(20);
		}
		throw new AssertionError("Unity got no " + objectMethod);
	}
}
