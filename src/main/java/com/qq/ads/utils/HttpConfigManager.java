/*
 * Builds OkHttp form POSTs against the domain held by AdsManager: the config path here, and other
 * paths through newCall. All calls share one client with 5-second connect and read timeouts. Calls
 * are only built here; running them is left to the caller.
 */
package com.qq.ads.utils;

import android.text.TextUtils;

import com.qq.ads.AdsManager;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The ad-config request to the SDK backend, whose base AdsManager.setAppDomainName sets.
 */
public class HttpConfigManager {
    private static final HttpConfigManager INSTANCE = new HttpConfigManager();
    /**
     * One shared client, so every request reuses the same connection pool and dispatcher.
     */
    private static final OkHttpClient CLIENT = new OkHttpClient.Builder()
            .connectTimeout(5, TimeUnit.SECONDS)
            .readTimeout(5, TimeUnit.SECONDS)
            .build();

    public static HttpConfigManager getSingleInstance() {
        return INSTANCE;
    }

    /**
     * params: pv, the package name.
     */
    public Call getApi(Map<String, String> params) {
        return newCall("/sdk/ad/config", params);
    }

    /**
     * A form POST of params to path on the backend. Throws IllegalStateException while no domain
     * is set, since then no request can be made.
     */
    public static Call newCall(String path, Map<String, String> params) {
        String domain = AdsManager.instance().getAppDomainName();
        if (TextUtils.isEmpty(domain)) {
            throw new IllegalStateException("no app domain name set");
        }
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // A null value is sent as an empty field rather than dropped, so the backend receives
            // every key.
            form.add(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return CLIENT.newCall(new Request.Builder().url(domain + path).post(form.build()).build());
    }
}
