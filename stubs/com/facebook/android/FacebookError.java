// Stand-in for the Facebook SDK's error (a sign-in service): not Facebook's code.
package com.facebook.android;

public class FacebookError extends RuntimeException
{
	public FacebookError(String message)
	{
		super(message);
	}
}
