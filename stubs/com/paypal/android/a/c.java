// Stand-in for the request state of PayPal's library: not PayPal's code.
package com.paypal.android.a;

public class c
{
	/** The pending request: 8 fetches the device reference token, 12 goes to f(); -1 none. */
	volatile int d = -1;
	private final boolean eligible;
	public int handled;

	public c(boolean eligible)
	{
		this.eligible = eligible;
	}

	void a(int state)
	{
		d = state;
	}

	boolean e()
	{
		return eligible;
	}

	void f()
	{
		handled++;
	}
}
