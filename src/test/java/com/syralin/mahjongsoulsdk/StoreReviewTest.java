/*
 * Checks which page RequestStoreReview opens, depending on which viewers are installed.
 * Robolectric's package manager starts with no app that can view a URL, so each test installs the
 * ones it needs.
 */
package com.syralin.mahjongsoulsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class StoreReviewTest {

    private MainActivity activity;

    /** Installs an app whose activity views the URLs of scheme, as a store app or browser does. */
    static void installViewer(String packageName, String scheme) {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName viewer = new ComponentName(packageName, packageName + ".Viewer");
        // addActivityIfNotPresent lets Example install the same browser as a test without a
        // duplicate.
        packageManager.addActivityIfNotPresent(viewer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // An implicit VIEW intent resolves only to activities whose filter has CATEGORY_DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme(scheme);
        packageManager.addIntentFilterForActivity(viewer, filter);
    }

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void opensTheStoreAppFirst() {
        // With both viewers installed, the market scheme must win over https.
        installViewer("com.example.store", "market");
        installViewer("com.example.browser", "https");
        activity.RequestStoreReview();
        assertEquals("market://details?id=com.syralin.majsoul", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void opensTheWebStorePageWithOnlyABrowser() {
        installViewer("com.example.browser", "https");
        activity.RequestStoreReview();
        assertEquals("https://play.google.com/store/apps/details?id=com.syralin.majsoul",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void opensNothingWithNeither() {
        activity.RequestStoreReview();
        // null means nothing was started, and the call must not throw.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
