/*
 * Keeps one WindMill interstitial ready. init reads the placement id and the auto-load switch;
 * loadInterstitial creates and loads an ad unless a ready one exists. showInterstitial shows the
 * ad on the UI thread, or starts a load and returns an error code when none is ready. The shared
 * listener reports each stage to ThinkingData and the app listener. After a close or a play error
 * it reloads through autoLoad, using the last activity kept in a weak reference, and mScenes
 * carries the scene of the last show into the later events.
 */
package com.qq.ads.interstitialad;

import android.app.Activity;
import android.text.TextUtils;

import com.qq.ads.AdsManager;
import com.qq.ads.utils.AdsUtils;
import com.qq.analytics.ThinkingManager;
import com.qq.tools.Loggers;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.interstitial.WMInterstitialAd;
import com.windmill.sdk.interstitial.WMInterstitialAdListener;
import com.windmill.sdk.interstitial.WMInterstitialAdRequest;
import com.windmill.sdk.models.AdInfo;

import java.lang.ref.WeakReference;

/**
 * The interstitial: one ad loaded ahead, shown on request, and with auto-load on the next one
 * loaded when it closes.
 */
public class IsManager {

    private static final class OmHolder {
        private static final IsManager INSTANCE = new IsManager();
    }

    public static IsManager getInstance() {
        return OmHolder.INSTANCE;
    }

    private String mInterstitialId;
    private AdsManager.AdsStateChangeListener mListener;
    /**
     * true by default, so reloading after a close stays on unless init or setAdAutoLoaded turns it
     * off.
     */
    private boolean mAutoLoaded = true;
    private boolean mInit;
    private WMInterstitialAd mInterstitialAd;
    /**
     * Weak so this process-long singleton does not keep a finished activity alive; autoLoad skips
     * the reload once the activity has been collected.
     */
    private WeakReference<Activity> mRefAct;
    /**
     * Set only when a show goes ahead, and read by the listener's impression, close and error
     * events for that show.
     */
    private String mScenes = "";

    /**
     * The interstitial id comes from the manifest value "tt_interstitial_id".
     */
    public void init(Activity activity, AdsManager.AdsStateChangeListener listener, boolean autoLoaded) {
        mInterstitialId = AdsUtils.readValueFromManifestString(activity, "tt_interstitial_id");
        mListener = listener;
        mAutoLoaded = autoLoaded;
        mInit = true;
    }

    public void setAdAutoLoaded(boolean autoLoaded) {
        mAutoLoaded = autoLoaded;
    }

    /**
     * Loads one ad unless one is ready; nothing before init or without an id.
     */
    public void loadInterstitial(Activity activity) {
        if (!mInit || TextUtils.isEmpty(mInterstitialId)) {
            Loggers.LogE("插屏未初始化或 id 为空");
            return;
        }
        // The reference is refreshed even when the early return below is taken, so autoLoad uses
        // the latest activity.
        mRefAct = new WeakReference<>(activity);
        // A ready ad is kept. Any ad that is not ready is replaced by a new instance, which also
        // gets the shared listener.
        if (mInterstitialAd != null && mInterstitialAd.isReady()) {
            return;
        }
        ThinkingManager.instance().logTaskEventWithPage("ad", "content", "request", true, params("", ""));
        mInterstitialAd = new WMInterstitialAd(activity, new WMInterstitialAdRequest(mInterstitialId, null, null));
        mInterstitialAd.setInterstitialAdListener(mAdListener);
        mInterstitialAd.loadAd();
    }

    /**
     * Returns 1 when the ad is shown, 3201 before init, and 3290 when none is ready, loading one
     * then.
     */
    public int showInterstitial(Activity activity, String scenes) {
        ThinkingManager.instance().logTaskEventWithPage("ad", "content", "trigger", true, params("", scenes));
        // Worked cases: before init the code is 3201 whatever the ad state; after init it is 3290
        // with no ad or an unready one, and otherwise 1.
        int code = !mInit ? 3201 : (mInterstitialAd == null || !mInterstitialAd.isReady()) ? 3290 : 1;
        // The ready event's result is true only for code 1; any other code goes in as text, e.g.
        // "3290".
        ThinkingManager.instance().logTaskEventWithPage("ad", "content", "ready", code == 1,
                params(code == 1 ? "" : String.valueOf(code), scenes));
        if (code == 1) {
            mScenes = scenes;
            mRefAct = new WeakReference<>(activity);
            // Captured in a local so the lambda shows the ad that was checked, even if a load
            // replaces mInterstitialAd before the UI thread runs it.
            WMInterstitialAd ad = mInterstitialAd;
            activity.runOnUiThread(() -> ad.show(activity, null));
        } else {
            // A failed show starts a load so that a later call can succeed; before init that load
            // only logs and returns.
            loadInterstitial(activity);
        }
        return code;
    }

    private String params(String errorCode, String scenes) {
        return AdsUtils.thinkingTaskParams("interstitial", errorCode, scenes);
    }

    private void autoLoad() {
        // No reload happens if no load or show has recorded an activity yet.
        Activity activity = mRefAct == null ? null : mRefAct.get();
        if (mAutoLoaded && activity != null) {
            loadInterstitial(activity);
        }
    }

    private final WMInterstitialAdListener mAdListener = new WMInterstitialAdListener() {
        @Override
        public void onInterstitialAdLoadSuccess(String placementId) {
            ThinkingManager.instance().logTaskEventWithPage("ad", "content", "result", true, params("", ""));
            AdsUtils.notifyState(mListener, "INTERSTITIAL_LOADED", "");
        }

        @Override
        public void onInterstitialAdLoadError(WindMillError error, String placementId) {
            Loggers.LogE("插屏加载失败 msg = " + error);
            ThinkingManager.instance().logTaskEventWithPage("ad", "content", "result", false, params(error.toString(), ""));
            AdsUtils.notifyState(mListener, "INTERSTITIAL_FAILED", error.toString());
        }

        @Override
        public void onInterstitialAdPlayStart(AdInfo adInfo) {
            AdsUtils.notifyState(mListener, "INTERSTITIAL_OPEN", "");
            ThinkingManager.instance().logShowEventWithPage("ad", "content", "impression", params("", mScenes));
            AdsUtils.reportImpressionRevenue(adInfo, mInterstitialId, "interstitial", mScenes);
        }

        @Override
        public void onInterstitialAdPlayError(WindMillError error, String placementId) {
            ThinkingManager.instance().logTaskEventWithPage("ad", "content", "error", false, params(error.toString(), mScenes));
            AdsUtils.notifyState(mListener, "INTERSTITIAL_PLAY_ERROR", error.toString());
            autoLoad();
        }

        @Override
        public void onInterstitialAdClosed(AdInfo adInfo) {
            ThinkingManager.instance().logTaskEventWithPage("ad", "content", "adclose", true, params("", mScenes));
            AdsUtils.notifyState(mListener, "INTERSTITIAL_CLOSE", "");
            // The reload comes after the close notification, so the app hears INTERSTITIAL_CLOSE
            // first.
            autoLoad();
        }
    };
}
