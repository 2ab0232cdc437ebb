/*
 * Stand-in for the Unity engine's UnityPlayer. UnitySendMessage writes each message to the
 * Android log under LOG_TAG as "gameObject.method: message", so the example and the tests read
 * what reached the game.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static final String LOG_TAG = "UnitySendMessage";

    /**
     * No GameObject receives it here, unlike in Unity.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        Log.i(LOG_TAG, gameObject + "." + methodName + ": " + message);
    }
}
