/*
 * Top-level Gson bean for the SDK config. It has getters only, because Gson sets the private
 * platform and ads fields directly.
 */
package com.qq.control.bean;

import com.google.gson.Gson;

/**
 * The SDK config of raw/sdk_config: the platform ("android" or "unity") and the ads.
 */
public class JsonRootBean {
    private String platform;
    private Ads ads;

    public String getPlatform() {
        return platform;
    }

    public Ads getAds() {
        return ads;
    }

    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
