// Stand-in for Unity's own UnityPlayer, which the game's engine supplies at run time. It holds only
// what the plug-in reads: the game's activity. It is compiled with the plug-in and left out of its jar.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {

    /**
     * Nothing in this stub sets the field, so callers assign it themselves; in a Unity game the
     * engine sets it.
     */
    public static Activity currentActivity;
}
