/*
 * Stand-in for the WindMill (Sigmob) ad SDK, an ad service: loads answer on the main looper and
 * shows play through, with no ad server behind them.
 */
package com.windmill.sdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import java.util.Map;
import java.util.function.Consumer;

public class WindMillAd {
    static final String TAG = "WindMillAd";
    private static final WindMillAd INSTANCE = new WindMillAd();
    private volatile String mAppId;

    public static WindMillAd sharedAds() {
        return INSTANCE;
    }

    public void setDebugEnable(boolean debug) {
        // Only logs here; the SDK's own call turns its debug logging on or off.
        Log.i(TAG, "setDebugEnable " + debug);
    }

    public void initCustomMap(Map<String, String> customMap) {
        Log.i(TAG, "initCustomMap " + customMap);
    }

    public void setInitNetworkConfig(WMNetworkConfig config) {
        // Logged only: no mediated ad network is set up from this config, as the SDK would do.
        Log.i(TAG, "setInitNetworkConfig " + config);
    }

    public void startWithAppId(Context context, String appId) {
        startWithAppId(context, appId, null);
    }

    public void startWithAppId(Context context, String appId, WMAdConfig config) {
        mAppId = appId;
        Log.i(TAG, "startWithAppId " + appId + (config == null ? "" : " oaid=" + config.getCustomController().getDevOaid()));
    }

    /**
     * Answers a load on the main looper: filled once startWithAppId has run and the placement id
     * is not empty, else failed with the error.
     */
    public static void answerLoad(String placementId, Runnable filled, Consumer<WindMillError> failed) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(INSTANCE.mAppId)) {
                failed.accept(new WindMillError(600100, "WindMillAd not started"));
            } else if (TextUtils.isEmpty(placementId)) {
                failed.accept(new WindMillError(600201, "placement id is empty"));
            } else {
                filled.run();
            }
        });
    }

    public static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * The ad's content: a labelled block.
     */
    public static View adView(Context context, String label) {
        TextView view = new TextView(context);
        view.setText(label);
        view.setGravity(Gravity.CENTER);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(Color.rgb(0x15, 0x65, 0xC0));
        view.setMinimumHeight(120);
        return view;
    }
}
