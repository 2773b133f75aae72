/*
 * Keeps a running revenue total as decimal text in preferences, so the sum does not drift the way
 * repeated double addition would.
 */
package com.qq.ads.utils;

import com.qq.tools.CommPrefersUtils;

import java.math.BigDecimal;

/**
 * The install's lifetime ad revenue, kept in the SDK's preferences.
 */
public class LifetimeRevenueUtil {
    private static final String KEY = "lifetime_revenue";

    /**
     * Adds revenue to the stored total and returns the new total, e.g. 0.5 stored plus 0.2 gives
     * 0.7.
     */
    public synchronized double addRevenue(double revenue) {
        // BigDecimal.valueOf uses the double's shortest text, so 0.2 adds exactly 0.2, and the
        // total starts from "0" when nothing is stored. The synchronized method stops two adds on
        // this instance from reading the same old total.
        BigDecimal total = new BigDecimal(CommPrefersUtils.getString(KEY, "0")).add(BigDecimal.valueOf(revenue));
        CommPrefersUtils.putString(KEY, total.toPlainString());
        return total.doubleValue();
    }
}
