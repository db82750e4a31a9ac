/*
 * Drives StateWatcher through the stub request state: setting d to 8 asks it to read the device
 * reference token from the app's private "DeviceReferenceToken" file and hand it to the PayPal
 * stub, and 12 makes it call f(). After each request the watcher puts d back to -1.
 */
package com.paypal.android.a;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.paypal.android.MECL.PayPal;
import com.zenlavia.Start;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StateWatcherTest
{
	@Test
	public void handsTheDeviceTokenToPayPal() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		PayPal paypal = new PayPal(context);
		c state = new c(true);
		new StateWatcher(state).start();

		// No token file exists yet, so the fetch fails even though the state is eligible.
		state.a(8);
		// Waiting for d to reach -1 as well checks that the watcher cleared the request after
		// handling it.
		Start.until(() -> paypal.couldNotFetch && state.d == -1);

		FileOutputStream out = context.openFileOutput("DeviceReferenceToken", Context.MODE_PRIVATE);
		out.write("drt-123".getBytes());
		out.close();
		state.a(8);
		Start.until(() -> "drt-123".equals(paypal.deviceReferenceToken));

		state.a(12);
		Start.until(() -> state.handled == 1 && state.d == -1);
	}

	@Test
	public void anIneligibleDeviceGetsNoToken() throws Exception
	{
		PayPal paypal = new PayPal(RuntimeEnvironment.getApplication());
		// The file exists but is empty, and with an ineligible state the watcher reports a failed
		// fetch and hands no token.
		RuntimeEnvironment.getApplication().openFileOutput("DeviceReferenceToken", Context.MODE_PRIVATE).close();
		c state = new c(false);
		new StateWatcher(state).start();

		state.a(8);
		Start.until(() -> paypal.couldNotFetch && state.d == -1);
		assertEquals(null, paypal.deviceReferenceToken);
	}
}
