/*
 * Reads one application meta-data value through the package manager and always returns text
 * instead of throwing. The boolean reader is built on top of the string reader.
 */
package com.qq.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the host app's manifest meta-data.
 */
public class FileUtils {

    /**
     * The meta-data value as text, whatever type aapt gave it ("123" arrives as an Integer), or ""
     * when it is missing.
     */
    public static String readValueFromManifestToString(Context context, String key) {
        try {
            Bundle metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // metaData is null when the manifest declares no meta-data at all, so a missing key
            // and a missing block both give "".
            Object value = metaData == null ? null : metaData.get(key);
            // String.valueOf turns an Integer 123 into "123" and a Boolean true into "true".
            return value == null ? "" : String.valueOf(value);
        } catch (Exception e) {
            Loggers.LogE("manifest meta-data " + key + " unreadable: " + e.getMessage());
            return "";
        }
    }

    public static boolean readValueFromManifestForBool(Context context, String key) {
        // parseBoolean ignores case and returns false for "" or any other text, so a missing key
        // reads as false.
        return Boolean.parseBoolean(readValueFromManifestToString(context, key));
    }
}
