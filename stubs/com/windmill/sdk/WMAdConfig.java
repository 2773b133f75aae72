/*
 * Stand-in for the WindMill (Sigmob) ad SDK, an ad service: loads answer on the main looper and
 * shows play through, with no ad server behind them.
 */
package com.windmill.sdk;

public class WMAdConfig {
    private final WMCustomController mCustomController;

    private WMAdConfig(WMCustomController customController) {
        mCustomController = customController;
    }

    public WMCustomController getCustomController() {
        return mCustomController;
    }

    public static class Builder {
        private WMCustomController mCustomController;

        public Builder customController(WMCustomController controller) {
            mCustomController = controller;
            return this;
        }

        public WMAdConfig build() {
            return new WMAdConfig(mCustomController);
        }
    }
}
