/*
 * Loads and shows full-screen splash ads through the WindMill splash SDK from one shared instance,
 * and reports each stage to ThinkingManager analytics, to AdsCallbackCenter and to an optional
 * listener. initSplash must run first to store the listener and read the placement id. loadSplash
 * then inflates an overlay, or takes a given container, and requestSplash starts a load-only
 * request. showSplash later shows the ready ad in that container. Listener callbacks move
 * mCurrentSplashStatus through requesting, loaded, failed, showing and closed, and showSplash
 * reads it to pick the code it reports when no ad is ready.
 */
package com.qq.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.qq.ads.utils.AdsUtils;
import com.qq.analytics.ThinkingManager;
import com.qq.tools.CommonUtils;
import com.qq.tools.Loggers;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;
import com.windmill.sdk.splash.IWMSplashEyeAd;
import com.windmill.sdk.splash.WMSplashAd;
import com.windmill.sdk.splash.WMSplashAdListener;
import com.windmill.sdk.splash.WMSplashAdRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashManager {

    /**
     * The instance is created once, when getInstance first loads this holder class, and JVM class
     * initialization guarantees that happens a single time.
     */
    private static final class OmHolder {
        private static final SplashManager INSTANCE = new SplashManager();
    }

    public static SplashManager getInstance() {
        return OmHolder.INSTANCE;
    }

    /**
     * Container the ad is shown in. requestSplash sets it, showSplash passes it to the SDK, and
     * the fail and close callbacks empty it.
     */
    private FrameLayout splashContainer;
    private ImageView splashImage;
    /**
     * Overlay added by the last loadSplash(Activity, boolean), kept so the next call can detach it
     * before adding a new one.
     */
    private View splashView;
    /**
     * Wall-clock milliseconds at the start of the latest request, which the load callbacks
     * subtract from the current time.
     */
    private double mRequestStartTime;
    private String mSplashId;

    /**
     * Only initSplash sets this, to true. When status is still 1, showSplash uses it to choose
     * between 3302 and 3301.
     */
    private boolean mInitSigMobAdStates;
    private WMSplashAd mWMSplashAd;
    private AdsManager.AdsStateChangeListener mListener;

    public void initSplash(Activity activity, AdsManager.AdsStateChangeListener listener) {
        this.mListener = listener;
        // A null or empty result makes every later loadSplash(Activity, boolean) return early
        // without requesting.
        mSplashId = AdsUtils.readValueFromManifestString(activity,"tt_splash_id");
        mInitSigMobAdStates = true;
    }

    public void loadSplash(Activity activity, boolean isShow) {
        if (TextUtils.isEmpty(mSplashId)) {
            log("splash id 不能为空");
            return;
        }
        log("splash id  === " + mSplashId);

        // Inflating and attaching views must happen on the UI thread, so all of this runs there
        // whatever thread the caller is on.
        activity.runOnUiThread(() -> {
            // With a null root, LayoutInflater ignores the attachToRoot flag and returns the
            // unattached inflated view.
            View view = LayoutInflater.from(activity).inflate(R.layout.open_mediation_splash, null,true);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT
            );
            FrameLayout splashWrapper = view.findViewById(R.id.sp_container);
            splashImage = view.findViewById(R.id.iv_logo);

            // Clears whatever the previous request left in the old container, and takes the
            // previous overlay with its logo out of the activity, before this call replaces them.
            if (splashContainer != null) {
                splashContainer.removeAllViews();
            }
            if (splashView != null && splashView.getParent() != null) {
                ((ViewGroup) splashView.getParent()).removeView(splashView);
            }
            splashView = view;

            // When isShow is false the logo is forced visible. When it is true the logo keeps the
            // visibility given in the layout.
            if (!isShow) {
                splashImage.setVisibility(View.VISIBLE);
            }

            // addContentView lays the overlay over the activity's existing content at full width
            // and height.
            activity.addContentView(view, params);

            requestSplash(activity, splashWrapper);
        });
    }

    /**
     * Requests into a caller-supplied container without inflating any overlay or logo, so the fail
     * and close callbacks only empty that container.
     */
    protected void loadSplash(Activity activity, ViewGroup container) {
        if (container == null) {
            log("splashView 父view不能为空");
            return;
        }
        requestSplash(activity, container);
    }

    public void showSplash(String scenes) {
        /*开屏埋点：*/
        //客户端请求展示广告时
        ThinkingManager.instance().logTaskEventWithPage("ad", "content", "trigger", true, thinkingTaskParams("", scenes));
        // Only an ad the SDK reports as ready is shown. Otherwise the current status is turned
        // into an error code and reported as a failed ready event.
        if (mWMSplashAd != null && mWMSplashAd.isReady()) {
            // ready 事件——聚合SDK已加载好，客户端可展示广告
            // 埋点成功（客户端可展示广告）
            ThinkingManager.instance().logTaskEventWithPage("ad", "content", "ready", true, thinkingTaskParams("", scenes));
            // showAd is posted to the main looper because it attaches views. mWMSplashAd and
            // splashContainer are read when the runnable runs, not when it is posted.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mWMSplashAd.showAd(splashContainer);
                }
            });
        } else {
            //客户端未展示广告
            int errorNum = 0;
            // Each status maps to one code. For example, a request whose load failed leaves status
            // 4, so a later showSplash reports 3350.
            switch (mCurrentSplashStatus) {
                case 1:
                    // Status 1 means no request has started since creation.
                    if (mInitSigMobAdStates) {
                        errorNum = 3302;
                        log("首次启动开屏没有调用加载方法");
                    } else {
                        errorNum = 3301;
                        log("聚合尚未初始化完成");
                    }
                    break;
                case 2:
                    errorNum = 3313;
                    log("开屏广告请求中");
                    break;
                case 3:
                    errorNum = 3340;
                    log("开屏广告加载成功，实际isReady是false");
                    break;
                case 4:
                    log("开屏广告加载失败,未填充状态");
                    errorNum = 3350;
                    break;
                case 5:
                    log("开屏广告正在播放中");
                    errorNum = 3320;
                    break;
                case 6:
                    log("开屏广告已关闭,尚未请求下一个");
                    errorNum = 3330;
                    break;
                default:
                    errorNum = 3390;
                    break;
            }
            JSONArray array = new JSONArray();
            JSONObject ob = new JSONObject();
            try {
                ob.put("ad_type", "splash");
                ob.put("scenes",scenes);
                ob.put("code",errorNum);
                array.put(ob);
                // If building the JSON throws, the empty catch drops the event and nothing is
                // reported.
                ThinkingManager.instance().logTaskEventWithPage("ad", "content", "ready", false, array.toString());
            } catch (Exception e) {
            }
        }
    }

    private void requestSplash(Activity activity, ViewGroup container) {
        log("请求开屏广告....");
        // The clock is taken and status set to 2 before the SDK call, so a showSplash made while
        // loading reports 3313.
        mRequestStartTime = System.currentTimeMillis();
        mCurrentSplashStatus = 2;
        ThinkingManager.instance().logTaskEventWithPage("ad", "content", "request", true, thinkingTaskParams("", ""));
        try {
            // A container that is not a FrameLayout throws ClassCastException here. The catch
            // below logs it, no ad is requested and status stays 2.
            splashContainer = (FrameLayout) container;
            WMSplashAdRequest adRequest = new WMSplashAdRequest(mSplashId, null, null);
            adRequest.setDisableAutoHideAd(false);
            // Each request builds a new WMSplashAd and replaces the earlier reference. Its
            // callbacks write the shared fields of this single instance.
            mWMSplashAd = new WMSplashAd(activity, adRequest, new WMSplashAdListener() {
                @Override
                public void onSplashAdSuccessPresent(AdInfo adInfo) {
                    log("splash 展示...");
                    // While status is 5, a showSplash call that finds no ready ad reports 3320.
                    mCurrentSplashStatus = 5;
                    if (mListener != null) {
                        mListener.onAdsStateChange("SPLASH_IMPRESSION","");
                    }
                    AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.Callback.toString(), "SPLASH_IMPRESSION");
                    //向TD上报广告收益
                    if (adInfo != null) {
                        try {
                            String networkRequestId = adInfo.getNetworkPlacementId();
                            String bidId = adInfo.getPlacementId();
                            String networkName;
                            // Network ids map to label strings for the revenue event. Ids 13 and
                            // 22 get the same label, and 22 also takes its request id from the
                            // network options JSON.
                            switch (adInfo.getNetworkId()) {
                                case 9:
                                    networkName = "sigmob";
                                    break;
                                case 16:
                                    networkName = "gdt";
                                    break;
                                case 13:
                                    networkName = "pangle";
                                    break;
                                case 21:
                                    networkName = "baidu";
                                    break;
                                case 22:
                                    networkName = "pangle";
                                    String options = adInfo.getNetWorkOptions();
                                    if (!TextUtils.isEmpty(options)) {
                                        JSONObject jsonObject = new JSONObject(options);
                                        // If the options lack this key, getString throws
                                        // JSONException and the catch below skips the whole
                                        // revenue report.
                                        networkRequestId = jsonObject.getString("adnNetworkRitId");
                                    }
                                    break;
                                case 19:
                                    networkName = "ks";
                                    break;
                                default:
                                    networkName = "other";
                                    break;
                            }
                            // A null or non-numeric eCPM string throws here and is caught below,
                            // so no revenue event is sent. For example, "1500" parses to 1500.0
                            // and rawEcpm / 100 gives 15.0 before CommonUtils.div.
                            double rawEcpm = Double.parseDouble(adInfo.geteCPM());

                            //ecpm的值，ecpm展示单位为元,但返回值为分
                            double eCPM = CommonUtils.div(rawEcpm / 100);

                            //sdk 渠道单位是元，所以ecpm 除以1000
                            double cpmPrice = eCPM / 1000.0;
                            // cpmPrice goes in the revenue slot, eCPM and the undivided rawEcpm /
                            // 100 go in their own slots, and mSplashId serves as the placement id.
                            AdsManager.instance().ThinkingTaskEvent(networkName, networkRequestId, mSplashId, "splash", bidId, cpmPrice, "", "", eCPM, rawEcpm / 100, "");

                            log("splash广告价值 networkName = " + networkName + "原生ecpm = " + rawEcpm + "ecpm = " + eCPM + " revenue = " + cpmPrice);
                        } catch (Exception e) {
                            log("splash 异常..." + e.getMessage());
                        }

                    }
                }

                @Override
                public void onSplashAdSuccessLoad(String adId) {
                    log("splash 加载成功...");
                    mCurrentSplashStatus = 3;
                    // Elapsed milliseconds since requestSplash. Dividing by 1000 below gives
                    // seconds, so 2500 ms is logged as 2.5.
                    double needTime = System.currentTimeMillis() - mRequestStartTime;
                    JSONArray array = new JSONArray();
                    JSONObject ob = new JSONObject();
                    try {
                        ob.put("duration", needTime / 1000);
                        ob.put("tech", "1");
                        ob.put("ad_type", "splash");
                    } catch (Exception e) {
                    }
                    array.put(ob);
                    ThinkingManager.instance().logTaskEventWithPage("ad", "content", "result", true, array.toString());
                    AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.Callback.toString(), "SPLASH_LOADED");
                    if (mListener != null) {
                        mListener.onAdsStateChange("SPLASH_LOADED", "");
                    }

                }

                @Override
                public void onSplashAdFailToLoad(WindMillError windMillError, String adId) {
                    log("开屏加载失败 msg = " + windMillError.getMessage() + "|| " + windMillError.toString());
                    // Status 4 makes a later showSplash report 3350 until a new request resets it
                    // to 2.
                    mCurrentSplashStatus = 4;
                    // The logo is hidden and the container emptied on the main looper so the
                    // failed overlay does not cover the app.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (splashImage != null) {
                            splashImage.setVisibility(View.GONE);
                        }
                        if (splashContainer != null) {
                            splashContainer.removeAllViews();
                        }
                    });

                    double needTime = System.currentTimeMillis() - mRequestStartTime;
                    JSONArray array = new JSONArray();
                    JSONObject ob = new JSONObject();
                    try {
                        ob.put("duration", needTime / 1000);
                        ob.put("tech", "1");
                        // The SDK error code and message go into the payload so failed loads can
                        // be told apart in analytics.
                        ob.put("code", windMillError.getErrorCode());
                        ob.put("msg", windMillError.getMessage());
                        ob.put("ad_type", "splash");
                    } catch (Exception e) {
                    }
                    array.put(ob);
                    ThinkingManager.instance().logTaskEventWithPage("ad", "content", "result", false, array.toString());
                    AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.Callback.toString(), "SPLASH_FAILED");
                    if (mListener != null) {
                        mListener.onAdsStateChange("SPLASH_FAILED", windMillError.toString());
                    }
                }

                @Override
                public void onSplashAdClicked(AdInfo adInfo) {
                    log("开屏广告点击...");
                    AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.Callback.toString(), "SPLASH_CLICK");
                    ThinkingManager.instance().logClickEventWithPage("ad", "content", "adclick", thinkingTaskParams("", ""));
                }

                @Override
                public void onSplashClosed(AdInfo adInfo, IWMSplashEyeAd iwmSplashEyeAd) {
                    log("开屏广告结束..");
                    // Status 6 lasts until the next requestSplash, so showSplash before reloading
                    // reports 3330.
                    mCurrentSplashStatus = 6;
                    ThinkingManager.instance().logTaskEventWithPage("ad", "content", "adclose", true, thinkingTaskParams("", ""));
                    AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.Callback.toString(), "SPLASH_CLOSE");
                    if (mListener != null) {
                        mListener.onAdsStateChange("SPLASH_CLOSE", "");
                    }

                    // The same view cleanup as on failure, posted to the main looper, removes the
                    // finished ad and its logo.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (splashImage != null) {
                            splashImage.setVisibility(View.GONE);
                        }
                        if (splashContainer != null) {
                            splashContainer.removeAllViews();
                        }
                    });
                }
            });
            // Loads without showing. Display waits for showSplash, which checks isReady first.
            mWMSplashAd.loadAdOnly();
        } catch (Exception ex) {
            // If anything above throws, no load starts and status stays at 2.
            log("splash 加载异常...msg = " + ex.getMessage());
        }
    }

    /**
     * Builds the shared event payload: a JSON array holding one object with ad_type "splash", plus
     * errorcode and scenes only when they are non-empty. For example, ("", "home") gives one
     * object with scenes "home" and ad_type "splash".
     */
    private String thinkingTaskParams(String errorCode, String scene) {
        JSONArray array = new JSONArray();
        JSONObject ob = new JSONObject();
        try {
            if (!TextUtils.isEmpty(errorCode)) {
                ob.put("errorcode", errorCode);
            }
            if (!TextUtils.isEmpty(scene)) {
                ob.put("scenes", scene);
            }
            ob.put("ad_type", "splash");

        } catch (Exception e) {
            log("ThinkingTaskArgs == 扩展参数异常");

        }
        array.put(ob);

        return array.toString();
    }

    /**
     * Starts at 1, so a showSplash before any request reports 3302 once initSplash has run, or
     * 3301 if it has not.
     */
    private int mCurrentSplashStatus = 1;

    /**
     * Every message goes to Loggers.LogE through toString.
     */
    private void log(Object o) {
        Loggers.LogE(o.toString());
    }
}
