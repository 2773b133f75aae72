/*
 * Stand-in for the AppsFlyer SDK, an attribution service whose servers these machines can't
 * reach. start answers onSuccess for a non-empty key, then hands the conversion listener this
 * install's data as organic; only a test's own setConversionData call hands it other data.
 */
package com.appsflyer;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.attribution.AppsFlyerRequestListener;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AppsFlyerLib {
    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private AppsFlyerConversionListener mConversionListener;
    private Map<String, Object> mConversionData;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("appsflyer", Context.MODE_PRIVATE);
    }

    public void setDebugLog(boolean debug) {
        Log.i(TAG, "setDebugLog " + debug);
    }

    /**
     * Ignored in this stub, whereas AppsFlyer's own setCollectIMEI decides whether the device IMEI
     * is collected.
     */
    public void setCollectIMEI(boolean collect) {
    }

    public void setCollectAndroidID(boolean collect) {
    }

    /**
     * Ignored in this stub, whereas AppsFlyer uses it as the shortest gap between launches that it
     * counts as separate sessions.
     */
    public void setMinTimeBetweenSessions(int seconds) {
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        mConversionListener = listener;
        return this;
    }

    /**
     * Answers on the main looper: onSuccess, then the conversion data (is_first_launch only on
     * the install's first start); a missing key gets onError.
     */
    public void start(Context context, String devKey, AppsFlyerRequestListener listener) {
        if (TextUtils.isEmpty(devKey)) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onError(41, "No dev key"));
            return;
        }
        SharedPreferences sp = prefs(context);
        boolean firstLaunch = !sp.getBoolean("launched", false);
        sp.edit().putBoolean("launched", true).apply();
        Map<String, Object> data = new HashMap<>();
        if (mConversionData != null) {
            data.putAll(mConversionData);
        } else {
            data.put("af_status", "Organic");
        }
        data.put("is_first_launch", firstLaunch);
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onSuccess();
            if (mConversionListener != null) {
                mConversionListener.onConversionDataSuccess(data);
            }
        });
    }

    /**
     * This install's AppsFlyer id, made on first use.
     */
    public synchronized String getAppsFlyerUID(Context context) {
        SharedPreferences sp = prefs(context);
        String uid = sp.getString("uid", null);
        if (uid == null) {
            uid = System.currentTimeMillis() + "-" + Math.abs(new Random().nextLong());
            sp.edit().putString("uid", uid).commit();
        }
        return uid;
    }

    /**
     * Only writes to the log in this stub, whereas AppsFlyer sends the in-app event to its
     * servers.
     */
    public void logEvent(Context context, String eventName, Map<String, Object> values) {
        Log.i(TAG, "logEvent " + eventName + " " + values);
    }

    /**
     * Only a test's own call: the conversion data that start hands on instead of organic (null
     * for organic again).
     */
    public void setConversionData(Map<String, Object> data) {
        mConversionData = data;
    }
}
