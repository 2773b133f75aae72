/*
 * Small working replacement for the risk-control SDK: reads the device's own signals (the adb
 * setting, an su binary, the emulators' Build values, an Xposed class on the class path).
 */
package com.sdk.monkey;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.io.File;

public class MonkeySdk {
    private static final MonkeySdk INSTANCE = new MonkeySdk();
    private static final String[] SU_DIRS = {"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/vendor/bin/"};
    private Context mContext;

    public static MonkeySdk getInstance() {
        return INSTANCE;
    }

    public void MonkeyInitSdk(Context context) {
        mContext = context.getApplicationContext();
    }

    /**
     * USB debugging is on.
     */
    public boolean MonkeyAdb() {
        return Settings.Global.getInt(mContext.getContentResolver(), Settings.Global.ADB_ENABLED, 0) == 1;
    }

    /**
     * The Xposed hook framework is loaded.
     */
    public boolean MonkeyHookDetectionCheck() {
        try {
            Class.forName("de.robv.android.xposed.XposedBridge");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public boolean MonkeyRooted() {
        for (String dir : SU_DIRS) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * The Build values of the stock emulators.
     */
    public boolean MonkeyEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)
                || Build.PRODUCT.startsWith("sdk_") || Build.PRODUCT.equals("sdk");
    }
}
