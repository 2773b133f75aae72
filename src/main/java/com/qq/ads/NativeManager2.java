/*
 * Shows one native ad as an overlay on an Activity and reports each stage of its life. A caller
 * runs init once to store the placement id and a state listener. loadNative then inflates a fresh
 * layout on the UI thread, adds it to the activity's content view and passes its inner FrameLayout
 * to loadNativeAd. That method requests an ad, keeps the first one returned, attaches interaction
 * and media listeners and renders it. On render success it places the rendered view in the
 * container at a spot given as fractions of the screen size. Load, exposure, click and error
 * events go to the state listener, AdsCallbackCenter and ThinkingManager, and the singleton's
 * fields carry the container, layout and ad from one load to the next.
 */
package com.qq.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.qq.ads.utils.AdsUtils;
import com.qq.analytics.ThinkingManager;
import com.qq.tools.CommonUtils;
import com.qq.tools.DensityUtil;
import com.qq.tools.Loggers;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;
import com.windmill.sdk.natives.WMNativeAd;
import com.windmill.sdk.natives.WMNativeAdData;
import com.windmill.sdk.natives.WMNativeAdRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class NativeManager2 {

    /**
     * Read by init; loadNative returns early while it is null or empty, so init must run before
     * any load.
     */
    private String mNativeId;

    /**
     * Receives the rendered ad view. loadNativeAd sets it and hideNative clears it to null; the
     * render callback checks for null, so a hide that comes before rendering leaves nothing on
     * screen.
     */
    private FrameLayout mNativeContainer;

    /**
     * Root of the layout most recently added to the content view, kept so that the next loadNative
     * can detach it.
     */
    private View mAdLayout;

    /**
     * The ad currently held; it is destroyed when a newer ad loads and again in hideNative.
     */
    private WMNativeAdData mWMNativeAdData;

    /**
     * May be null, and every callback checks it before use.
     */
    private AdsManager.AdsStateChangeListener mAdsStateChangeListener;


    /**
     * Class initialisation of OmHolder runs once, on the first call, so every call returns the
     * same instance.
     */
    public static NativeManager2 getInstance() {
        return OmHolder.INSTANCE;
    }

    private static final class OmHolder {
        private static final NativeManager2 INSTANCE = new NativeManager2();
    }

    /**
     * Calling this again replaces both the placement id and the listener for later loads.
     */
    public void init(Activity activity, AdsManager.AdsStateChangeListener adsStateChangeListener) {
        mNativeId = AdsUtils.readValueFromManifestString(activity, "tt_native_id");
        mAdsStateChangeListener = adsStateChangeListener;
    }

    /**
     * wRatio and hRatio are the fractions of the screen width and height where the ad's top-left
     * corner goes. For example, 0.5 and 0.25 on a 1080x2400 screen place it at x=540, y=600.
     */
    public void loadNative(final Activity activity, double wRatio, double hRatio) {

        if (TextUtils.isEmpty(mNativeId)) {
            log("native id 不能为空");
            return;
        }

        // Views must be changed on the UI thread, so all layout work and the request run in this
        // task, and the caller may be on any thread.
        activity.runOnUiThread(() -> {
            // The root is null, so the inflated layout is not attached here; addContentView below
            // attaches it with its own params.
            View adLayout = LayoutInflater.from(activity).inflate(R.layout.gromore_native_ad_express, null, true);
            // WRAP_CONTENT keeps the overlay only as large as its content, so the rest of the
            // activity stays uncovered.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.TOP | Gravity.START;

            // This comes from the new layout, while the mNativeContainer field still points at the
            // previous container until loadNativeAd replaces it. That is why the cleanup below
            // works on the fields.
            FrameLayout nativeContainer = adLayout.findViewById(R.id.tt_native_view);

            // Empties the container from the previous load and takes the previous layout out of
            // the content view before a fresh one is added. The field is replaced when
            // loadNativeAd runs.
            if (mNativeContainer != null) {
                mNativeContainer.removeAllViews();
            }
            if (mAdLayout != null && mAdLayout.getParent() != null) {
                ((ViewGroup) mAdLayout.getParent()).removeView(mAdLayout);
            }
            // Recorded so that the next load can remove this layout from its parent.
            mAdLayout = adLayout;
            activity.addContentView(adLayout, params);
            loadNativeAd(activity, nativeContainer, wRatio, hRatio);
        });
    }

    /**
     * parent is cast to FrameLayout when stored, so it must be one. The ad request itself runs on
     * the calling thread.
     */
    public void loadNativeAd(final Activity activity, final ViewGroup parent, double wRatio, double hRatio) {

        try {
            // A request event is logged before the SDK call, with tech "1" and no error code.
            ThinkingManager.instance().logTaskEventWithPage("ad", "content",
                    "request", true, thinkingTaskParams("", "1"));
            mNativeContainer = (FrameLayout) parent;
            WMNativeAdRequest wmAdRequest = new WMNativeAdRequest(mNativeId, "test", 1, null);
            final WMNativeAd nativeAd = new WMNativeAd(activity, wmAdRequest);
            nativeAd.loadAd(new WMNativeAd.NativeAdLoadListener() {
                @Override
                public void onFeedAdLoad(String placementId) {
                    log("native 广告请求成功...onFeedAdLoad");
                    if (mAdsStateChangeListener != null) {
                        mAdsStateChangeListener.onAdsStateChange("NATIVE_LOADED", "");
                    }
                    AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.Callback.toString(),
                            "NATIVE_LOADED");
                    ThinkingManager.instance().logTaskEventWithPage("ad", "content",
                            "result", true, thinkingTaskParams("", "1"));
                    // Only the first ad in the list is used. With a null or empty list,
                    // NATIVE_LOADED is still reported but nothing is rendered or shown.
                    List<WMNativeAdData> adData = nativeAd.getNativeADDataList();
                    if (adData != null && adData.size() > 0) {
                        WMNativeAdData nativeAdData = adData.get(0);

                        // The earlier ad is released before it is replaced.
                        if (mWMNativeAdData != null) {
                            mWMNativeAdData.destroy();
                        }
                        mWMNativeAdData = nativeAdData;

                        nativeAdData.setInteractionListener(new WMNativeAdData.NativeAdInteractionListener() {
                            @Override
                            public void onADExposed(AdInfo adInfo) {
                                if (mAdsStateChangeListener != null) {
                                    mAdsStateChangeListener.onAdsStateChange("NATIVE_OPEN", "");
                                }
                                AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.Callback.toString(),
                                        "NATIVE_OPEN");
                                ThinkingManager.instance().logTaskEventWithPage("ad", "content",
                                        "impression", false, thinkingTaskParams("", "1"));
                                log("native广告曝光");
                                try {
                                    String adUnitID = "";
                                    String adPlacementId = "";
                                    double ecpm = 0.0d;
                                    String sdkName = "";
                                    // With a null adInfo the exposure is still reported, but no
                                    // revenue event is logged.
                                    if (adInfo != null) {
                                        adUnitID = adInfo.getNetworkPlacementId();
                                        adPlacementId = adInfo.getPlacementId();
                                        // Turns the SDK network id into the name string sent with
                                        // the revenue event; any id not listed becomes "other".
                                        switch (adInfo.getNetworkId()) {
                                            case 9:
                                                sdkName = "sigmob";
                                                break;
                                            case 13:
                                                sdkName = "pangle";
                                                break;
                                            case 16:
                                                sdkName = "gdt";
                                                break;
                                            case 19:
                                                sdkName = "ks";
                                                break;
                                            case 21:
                                                sdkName = "baidu";
                                                break;
                                            case 22:
                                                sdkName = "pangle";
                                                // For this id, the unit id is taken from the
                                                // adnNetworkRitId field of the network options JSON
                                                // instead of the network placement id. If that field
                                                // is missing, getString throws, the catch below logs
                                                // it, and no revenue event is sent.
                                                String netWorkOptions = adInfo.getNetWorkOptions();
                                                if (!TextUtils.isEmpty(netWorkOptions)) {
                                                    JSONObject obj = new JSONObject(netWorkOptions);
                                                    adUnitID = obj.getString("adnNetworkRitId");
                                                }
                                                break;
                                            default:
                                                sdkName = "other";
                                                break;
                                        }
                                        // The eCPM string is divided by 100, so "1500" becomes
                                        // 15.0. A null or non-numeric string throws, and the event
                                        // is skipped by the catch.
                                        ecpm = Double.parseDouble(adInfo.geteCPM()) / 100.0;
                                        // eCPM is priced per thousand impressions, so one exposure
                                        // is worth a thousandth of it. For example, if
                                        // CommonUtils.div returns 15.0, revenue is 0.015.
                                        double revenue = CommonUtils.div(ecpm) / 1000;
                                        AdsManager.instance().ThinkingTaskEvent(sdkName, adUnitID, mNativeId, "native", adPlacementId, revenue, "", "", CommonUtils.div(ecpm), ecpm, "");
                                        log("banner广告价值 networkName = " + sdkName + "adUnitId  = " + adUnitID + "ecpm = " + CommonUtils.div(ecpm) + " revenue = " + revenue);
                                    }
                                } catch (Exception e) {
                                    log("native 广告异常" + e.getMessage());
                                }
                            }

                            @Override
                            public void onADClicked(AdInfo adInfo) {
                                log("native 广告点击");
                                if (mAdsStateChangeListener != null) {
                                    mAdsStateChangeListener.onAdsStateChange("NATIVE_CLICK", "");
                                }
                                AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.Callback.toString(),
                                        "NATIVE_CLICK");
                                ThinkingManager.instance().logTaskEventWithPage("ad", "content",
                                        "adclick", false, thinkingTaskParams("", "1"));
                            }

                            @Override
                            public void onADError(AdInfo adInfo, WindMillError error) {
                                log("native广告展示失败 msg = " + error.toString());
                                if (mAdsStateChangeListener != null) {
                                    // The listener gets the adInfo string here, while the SDK
                                    // error text goes to the log and the analytics payload.
                                    mAdsStateChangeListener.onAdsStateChange("NATIVE_PLAY_ERROR", "msg = " + adInfo);
                                }
                                AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.Callback.toString(),
                                        "NATIVE_PLAY_ERROR");

                                // Builds the same shape as thinkingTaskParams, with the SDK error
                                // code and message added.
                                JSONArray argsArray = new JSONArray();
                                JSONObject param = new JSONObject();
                                try {
                                    param.put("ad_type","native");
                                    param.put("tech", "1");
                                    param.put("errorcode", error.getErrorCode());
                                    param.put("msg", error.toString());
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }

                                argsArray.put(param);

                                ThinkingManager.instance().logTaskEventWithPage("ad", "content",
                                        "error", false, argsArray.toString());
                            }

                            @Override
                            public void onADRenderSuccess(AdInfo adInfo, View view, float w, float h) {
                                log("native 广告渲染成功 width = " + w + "height = " + h);
                                // The rendered view is attached on the UI thread, since this
                                // callback is not guaranteed to run there.
                                activity.runOnUiThread(() -> {
                                    // Null when hideNative ran before rendering finished; the
                                    // rendered view is then dropped.
                                    if (mNativeContainer != null){
                                        mNativeContainer.setVisibility(View.VISIBLE);
                                        // Clears whatever the container still holds, so only one
                                        // ad view is inside it.
                                        mNativeContainer.removeAllViews();
                                        mNativeContainer.addView(view);

                                        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                                        Display display = wm.getDefaultDisplay();
                                        int x;
                                        int y;
                                        try {
                                            Point point = new Point();
                                            // getRealSize includes the system bars, so the ratios
                                            // apply to the full physical screen. If the call
                                            // throws, the catch falls back to DensityUtil's width
                                            // and height.
                                            display.getRealSize(point);
                                            x = (int) (point.x * wRatio); //定位的 x 比例
                                            y = (int) (point.y * hRatio); //定位的 y 比例
                                        } catch (Throwable e) {
                                            x = (int) (DensityUtil.getPhoneWidth(activity) * wRatio);
                                            y = (int) (DensityUtil.getPhoneHeight(activity) * hRatio);
                                        }
                                        // Moves the container within its parent. For example, a
                                        // 1080-pixel width with wRatio 0.1 gives x=108.
                                        mNativeContainer.setX(x);
                                        mNativeContainer.setY(y);
                                    }
                                });

                            }
                        });
                        // Video events are only logged; none of them changes state or reaches the
                        // listener.
                        nativeAdData.setMediaListener(new WMNativeAdData.NativeADMediaListener() {
                            @Override
                            public void onVideoStart() {

                            }

                            @Override
                            public void onVideoPause() {
                            }

                            @Override
                            public void onVideoResume() {
                            }

                            @Override
                            public void onVideoCompleted() {
                                log("native广告完成播放");
                            }

                            @Override
                            public void onVideoError(WindMillError windMillError) {
                                log("native广告播放失败");
                            }

                            @Override
                            public void onVideoLoad() {
                                log("native广告加载成功");
                            }
                        });
                        // Rendering finishes in onADRenderSuccess above, or reports failure
                        // through onADError.
                        mWMNativeAdData.render();
                    }

                }

                @Override
                public void onError(WindMillError windMillError, String placementId) {
                    log("native 广告加载失败..msg = " + windMillError.toString());
                    String msg = windMillError.toString();

                    if (mAdsStateChangeListener != null) {
                        mAdsStateChangeListener.onAdsStateChange("NATIVE_FAILED", "");
                    }
                    AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.Callback.toString(),
                            "NATIVE_FAILED");
                    // Same result event as on success, but flagged false and with the error text
                    // as errorcode.
                    ThinkingManager.instance().logTaskEventWithPage("ad", "content",
                            "result", false, thinkingTaskParams(msg, "1"));
                }
            });
        } catch (Exception e) {
        }
    }

    public void hideNative() {
        // Posted to the main looper so it can be called from any thread; it runs after tasks
        // already queued there.
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (mNativeContainer != null) {
                    mNativeContainer.setVisibility(View.INVISIBLE);
                    mNativeContainer.removeAllViews();
                    // With the field null, a render callback that arrives later skips display, and
                    // the next loadNativeAd sets a new container.
                    mNativeContainer = null;
                }
                if (mWMNativeAdData != null) {
                    mWMNativeAdData.destroy();
                }
            } catch (Exception e) {

            }
        });
    }

    /**
     * Returns a one-element JSON array string. For example, ("", "1") gives
     * [{"tech":"1","ad_type":"native"}], and a non-empty msg adds an errorcode key ahead of tech.
     */
    private String thinkingTaskParams(String msg, String tech) {
        JSONArray argsArray = new JSONArray();
        JSONObject param = new JSONObject();
        try {
            if (!TextUtils.isEmpty(msg)){
                param.put("errorcode", msg);
            }
            if (!TextUtils.isEmpty(tech)) {
                param.put("tech", tech);
            }
            param.put("ad_type","native");
        } catch (Exception e) {
            log("ThinkingTaskArgs == 扩展参数异常");
        }
        argsArray.put(param);
        return argsArray.toString();
    }

    /**
     * Every message here is sent through Loggers.LogE at error level after toString, so a null
     * message would throw.
     */
    private void log(Object message) {
        Loggers.LogE(message.toString());
    }
}
