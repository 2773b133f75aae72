/*
 * Static helpers that read facts about the host app and device. All of them rest on
 * getApplication, which finds the current Application through reflection rather than a stored
 * reference. Each call repeats the lookup, so every result reflects what the process holds at that
 * moment.
 */
package com.qq.tools;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import java.util.Locale;

/**
 * Facts about the host app and the device.
 */
public class ToolsUtil {

    /**
     * The running Application, found through ActivityThread by reflection, so no start call is
     * needed; null while the process has none.
     */
    public static Application getApplication() {
        try {
            // currentApplication is static, hence invoke(null). Any reflection failure, including
            // the method not being found, ends in null.
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getPackageName() {
        return getApplication().getPackageName();
    }

    /**
     * The app's versionName, "" when it has none.
     */
    public static String getVersionName() {
        try {
            Application app = getApplication();
            // Flag 0 requests only the basic package info, which already includes versionName.
            PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
            return TextUtils.isEmpty(info.versionName) ? "" : info.versionName;
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The device's country, lower case, e.g. "cn".
     */
    public static String getSystemCountry() {
        // Lowercasing with Locale.ROOT keeps the result ASCII: "IN" gives "in" even under a
        // Turkish default locale. A device with no country gives "".
        return Locale.getDefault().getCountry().toLowerCase(Locale.ROOT);
    }

    /**
     * The manifest meta-data named key, "" when there is none.
     */
    public static String getChannelName(String key) {
        // Delegates to FileUtils, so a missing or unreadable key also gives "".
        return FileUtils.readValueFromManifestToString(getApplication(), key);
    }
}
