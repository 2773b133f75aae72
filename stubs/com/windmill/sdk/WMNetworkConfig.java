/*
 * Stand-in for the WindMill (Sigmob) ad SDK, an ad service: loads answer on the main looper and
 * shows play through, with no ad server behind them.
 */
package com.windmill.sdk;

import java.util.ArrayList;
import java.util.List;

public class WMNetworkConfig {
    private final List<WMAdnInitConfig> mInitConfigs;

    private WMNetworkConfig(List<WMAdnInitConfig> initConfigs) {
        mInitConfigs = initConfigs;
    }

    @Override
    public String toString() {
        return mInitConfigs.toString();
    }

    public static class Builder {
        private final List<WMAdnInitConfig> mInitConfigs = new ArrayList<>();

        public Builder addInitConfig(WMAdnInitConfig config) {
            mInitConfigs.add(config);
            return this;
        }

        public WMNetworkConfig build() {
            return new WMNetworkConfig(mInitConfigs);
        }
    }
}
