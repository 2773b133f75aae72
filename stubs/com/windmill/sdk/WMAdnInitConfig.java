/*
 * Stand-in for the WindMill (Sigmob) ad SDK, an ad service: loads answer on the main looper and
 * shows play through, with no ad server behind them.
 */
package com.windmill.sdk;

public class WMAdnInitConfig {
    private final int mNetworkId;
    private final String mAppId;

    public WMAdnInitConfig(int networkId, String appId) {
        mNetworkId = networkId;
        mAppId = appId;
    }

    @Override
    public String toString() {
        return mNetworkId + ":" + mAppId;
    }
}
