/*
 * Fetches the AB config, caches the raw response body in preferences, and later parses that cached
 * text into the shared TestConfigBean before asking ABTest to assign groups. The order is getApi,
 * then requestConfig with that call, then setAB once the abresult event has fired or on a later
 * run. setAB works only from the saved text, so a fetch that has not finished leaves the
 * previously parsed config in place. The static sTestConfigBean is the state that
 * getTestConfigBean exposes.
 */
package com.qq.control.http;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.qq.ads.utils.HttpConfigManager;
import com.qq.analytics.ThinkingManager;
import com.qq.control.ABTest;
import com.qq.control.configBean.TestConfigBean;
import com.qq.tools.CommPrefersUtils;
import com.qq.tools.Loggers;
import com.qq.tools.ToolsUtil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Collections;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Fetches the AB config from the SDK backend, keeps it in preferences and groups this install.
 */
public class HttpAbTestManager {
    /**
     * Preference key for the raw JSON. requestConfig writes it and setAB reads it, so the two must
     * stay the same string.
     */
    private static final String AB_CONFIG = "ab_test_config";
    private static final HttpAbTestManager INSTANCE = new HttpAbTestManager();
    /**
     * Starts as an empty bean, so getTestConfigBean never returns null before a parse. setAB
     * replaces it only with a bean whose list is non-null.
     */
    private static TestConfigBean sTestConfigBean = new TestConfigBean();

    public static HttpAbTestManager getSingleInstance() {
        return INSTANCE;
    }

    /**
     * The config in use: the one setAB parsed last, else none.
     */
    public static TestConfigBean getTestConfigBean() {
        return sTestConfigBean;
    }

    public Call getApi() {
        // Only builds the call: nothing is sent until requestConfig enqueues it. The package name
        // travels as the pv parameter.
        return HttpConfigManager.newCall("/sdk/abtest/config", Collections.singletonMap("pv", ToolsUtil.getPackageName()));
    }

    /**
     * Runs the config request and saves a successful answer; the abresult event carries the
     * seconds since ABTest's request time.
     */
    public void requestConfig(Call call) {
        // enqueue returns at once, and OkHttp invokes the callbacks on its own threads. The
        // preference write and the event therefore happen off the caller's thread.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                result(false, e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() consumes the whole body in one read. A missing body counts as empty,
                // and therefore as a failure.
                String body = response.body() == null ? "" : response.body().string();
                // A 2xx response with an empty body is treated as a failure, so an empty answer
                // never overwrites a saved config.
                boolean success = response.isSuccessful() && !TextUtils.isEmpty(body);
                if (success) {
                    CommPrefersUtils.putString(AB_CONFIG, body);
                }
                // On failure, the message is the HTTP status, e.g. "http 500". On success it is
                // empty.
                result(success, success ? "" : "http " + response.code());
            }
        });
    }

    private void result(boolean success, String msg) {
        Loggers.LogE("ab config " + (success ? "saved" : "failed " + msg));
        JSONArray args = new JSONArray();
        try {
            // Duration is in seconds with fractions. A request time 1500 ms earlier gives 1.5.
            args.put(new JSONObject()
                    .put("duration", (System.currentTimeMillis() - ABTest.instance().getRequestTime()) / 1000.0)
                    .put("msg", String.valueOf(msg)));
        } catch (Exception e) {
            Loggers.LogE(e.getMessage());
        }
        ThinkingManager.instance().logTaskEventWithPage("ab", "content", "abresult", success, args.toString());
    }

    /**
     * Parses the saved config, groups this install, and marks AB init done; with nothing saved it
     * does nothing.
     */
    public void setAB() {
        String saved = CommPrefersUtils.getStringByKey(AB_CONFIG);
        if (TextUtils.isEmpty(saved)) {
            Loggers.LogE("no ab config saved yet");
            return;
        }
        try {
            // A malformed body throws here. The catch below then logs it, leaves the previous bean
            // and groups alone, and does not mark init as done.
            TestConfigBean bean = new Gson().fromJson(saved, TestConfigBean.class);
            // A JSON null, or "abTest": null, keeps the previous bean, yet grouping still runs
            // over that previous bean.
            if (bean != null && bean.getAbTest() != null) {
                sTestConfigBean = bean;
            }
            // Grouping runs first, so the success flag is set only after assignGroups has returned
            // without throwing.
            ABTest.instance().assignGroups();
            ABTest.instance().setInitABSuccess(true);
        } catch (Exception e) {
            Loggers.LogE("ab grouping failed: " + e);
        }
    }
}
