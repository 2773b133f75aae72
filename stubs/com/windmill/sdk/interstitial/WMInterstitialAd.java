/*
 * Stand-in for the WindMill (Sigmob) ad SDK, an ad service: loads answer on the main looper and
 * shows play through, with no ad server behind them.
 */
package com.windmill.sdk.interstitial;

import android.app.Activity;

import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

import java.util.HashMap;

public class WMInterstitialAd {
    private final WMInterstitialAdRequest mRequest;
    private WMInterstitialAdListener mListener;
    private AdInfo mReadyAd;

    public WMInterstitialAd(Activity activity, WMInterstitialAdRequest request) {
        mRequest = request;
    }

    public void setInterstitialAdListener(WMInterstitialAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        String id = mRequest.getPlacementId();
        WindMillAd.answerLoad(id, () -> {
            if (mListener != null) {
                mReadyAd = new AdInfo(mRequest);
                mListener.onInterstitialAdLoadSuccess(id);
            }
        }, error -> {
            if (mListener != null) {
                mListener.onInterstitialAdLoadError(error, id);
            }
        });
    }

    public boolean isReady() {
        return mReadyAd != null;
    }

    /**
     * Plays the ready ad through to its close.
     */
    public void show(Activity activity, HashMap<String, String> options) {
        AdInfo ad = mReadyAd;
        WMInterstitialAdListener listener = mListener;
        mReadyAd = null;
        // No screen is shown, and the activity and options are unused: start and close run back to
        // back in one post, where the SDK plays the ad full-screen between them.
        WindMillAd.post(() -> {
            if (ad == null) {
                listener.onInterstitialAdPlayError(new WindMillError(600300, "no ad ready"), mRequest.getPlacementId());
                return;
            }
            listener.onInterstitialAdPlayStart(ad);
            listener.onInterstitialAdClosed(ad);
        });
    }
}
