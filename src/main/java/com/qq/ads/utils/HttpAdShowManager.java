/*
 * Builds the ad-show verification call as a form POST to /sdk/ad/show through
 * HttpConfigManager.newCall, so it shares that client, its timeouts and its domain check. The
 * caller executes or enqueues the returned Call.
 */
package com.qq.ads.utils;

import java.util.Map;

import okhttp3.Call;

/**
 * The show-verification request: the backend recomputes the report's sign and answers 6000 when
 * it matches.
 */
public class HttpAdShowManager {
    private static final HttpAdShowManager INSTANCE = new HttpAdShowManager();

    public static HttpAdShowManager getSingleInstance() {
        return INSTANCE;
    }

    public Call getApi(Map<String, String> params) {
        return HttpConfigManager.newCall("/sdk/ad/show", params);
    }
}
