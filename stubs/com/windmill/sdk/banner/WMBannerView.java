/*
 * Stand-in for the WindMill (Sigmob) ad SDK, an ad service: loads answer on the main looper and
 * shows play through, with no ad server behind them.
 */
package com.windmill.sdk.banner;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.models.AdInfo;

/**
 * Shows its ad as soon as it is loaded.
 */
public class WMBannerView extends FrameLayout {
    private WMBannerAdListener mListener;

    public WMBannerView(Context context) {
        super(context);
    }

    public void setAdListener(WMBannerAdListener listener) {
        mListener = listener;
    }

    public void loadAd(WMBannerAdRequest request) {
        String id = request.getPlacementId();
        WindMillAd.answerLoad(id, () -> {
            if (mListener == null) {
                return;
            }
            AdInfo ad = new AdInfo(request);
            View adView = WindMillAd.adView(getContext(), "Banner ad");
            adView.setOnClickListener(v -> {
                if (mListener != null) {
                    mListener.onAdClicked(ad);
                }
            });
            removeAllViews();
            addView(adView);
            mListener.onAdLoadSuccess(id);
            mListener.onAdShown(ad);
        }, error -> {
            if (mListener != null) {
                mListener.onAdLoadError(error, id);
            }
        });
    }

    public void destroy() {
        mListener = null;
        removeAllViews();
    }
}
