/*
 * Loads one native ad through the SDK's WMNativeAd and places it over the current activity, at a
 * position given as fractions of the screen size. init reads the placement id from the manifest
 * and stores the state listener. It must run before loadNative, which returns early while the id
 * is empty. loadNative inflates a fresh layout on the UI thread and hands its inner FrameLayout to
 * loadNativeAd. The listeners set there attach the ad, move the container once rendering succeeds,
 * and report each stage to the state listener, AdsCallbackCenter and ThinkingManager. hideNative
 * tears the shown ad down and also runs when the user picks a dislike option.
 */
package com.qq.ads;

import android.annotation.SuppressLint;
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
import com.windmill.sdk.natives.WMNativeAdContainer;
import com.windmill.sdk.natives.WMNativeAdData;
import com.windmill.sdk.natives.WMNativeAdRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * getInstance hands out one shared instance, so these fields are shared by every caller and every
 * SDK callback. A later load overwrites what an earlier one stored.
 */
public class NativeManager {
    /**
     * Placement id read in init; loads are refused while it is null or empty.
     */
    private String mNativeId;
    /**
     * Loader reused across loads from the same activity and rebuilt when mNativeActivity differs.
     */
    private WMNativeAd mWindNativeUnifiedAd;
    /**
     * Ad data from the last successful load; it is destroyed before being replaced and by
     * hideNative.
     */
    private WMNativeAdData mWMNativeAdData;
    /**
     * SDK container created fresh by each loadNative call and added into mNativeContainer after
     * connectAdToView.
     */
    private WMNativeAdContainer mWMNativeAdContainer;
    /**
     * FrameLayout inside the inflated layout that holds and positions the ad. It is set in
     * loadNativeAd and set to null by hideNative, which stops later callbacks from attaching
     * views.
     */
    private FrameLayout mNativeContainer;
    /**
     * Root most recently added to the activity's content view, kept so the next load can detach
     * it.
     */
    private View mNativeRoot;
    private Activity mNativeActivity;
    private AdsManager.AdsStateChangeListener mAdsStateChangeListener;
    private NativeAdRender mNativeAdRender;

    /**
     * Holder idiom: class initialization builds INSTANCE on the first getInstance call, and the
     * JVM makes that initialization happen once even across threads.
     */
    private static final class OmHolder{
        private static final NativeManager INSTANCE = new NativeManager();
    }

    public static NativeManager getInstance(){
        return OmHolder.INSTANCE;
    }

    /**
     * Must run before loadNative, since every load stops at the empty-id guard until mNativeId is
     * set.
     */
    public void init(Activity activity, AdsManager.AdsStateChangeListener listener) {
        mNativeId = AdsUtils.readValueFromManifestString(activity,"tt_native_id");
        mAdsStateChangeListener = listener;
    }

    /**
     * widthRatio and heightRatio are fractions of the screen size, applied later to the
     * container's x and y; 0.5 puts the left edge at mid-screen. View work is done through
     * runOnUiThread, so callers need not be on the UI thread.
     */
    public void loadNative(final Activity activity, double widthRatio, double heightRatio){
        if (TextUtils.isEmpty(mNativeId)) {
            log("native id 不能为空");
            return;
        }
        activity.runOnUiThread(()->{
            // Inflated with a null parent, so the attachToRoot flag has no effect and the layout
            // params come from addContentView below.
            @SuppressLint("InflateParams") View root = LayoutInflater
                    .from(activity)
                    .inflate(R.layout.native_ad_video_view, null, true);

            LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            linearParams.gravity = Gravity.START | Gravity.TOP;
            FrameLayout layout = root.findViewById(R.id.fl_native_video_container);

            // Empties the previous load's container before its root is detached below.
            if(mNativeContainer != null){
                mNativeContainer.removeAllViews();
            }
            // A new container and render object per call; onADClicked later uses the current
            // mNativeAdRender to hide its close control.
            mWMNativeAdContainer = new WMNativeAdContainer(activity);
            mNativeAdRender = new NativeAdRender();
            // The root added by the previous call is taken out, so only the newest root stays in
            // the activity's content view.
            if (mNativeRoot != null && mNativeRoot.getParent() != null) {
                ((ViewGroup) mNativeRoot.getParent()).removeView(mNativeRoot);
            }
            mNativeRoot = root;
            activity.addContentView(root, linearParams);
            // Called inside the UI-thread block, so the request starts only after the new root is
            // in place.
            loadNativeAd(activity,layout, widthRatio, heightRatio);
        });
    }


    /**
     * viewGroup must be a FrameLayout. Otherwise the cast throws ClassCastException, the outer
     * catch absorbs it, and no request is sent.
     */
    public void loadNativeAd(final Activity activity, ViewGroup viewGroup, final double widthRatio, final double heightRatio) {
        try {
            // Logs the request; the matching result event is logged in onFeedAdLoad or onError.
            ThinkingManager.instance().logTaskEventWithPage("ad","content","request",true,thinkingTaskParams("","1"));
            mNativeContainer = (FrameLayout) viewGroup;
            // The WMNativeAd is reused while loads come from the same activity; another activity
            // gets a new one, so no load runs against an activity that is gone.
            if(mWindNativeUnifiedAd == null || mNativeActivity != activity){
                mNativeActivity = activity;
                // The request is built only here, so a changed mNativeId takes effect only when
                // the loader is rebuilt for a new activity.
                mWindNativeUnifiedAd = new WMNativeAd(activity,new WMNativeAdRequest(mNativeId,"test",1,null));
            }
            // Results come back through this listener: onFeedAdLoad on success, onError on
            // failure.
            mWindNativeUnifiedAd.loadAd(new WMNativeAd.NativeAdLoadListener() {
                @Override
                public void onFeedAdLoad(String placementId) {
                    log("native 广告请求成功...onFeedAdLoad");
                    if (mAdsStateChangeListener != null) {
                        mAdsStateChangeListener.onAdsStateChange("NATIVE_LOADED", "");
                    }
                    AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.Callback.toString(),
                            "NATIVE_LOADED");
                    ThinkingManager.instance().logTaskEventWithPage("ad","content","result",true,thinkingTaskParams("","1"));
                    // Only the first entry is used. A null or empty list ends the callback after
                    // the loaded events above have already been sent.
                    List<WMNativeAdData> adDataList = mWindNativeUnifiedAd.getNativeADDataList();
                    if (null != adDataList && adDataList.size() > 0) {
                        // The previous ad is destroyed before the field is overwritten, so a
                        // reload does not leave the old ad live.
                        if (mWMNativeAdData != null) {
                            mWMNativeAdData.destroy();
                        }
                        mWMNativeAdData = adDataList.get(0);
                        // A null first entry returns before any listener is set, and
                        // mWMNativeAdData then stays null.
                        if(mWMNativeAdData == null){
                            log("native是自渲染广告对象是null...");
                            return ;
                        }else if (mWMNativeAdData.isExpressAd()) {
                            log("native是模板广告...");
                        } else {
                            log("native是自渲染广告...");
                        }

                        // Interaction events go to the same three sinks as the load events: the
                        // state listener, AdsCallbackCenter and ThinkingManager.
                        mWMNativeAdData.setInteractionListener(new WMNativeAdData.NativeAdInteractionListener() {
                            @Override
                            public void onADExposed(AdInfo adInfo) {
                                if (mAdsStateChangeListener != null) {
                                    mAdsStateChangeListener.onAdsStateChange("NATIVE_OPEN", "");
                                }
                                AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.Callback.toString(),
                                        "NATIVE_OPEN");
                                ThinkingManager.instance().logTaskEventWithPage("ad","content","impression",false,thinkingTaskParams("","1"));
                                log("native广告曝光");
                                // Revenue reporting needs adInfo; without it only the open events
                                // above are sent.
                                if(adInfo != null) {
                                    try {
                                        int networkId = adInfo.getNetworkId();
                                        String adNetworkPlacementId = adInfo.getNetworkPlacementId();
                                        String adPlacementId = adInfo.getPlacementId();
                                        String networkName = "";
                                        // Turns the numeric network id into the short name sent
                                        // with the revenue event. Unlisted ids become other, and
                                        // two ids map to the same name.
                                        switch (networkId) {
                                            case 16:
                                                networkName = "gdt";
                                                break;
                                            case 9:
                                                networkName = "sigmob";
                                                break;
                                            case 13:
                                                networkName = "pangle";
                                                break;
                                            case 19:
                                                networkName = "ks";
                                                break;
                                            case 21:
                                                networkName = "baidu";
                                                break;
                                            // For this id, the placement id from adInfo is
                                            // replaced by adnNetworkRitId parsed from the options
                                            // JSON. A missing key makes getString throw
                                            // JSONException, which the catch below logs, and the
                                            // revenue event is then skipped.
                                            case 22:
                                                networkName = "pangle";
                                                //从networkRequestinfo 中解析出ritid
                                                String networkRequestInfo = adInfo.getNetWorkOptions();
                                                if (!TextUtils.isEmpty(networkRequestInfo)) {
                                                    JSONObject jsonObject = new JSONObject(networkRequestInfo);
                                                    adNetworkPlacementId = jsonObject.getString("adnNetworkRitId");
                                                }
                                                break;
                                            default:
                                                networkName = "other";
                                                break;
                                        }
                                        // eCPM arrives as a string and is divided by 100, so 1234
                                        // becomes 12.34. Revenue is the CommonUtils.div result
                                        // divided by 1000, since eCPM is a per-thousand figure. A
                                        // null or non-numeric string throws, and the catch below
                                        // logs it.
                                        double ecpm = Double.parseDouble(adInfo.geteCPM())/100;
                                        double divEcpm = CommonUtils.div(ecpm);
                                        double revenue = divEcpm/1000;
                                        // Sent only after every step above succeeds; both the raw
                                        // and the divided eCPM go into the event.
                                        AdsManager.instance().ThinkingTaskEvent(networkName,adNetworkPlacementId,mNativeId,"native",adPlacementId,revenue,"","",divEcpm,ecpm,"");
                                        log("banner广告价值 networkName = "+networkName + "adUnitId  = " + adNetworkPlacementId + "ecpm = "+ divEcpm + " revenue = "+revenue);
                                    }catch (Exception e) {
                                        log("native 广告异常"+e.getMessage());
                                    }
                                }
                            }

                            @Override
                            public void onADClicked(AdInfo adInfo) {
                                log("native 广告点击");
                                if (mAdsStateChangeListener != null) {
                                    mAdsStateChangeListener.onAdsStateChange("NATIVE_CLICK", "");
                                }
                                // Hides the close control of the render object created by the
                                // latest loadNative call.
                                if(mNativeAdRender != null){
                                    mNativeAdRender.hideClose();
                                }
                                AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.Callback.toString(),
                                        "NATIVE_CLICK");
                                ThinkingManager.instance().logTaskEventWithPage("ad","content","adclick",false,thinkingTaskParams("","1"));
                            }

                            @Override
                            public void onADRenderSuccess(AdInfo adInfo, View view, float width, float height) {
                                log("native 广告渲染成功 width = "+width + "height = " + height);
                                // Posted to the UI thread because it changes views and moves the
                                // container.
                                activity.runOnUiThread(()->{
                                    if (mNativeContainer != null) {
                                        mNativeContainer.setVisibility(View.VISIBLE);
                                        // Earlier content is replaced by the rendered view,
                                        // including the SDK container added after connectAdToView.
                                        mNativeContainer.removeAllViews();
                                        mNativeContainer.addView(view);
                                        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                                        Display display = windowManager.getDefaultDisplay();
                                        Point outPoint = new Point();
                                        int x;
                                        int y;
                                        try {
                                            // Real size includes the system bars. With widthRatio
                                            // 0.1 on a screen 1080 pixels wide, x = 108; the int
                                            // cast truncates the fraction.
                                            display.getRealSize(outPoint);
                                            x = (int) (widthRatio * outPoint.x);
                                            y = (int) (heightRatio * outPoint.y);
                                        } catch (Throwable throwable) {
                                            int phoneWidth = DensityUtil.getPhoneWidth(activity);
                                            int phoneHeight = DensityUtil.getPhoneHeight(activity);
                                            x = (int) (widthRatio * phoneWidth);
                                            y = (int) (heightRatio * phoneHeight);
                                        }
                                        // Places the container's left and top edges at these pixel
                                        // offsets inside its parent, which loadNative laid out at
                                        // the top start corner.
                                        mNativeContainer.setX(x);
                                        mNativeContainer.setY(y);
                                    }
                                });
                            }

                            @Override
                            public void onADError(AdInfo adInfo, WindMillError error) {
                                // error must be non-null, since both toString and getErrorCode are
                                // called on it.
                                log("native广告展示失败 msg = "+ error.toString());
                                if (mAdsStateChangeListener != null) {
                                    mAdsStateChangeListener.onAdsStateChange("NATIVE_PLAY_ERROR", "msg = " + adInfo);
                                }
                                AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.Callback.toString(),
                                        "NATIVE_PLAY_ERROR");
                                JSONArray jsonArrayObj = new JSONArray();
                                JSONObject jsonObject = new JSONObject();
                                // A JSON failure here is rethrown unchecked rather than logged as
                                // in thinkingTaskParams.
                                try {
                                    jsonObject.put("ad_type", "native");
                                    jsonObject.put("tech","1");
                                    jsonObject.put("errorcode",error.getErrorCode());
                                    jsonObject.put("msg",error.toString());
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                                jsonArrayObj.put(jsonObject);
                                ThinkingManager.instance().logTaskEventWithPage("ad","content","error",false,jsonArrayObj.toString());
                            }
                        });

                        // 4: video pattern
                        if (mWMNativeAdData.getAdPatternType() == 4) {
                            // Video callbacks only log; playback state changes nothing else.
                            mWMNativeAdData.setMediaListener(new WMNativeAdData.NativeADMediaListener() {
                                @Override
                                public void onVideoLoad() {
                                    log("native广告加载成功");
                                }

                                @Override
                                public void onVideoError(WindMillError windMillError) {
                                    log("native广告播放失败");
                                }

                                @Override
                                public void onVideoStart() {
                                    log("native广告开始播放");
                                }

                                @Override
                                public void onVideoPause() {
                                    log("native广告暂停播放");
                                }

                                @Override
                                public void onVideoResume() {
                                    log("native广告恢复播放");
                                }

                                @Override
                                public void onVideoCompleted() {
                                    log("native广告完成播放");
                                }
                            });
                        }

                        // 1: app download interaction
                        if (mWMNativeAdData.getInteractionType() == 1) {
                            // Download callbacks only log each state; progress values are not
                            // used.
                            mWMNativeAdData.setDownloadListener(new WMNativeAdData.AppDownloadListener() {

                                @Override
                                public void onIdle() {
                                    log("native 下载静止状态...");
                                }

                                @Override
                                public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                                    log("native 下载活动状态...");
                                }

                                @Override
                                public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                                    log("native 下载暂停状态...");
                                }

                                @Override
                                public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                                    log("native 下载失败...");
                                }

                                @Override
                                public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                                    log("native 下载结束...");
                                }

                                @Override
                                public void onInstalled(String fileName, String appName) {
                                    log("native 安装完成...");
                                }
                            });
                        }
                        // Picking a dislike option hides and destroys the ad through hideNative;
                        // showing or cancelling the dialog only logs.
                        mWMNativeAdData.setDislikeInteractionCallback(activity, new WMNativeAdData.DislikeInteractionCallback() {
                            @Override
                            public void onShow() {
                                log("dislike 展示 onShow...");
                            }

                            @Override
                            public void onSelected(int position , String value , boolean enforce) {
                                log("dislike native onSelected..." + position + ":" + value + ":" + enforce);
                                hideNative();
                            }

                            @Override
                            public void onCancel() {
                                log("dislike 取消 onCancel...");
                            }
                        });

                        // Binds the ad data to the new container and render object before the
                        // container is placed into the layout.
                        mWMNativeAdData.connectAdToView(activity, mWMNativeAdContainer, mNativeAdRender);
                        // After hideNative() mNativeContainer is null, and the ad is not attached.
                        if (mWMNativeAdContainer != null && mNativeContainer != null) {
                            // The container is detached from any old parent first, because adding
                            // a view that already has a parent throws IllegalStateException.
                            ViewGroup parent = (ViewGroup) mWMNativeAdContainer.getParent();
                            if (parent != null) {
                                parent.removeView(mWMNativeAdContainer);
                            }
                            mNativeContainer.addView(mWMNativeAdContainer);
                        }
                        // Rendering reports back through onADRenderSuccess or onADError, both set
                        // above.
                        mWMNativeAdData.render();
                    }
                }

                @Override
                public void onError(WindMillError error, String placementId) {
                    log("native 广告加载失败..msg = "+error.toString());
                    String msg = error.toString();
                    if (mAdsStateChangeListener != null) {
                        mAdsStateChangeListener.onAdsStateChange("NATIVE_FAILED", "");
                    }
                    AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.Callback.toString(),
                            "NATIVE_FAILED");
                    ThinkingManager.instance().logTaskEventWithPage("ad","content","result",false,thinkingTaskParams(msg,"1"));
                }
            });
        } catch (Exception e) {
        }
    }

    /**
     * Posted to the main looper, so it can be called from any thread, including the dislike
     * callback. The container is hidden, emptied and set to null, so a late onADRenderSuccess or
     * onFeedAdLoad skips attaching views. The root added by loadNative stays in the activity until
     * the next load detaches it.
     */
    public void hideNative(){
        new Handler(Looper.getMainLooper()).post(()->{
            try {
                if(mNativeContainer != null){
                    mNativeContainer.setVisibility(View.INVISIBLE);
                    mNativeContainer.removeAllViews();
                    mNativeContainer = null;
                }
                if(mWMNativeAdData != null){
                    mWMNativeAdData.destroy();
                }}catch (Exception e){
            }
        });
    }

    /**
     * Builds the ThinkingManager payload: a one-element JSON array holding an object with ad_type
     * native, plus errorcode and tech when those strings are non-empty. For example, code "" and
     * tech "1" give an object holding tech 1 and ad_type native, with no errorcode.
     */
    private String thinkingTaskParams(String code, String tech){
        JSONArray jsonArrayObj = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(code)){
                jsonObject.put("errorcode", code);
            }
            if (!TextUtils.isEmpty(tech)){
                jsonObject.put("tech", tech);
            }
            jsonObject.put("ad_type", "native");
        }catch (Exception e){
            log("ThinkingTaskArgs == 扩展参数异常");
        }
        jsonArrayObj.put(jsonObject);
        return jsonArrayObj.toString();
    }

    /**
     * Every message goes to Loggers.LogE through toString, so a null msg throws
     * NullPointerException.
     */
    private void log(Object msg){
        Loggers.LogE(msg.toString());
    }
}
