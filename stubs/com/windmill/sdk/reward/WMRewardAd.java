/*
 * Stand-in for the WindMill (Sigmob) ad SDK, an ad service: loads answer on the main looper and
 * shows play through, with no ad server behind them.
 */
package com.windmill.sdk.reward;

import android.app.Activity;
import android.util.Log;

import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class WMRewardAd {
    private final WMRewardAdRequest mRequest;
    private WMRewardAdListener mListener;
    private AdInfo mReadyAd;

    public WMRewardAd(Activity activity, WMRewardAdRequest request) {
        mRequest = request;
    }

    public void setRewardedAdListener(WMRewardAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        String id = mRequest.getPlacementId();
        Log.i("WindMillAd", "reward loadAd " + id + " userId=" + mRequest.getUserId());
        WindMillAd.answerLoad(id, () -> {
            if (mListener != null) {
                mReadyAd = new AdInfo(mRequest);
                mListener.onVideoAdLoadSuccess(id);
            }
        }, error -> {
            if (mListener != null) {
                mListener.onVideoAdLoadError(error, id);
            }
        });
    }

    public boolean isReady() {
        return mReadyAd != null;
    }

    public List<AdInfo> checkValidAdCaches() {
        return mReadyAd == null ? Collections.emptyList() : Collections.singletonList(mReadyAd);
    }

    /**
     * Plays the ready ad through: start, end, reward with a fresh trans id, close.
     */
    public void show(Activity activity, HashMap<String, String> options) {
        AdInfo ad = mReadyAd;
        WMRewardAdListener listener = mListener;
        mReadyAd = null;
        // All four callbacks run in one main-looper post with no screen shown, unlike the SDK,
        // which opens a full-screen player and spreads them over the playback.
        WindMillAd.post(() -> {
            if (ad == null) {
                listener.onVideoAdPlayError(new WindMillError(600300, "no ad ready"), mRequest.getPlacementId());
                return;
            }
            listener.onVideoAdPlayStart(ad);
            listener.onVideoAdPlayEnd(ad);
            listener.onVideoRewarded(ad, new WMRewardInfo(true, UUID.randomUUID().toString(), new HashMap<>()));
            listener.onVideoAdClosed(ad);
        });
    }

    public void destroy() {
        mReadyAd = null;
        mListener = null;
    }
}
