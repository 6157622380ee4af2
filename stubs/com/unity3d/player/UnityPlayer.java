package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for Unity's player class (Unity, the host program, is not rebuilt). It holds only what
 * the plug-in uses: the current activity, which the host sets, and UnitySendMessage, which logs
 * each call under the tag "UnityPlayer" as "object.function: text" instead of reaching a script.
 */
public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String function, String text) {
        Log.i("UnityPlayer", gameObject + "." + function + ": " + text);
    }
}
