// Stand-in for Unity's player (com.unity3d.player.UnityPlayer from the Unity engine's
// unity-classes.jar), which no registry serves. It carries only what OneRewardUnity uses; with no
// engine to reach, messages are logged.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    private final static String TAG = "UnityPlayer";

    /** The activity Unity runs in; set by whoever hosts Unity, null otherwise. */
    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.d(TAG, "UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
