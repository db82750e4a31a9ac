// Stand-in for Unity's player, the engine that hosts the plug-in: not Unity's code.
// Every message to a Unity object is logged under the tag "Unity" as "object.method: message".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer
{
	public static Activity currentActivity;

	public static void UnitySendMessage(String object, String method, String message)
	{
		Log.i("Unity", object + "." + method + ": " + message);
	}
}
