/*
 * Error-level logging under the fixed tag QQSDK or under the caller's tag. String.valueOf makes a
 * null message log as "null".
 */
package com.qq.tools;

import android.util.Log;

/**
 * The SDK's log: everything goes to android Log.e.
 */
public class Loggers {
    private static final String TAG = "QQSDK";

    public static void LogE(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void LogE(String tag, String msg) {
        Log.e(tag == null ? TAG : tag, String.valueOf(msg));
    }
}
