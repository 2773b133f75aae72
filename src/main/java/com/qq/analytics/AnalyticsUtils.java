/*
 * Thin accessors for two preference keys: the stored OAID and the last message from the OAID
 * service.
 */
package com.qq.analytics;

import com.qq.tools.CommPrefersUtils;

/**
 * The install's OAID and the last message of the OAID service, kept in the SDK's preferences.
 */
public class AnalyticsUtils {
    private static final String USER_OAID = "user_oaid";
    private static final String USER_OAID_ERROR = "user_oaid_error";

    public static String getUserOaId() {
        return CommPrefersUtils.getStringByKey(USER_OAID);
    }

    public static void setUserOaId(String oaId) {
        CommPrefersUtils.putString(USER_OAID, oaId);
    }

    /**
     * Kept under its own key, so an error message never overwrites a saved OAID.
     */
    public static void setUserOaIdError(String msg) {
        CommPrefersUtils.putString(USER_OAID_ERROR, msg);
    }
}
