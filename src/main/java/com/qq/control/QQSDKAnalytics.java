/*
 * Lazily creates one shared facade and forwards user properties to ThinkingManager unchanged.
 * instance() is synchronized, so two threads making the first call concurrently still get the same
 * object.
 */
package com.qq.control;

import com.qq.analytics.ThinkingManager;

import org.json.JSONObject;

/**
 * Facade for analytics calls.
 */
public class QQSDKAnalytics {
    private static QQSDKAnalytics sInstance;

    public static synchronized QQSDKAnalytics instance() {
        if (sInstance == null) {
            sInstance = new QQSDKAnalytics();
        }
        return sInstance;
    }

    public void setUserProperty(JSONObject properties, boolean once) {
        ThinkingManager.instance().setUserProperty(properties, once);
    }
}
