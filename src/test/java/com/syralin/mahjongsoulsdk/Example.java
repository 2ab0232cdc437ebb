/*
 * Walks one session in a fixed order: start, id, icons, an unpaid purchase, a check, a finish and
 * a store review. It waits at each asynchronous step for its marker, so show() prints each step's
 * messages under that step's heading.
 */
package com.syralin.mahjongsoulsdk;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/**
 * The start: does the Unity game's part and no more. It starts MainActivity under Robolectric,
 * calls the game-facing methods as the game's scripts would, and prints every message that
 * reached "AndroidBridge". Run it with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Index of the first message not yet printed; show() advances it, so each call prints only new
     * lines.
     */
    private int shown = 0;

    @Test
    public void run() {
        System.out.println("> start MainActivity");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waiting for billing setup here puts its message under the start heading, not a later
        // one.
        GameMessages.awaitSent("Debugger", 1);
        show();

        System.out.println("> GetUniqueID()");
        activity.GetUniqueID();
        show();

        System.out.println("> GetCurIcon(\"summer,winter\"), SetIcon(\"summer\", false), GetCurIcon(\"summer,winter\")");
        activity.GetCurIcon("summer,winter");
        activity.SetIcon("summer", false);
        activity.GetCurIcon("summer,winter");
        show();

        System.out.println("> doPurchase(\"gem_60\", \"A17\", \"42\")");
        activity.doPurchase("gem_60", "A17", "42");
        // No purchase state was set, so the purchase ends in OnPayError; waiting keeps that error
        // in this step's output.
        GameMessages.awaitSent("OnPayError", 1);
        show();

        System.out.println("> doCheckPurchase()");
        activity.doCheckPurchase();
        GameMessages.await(Constants.LOG_TAG, "check prev order error", 1);
        show();

        System.out.println("> doFinishPurchase(\"A17\")");
        activity.doFinishPurchase("A17");
        show();

        // Robolectric's device has no store app or browser: give it one web browser, as a phone has.
        StoreReviewTest.installViewer("com.example.browser", "https");
        System.out.println("> RequestStoreReview()");
        activity.RequestStoreReview();
        // With only the https viewer installed, this is the web store page; without any viewer it
        // would be null and the next line would throw.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("  started: " + started.getAction() + " " + started.getDataString());
    }

    /** Prints the messages that reached the game since the last call. */
    private void show() {
        // The empty prefix matches every line under the game's tag, giving the full list in log
        // order for shown to index.
        List<String> messages = GameMessages.logged(UnityPlayer.LOG_TAG, "");
        for (; shown < messages.size(); shown++) System.out.println("  " + messages.get(shown));
    }
}
