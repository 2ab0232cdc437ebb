/*
 * Checks that SetIcon enables the launcher component named after the icon and disables the others,
 * and that GetCurIcon reports the enabled one, read straight from the PackageManager.
 */
package com.syralin.mahjongsoulsdk;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;

import android.content.ComponentName;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IconTest {

    @Test
    public void setIconSwitchesTheLauncherComponentAndGetCurIconReportsIt() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PackageManager packageManager = activity.getPackageManager();
        ComponentName main = new ComponentName(activity, MainActivity.class);
        // The icon component is named by the package plus the icon name.
        ComponentName summer = new ComponentName(activity, "com.syralin.mahjongsoulsdk.summer");

        activity.GetCurIcon("summer,winter");
        // With no icon switched yet, the report is an empty string.
        assertEquals("", GameMessages.sent("CurIcon").get(0));

        activity.SetIcon("summer", false);
        // Repeating the same icon must leave the same state: summer enabled, main disabled.
        activity.SetIcon("summer", false);
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(summer));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(main));
        activity.GetCurIcon("summer,winter");
        // Index 1 is the second CurIcon message, sent after the switch.
        assertEquals("summer", GameMessages.sent("CurIcon").get(1));

        // "default" brings back MainActivity's own component and disables summer.
        activity.SetIcon("default", false);
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(main));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(summer));
    }

    @Test
    public void setIconBeforeAnyGetCurIconSwitchesFromTheDefault() {
        // SetIcon must work without GetCurIcon having run first.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        PackageManager packageManager = activity.getPackageManager();

        activity.SetIcon("winter", false);
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, packageManager.getComponentEnabledSetting(new ComponentName(activity, "com.syralin.mahjongsoulsdk.winter")));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, packageManager.getComponentEnabledSetting(new ComponentName(activity, MainActivity.class)));
    }
}
