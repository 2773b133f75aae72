/*
 * Stand-in for the WindMill (Sigmob) ad SDK, an ad service: loads answer on the main looper and
 * shows play through, with no ad server behind them.
 */
package com.windmill.sdk.splash;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.models.AdInfo;

public class WMSplashAd {
    private final WMSplashAdRequest mRequest;
    private final WMSplashAdListener mListener;
    private AdInfo mReadyAd;

    public WMSplashAd(Activity activity, WMSplashAdRequest request, WMSplashAdListener listener) {
        mRequest = request;
        mListener = listener;
    }

    public void loadAdOnly() {
        String id = mRequest.getPlacementId();
        WindMillAd.answerLoad(id, () -> {
            mReadyAd = new AdInfo(mRequest);
            mListener.onSplashAdSuccessLoad(id);
        }, error -> mListener.onSplashAdFailToLoad(error, id));
    }

    public boolean isReady() {
        return mReadyAd != null;
    }

    /**
     * Shows the ready ad in container and plays it through to its close; unless auto hide is
     * disabled, the ad leaves the container when it closes.
     */
    public void showAd(ViewGroup container) {
        AdInfo ad = mReadyAd;
        if (ad == null || container == null) {
            return;
        }
        mReadyAd = null;
        View adView = WindMillAd.adView(container.getContext(), "Splash ad");
        container.addView(adView);
        // The ad closes in one posted task with no click callback, whereas the real SDK keeps the
        // splash up until the user skips or its countdown ends.
        WindMillAd.post(() -> {
            mListener.onSplashAdSuccessPresent(ad);
            if (!mRequest.isDisableAutoHideAd()) {
                container.removeView(adView);
            }
            mListener.onSplashClosed(ad, null);
        });
    }
}
