// Stand-in for the Unity engine's UnityPlayer, which can't be had here: only the members that
// these libraries call. UnitySendMessage logs what the game's scripts would receive.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i("Unity", object + "." + method + "(\"" + message + "\")");
    }
}
