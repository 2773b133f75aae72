/*
 * Wraps one WindMill rewarded-video ad for a single placement id. loadRv builds or reuses a
 * WMRewardAd on the main thread, attaches a listener and starts the load, and showRV plays the ad
 * on the UI thread. Each SDK callback is forwarded to the RvManagerListener given to
 * setRvManagerListener, together with mFlag, the group and the scene from the last showRV call.
 * clearRv and the load-success callback set the load state and mECpm, and isOKState reads them. On
 * play start the class also maps the network id and price and reports them through
 * AdsManager.ThinkingTaskEvent.
 */
package com.qq.ads.rewarded;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.qq.ads.AdsManager;
import com.qq.ads.utils.AdsInstance;
import com.qq.tools.CommonUtils;
import com.qq.tools.Loggers;
import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;
import com.windmill.sdk.reward.WMRewardAd;
import com.windmill.sdk.reward.WMRewardAdListener;
import com.windmill.sdk.reward.WMRewardAdRequest;
import com.windmill.sdk.reward.WMRewardInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * detail:激励视频实例
 */
public class RvInstance extends AdsInstance {


    /**
     * Null until the first load and again after clearRv. hasRv and showRV treat null as having no
     * ad.
     */
    private WMRewardAd mRewardAd;
    /**
     * Must be set before loadRv, because loadRv and every SDK callback call it without a null
     * check.
     */
    private RvManagerListener mListener;

    void setRvManagerListener(RvManagerListener listener) {
        this.mListener = listener;
    }

    private String mRewardAdId;
    private boolean mIsAutoLoaded;
    private float mVolumeValue;
    private String mOpenId;
    /**
     * When true, loadRv keeps an existing WMRewardAd and loads into it again. When false, it
     * destroys the old one and builds a new one on each load.
     */
    private boolean mIsFlowAd = true;
    /**
     * Set by showRV and read by the callbacks, so they report the scene of the latest show call.
     * It is null before the first show.
     */
    private String mScenes;

    public RvInstance(String rewardVideoAdId, boolean isAutoLoaded, String openId, float volumeValue) {
        mRewardAdId = rewardVideoAdId;
        mIsAutoLoaded = isAutoLoaded;
        this.mVolumeValue = volumeValue;
        this.mOpenId = openId;
    }

    public void setIsFlowAd(boolean isFlowAd) {
        this.mIsFlowAd = isFlowAd;
    }

    /**
     * desc：清除激励视频
     */
    public void clearRv() {
        if (mRewardAd != null) {
            mRewardAd.destroy();
            mRewardAd = null;
        }
        // After this, isOKState is false until a later load succeeds: state 1 is not 3, and hasRv
        // finds no ad.
        mECpm = 0;
        setLoadState(1);
    }

    public boolean isOKState() {
        // State 3 is set only in onVideoAdLoadSuccess, and the SDK must also report the ad ready
        // through hasRv, so both conditions must hold.
        return getLoadState() == 3 && hasRv();
    }

    /**
     * desc：设置分组
     */
    public void setAdsGroup(int mGroup) {
        log("设置广告分组 initCustomMap S ==" + mGroup);
        // Any price from an earlier load is cleared when the group changes.
        mECpm = 0;
        this.mGroup = mGroup;
        // For example, group 2 sends {"S": "2"}. The map goes to WindMillAd.sharedAds(), not to
        // mRewardAd.
        Map<String, String> map = new HashMap<>();
        map.put("S", mGroup + "");
        WindMillAd.sharedAds().initCustomMap(map);

    }

    void loadRv(Activity activity) {
        // A null or empty id returns before the listener hears of any request.
        if (TextUtils.isEmpty(mRewardAdId)) {
            log("激励广告id不能为空....");
            return;
        }
        log("loadRv激励广告id = " + mRewardAdId);
        // The request event fires on the caller's thread, before the posted SDK work below runs.
        mListener.onRewardVideoRequest(mGroup);

        // The ad object is built and loaded on the main thread, whatever thread calls loadRv.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> map = new HashMap<>();
                // The token goes into the request options and is read back under the same "token"
                // key in onVideoAdPlayStart as the requestId.
                String token = SHAUtil.getRandomStr(mOpenId);
                map.put("token", token);
                if (mIsFlowAd) {
                    if (mRewardAd == null) {
                        WMRewardAdRequest wmRvAdRequest = new WMRewardAdRequest(mRewardAdId, mOpenId, map);
                        mRewardAd = new WMRewardAd(activity, wmRvAdRequest);
                    }
                } else {
                    // The earlier ad is released before a new one takes its place.
                    if (mRewardAd != null) {
                        mRewardAd.destroy();
                    }
                    WMRewardAdRequest wmRvAdRequest = new WMRewardAdRequest(mRewardAdId, mOpenId, map);
                    mRewardAd = new WMRewardAd(activity, wmRvAdRequest);
                }

                // A new listener is attached on every load and replaces any earlier one on a
                // reused ad. It is attached before loadAd at the end, so no callback of this load
                // is missed.
                mRewardAd.setRewardedAdListener(new WMRewardAdListener() {
                    @Override
                    public void onVideoAdPlayStart(AdInfo adInfo) {
                        String loadId = adInfo != null ? adInfo.getLoadId() : null;
                        log(mFlag + "激励广告展示 ========= loadId = " + loadId);
                        // The show callback runs before the reporting block, so it still fires if
                        // that block throws.
                        mListener.onRewardVideoShow(mFlag, adInfo, mGroup, mScenes);

                        try {
                            if (adInfo != null) {
                                String root = adInfo.getNetworkPlacementId();
                                // Network ids not listed below keep "other", and root starts as
                                // the network placement id.
                                String adnet = "other";

                                String pubid = adInfo.getPlacementId();
                                int netId = adInfo.getNetworkId();
                                switch (netId) {
                                    case 9:
                                        adnet = "sigmob";
                                        break;
                                    case 13:
                                        adnet = "pangle";
                                        break;
                                    case 21:
                                        adnet = "baidu";
                                        break;
                                    case 19:
                                        adnet = "ks";
                                        break;
                                    case 16:
                                        adnet = "gdt";
                                        break;
                                    case 22:
                                        // Id 22 is also reported as pangle, but root becomes
                                        // adnNetworkRitId from the options JSON when the options
                                        // are non-empty. A missing key throws and is caught below.
                                        adnet = "pangle";
                                        String option = adInfo.getNetWorkOptions();
                                        if (!TextUtils.isEmpty(option)) {
                                            JSONObject optionJson = new JSONObject(option);
                                            root = optionJson.getString("adnNetworkRitId");
                                        }
                                        break;

                                }

                                // The eCPM string is divided by 100, e.g. "1234" gives dkEcpm = 12.34.
                                // revenue is ecpm divided by 1000.
                                double dkEcpm = Double.parseDouble(adInfo.geteCPM()) / 100;
                                double ecpm = CommonUtils.div(dkEcpm);
                                double revenue = ecpm / 1000;

                                Map<String, Object> options = adInfo.getOptions();
                                // requestId stays empty when the options hold no "token" key.
                                String requestId = "";
                                if (options.containsKey("token")) {
                                    requestId = (String) options.get("token");
                                }
                                AdsManager.instance().ThinkingTaskEvent(adnet, root, mRewardAdId, "reward", pubid, revenue, mScenes, requestId, ecpm, dkEcpm, String.valueOf(mGroup));

                                log("isbid = " + adInfo.isHeaderBidding());
                            }
                        } catch (Exception e) {
                            // A failure here, such as a non-numeric eCPM or bad options JSON, is
                            // only logged, and the report is skipped if the failure comes before
                            // the event call.
                            Loggers.LogE("ads", " msg 712 ===== " + e.getMessage());
                        }
                    }

                    @Override
                    public void onVideoAdLoadSuccess(String s) {
                        // State 3 is set even if the cache list is empty, in which case neither
                        // mECpm nor the listener is updated.
                        setLoadState(3);
                        List<AdInfo> caches = mRewardAd.checkValidAdCaches();
                        if (caches != null && caches.size() > 0) {
                            // Only the first valid cached ad supplies the stored price and the
                            // info passed on.
                            AdInfo info = caches.get(0);
                            final String loadId = info.getLoadId();
                            log(mFlag + "onVideoAdLoadSuccess =====原始广告数据..." + info.toString() + "mGroup:" + mGroup);
                            // Same scale as dkEcpm above: "1234" gives 12.34.
                            mECpm = Double.parseDouble(info.geteCPM()) / 100;
                            mListener.onRewardVideoLoaded(mFlag + "loadId = " + loadId, info, mGroup);
                        }
                    }

                    @Override
                    public void onVideoAdLoadError(WindMillError windMillError, String s) {
                        // The load state is left unchanged; only the listener is told.
                        mListener.onRewardVideoLoadedFailed(mFlag, windMillError.getErrorCode(), windMillError.getMessage(), mGroup);
                    }

                    @Override
                    public void onVideoAdPlayError(WindMillError windMillError, String s) {
                        // The error goes out as its toString text, not split into code and message
                        // as it is on load failure.
                        mListener.onRewardVideoPlayFailed(mFlag, windMillError.toString(), mGroup, mScenes);
                    }

                    @Override
                    public void onVideoAdPlayEnd(AdInfo adInfo) {
                    }

                    @Override
                    public void onVideoAdClosed(AdInfo adInfo) {
                        mListener.onRewardVideoClose(mFlag, mGroup, mScenes);

                    }

                    @Override
                    public void onVideoAdClicked(AdInfo adInfo) {
                        mListener.onRewardVideoClick(mFlag, mGroup, mScenes);
                    }

                    @Override
                    public void onVideoRewarded(AdInfo adInfo, WMRewardInfo wmRewardInfo) {
                        // A reward with null adInfo is dropped without telling the listener.
                        if (adInfo != null) {
                            mListener.onRewardVideoAdVerify(mFlag, adInfo, wmRewardInfo, mOpenId, mGroup, mScenes);
                        }
                    }
                });
                mRewardAd.loadAd();
            }
        });
    }

    boolean hasRv() {
        if (mRewardAd == null) return false;
        // Without an ad object there is no ad; otherwise readiness comes from the SDK.
        return mRewardAd.isReady();
    }

    void showRV(Activity activity,String scenes) {
        // The scene is stored before the null check, so it is kept even when there is nothing to
        // show.
        mScenes = scenes;
        if (mRewardAd == null) return;
        activity.runOnUiThread(() -> mRewardAd.show(activity, null));
    }


    private void log(Object o) {
        // Every log line uses mFlag as its tag.
        Loggers.LogE(mFlag, o.toString());
    }
}
