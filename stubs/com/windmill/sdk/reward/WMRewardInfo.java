/*
 * Stand-in for the WindMill (Sigmob) ad SDK, an ad service: loads answer on the main looper and
 * shows play through, with no ad server behind them.
 */
package com.windmill.sdk.reward;

import java.util.Map;

public class WMRewardInfo {
    private final boolean mReward;
    private final String mTransId;
    private final Map<String, Object> mCustomData;

    public WMRewardInfo(boolean reward, String transId, Map<String, Object> customData) {
        mReward = reward;
        mTransId = transId;
        mCustomData = customData;
    }

    public boolean isReward() {
        return mReward;
    }

    public String getTrans_id() {
        return mTransId;
    }

    public Map<String, Object> getCustomData() {
        return mCustomData;
    }
}
