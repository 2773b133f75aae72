/*
 * Wraps the WindMill ad SDK and the app's per-format ad managers behind one shared instance.
 * initAds fetches a remote config on a background thread and, depending on the reply, calls
 * initAdConfig with a flag saying whether risky users should be kept from ads. initAdConfig
 * records the activity, debug flag and stored openId, then onInitAdsEvent runs a device risk check
 * and either skips ad setup or starts the SDK and initialises the banner, native, interstitial,
 * splash and rewarded managers. The ADN app ids, segment pair, listener and auto-load flag are
 * only read during that init, so they must be set before initAds. The load and show methods hand
 * off to the matching manager, and ThinkingTaskEvent reports each impression to analytics, the
 * listener and the Unity callback.
 */
package com.qq.ads;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.czhj.sdk.common.ClientMetadata;
import com.qq.ads.interstitialad.IsManager;
import com.qq.ads.rewarded.RvManager;
import com.qq.ads.utils.AdsUtils;
import com.qq.ads.utils.HttpConfigManager;
import com.qq.ads.utils.LifetimeRevenueUtil;
import com.qq.analytics.ThinkingManager;
import com.qq.attribution.AttributionUtils;
import com.qq.tools.FileUtils;
import com.qq.tools.Loggers;
import com.qq.tools.ToolsUtil;
import com.sdk.monkey.MonkeySdk;
import com.windmill.sdk.WMAdConfig;
import com.windmill.sdk.WMAdnInitConfig;
import com.windmill.sdk.WMCustomController;
import com.windmill.sdk.WMNetworkConfig;
import com.windmill.sdk.WindMillAd;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdsManager {
    public boolean mDebug;
    /**
     * Guards the INIT_ADS event so it is logged and sent to Unity at most once per instance, even
     * if initAdConfig runs again.
     */
    private boolean mIsInitAds;
    public String mWXOpenId;
    private String mTouTAppId;
    private String mGdtAppId;
    private String mKsAppId;
    private String mBaiduAppId;
    /**
     * Holds the activity last given to initAdConfig or showBanner. The reference is weak, so this
     * long-lived singleton does not keep a finished activity in memory.
     */
    public WeakReference<Activity> mRefAct;
    /**
     * Created in initAdConfig. ThinkingTaskEvent dereferences it, so impressions reported before
     * init fail inside that method's try block and are only logged.
     */
    private LifetimeRevenueUtil mLifetimeRevenueUtil;
    private String mSegmentKey;
    private String mSegmentValue;
    private String mAppDomainName;
    /**
     * Set through initAds(activity, autoLoaded). It is passed to the interstitial and rewarded
     * managers and decides whether one load of each starts right after init.
     */
    private boolean mAdAutoLoaded = true;//广告是否自动加载

    /**
     * 设置当前App的域名
     */
    public void setAppDomainName(String appDomainName){
        this.mAppDomainName = appDomainName;
    }

    /**
     * 获取域名
     */
    public String getAppDomainName(){
        // Returns "" instead of null when no domain has been set, so callers never see null.
        return TextUtils.isEmpty(mAppDomainName) ? "" : mAppDomainName;
    }

    /**
     * 广告 回调状态事件监听
     */
    public interface AdsStateChangeListener {
        void onAdsStateChange(String name, String msg);
    }

    public AdsStateChangeListener mAdsStateChangeListener;

    /**
     * 广告回调监听事件
     */
    public void setAdsStateChangeListener(AdsStateChangeListener listener) {
        mAdsStateChangeListener = listener;
    }

    private static AdsManager instance;

    /**
     * Creates the shared instance lazily on the first call; every later call returns that same
     * object.
     */
    public static AdsManager instance() {
        if (instance == null) {
            instance = new AdsManager();
        }
        return instance;
    }

    public void initAds(Activity activity, boolean autoLoaded) {
        // Stored before delegating because onInitAdsEvent reads it later, on the network callback
        // thread.
        this.mAdAutoLoaded = autoLoaded;
        initAds(activity);
    }

    public void setWXOpenId(String openId) {
        // Kept in memory, but initAdConfig later replaces this field with the value read back from
        // AttributionUtils. It is persisted only when non-empty.
        this.mWXOpenId = openId;
        log("首次登录存入 openId = " + openId);
        if (!TextUtils.isEmpty(openId)) {
            AttributionUtils.saveWXOpenIdData(openId);//保存 openId 相关数据
        }
    }

    public void setADNAppId(String touTiaoId, String gdtId, String ksId, String baiduId) {
        // Only stored here. onInitAdsEvent reads these values when it builds the network config,
        // so any id not set by then reaches the SDK as null.
        mTouTAppId = touTiaoId;
        mGdtAppId = gdtId;
        mKsAppId = ksId;
        mBaiduAppId = baiduId;
    }

    public void requestAdPermission(Activity act) {
        //SDK版本不小于23 获取权限 广告
        if (act != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //检查电话状态、存储、定位权限
            boolean readPhoneState = ClientMetadata.isPermissionGranted(act, Manifest.permission.READ_PHONE_STATE);
            // These checks run only on API 23 and above, where dangerous permissions are granted
            // at run time.
            boolean writeExternalStorage = ClientMetadata.isPermissionGranted(act, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            boolean accessFineLocation = ClientMetadata.isPermissionGranted(act, Manifest.permission.ACCESS_FINE_LOCATION);
            // If any one of the three is missing, all three are requested together. The activity's
            // onRequestPermissionsResult receives 2023 as the request code.
            if (!readPhoneState || !writeExternalStorage || !accessFineLocation) {
                act.requestPermissions(new String[]{
                        Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_FINE_LOCATION
                }, 2023);
            }
        }
    }

    public void onPermissionIsGranted(boolean isGranted, String result) {
        // Wraps one object in an array, e.g. isGranted true and result "ok" give
        // [{"status":"1","result":"ok"}]. An exception from put is swallowed, so the event is
        // still logged.
        JSONArray dataArray = new JSONArray();
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("status", isGranted ? "1" : "0");
            dataObj.put("result", result);
        } catch (Exception e) {
        }
        dataArray.put(dataObj);
        ThinkingManager.instance().logThinkingDataEventArgs("permission_result", dataArray.toString());
    }

    public void initAds(Activity activity) {
        // A single-thread executor keeps the request setup off the caller's thread. shutdown below
        // only stops new tasks; it lets the queued task finish.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    LinkedHashMap<String, String> maps = new LinkedHashMap<>();
                    String pv = ToolsUtil.getPackageName();
                    maps.put("pv", pv);
                    // enqueue returns at once, and OkHttp runs the callbacks on its own threads.
                    // initAdConfig and the whole SDK start-up therefore run off the main thread.
                    HttpConfigManager.getSingleInstance().getApi(maps).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // On a network failure, init still goes ahead, with risky users not
                            // restricted.
                            initAdConfig(activity, false);
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // Only a successful reply with a body is parsed; the response is
                            // closed afterwards in either case.
                            if (response.isSuccessful() && response.body() != null) {
                                try {
                                    String body = response.body().string();
                                    JSONObject jsonObject = new JSONObject(body);
                                    int code = jsonObject.getInt("code");
                                    // Records are read only when the reply's code equals 6000.
                                    if (code == 6000){
                                        Loggers.LogE(" ad config 请求成功...response === " + body);
                                        JSONObject records = jsonObject.getJSONObject("records");
                                        boolean status = records.getBoolean("status");
                                        if (status){
                                            String levelValue = records.getString("levelValue");
                                            // Only levelValue "1" turns the restriction on. For
                                            // example, status true with levelValue "0" gives
                                            // false, and status false gives false whatever
                                            // levelValue holds.
                                            initAdConfig(activity, levelValue.equals("1"));
                                        }else {
                                            initAdConfig(activity, false);
                                        }
                                    }
                                }catch (Exception e){
                                    // A missing key or a wrong type in the JSON ends here and
                                    // falls back to the unrestricted init.
                                    initAdConfig(activity, false);
                                }
                            }
                            response.close();
                        }
                    });

                } catch (Exception e) {
                    initAdConfig(activity, false);
                }
            }
        });
        executor.shutdown();
    }


    private void initAdConfig(Activity activity, boolean adsRegion) {
        mWXOpenId = AttributionUtils.getWXOpenIdData();
        mRefAct = new WeakReference<>(activity);
        mLifetimeRevenueUtil = new LifetimeRevenueUtil();

        // Reads the DEBUG_MODEL manifest value. It later switches on SDK debug output and lets the
        // segment map be applied.
        mDebug = FileUtils.readValueFromManifestForBool(activity, "DEBUG_MODEL");
        String mode = mDebug ? "测试模式" : "发布模式";
        log("当前模式=" + mode + "风险用户是否限制广告 = " + adsRegion + "OpenId = " + mWXOpenId + " GdtAppId = " + mGdtAppId + " TouTAppId = " + mTouTAppId + " KsAppId = " + mKsAppId + " BaiduAppId = " + mBaiduAppId);
        if (!mIsInitAds) {
            mIsInitAds = true;
            ThinkingManager.instance().logThinkingDataEventArgs("INIT_ADS", "");//广告模块初始化
            AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.Callback.toString(), "INIT_ADS");// unity 回调
        }
        // Logs the start of ad set-up each time initAdConfig runs; the matching adresult event is
        // logged at the end of onInitAdsEvent.
        ThinkingManager.instance().logTaskEventWithPage("ad", "content", "adstart", true, null);
        onInitAdsEvent(activity, adsRegion);
    }

    /**
     * 广告模块初始化
     */
    private void onInitAdsEvent(Activity activity, boolean adsRegion) {
        // Without tt_app_id in the manifest, the method returns at once, with no SDK start, no
        // manager init and no INIT_SUCCEED callback.
        String appId = AdsUtils.readValueFromManifestInt(activity, "tt_app_id");
        String msg = "";
        if (TextUtils.isEmpty(appId)) {
            log("app_id 不能为空....");
            return;
        } else {
            //监测用户是否 为风险用户
            boolean isRisk = initMonkey(activity);
            // Ads are skipped only when both conditions hold. For example, adsRegion false on an
            // emulator still gets a full init, and adsRegion true on a clean device does too.
            if (adsRegion && isRisk) {
                Loggers.LogE("ads", "当前用户是风险用户,不初始化广告");
                //限制广告
                msg = "当前用户是风险用户,不初始化广告";
            } else {
                Loggers.LogE("ads", "正常用户初始化广告...");
                WindMillAd windMillAd = WindMillAd.sharedAds();//获取广告 单例 实体对象
                // Each numeric network id is paired with the matching app id stored by
                // setADNAppId, and the values are passed to the SDK as they are.
                WMNetworkConfig.Builder configs = new WMNetworkConfig.Builder()//第三方广告源 设置
                        .addInitConfig(new WMAdnInitConfig(16, mGdtAppId))
                        .addInitConfig(new WMAdnInitConfig(13, mTouTAppId))
                        .addInitConfig(new WMAdnInitConfig(19, mKsAppId))
                        .addInitConfig(new WMAdnInitConfig(21, mBaiduAppId));

                Map<String, String> customMap = new HashMap<>();
                // The custom segment map is applied only in debug mode, and only when
                // setSegmentConfig gave a non-empty key.
                if (mDebug) { //debug 模式 才允许 自定义分组
                    windMillAd.setDebugEnable(true);
                    if (!TextUtils.isEmpty(mSegmentKey)) {
                        customMap.put(mSegmentKey, mSegmentValue);
                        windMillAd.initCustomMap(customMap);
                    }
                }
                // The network config is set before startWithAppId so the SDK has it when it
                // starts.
                windMillAd.setInitNetworkConfig(configs.build());
                String oaId = ThinkingManager.instance().getOaId();
                // When oaId is present, it is supplied through a custom controller so the SDK can
                // read it through getDevOaid.
                if (TextUtils.isEmpty(oaId)) {
                    Loggers.LogE(" oaId是空不传递sigMob...");
                    windMillAd.startWithAppId(activity, appId);
                } else {
                    Loggers.LogE(" oaId不为空传sigMob...oaId = " + oaId);
                    windMillAd.startWithAppId(activity, appId, new WMAdConfig.Builder().customController(new WMCustomController() {
                        @Override
                        public String getDevOaid() {
                            return oaId;
                        }
                    }).build());
                }
                // Each manager receives the listener and activity as they are at this moment.
                BannerManager.getInstance().init(activity, mAdsStateChangeListener);
                NativeManager.getInstance().init(activity, mAdsStateChangeListener);
                IsManager.getInstance().init(activity, mAdsStateChangeListener, mAdAutoLoaded);
                SplashManager.getInstance().initSplash(activity, mAdsStateChangeListener);
                RvManager.getInstance().init(activity, mAdsStateChangeListener, mWXOpenId, mAdAutoLoaded);
                //广告是否自动加载广告
                if (mAdAutoLoaded){
                    loadInterstitial(activity);
                    loadRewardVideo(activity);
                }
            }
        }
        // Runs after both the risk-skip branch and the normal init. A non-empty msg marks the
        // skip, which logs adresult as false with that message, yet INIT_SUCCEED is still sent.
        try {
            if (!TextUtils.isEmpty(msg)) {
                JSONArray dataArray = new JSONArray();
                JSONObject dataObj = new JSONObject();
                dataObj.put("msg", msg);
                dataArray.put(dataObj);
                ThinkingManager.instance().logTaskEventWithPage("ad", "content", "adresult", false, dataArray.toString());//广告加载结果
            } else {
                ThinkingManager.instance().logTaskEventWithPage("ad", "content", "adresult", true, "");//广告加载结果
            }

            ThinkingManager.instance().logThinkingDataEventArgs("INIT_SUCCEED", "");//广告模块初始化
            AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.Callback.toString(), "INIT_SUCCEED");
            // The listener is optional, so it is null-checked before the callback.
            if (mAdsStateChangeListener != null) {
                mAdsStateChangeListener.onAdsStateChange("INIT_SUCCEED", "");
            }
        } catch (Exception e) {
            // A JSON or callback error here is only logged, and init is not repeated.
            Loggers.LogE("ads", " msg 789 ===== " + e.getMessage());
        }
    }

    /**
     * 广告 初始化 失败
     */
    private void onInitFail(String errorCode) {
        if (mAdsStateChangeListener != null) {
            mAdsStateChangeListener.onAdsStateChange("INIT_FAIL", errorCode);
        }
        // Unlike the other events here, the payload is a bare object rather than a one-element
        // array.
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("errorcode", errorCode);
        } catch (JSONException e) {
        }
        ThinkingManager.instance().logTaskEventWithPage("ad", "content", "adresult", false, dataObj.toString());
    }

    public void showBanner(Activity activity, boolean top) {
        // Keeps mRefAct pointing at the activity that now shows the banner.
        mRefAct = new WeakReference<>(activity);
        BannerManager.getInstance().showBanner(activity, top);
    }

    public void showBanner(Activity activity, ViewGroup containview) {
        mRefAct = new WeakReference<>(activity);
        BannerManager.getInstance().showBanner(activity, containview);
    }

    public void hideBanner() {
        BannerManager.getInstance().hideBanner();
    }

    public void loadSplash(Activity activity, boolean isShow) {
        SplashManager.getInstance().loadSplash(activity, isShow);
    }

    public void loadSplash(Activity activity, ViewGroup viewGroup) {
        SplashManager.getInstance().loadSplash(activity, viewGroup);
    }

    public void showSplash(String scene) {
        SplashManager.getInstance().showSplash(scene);
    }

    public void loadNativeAd(Activity activity, double width, double height) {
        NativeManager.getInstance().loadNative(activity, width, height);
    }

    public void loadNativeAd(Activity activity, ViewGroup viewGroup, double width, double height) {
        NativeManager.getInstance().loadNativeAd(activity, viewGroup, width, height);
    }

    public void hideNative() {
        NativeManager.getInstance().hideNative();
    }

    public void loadInterstitial(Activity activity) {
        IsManager.getInstance().loadInterstitial(activity);
    }

    public int showInterstitial(Activity activity, String scene) {
        // Passes back the status code chosen by IsManager unchanged.
        return IsManager.getInstance().showInterstitial(activity, scene);
    }

    public void loadRewardVideo(Activity activity) {
        RvManager.getInstance().loadRewardVideo(activity);
    }

    public int showRewardVideo(Activity activity, String scene) {
        // Passes back the status code chosen by RvManager unchanged.
        return RvManager.getInstance().showRewardVideo(activity, scene);
    }

    /**
     * 广告加载的 结果信息 上传
     */
    public void ThinkingTaskEvent(String adNetworkName, String instanceId, String aggregatedId, String adType, String placementId, double revenue, String scenes, String token, double ecpm,double dkEcpm, String tech) {
        // Builds a one-element array for the imuserdata event. aggregatedId is not part of this
        // payload and is forwarded only to sendUnityAdImpressionData.
        JSONArray dataArray = new JSONArray();
        JSONObject dataObj = new JSONObject();
        try {
            dataObj.put("ad_network_name", adNetworkName);
            dataObj.put("instance_id", instanceId);//实例id
            dataObj.put("instance_name", "");//实例名称 暂时不填
            dataObj.put("ad_type", adType);//广告类型
            dataObj.put("placement_id", placementId);//广告代码id
            dataObj.put("revenue", revenue);//收益
            // token and scenes are added only when non-empty, so the analytics payload leaves
            // those keys out instead of sending blanks.
            if (!TextUtils.isEmpty(token)) {
                dataObj.put("token", token);
            }
            if (!TextUtils.isEmpty(scenes)) {
                dataObj.put("scenes", scenes);
            }
            dataObj.put("ecpm", ecpm);//价格
            dataObj.put("tech", tech);
            dataObj.put("dk_ecpm", dkEcpm);
            dataObj.put("dk_currenty", "CNY");//币种
            // addRevenue is called once per reported impression, and its return value goes out as
            // lifetimevalue.
            double sums = mLifetimeRevenueUtil.addRevenue(revenue);//累计收益
            dataObj.put("lifetimevalue", sums);
            dataArray.put(dataObj);
            ThinkingManager.instance().logTaskEventWithPage("ad", "content", "imuserdata", true, dataArray.toString());
            // ecpm is converted to a string here, so the Unity payload carries it as text while
            // analytics gets a number.
            sendUnityAdImpressionData(aggregatedId, adType, adNetworkName, instanceId, String.valueOf(ecpm), scenes);
            log(" ThinkingTaskEvent  ad  data = " + dataArray.toString());
        } catch (Exception e) {
            log(" ThinkingTaskEvent Exception = " + e.getMessage());
        }
    }

    public void sendUnityAdImpressionData(String aggregatedId, String adType, String adNetWorkName, String instanceId, String ecpm, String scenes) {
        // Sends the same JSON string both to the listener as LTV_IMPRESSION_DATA and to Unity's
        // ImpressionCallback. The listener is skipped when none is set, but Unity always gets the
        // message.
        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("adtype", adType);
            dataObject.put("aggregatedId", aggregatedId);
            dataObject.put("networkName", adNetWorkName);
            dataObject.put("instanceID", instanceId);
            dataObject.put("ecpm", ecpm);
            if (!TextUtils.isEmpty(scenes)) {
                dataObject.put("scenes", scenes);
            }
            if (mAdsStateChangeListener != null) {
                mAdsStateChangeListener.onAdsStateChange("LTV_IMPRESSION_DATA", dataObject.toString());
            }
            AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.ImpressionCallback.toString(), dataObject.toString());
            log(" sendUnityAdImpressionData  ad  data = " + dataObject.toString());
        } catch (Exception e) {
            log(" sendUnityAdImpressionData Exception = " + e.getMessage());
        }
    }

    private void log(Object object) {
        Loggers.LogE(object.toString());
    }

    protected void onDestroy(Activity activity) {
    }

    public void setSegmentConfig(String segmentKey, String segmentValue) {
        // Only used when onInitAdsEvent runs in debug mode, so it has to be set before initAds to
        // take effect.
        mSegmentKey = segmentKey;
        mSegmentValue = segmentValue;
    }

    /**
     * 监测当前设备是否为 风险用户 或者 模拟器
     */
    private boolean initMonkey(Activity activity) {
        // Starts the risk SDK, then reads four checks. All four are reported as "1"/"0" user
        // properties, but only the ADB and emulator results decide the return value; for example,
        // a rooted device without ADB or an emulator returns false.
        MonkeySdk.getInstance().MonkeyInitSdk(activity);//sdk风控初始化
        boolean hasADB = MonkeySdk.getInstance().MonkeyAdb();
        String adbStatus = hasADB ? "1" : "0";
        String hookStatus = MonkeySdk.getInstance().MonkeyHookDetectionCheck() ? "1" : "0";
        String rootStatus = MonkeySdk.getInstance().MonkeyRooted() ? "1" : "0";
        String emulatorStatus = MonkeySdk.getInstance().MonkeyEmulator() ? "1" : "0";
        ThinkingManager.instance().setCheatUserProperty(adbStatus, hookStatus, rootStatus, emulatorStatus);
        log("当前用户...adbStatus =" + adbStatus + "hookStatus =" + hookStatus + "rootStatus = " + rootStatus + "emulatorStatus = " + emulatorStatus);
        return adbStatus.equals("1") || emulatorStatus.equals("1");
    }
}
