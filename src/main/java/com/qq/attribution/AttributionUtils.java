/*
 * Stores attribution values in the SDK's shared preferences. Strings go through CommPrefersUtils,
 * while the boolean write and the long read and write use the SharedPreferences object directly.
 * When no preferences object is available, those direct writes are dropped and the long read gives
 * 0.
 */
package com.qq.attribution;

import android.content.SharedPreferences;

import com.qq.tools.CommPrefersUtils;

/**
 * Attribution data kept in the SDK's preferences: the WX openId, whether the AF conversion result
 * was reported, the first install date and the AF conversion data.
 */
public class AttributionUtils {
    private static final String WX_OPEN_ID = "wx_open_id";
    private static final String AF_DATA_STATUS = "af_data_status";
    private static final String FIRST_INSTALL_DATE = "first_install_date";
    /**
     * Analytics.getAfConversionData reads this key.
     */
    private static final String AF_CONVERSION_DATA = "af_conversion_data";

    /**
     * null when CommPrefersUtils returns no preferences; callers skip their write in that case.
     */
    private static SharedPreferences.Editor edit() {
        SharedPreferences sp = CommPrefersUtils.getSharedPreferences();
        return sp == null ? null : sp.edit();
    }

    public static void saveWXOpenIdData(String openId) {
        CommPrefersUtils.putString(WX_OPEN_ID, openId);
    }

    public static String getWXOpenIdData() {
        return CommPrefersUtils.getStringByKey(WX_OPEN_ID);
    }

    public static boolean getAfDataStatus() {
        // false until saveAfDataStatus(true) has run.
        return CommPrefersUtils.getBoolean(AF_DATA_STATUS, false);
    }

    public static void saveAfDataStatus(boolean status) {
        SharedPreferences.Editor editor = edit();
        if (editor != null) {
            // apply writes to disk asynchronously, so the call returns before the value is saved,
            // but later reads in the process already see it.
            editor.putBoolean(AF_DATA_STATUS, status).apply();
        }
    }

    public static long getFirstInstallDate() {
        SharedPreferences sp = CommPrefersUtils.getSharedPreferences();
        // 0 means either that no date was saved or that no preferences were available; the two
        // cases look the same.
        return sp == null ? 0 : sp.getLong(FIRST_INSTALL_DATE, 0);
    }

    public static void saveFirstInstallDate(long date) {
        SharedPreferences.Editor editor = edit();
        if (editor != null) {
            editor.putLong(FIRST_INSTALL_DATE, date).apply();
        }
    }

    public static void saveAfConversionData(String data) {
        CommPrefersUtils.putString(AF_CONVERSION_DATA, data);
    }
}
