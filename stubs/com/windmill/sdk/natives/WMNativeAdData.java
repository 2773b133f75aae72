/*
 * Stand-in for the WindMill (Sigmob) ad SDK, an ad service: loads answer on the main looper and
 * shows play through, with no ad server behind them.
 */
package com.windmill.sdk.natives;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

/**
 * One native ad: self-rendered through connectAdToView, or else shown as the SDK's own view.
 * render() reports the render and the exposure.
 */
public class WMNativeAdData {
    private final Context mContext;
    private final AdInfo mAdInfo;
    private NativeAdInteractionListener mInteractionListener;
    private View mConnectedView;

    public interface NativeAdInteractionListener {
        void onADExposed(AdInfo adInfo);

        void onADClicked(AdInfo adInfo);

        void onADRenderSuccess(AdInfo adInfo, View view, float width, float height);

        void onADError(AdInfo adInfo, WindMillError error);
    }

    public interface NativeADMediaListener {
        void onVideoLoad();

        void onVideoError(WindMillError error);

        void onVideoStart();

        void onVideoPause();

        void onVideoResume();

        void onVideoCompleted();
    }

    public interface AppDownloadListener {
        void onIdle();

        void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName);

        void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName);

        void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName);

        void onDownloadFinished(long totalBytes, String fileName, String appName);

        void onInstalled(String fileName, String appName);
    }

    public interface DislikeInteractionCallback {
        void onShow();

        void onSelected(int position, String value, boolean enforce);

        void onCancel();
    }

    WMNativeAdData(Context context, AdInfo adInfo) {
        mContext = context;
        mAdInfo = adInfo;
    }

    public boolean isExpressAd() {
        // Always false here, so callers always take the self-render path; the SDK reports true for
        // its template-rendered ads.
        return false;
    }

    /**
     * 2: an image ad (4 would be video).
     */
    public int getAdPatternType() {
        return 2;
    }

    /**
     * 0: opens in a browser (1 would be an app download).
     */
    public int getInteractionType() {
        return 0;
    }

    public void setInteractionListener(NativeAdInteractionListener listener) {
        mInteractionListener = listener;
    }

    /**
     * Ignored: no video event ever reaches this listener, whereas the SDK reports a video ad's
     * playback to it.
     */
    public void setMediaListener(NativeADMediaListener listener) {
    }

    /**
     * Ignored, so download progress is never reported; this stub's ads never download anyway,
     * since getInteractionType is 0.
     */
    public void setDownloadListener(AppDownloadListener listener) {
    }

    /**
     * Ignored: no dislike dialog is shown and the callback is never called.
     */
    public void setDislikeInteractionCallback(Activity activity, DislikeInteractionCallback callback) {
    }

    /**
     * Puts the ad's content and the render's view into container; without a container or render
     * the ad keeps the SDK's own view.
     */
    public void connectAdToView(Activity activity, WMNativeAdContainer container, WMNativeAdRender render) {
        if (container == null || render == null) {
            return;
        }
        View view = render.createView(activity, getAdPatternType());
        render.renderAdView(view, this);
        container.removeAllViews();
        container.addView(clickable(WindMillAd.adView(activity, "Native ad")));
        container.addView(view);
        mConnectedView = container;
    }

    private View clickable(View adView) {
        adView.setOnClickListener(v -> {
            if (mInteractionListener != null) {
                mInteractionListener.onADClicked(mAdInfo);
            }
        });
        return adView;
    }

    public void render() {
        View view = mConnectedView != null ? mConnectedView : clickable(WindMillAd.adView(mContext, "Native ad"));
        WindMillAd.post(() -> {
            if (mInteractionListener != null) {
                mInteractionListener.onADRenderSuccess(mAdInfo, view, view.getWidth(), view.getHeight());
                mInteractionListener.onADExposed(mAdInfo);
            }
        });
    }

    public void destroy() {
        mInteractionListener = null;
    }
}
