/*
 * Shows a single WindMill banner. init reads the placement id and keeps the state listener; each
 * showBanner then builds a fresh WMBannerView on the UI thread, replacing any earlier one, and
 * adds it either as activity content or into a given container. mBannerView is the one shared
 * slot: newBanner and removeBanner run on the main thread, and hideBanner posts to it from any
 * thread. Load, show and click events go to ThinkingData and, through AdsUtils.notifyState, to the
 * listener; impressions also report revenue.
 */
package com.qq.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.ads.utils.AdsUtils;
import com.qq.analytics.ThinkingManager;
import com.qq.tools.Loggers;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.banner.WMBannerAdListener;
import com.windmill.sdk.banner.WMBannerAdRequest;
import com.windmill.sdk.banner.WMBannerView;
import com.windmill.sdk.models.AdInfo;

/**
 * The banner: one at a time, at the top or bottom of an activity or in the app's container.
 */
public class BannerManager {

    /**
     * Holder idiom: the instance is created the first time getInstance touches OmHolder, and class
     * initialisation makes that creation thread-safe.
     */
    private static final class OmHolder {
        private static final BannerManager INSTANCE = new BannerManager();
    }

    public static BannerManager getInstance() {
        return OmHolder.INSTANCE;
    }

    private String mBannerId;
    private AdsManager.AdsStateChangeListener mListener;
    private WMBannerView mBannerView;

    /**
     * The banner id comes from the manifest value "tt_banner_id".
     */
    public void init(Activity activity, AdsManager.AdsStateChangeListener listener) {
        // init must run before showBanner; while the id is empty, both showBanner variants log and
        // return.
        mBannerId = AdsUtils.readValueFromManifestString(activity, "tt_banner_id");
        mListener = listener;
    }

    public void showBanner(Activity activity, boolean top) {
        if (TextUtils.isEmpty(mBannerId)) {
            Loggers.LogE("banner id 不能为空");
            return;
        }
        // addContentView lays the banner over the activity's content at full width and its own
        // height, pinned by gravity to the top or bottom edge.
        activity.runOnUiThread(() -> activity.addContentView(newBanner(activity), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                top ? Gravity.TOP : Gravity.BOTTOM)));
    }

    public void showBanner(Activity activity, ViewGroup container) {
        if (TextUtils.isEmpty(mBannerId) || container == null) {
            Loggers.LogE("banner id 和父view不能为空");
            return;
        }
        // The container's own layout decides where the banner goes. The container is null-checked
        // before the post because the lambda uses it.
        activity.runOnUiThread(() -> container.addView(newBanner(activity)));
    }

    /**
     * Replaces the banner shown, if any, with a new one that is loading.
     */
    private WMBannerView newBanner(Activity activity) {
        // Removing first keeps at most one banner alive: the old view leaves its parent and is
        // destroyed before the field is overwritten.
        removeBanner();
        mBannerView = new WMBannerView(activity);
        mBannerView.setAdListener(mBannerListener);
        // The request event is logged before loadAd, so each load has a request event and later a
        // result event from the listener.
        ThinkingManager.instance().logTaskEventWithPage("ad", "content", "request", true, params(""));
        mBannerView.loadAd(new WMBannerAdRequest(mBannerId, null, null));
        return mBannerView;
    }

    /**
     * Posted to the main looper, so it can be called from any thread.
     */
    public void hideBanner() {
        // A new main-looper Handler is made on each call, and the removal runs later rather than
        // before hideBanner returns.
        new Handler(Looper.getMainLooper()).post(this::removeBanner);
    }

    private void removeBanner() {
        if (mBannerView != null) {
            // A view that was never attached still has to be destroyed, so the parent check guards
            // only removeView.
            if (mBannerView.getParent() != null) {
                ((ViewGroup) mBannerView.getParent()).removeView(mBannerView);
            }
            mBannerView.destroy();
            mBannerView = null;
        }
    }

    private String params(String errorCode) {
        return AdsUtils.thinkingTaskParams("banner", errorCode, "");
    }

    /**
     * One listener serves every banner view. It reads mListener when a callback fires, so a later
     * init changes where events go.
     */
    private final WMBannerAdListener mBannerListener = new WMBannerAdListener() {
        @Override
        public void onAdLoadSuccess(String placementId) {
            Loggers.LogE("banner 加载成功...");
            ThinkingManager.instance().logTaskEventWithPage("ad", "content", "result", true, params(""));
            AdsUtils.notifyState(mListener, "BANNER_LOADED", "");
        }

        @Override
        public void onAdLoadError(WindMillError error, String placementId) {
            Loggers.LogE("banner 加载失败 msg = " + error);
            ThinkingManager.instance().logTaskEventWithPage("ad", "content", "result", false, params(error.toString()));
            AdsUtils.notifyState(mListener, "BANNER_FAILED", error.toString());
        }

        @Override
        public void onAdShown(AdInfo adInfo) {
            Loggers.LogE("banner 展示...");
            AdsUtils.notifyState(mListener, "BANNER_IMPRESSION", "");
            ThinkingManager.instance().logShowEventWithPage("ad", "content", "impression", params(""));
            // mBannerId is passed as the aggregated id, and a banner's scene is always empty.
            AdsUtils.reportImpressionRevenue(adInfo, mBannerId, "banner", "");
        }

        @Override
        public void onAdClicked(AdInfo adInfo) {
            AdsUtils.notifyState(mListener, "BANNER_CLICK", "");
            ThinkingManager.instance().logClickEventWithPage("ad", "content", "adclick", params(""));
        }
    };
}
