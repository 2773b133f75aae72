/*
 * Reads the pixel width and height from the given context's display metrics, so both follow the
 * current orientation.
 */
package com.qq.tools;

import android.content.Context;

public class DensityUtil {

    public static int getPhoneWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getPhoneHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
