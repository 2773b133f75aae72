/*
 * Thin wrappers over one private preferences file, looked up again on every call through
 * ToolsUtil.getApplication. When the process has no Application, every read returns its default
 * and every write is dropped without notice.
 */
package com.qq.tools;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The SDK's own SharedPreferences.
 */
public class CommPrefersUtils {
    private static final String FILE = "qq_sdk_prefs";

    /**
     * null while there is no Application; the helpers below then read defaults and write nothing.
     */
    public static SharedPreferences getSharedPreferences() {
        Application app = ToolsUtil.getApplication();
        // MODE_PRIVATE limits the file to this app's uid.
        return app == null ? null : app.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        SharedPreferences sp = getSharedPreferences();
        return sp == null ? defValue : sp.getBoolean(key, defValue);
    }

    public static String getString(String key, String defValue) {
        SharedPreferences sp = getSharedPreferences();
        return sp == null ? defValue : sp.getString(key, defValue);
    }

    public static String getStringByKey(String key) {
        // An absent key reads as "", so callers cannot tell it apart from a stored empty string.
        return getString(key, "");
    }

    public static void putString(String key, String value) {
        SharedPreferences sp = getSharedPreferences();
        if (sp != null) {
            // apply updates the in-memory value at once and writes to disk asynchronously, so a
            // read right after the write already sees the new value.
            sp.edit().putString(key, value).apply();
        }
    }
}
