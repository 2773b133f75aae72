/*
 * Stand-in for the WindMill (Sigmob) ad SDK, an ad service: loads answer on the main looper and
 * shows play through, with no ad server behind them.
 */
package com.windmill.sdk.models;

import com.windmill.sdk.WMAdRequest;

import java.util.Map;
import java.util.UUID;

/**
 * A filled ad: the request's placement id and options, network 9 (Sigmob), eCPM in cents.
 */
public class AdInfo {
    /**
     * The same for every fill here; the SDK reports each fill's own eCPM.
     */
    private static final String ECPM_CENTS = "1850";
    private final String mPlacementId;
    private final Map<String, Object> mOptions;
    private final String mLoadId = UUID.randomUUID().toString();

    public AdInfo(WMAdRequest request) {
        mPlacementId = request.getPlacementId();
        mOptions = request.getOptions();
    }

    public String getPlacementId() {
        return mPlacementId;
    }

    public String getNetworkPlacementId() {
        return "sigmob_" + mPlacementId;
    }

    public int getNetworkId() {
        return 9;
    }

    public String getNetWorkOptions() {
        return "";
    }

    public String geteCPM() {
        return ECPM_CENTS;
    }

    public Map<String, Object> getOptions() {
        return mOptions;
    }

    public String getLoadId() {
        return mLoadId;
    }

    public boolean isHeaderBidding() {
        return false;
    }

    @Override
    public String toString() {
        return "AdInfo{placementId=" + mPlacementId + ", eCPM=" + ECPM_CENTS + ", loadId=" + mLoadId + "}";
    }
}
