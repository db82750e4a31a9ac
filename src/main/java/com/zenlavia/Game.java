/*
 * Unity player activity subclass that adds no behaviour of its own.
 */
package com.zenlavia;

import com.unity3d.player.UnityPlayerActivity;

public class Game extends UnityPlayerActivity
{

}
