/*
 * Reports this install's identifiers to the attribution endpoint and records the outcome as a
 * dkresult analytics event. init must run first, because start reads mContext for the AppsFlyer id
 * and the package name. Success needs both an HTTP 2xx and a body containing the literal text
 * "code":6000. Every path ends in result, including an exception thrown while the call is built.
 */
package com.qq.match;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;
import com.qq.ads.utils.HttpConfigManager;
import com.qq.analytics.ThinkingManager;
import com.qq.tools.Loggers;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * The self-built attribution request: reports this install to the SDK backend.
 */
public class DKHttpManager {
    private Context mContext;

    public void init(Context context) {
        // Keeps the application context, so this object does not hold an Activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Sends the distinct id, OAID, AF id and package, and logs the outcome as a dkresult event
     * (6000 counts as success).
     */
    public void start() {
        // LinkedHashMap keeps the parameters in insertion order, with distinct_id first.
        Map<String, String> params = new LinkedHashMap<>();
        // The ids are read from ThinkingManager at the moment of the call, so an OAID that
        // MsaClientHelp stores later is not included in this report.
        params.put("distinct_id", ThinkingManager.instance().getDistinctId());
        params.put("oaid", ThinkingManager.instance().getOaId());
        params.put("af_id", AppsFlyerLib.getInstance().getAppsFlyerUID(mContext));
        params.put("pv", mContext.getPackageName());
        try {
            HttpConfigManager.newCall("/sdk/attribution", params).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    result(false, e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    String body = response.body() == null ? "" : response.body().string();
                    // The match is on exact text, so "code": 6000 with a space counts as a
                    // failure. The body is passed as msg either way.
                    result(response.isSuccessful() && body.contains("\"code\":6000"), body);
                }
            });
        } catch (Exception e) {
            // This catches failures that occur while creating or enqueuing the call, so those are
            // reported as a dkresult as well.
            result(false, e.getMessage());
        }
    }

    private void result(boolean success, String msg) {
        Loggers.LogE("DKHttpManager", "attribution report " + (success ? "done " : "failed ") + msg);
        JSONArray args = new JSONArray();
        try {
            args.put(new JSONObject().put("msg", String.valueOf(msg)));
        } catch (Exception e) {
            Loggers.LogE("DKHttpManager", e.getMessage());
        }
        ThinkingManager.instance().logTaskEventWithPage("dk", "content", "dkresult", success, args.toString());
    }
}
