/*
 * Stand-in for the Unity engine's UnityPlayerActivity, which hosts the game. Here it is a plain
 * Activity, so MainActivity runs under Robolectric without the engine.
 */
package com.unity3d.player;

import android.app.Activity;

/**
 * Creates no UnityPlayer, unlike Unity's.
 */
public class UnityPlayerActivity extends Activity {
}
