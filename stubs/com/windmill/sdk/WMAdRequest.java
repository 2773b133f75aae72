/*
 * Stand-in for the WindMill (Sigmob) ad SDK, an ad service: loads answer on the main looper and
 * shows play through, with no ad server behind them.
 */
package com.windmill.sdk;

import java.util.HashMap;
import java.util.Map;

public class WMAdRequest {
    private final String mPlacementId;
    private final String mUserId;
    private final Map<String, Object> mOptions;

    public WMAdRequest(String placementId, String userId, Map<String, Object> options) {
        mPlacementId = placementId;
        mUserId = userId;
        mOptions = options == null ? new HashMap<>() : options;
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public String getUserId() {
        return mUserId;
    }

    public Map<String, Object> getOptions() {
        return mOptions;
    }
}
