/*
 * Reads what the app sent to the game from Robolectric's ShadowLog and waits for it by running the
 * main Looper. logged() filters one tag by prefix, and sent() and awaitSent() add the bridge
 * prefix for one game method. await() loops until enough lines exist or ten seconds pass.
 */
package com.syralin.mahjongsoulsdk;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads what reached the game: the Unity stand-in logs each UnitySendMessage to "AndroidBridge".
 */
final class GameMessages {

    private GameMessages() {
    }

    /** The log messages under tag that start with prefix, without the prefix. */
    static List<String> logged(String tag, String prefix) {
        List<String> found = new ArrayList<>();
        // ShadowLog keeps every line of the current test, so counts are cumulative: the second
        // OnPaySuccess is awaitSent("OnPaySuccess", 2).
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.startsWith(prefix)) found.add(item.msg.substring(prefix.length()));
        }
        return found;
    }

    /** How the Unity stand-in's log line starts for a message to the game's method. */
    private static String bridgePrefix(String method) {
        return "AndroidBridge." + method + ": ";
    }

    /**
     * Does not wait or run the Looper; it sees only what was logged already.
     */
    static List<String> sent(String method) {
        return logged(UnityPlayer.LOG_TAG, bridgePrefix(method));
    }

    /**
     * Runs the main Looper, as the game's main thread would, until count messages under tag start
     * with prefix; billing answers there, and checks and reconnects run on threads of their own.
     */
    static List<String> await(String tag, String prefix, int count) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            // idle() runs what is already posted; answers posted from other threads arrive between
            // loops, hence the short sleep.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> found = logged(tag, prefix);
            if (found.size() >= count) return found;
            if (System.currentTimeMillis() > deadline) fail("no " + count + " x " + tag + " " + prefix + " in " + found);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The count-th message sent to the game's method, once it has arrived. */
    static String awaitSent(String method, int count) {
        // count is 1-based; when more lines have arrived, this still returns the count-th, not the
        // latest.
        return await(UnityPlayer.LOG_TAG, bridgePrefix(method), count).get(count - 1);
    }
}
