/*
 * Starts attribution through the AppsFlyer SDK, turns its conversion data into network, campaign,
 * ad group, creative and tracker fields, and passes them to ThinkingManager, the AFNetworkListener
 * and AdsCallbackCenter. initAttribution must run before initAF's work and before
 * startAttribution, because it creates the DKHttpManager that both use. initOaId fetches an oaId
 * through MsaClientHelp and races it against a five-second timeout on the main looper. The shared
 * fields mHandler and mTimeoutRunnable tie initOaId, TimeoutRunnable and removeTimeout together.
 * Static helpers keep small strings in a private SharedPreferences file. getValue turns map-style
 * text such as "{a=1, b=2}" into a Map for event logging.
 */
package com.qq.attribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.google.gson.Gson;
import com.qq.ads.AdsCallbackCenter;
import com.qq.ads.utils.HandlerUtil;
import com.qq.analytics.AnalyticsUtils;
import com.qq.analytics.ThinkingManager;
import com.qq.match.DKHttpManager;
import com.qq.oaid.MsaClientHelp;
import com.qq.tools.CommPrefersUtils;
import com.qq.tools.FileUtils;
import com.qq.tools.Loggers;
import com.qq.tools.ToolsUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Analytics {

    /**
     * Key under which setReYunSpreadUrl and getReYunSpreadUrl keep their value in the
     * USER_PROPERTY_FILE preferences.
     */
    private static final String RE_YUN_SPREAD_URL = "RE_YUN_SPREAD_URL";
    /**
     * Preferences file shared by the spread URL and by saveUserProperty tags, so a tag named
     * "RE_YUN_SPREAD_URL" reads and writes the same entry.
     */
    private static final String USER_PROPERTY_FILE = "attribution_user_property";
    // 五秒人为超时
    private HandlerUtil.HandlerHolder mHandler;
    /**
     * The timeout task that is pending right now, or null after removeTimeout. removeCallbacks
     * matches by instance, so this reference is the only way to cancel it.
     */
    private TimeoutRunnable mTimeoutRunnable;
    /**
     * Created by initAttribution; initAF calls init on it, so it must be set before initAF runs.
     */
    private DKHttpManager mDKHttpManager;
    private OaIdListener mOaIdListener;
    /**
     * In-memory copy of the flag persisted through AttributionUtils. Once it is true, the
     * successful afresult event is not logged again, including on later launches.
     */
    private boolean mIsAfDataStatus;
    /**
     * Wall-clock start of initAF in milliseconds. The afresult event uses it in seconds, and
     * onThinkingNewData receives it cast to long.
     */
    private double startAFInitTime;
    private AFNetworkListener mAFNetworkListener;
    private final String TAG = "Analytics";
    private String mAfKey;

    public Analytics() {
    }

    public static Analytics instance = null;

    /**
     * Creates the shared object on the first call and returns that same object afterwards.
     */
    public static Analytics instance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    /**
     * Returns null when ToolsUtil has no application. Every helper below checks for this and then
     * skips the write or returns "".
     */
    public static SharedPreferences getSharedPreferences() {
        if (ToolsUtil.getApplication() == null) {
            return null;
        }
        return ToolsUtil.getApplication().getSharedPreferences(USER_PROPERTY_FILE, Context.MODE_PRIVATE);
    }

    /**
     * Returns early when either name is empty. The player class is looked up by reflection, so
     * there is no compile-time dependency on it, and any failure, such as the class being absent,
     * is only logged.
     */
    private void sendUnityMsg(String unityMethod, String methodName, String value) {
        if (unityMethod.length() == 0)
            return;

        if (methodName.length() == 0)
            return;

        try {
            Class.forName("com.unity3d.player.UnityPlayer").getMethod("UnitySendMessage",
                    String.class, String.class, String.class).invoke(null, unityMethod,
                    methodName, value);
        } catch (Exception e) {
            Log.e("Analytics", "sendUnityMessage: 异常");
        }
    }

    /**
     * Returns null for null, empty or literal "null" text and for anything that does not parse as
     * a JSON object. For example, "[1]" logs a stack trace and gives null.
     */
    public JSONObject convertJsonStringToJsonObject(String jsonString) {
        if (jsonString != null && !TextUtils.isEmpty(jsonString) && !jsonString.equals("null")) {
            try {
                return new JSONObject(jsonString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    /**
     * apply() writes asynchronously, but a following getReYunSpreadUrl sees the new value from the
     * preferences' in-memory state.
     */
    public static void setReYunSpreadUrl(String temp) {
        if (Analytics.getSharedPreferences() != null) {
            Analytics.getSharedPreferences().edit().putString(RE_YUN_SPREAD_URL, temp).apply();
        }
    }

    /**
     * Gives "" when there is no application or the key was never saved.
     */
    public static String getReYunSpreadUrl() {
        if (Analytics.getSharedPreferences() != null) {
            return Analytics.getSharedPreferences().getString(RE_YUN_SPREAD_URL, "");
        }
        return "";
    }

    /**
     * The tag is the preference key itself, so saving the same tag twice keeps only the last
     * value.
     */
    public static void saveUserProperty(String tag, String value) {
        if (Analytics.getSharedPreferences() != null) {
            Analytics.getSharedPreferences().edit().putString(tag, value).apply();
        }
    }

    public static String getUserProperty(String tag) {
        if (Analytics.getSharedPreferences() != null) {
            return Analytics.getSharedPreferences().getString(tag, "");
        }
        return "";
    }

    public void setAFNetworkListener(AFNetworkListener afNetworkListener) {
        this.mAFNetworkListener = afNetworkListener;
    }

    /**
     * Receives the JSON built in onThinkingNewData with att_network, att_campaign, att_adgroup,
     * att_creative and att_tracker; it is called on that method's worker thread.
     */
    public interface AFNetworkListener {
        /**
         * AF返回结果
         *
         * @param afResultInfo
         */
        void onAFResult(String afResultInfo);
    }

    public void setOaIdListener(OaIdListener oaIdListener) {
        this.mOaIdListener = oaIdListener;
    }

    /**
     * Sends a one-element array such as [{"code":900,"msg":"Timeout"}] as the oaid_result event. A
     * JSON error is swallowed, and then no event is sent.
     */
    private static void oaIdResultEvent(int code, String msg) {
        try {
            JSONArray resultData = new JSONArray();
            JSONObject eventObj = new JSONObject();
            eventObj.put("code", code);
            eventObj.put("msg", msg);
            resultData.put(eventObj);
            ThinkingManager.instance().logThinkingDataEventArgs("oaid_result", resultData.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Order matters: the timer starts and the "dk" user properties are set before the SDK is
     * configured, so both durations cover SDK init and start. Conversion results arrive later
     * through the listener built here.
     */
    protected void initAF(final Context context, String afKey) {
        log(" 初始化AF...oaid = " + ThinkingManager.instance().getOaId());
        //自建归因请求初始化
        mDKHttpManager.init(context);
        // Loaded before the listener exists, so the first success callback already knows whether
        // afresult was logged on an earlier launch.
        mIsAfDataStatus = AttributionUtils.getAfDataStatus();

        startAFInitTime = System.currentTimeMillis();
        //打点统计
        ThinkingManager.instance().setAttributionType("dk");
        JSONObject userparams = new JSONObject();
        try {
            userparams.put("attribution_id", ThinkingManager.instance().getDistinctId());
            userparams.put("attribution_type", "dk");
        } catch (Exception e) {

        }
        ThinkingManager.instance().setUserProperty(userparams, false);

        ThinkingManager.instance().logThinkingDataEventArgs("INIT_AF", "");
        ThinkingManager.instance().logTaskEventWithPage("af", "content", "afstart", true, "");

        // Reads the boolean DEBUG_MODEL entry from the manifest; it enables SDK debug logging and
        // the UID log line at the end.
        boolean isDebug = FileUtils.readValueFromManifestForBool(context, "DEBUG_MODEL");
        if (isDebug) {
            AppsFlyerLib.getInstance().setDebugLog(true);
        }
        //保存首次安装时间戳
        if (AttributionUtils.getFirstInstallDate() == 0) {
            // Runs only while no date is stored (0), so the first launch's timestamp is kept
            // across later launches.
            long currentTime = System.currentTimeMillis();
            log("首次安装保存时间戳到本地...time = " + currentTime);
            AttributionUtils.saveFirstInstallDate(currentTime);
        }

        // Conversion callbacks may arrive on a thread other than the caller's; that is why success
        // hands its work to onThinkingNewData's own thread.
        AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
            @Override
            public void onConversionDataSuccess(Map<String, Object> conversionData) {
                // Runs on every success, whatever mIsAfDataStatus is; only the afresult event
                // below is limited to once. The cast drops any fractional milliseconds.
                onThinkingNewData(context, (long) startAFInitTime, conversionData);
                if (!mIsAfDataStatus) {
                    mIsAfDataStatus = true;
                    AttributionUtils.saveAfDataStatus(true);
                    log("af转换数据成功... === " + conversionData.toString());
                    long endAFInitAdsTime = System.currentTimeMillis();
                    // Elapsed milliseconds, reported in seconds: a start at 1000 and an end at
                    // 3500 give 2500, logged as 2.5.
                    double duration = endAFInitAdsTime - startAFInitTime;
                    JSONArray resultData = new JSONArray();
                    JSONObject eventObj = new JSONObject();
                    try {
                        eventObj.put("duration", duration / 1000.0);
                        eventObj.put("tech", "1");
                        eventObj.put("result", conversionData.toString());
                    } catch (Exception e) {
                    }
                    resultData.put(eventObj);
                    ThinkingManager.instance().logTaskEventWithPage("af", "content", "afresult", true, resultData.toString());
                }
            }

            @Override
            public void onConversionDataFail(String errorMessage) {
                // Not guarded by mIsAfDataStatus, so each failure logs an afresult false event
                // with the message prefixed by "onConversionDataFail".
                log("af转换数据失败... === " + errorMessage);

                JSONArray resultData = new JSONArray();
                JSONObject eventObj = new JSONObject();
                try {
                    eventObj.put("msg", "onConversionDataFail" + errorMessage);
                } catch (Exception e) {
                }
                resultData.put(eventObj);
                ThinkingManager.instance().logTaskEventWithPage("af", "content", "afresult", false, resultData.toString());
            }

            @Override
            public void onAppOpenAttribution(Map<String, String> attributionData) {
                // Deep-link attribution is only logged, not forwarded.
                Loggers.LogE("AF " + "onAppOpenAttribution========" + attributionData.toString());
            }

            @Override
            public void onAttributionFailure(String errorMessage) {
                Loggers.LogE("AF " + "onAttributionFailure ========" + errorMessage);
                JSONArray resultData = new JSONArray();
                JSONObject eventObj = new JSONObject();
                try {
                    eventObj.put("msg", "onAttributionFailure" + errorMessage);
                } catch (Exception e) {
                }
                resultData.put(eventObj);
                ThinkingManager.instance().logTaskEventWithPage("af", "content", "afresult", false, resultData.toString());
            }
        };

        /**
         * 需要全局配置
         * setCollectImei
         * setCollectAndroidID
         * setMinTimeBetweenSessions
         */
        // 控制是否发送IMEI
        AppsFlyerLib.getInstance().setCollectIMEI(true);
        // 控制是否发送androidId
        AppsFlyerLib.getInstance().setCollectAndroidID(true);
        // setMinTimeBetweenSessions
        AppsFlyerLib.getInstance().setMinTimeBetweenSessions(2);
        // The collection settings above are applied before init, and init registers the conversion
        // listener before start sends the first request.
        AppsFlyerLib.getInstance().init(afKey, conversionListener, context);
        AppsFlyerLib.getInstance().start(context, afKey, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                Loggers.LogE("af request onSuccess...");
                // thinkingTaskParams("", "1") leaves out the empty error code and gives
                // [{"tech":"1"}].
                ThinkingManager.instance().logTaskEventWithPage("af", "content", "request_result", true, thinkingTaskParams("", "1"));

            }

            @Override
            public void onError(int code, String message) {
                log("af request error ... === " + message);
                JSONArray resultData = new JSONArray();
                JSONObject eventObj = new JSONObject();
                try {
                    eventObj.put("tech", "1");
                    eventObj.put("error_code", code);
                    eventObj.put("msg", message);
                } catch (Exception e) {
                    log("thinkingTaskParams == 扩展参数异常");
                }
                resultData.put(eventObj);
                ThinkingManager.instance().logTaskEventWithPage("af", "content", "request_result", false, resultData.toString());
            }
        });
        JSONObject userAfId = new JSONObject();
        try {
            // The UID is read right after start and pushed to ThinkingManager. onThinkingNewData
            // reads and sets it again once conversion data arrives.
            String uid = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
            ThinkingManager.instance().setAfId(uid);
            userAfId.put("af_id", uid);
        } catch (JSONException e) {
        }
        ThinkingManager.instance().setUserProperty(userAfId, false);
        if (isDebug) {
            Loggers.LogE("initAppsFlyer:用户id" + AppsFlyerLib.getInstance().getAppsFlyerUID(context));
        }
    }

    /**
     * Takes one of two paths. With a stored oaId, the callback and listener fire at once with no
     * timer. Otherwise it starts a timeout and an asynchronous fetch, and whichever finishes
     * notifies the listener.
     */
    public void initOaId() {
        String oaId = AnalyticsUtils.getUserOaId();
        if (!TextUtils.isEmpty(oaId)) {
            Loggers.LogE("oaId本地已有值直接初始化ads === " + oaId);
            ThinkingManager.instance().setOaId(oaId);
            AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.OaIdCallback.toString(), "oaId已获取到");
            if (mOaIdListener != null) {
                mOaIdListener.onOaIdSuccess();
            }
        } else {
            // A pending timeout is removed through the handler that posted it.
            if (mTimeoutRunnable != null) {
                mHandler.removeCallbacks(mTimeoutRunnable);
            }
            // Built on the main looper, so TimeoutRunnable runs on the main thread whatever thread
            // calls initOaId.
            mHandler = new HandlerUtil.HandlerHolder(null, Looper.getMainLooper());
            // 5秒超时逻辑
            mTimeoutRunnable = new TimeoutRunnable();
            // 5 * 1000 ms is five seconds. If the fetch callback has not arrived by then,
            // TimeoutRunnable reports code 900.
            mHandler.postDelayed(mTimeoutRunnable, 5 * 1000);

            MsaClientHelp msaClientHelp = new MsaClientHelp(ToolsUtil.getApplication(), new MsaClientHelp.MsaCallBackListener() {
                @Override
                public void onOaIdStatus(int oaIdStatus, String msgTag) {
                    log("初始化oaId状态 code = " + oaIdStatus + " msg = " + msgTag);
                    // Cancels the pending timeout first, so a fetch that answers within five
                    // seconds is not also reported as a timeout.
                    removeTimeout();
                    // 监控事件
                    oaIdResultEvent(oaIdStatus, msgTag);
                    // The msgTag is stored through setUserOaIdError for every status. The numeric
                    // status is then sent as decimal text, for example 1 becomes "1".
                    AnalyticsUtils.setUserOaIdError(msgTag);
                    AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.OaIdCallback.toString(), oaIdStatus + "");
                    if (mOaIdListener != null) {
                        mOaIdListener.onOaIdSuccess();
                    }
                }
            });
            msaClientHelp.fetch();
        }
    }

    private interface OaIdListener {
        void onOaIdSuccess();
    }

    /**
     * Posted by initOaId and cancelled through removeTimeout. It does not clear mTimeoutRunnable
     * itself, so a later removeTimeout still calls removeCallbacks, which finds nothing to remove.
     */
    private class TimeoutRunnable implements Runnable {

        @Override
        public void run() {
            log("TimeoutRunnable 5秒超时结束..");
            oaIdResultEvent(900, "Timeout");
            AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.OaIdCallback.toString(), "OaId超时");
            if (mOaIdListener != null) {
                mOaIdListener.onOaIdSuccess();
            }
        }
    }

    /**
     * Entry point. It stores the key, creates a new DKHttpManager on each call and then runs
     * initAF, so startAttribution is only effective after this.
     */
    public void initAttribution(Context context, String afKey) {
        mAfKey = afKey;
        mDKHttpManager = new DKHttpManager();
        initAF(context, afKey);
    }

    /**
     * Without initAttribution the manager is null, and only a log line is written.
     */
    public void startAttribution() {
        if (mDKHttpManager != null) {
            mDKHttpManager.start();
            Loggers.LogE("自建归因start...");
        } else {
            Loggers.LogE("请先初始化AF...");
        }
    }

    /**
     * The text is parsed by getValue. Any exception from parsing or from logEvent is caught and
     * logged, so no event is sent.
     */
    public void logAppFlyerEvent(String eventName, String contentString) {
        try {
            Map<String, Object> values = getValue(contentString);
            AppsFlyerLib.getInstance().logEvent(ToolsUtil.getApplication(), eventName, values);
        } catch (Exception e) {
            Log.e("ads", "logAppFlyerEvent.....异常" + e.getMessage());
        }
    }

    public void logAppFlyerEvent(String eventName, Map<String, Object> mapValue) {
        AppsFlyerLib.getInstance().logEvent(ToolsUtil.getApplication(), eventName, mapValue);
    }

    /**
     * Sends the event with no value map.
     */
    public void logAppFlyerEvent(String eventName) {
        AppsFlyerLib.getInstance().logEvent(ToolsUtil.getApplication(), eventName, null);
    }

    /**
     * The ad name becomes the event name, adType goes in af_content_id, and eCPM fills both
     * af_revenue and af_order_id.
     */
    public void logAppFlyerRevenue(String adName, String adType, double eCPM, String currency) {
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put("af_content_id", adType);
        eventValue.put("af_revenue", eCPM);
        eventValue.put("af_order_id", eCPM);
        eventValue.put("af_currency", currency);
        AppsFlyerLib.getInstance().logEvent(ToolsUtil.getApplication(), adName, eventValue);
    }

    /**
     * Empty arguments are left out. For example, ("", "1") gives [{"tech":"1"}], ("x", "") gives
     * [{"errorcode":"x"}], and two empty arguments give [{}].
     */
    public String thinkingTaskParams(String errorcode, String tech) {
        JSONArray resultData = new JSONArray();
        JSONObject eventObj = new JSONObject();
        try {
            if (!TextUtils.isEmpty(errorcode)) {
                eventObj.put("errorcode", errorcode);
            }
            if (!TextUtils.isEmpty(tech)) {
                eventObj.put("tech", tech);
            }
        } catch (Exception e) {
            log("thinkingTaskParams == 扩展参数异常");
        }
        resultData.put(eventObj);
        return resultData.toString();
    }

    /**
     * Every message goes through Loggers under the tag "Analytics".
     */
    private void log(Object msg) {
        Loggers.LogE(TAG, msg.toString());
    }

    /**
     * Runs on a new thread, so the callback returns at once. Any exception, such as a value under
     * a read key that is not a String, ends the run silently, and nothing after that point is
     * reported.
     */
    private void onThinkingNewData(final Context context, final long beginDate, final Map<String, Object> conversionData) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject userAfId = new JSONObject();
                    String uid = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
                    // An empty UID is read a second time, and af_id_result false is logged before
                    // the value is used.
                    if (TextUtils.isEmpty(uid)) {
                        uid = AppsFlyerLib.getInstance().getAppsFlyerUID(context);
                        ThinkingManager.instance().logTaskEventWithPage("af", "content", "af_id_result", false, thinkingTaskParams("af conversionData取值为空", "1"));
                    }
                    userAfId.put("af_id", uid);
                    ThinkingManager.instance().setAfId(uid);
                    ThinkingManager.instance().setUserProperty(userAfId, false);

                    long endDate = System.currentTimeMillis();
                    // Elapsed milliseconds since initAF started, held as a float for the duration
                    // field below.
                    float timeDiff = endDate - beginDate;
                    String af_network = "";
                    String af_campaign = "";
                    String af_adgroup = "";
                    String af_creative = "";
                    String af_tracker = "";
                    // For a non-organic install, campaign "Summer" with campaign_id "12" gives
                    // "Summer(12)". A missing id gives "Summer()", and an empty name gives "".
                    if (conversionData.containsKey("af_status")) {
                        if (((String) conversionData.get("af_status")).equals("Non-organic")) {
                            af_network = conversionData.containsKey("media_source") ? (String) conversionData.get("media_source") : "";
                            String campaign = conversionData.containsKey("campaign") ? (String) conversionData.get("campaign") : "";
                            String campaign_id = conversionData.containsKey("campaign_id") ? (String) conversionData.get("campaign_id") : "";
                            String adset = conversionData.containsKey("af_adset") ? (String) conversionData.get("af_adset") : "";
                            String adset_id = conversionData.containsKey("af_adset_id") ? (String) conversionData.get("af_adset_id") : "";
                            String ad = conversionData.containsKey("af_ad") ? (String) conversionData.get("af_ad") : "";
                            String ad_id = conversionData.containsKey("af_ad_id") ? (String) conversionData.get("af_ad_id") : "";
                            String af_sub1 = conversionData.containsKey("af_sub1") ? (String) conversionData.get("af_sub1") : "";
                            af_campaign = TextUtils.isEmpty(campaign) ? "" : campaign + "(" + campaign_id + ")";
                            af_adgroup = TextUtils.isEmpty(adset) ? "" : adset + "(" + adset_id + ")";
                            af_creative = TextUtils.isEmpty(ad) ? "" : ad + "(" + ad_id + ")";
                            af_tracker = af_sub1;
                        } else {
                            // Any af_status other than "Non-organic" is reported as organic, but
                            // the full data is still saved as JSON.
                            af_network = "organic";
                        }
                        AttributionUtils.saveAfConversionData(new Gson().toJson(conversionData));
                    } else {
                        // Without af_status, the install is treated as organic and the saved
                        // conversion data is cleared to "".
                        af_network = "organic";
                        AttributionUtils.saveAfConversionData("");
                    }
                    //打点统计
                    ThinkingManager.instance().updateTrackerNetwork(af_network, af_campaign, af_adgroup, af_creative, af_tracker, "");

                    // 返回AF Network参数
                    JSONObject attributionJson = new JSONObject();
                    attributionJson.put("att_network", af_network);
                    attributionJson.put("att_campaign", af_campaign);
                    attributionJson.put("att_adgroup", af_adgroup);
                    attributionJson.put("att_creative", af_creative);
                    attributionJson.put("att_tracker", af_tracker);
                    // The listener is called on this worker thread, not on the main thread.
                    if (mAFNetworkListener != null) {
                        mAFNetworkListener.onAFResult(attributionJson.toString());
                    }
                    //Unity,Android广告投放渠道返回
                    AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.AttributionObject.toString(), attributionJson.toString());
                    // 制程打点
                    JSONArray resultData = new JSONArray();
                    JSONObject eventObj = new JSONObject();
                    // Duration in seconds: 1234 ms gives 1.234.
                    eventObj.put("duration", timeDiff / 1000.0F);
                    // Only keys present in the conversion data are copied, with their values
                    // unchanged, so the event fields vary from install to install.
                    if (conversionData.containsKey("is_first_launch")) {
                        eventObj.put("is_first_launch", conversionData.get("is_first_launch"));
                    }
                    if (conversionData.containsKey("af_status")) {
                        eventObj.put("af_status", conversionData.get("af_status"));
                    }
                    if (conversionData.containsKey("af_message")) {
                        eventObj.put("af_message", conversionData.get("af_message"));
                    }

                    if (conversionData.containsKey("campaign")) {
                        eventObj.put("campaign", conversionData.get("campaign"));
                    }
                    if (conversionData.containsKey("campaign_id")) {
                        eventObj.put("campaign_id", conversionData.get("campaign_id"));
                    }
                    if (conversionData.containsKey("adgroup")) {
                        eventObj.put("adgroup", conversionData.get("adgroup"));
                    }
                    if (conversionData.containsKey("adgroup_id")) {
                        eventObj.put("adgroup_id", conversionData.get("adgroup_id"));
                    }
                    if (conversionData.containsKey("adset")) {
                        eventObj.put("adset", conversionData.get("adset"));
                    }
                    if (conversionData.containsKey("adset_id")) {
                        eventObj.put("adset_id", conversionData.get("adset_id"));
                    }
                    if (conversionData.containsKey("af_cpi")) {
                        eventObj.put("af_cpi", conversionData.get("af_cpi"));
                    }
                    if (conversionData.containsKey("match_type")) {
                        eventObj.put("match_type", conversionData.get("match_type"));
                    }
                    if (conversionData.containsKey("advertising_id")) {
                        eventObj.put("advertising_id", conversionData.get("advertising_id"));
                    }
                    if (conversionData.containsKey("media_source")) {
                        eventObj.put("media_source", conversionData.get("media_source"));
                    }
                    log("INIT_AF_RESULT ===" + eventObj.toString());
                    resultData.put(eventObj);
                    ThinkingManager.instance().logThinkingDataEventArgs("INIT_AF_RESULT", resultData.toString());
                } catch (Exception e) {
                }
            }
        }).start();

    }

    /**
     * Writes the key "af_conversion_data" into CommPrefersUtils' preferences, not into
     * USER_PROPERTY_FILE; getAfConversionData reads the same key.
     */
    private void saveAfConversionData(String temp) {
        if (CommPrefersUtils.getSharedPreferences() != null) {
            CommPrefersUtils.getSharedPreferences().edit().putString("af_conversion_data", temp).apply();
        }
    }

    /**
     * Gives "" when those preferences are unavailable or nothing was saved.
     */
    public String getAfConversionData() {
        if (CommPrefersUtils.getSharedPreferences() != null) {
            return CommPrefersUtils.getSharedPreferences().getString("af_conversion_data", "");
        }
        return "";
    }

    /**
     * Parses text shaped like Map.toString into string values. "{a=1, b=2}" gives a→"1" and b→"2".
     * Every space is dropped, so "hello world" becomes "helloworld". Text without a closing brace
     * loses its last pair, so "a=1,b=2" gives only a→"1".
     */
    public static Map<String, Object> getValue(String valueStr) {
        Map<String, Object> retMap = new HashMap<String, Object>();
        char[] valueChar = valueStr.toCharArray();
        String keyStr = "";
        String valueStr2 = "";
        Object value = "";
        int status = 0; //0 ：解析key值，1：解析value
        for (int i = 0; i < valueChar.length; i++) {
            if (valueChar[i] == '{') {
                if (status == 1) {
                    // For "{a={x=1}, b=2}", the nested '{' is at index 3 and the recursion returns
                    // {x=1}. The jump lands on the ',' at 8, and the loop's i++ moves on to 9, so
                    // parsing resumes at " b=2}".
                    value = getValue(valueStr.substring(i, valueStr.length()));
                    // 跳过嵌套内容及其后的一个字符
                    i = valueStr.indexOf('}', i) + 1;
                    retMap.put(keyStr, value);
                }
                continue;
            }

            if (valueChar[i] == '=') {
                keyStr = valueStr2;
                valueStr2 = "";
                status = 1;
                continue;
            }

            if (valueChar[i] == ',') {
                // A comma closes the current pair. The value is also remembered so that a
                // following '}' with no new text reuses it.
                retMap.put(keyStr, valueStr2);
                value = valueStr2;
                valueStr2 = "";
                status = 0;
                continue;
            }

            if (valueChar[i] == '}') {
                // 当前值为空时沿用上一个值
                retMap.put(keyStr, valueStr2.isEmpty() ? value : valueStr2);
                break;
            }

            if (valueChar[i] != ' ') {
                valueStr2 += valueChar[i];
            }
        }
        return retMap;
    }

    /**
     * Cancels the pending timeout when both the handler and the task exist, then always clears the
     * task reference. The handler itself is kept.
     */
    protected void removeTimeout() {
        if (mHandler != null) {
            if (mTimeoutRunnable != null) {
                mHandler.removeCallbacks(mTimeoutRunnable);
            }
        }
        mTimeoutRunnable = null;
    }
}
