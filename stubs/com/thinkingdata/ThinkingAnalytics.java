/*
 * Stand-in for the ThinkingData analytics SDK, which no registry here serves. It keeps a
 * per-install distinct id and records every event and user property in the log (tag
 * "ThinkingAnalytics") instead of sending them to ThinkingData's servers.
 */
package com.thinkingdata;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

import java.util.UUID;

public class ThinkingAnalytics {
    private static final String TAG = "ThinkingAnalytics";
    private final Context mContext;

    private ThinkingAnalytics(Context context) {
        mContext = context;
    }

    public static ThinkingAnalytics with(Context context) {
        return new ThinkingAnalytics(context);
    }

    /**
     * Made once per install and kept in the SDK's own preferences.
     */
    public String getDistinctId() {
        synchronized (ThinkingAnalytics.class) {
            SharedPreferences sp = mContext.getSharedPreferences("thinking_analytics", Context.MODE_PRIVATE);
            String id = sp.getString("distinct_id", null);
            if (id == null) {
                id = UUID.randomUUID().toString();
                sp.edit().putString("distinct_id", id).commit();
            }
            return id;
        }
    }

    public void track(String eventName, JSONObject properties) {
        Log.i(TAG, "track " + eventName + " " + properties);
    }

    public void userSet(JSONObject properties, boolean once) {
        Log.i(TAG, (once ? "user_set_once " : "user_set ") + properties);
    }
}
