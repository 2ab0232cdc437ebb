/*
 * Switches the launcher icon through PackageManager component states and tracks which component
 * counts as current. Initialize must run first. GetCurrentIcon syncs curComponentName with the
 * states the system reports, and ChangeIcon then disables that component and enables the target.
 * Component names are built lazily and cached per icon name, and a null or empty name,
 * "MainActivity" and "default" all map to the default component.
 */
package com.syralin.mahjongsoulsdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

import java.util.HashMap;

/**
 * Switches the launcher icon by enabling one component of this package and disabling the current
 * one. A component name is "com.syralin.mahjongsoulsdk." plus the icon name.
 */
public class IconManager {
    private Activity activityInstance;
    private PackageManager packageManager;
    /**
     * Cache of icon name to ComponentName, filled by GetComponentByName.
     */
    private HashMap<String, ComponentName> componentNameDic;
    /**
     * ChangeIcon disables this component, so GetCurrentIcon should run after start. If another
     * icon is enabled at launch and it does not run, the default is disabled instead and that icon
     * stays enabled.
     */
    private ComponentName curComponentName = null;
    private ComponentName defaultComponentName = null;

    public void Initialize(UnityPlayerActivity activity){
        activityInstance = activity;
        packageManager =  activityInstance.getApplicationContext().getPackageManager();
        componentNameDic = new HashMap<>();

        defaultComponentName = new ComponentName(activity.getBaseContext(), "com.syralin.mahjongsoulsdk.MainActivity");
        // Until GetCurrentIcon finds another, the default is current.
        curComponentName = defaultComponentName;
    }

    /**
     * Walks the comma-separated names in order and returns the first whose component is explicitly
     * enabled, making it current. Example: for "summer,winter" with only winter enabled, it
     * returns "winter". With no match it returns an empty string and falls back to the default.
     */
    public String GetCurrentIcon(String iconsStr) {
        if (iconsStr == null) {
            Log.e(Constants.LOG_TAG, "GetCurrentIcon, icon config is null.");
            return "";
        }

        Log.e(Constants.LOG_TAG, "GetCurrentIcon, icon config:" +iconsStr);
        String[] icons = iconsStr.split(",");
        // A string made only of commas splits to an empty array.
        if (icons == null || icons.length <= 0) {
            curComponentName = defaultComponentName;
            return "";
        }

        for (int i = 0; i < icons.length; ++i) {
            String icon = icons[i];
            if(ComponentIsEnabled(icon))
            {
                curComponentName = GetComponentByName(icon);
                Log.i(Constants.LOG_TAG, "cur using icon:" + icon);
                return icon;
            }
        }
        curComponentName = defaultComponentName;
        return "";
    }

    public boolean ChangeIcon(String iconName, boolean isImmediate) {
        Log.e(Constants.LOG_TAG, "changeIcon:" + iconName);

        // Returns false without any change when the target is already explicitly enabled.
        if(ComponentIsEnabled(iconName))
        {
            Log.e(Constants.LOG_TAG, "changeIcon,but icon is using:" + iconName);
            return false;
        }

        // The current component is disabled before the new one is enabled. Both changes use
        // DONT_KILL_APP unless isImmediate is set.
        disableComponent(curComponentName);

        curComponentName = GetComponentByName(iconName);

        if(curComponentName == null) {
            Log.i(Constants.LOG_TAG, "changeIcon curComponent, iconName:" + iconName);
            curComponentName = defaultComponentName;
            enableComponent(curComponentName, false);
            return false;
        }

        // When isImmediate is true, the app is killed so the state change applies at once.
        enableComponent(curComponentName, isImmediate);

        return true;
    }

    private ComponentName GetComponentByName(String name)
    {
        ComponentName component =null;

        if(name ==null || name.equals("") || name.equals("MainActivity") || name.equals("default"))
        {
            return defaultComponentName;
        }

        if(componentNameDic.containsKey(name))
        {
            component = componentNameDic.get(name);
        }
        else
        {
            component = new ComponentName(activityInstance.getBaseContext(), "com.syralin.mahjongsoulsdk." + name);
            componentNameDic.put(name, component);
        }

        return component;
    }

    private boolean ComponentIsEnabled(String iconName)
    {
        ComponentName com = GetComponentByName(iconName);

        // Only the explicit ENABLED state counts; a component still in its manifest default state
        // reports as not enabled.
        return packageManager.getComponentEnabledSetting(com) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }

    /**
     * Returns early when already enabled, so the flag-0 path, which kills the app, is taken only
     * on a real state change.
     */
    private void enableComponent(ComponentName cn, boolean withKilling) {
        int setting = packageManager.getComponentEnabledSetting(cn);
        if (setting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            Log.e(Constants.LOG_TAG, "already enabled: Setting:" + cn.toString());
            return;
        }

        if(withKilling)
        {
            Log.e(Constants.LOG_TAG, "killApp and packageManager.enable Setting:" + cn.toString());
            // flags 0: the app is killed when the component state changes
            packageManager.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        }
        else
        {
            Log.e(Constants.LOG_TAG, "not kill app and packageManager.enable Setting:" + cn.toString());
            packageManager.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        }
    }

    /**
     * Always uses DONT_KILL_APP, so only the enable step can kill the app.
     */
    private void disableComponent(ComponentName cn) {
        int setting = packageManager.getComponentEnabledSetting(cn);
        if (setting == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            Log.e(Constants.LOG_TAG, "already disabled: Setting:" + cn.toString());
            return;
        }

        Log.e(Constants.LOG_TAG, "packageManager.disable Setting:" + cn.toString());
        packageManager.setComponentEnabledSetting(cn, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
    }
}
