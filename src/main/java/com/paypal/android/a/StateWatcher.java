/*
 * Loops forever on its own thread, reading the owner's d field and acting on the values 8 and 12,
 * each time calling a(-1) before the work. For 8, if e() returns true, it reads the whole
 * DeviceReferenceToken file through the PayPal parent context and passes its text to the PayPal
 * singleton; otherwise it reports that no token was fetched. For 12 it calls f().
 */
package com.paypal.android.a;

import com.paypal.android.MECL.PayPal;

import java.io.FileInputStream;

final class StateWatcher extends Thread
{
	private c	owner;

	StateWatcher(c owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		// Polls the owner's state every 100 ms and reacts to pending requests
		for (;;)
		{
			switch (owner.d)
			{
				case 8:
					owner.a(-1);
					boolean eligible = owner.e();
					if (eligible)
					{
						try
						{
							PayPal paypal = PayPal.getInstance();
							FileInputStream fi = paypal.getParentContext().openFileInput("DeviceReferenceToken");
							byte[] buffer = new byte[fi.available()];
							fi.read(buffer);
							fi.close();
							String drt = new String(buffer);
							paypal.receivedDeviceReferenceToken(drt);
						}
						catch (Throwable e)
						{
							// Catching Throwable sends any open or read failure to the same
							// not-fetched report as an owner for which e() is false.
							PayPal.getInstance().couldNotFetchDeviceReferenceToken();
							e.printStackTrace();
						}
					}
					else
					{
						PayPal.getInstance().couldNotFetchDeviceReferenceToken();
					}
					break;

				case 12:
					owner.a(-1);
					owner.f();
					break;
			}
			try
			{
				Thread.sleep(100L);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
}
