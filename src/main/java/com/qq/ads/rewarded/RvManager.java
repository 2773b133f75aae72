/*
 * Keeps up to three rewarded-video slots loading in the background and shows the ready slot with
 * the highest eCPM. init builds the slots and the stage state. The public loadRewardVideo then
 * fills a slot that is not in OK state, or replaces the cheapest ready one. The shared listener
 * chooses the next step after each load result: a probe load (DIP), then a load for the eCPM
 * bucket of that probe (DIP_REAL), then, when the AB group enables looping, at most five
 * probe/bucket rounds posted five seconds apart. showRewardVideo stops the timer, marks the stage
 * PLAYING and hands off to the best slot; a close or a play failure restarts from the probe stage.
 * Every callback also forwards a state string to the AdsStateChangeListener and AdsCallbackCenter
 * and logs analytics events, and the show and reward callbacks build SHA-256-signed payloads.
 */
package com.qq.ads.rewarded;

import android.app.Activity;
import android.app.Application;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.qq.ads.AdsCallbackCenter;
import com.qq.ads.AdsManager;
import com.qq.ads.R;
import com.qq.ads.utils.AdsUtils;
import com.qq.ads.utils.HandlerUtil;
import com.qq.ads.utils.HttpAdShowManager;
import com.qq.analytics.ThinkingManager;
import com.qq.control.ABTest;
import com.qq.tools.CommonConstants;
import com.qq.tools.CommonUtils;
import com.qq.tools.FileUtils;
import com.qq.tools.Loggers;
import com.qq.tools.ToolsUtil;
import com.windmill.sdk.models.AdInfo;
import com.windmill.sdk.reward.WMRewardInfo;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Singleton that is also registered as an application activity lifecycle callback, so it can
 * remember the most recently created activity for the tip overlay.
 */
public final class RvManager implements Application.ActivityLifecycleCallbacks {
    private boolean mAdAutoLoaded = true;
    /**
     * Slots in index order with flags "1", "2" and "3"; the indexes returned by the Clc* methods
     * point into this list. The list is only created when the manifest reward id is non-empty.
     */
    private List<RvInstance> mRvInstanceList;
    private RvInstance mRvInstance1, mRvInstance2, mRvInstance3;
    /**
     * Activity passed to the public loadRewardVideo; the private reload paths (timer rounds,
     * callbacks, show) have no activity argument and reuse it.
     */
    private WeakReference<Activity> mAdsRefAct;
    /**
     * Last activity seen in onActivityCreated, used only to place the tip text and the price
     * popup.
     */
    private WeakReference<Activity> mRefAct;
    /**
     * Set by init; before that, showRewardVideo returns 3101 and loadRewardVideo only logs.
     */
    private boolean mInitSigMobAdStates;
    private AdsManager.AdsStateChangeListener mAdsStateChangeListener;

    public static RvManager getInstance() {
        return OmHolder.INSTANCE;
    }

    /**
     * Holder idiom: INSTANCE is built on the first getInstance call through class initialization,
     * which the JVM runs once and thread-safely.
     */
    private static final class OmHolder {
        private static final RvManager INSTANCE = new RvManager();
    }


    public void init(Activity activity, AdsManager.AdsStateChangeListener adsStateChangeListener, String userId, boolean adAutoLoaded) {
        // Registering on the application means activities created later, of any class, update
        // mRefAct.
        activity.getApplication().registerActivityLifecycleCallbacks(this);
        mAdsStateChangeListener = adsStateChangeListener;
        mAdAutoLoaded = adAutoLoaded;
        mInitSigMobAdStates = true;
        //在manifest中读取广告id
        String rewardId = AdsUtils.readValueFromManifestString(activity, "tt_rewardVideo_id1");
        // When true, each show callback adds the top text and the price popup over mRefAct.
        mTipSwitch = AdsUtils.readValueFromManifestBoolean(activity, "tt_tip_switch");
        float rewardVolume = AdsUtils.readValueFromManifestFloat(activity, "tt_volume_value");

        //读取AB
        String strGroupName = FileUtils.readValueFromManifestToString(ToolsUtil.getApplication(), "waterfallloop_name");
        log("当前AB分组实验名" + "  = " + strGroupName + " 分组结果 = " + " " + ABTest.instance().getAB(strGroupName));
        // Only AB group b turns on the timed loop; with any other result bLoop stays false,
        // TimerStart returns at once, and loading stops after the bucketed load.
        if (ABTest.instance().getAB(strGroupName) == CommonConstants.ABNums.b) {
            bLoop = true;
        }

        if (!TextUtils.isEmpty(rewardId)) {
            mRvInstanceList = new ArrayList<>();
            //第一个广告位
            mRvInstance1 = new RvInstance(rewardId, adAutoLoaded, userId, rewardVolume);
            mRvInstance1.setRvManagerListener(listener);
            mRvInstance1.setFlag("1");
            // b2Waterfall starts true and nothing here changes it, so this path builds all three
            // slots; if it were false, only slot 1 would exist and it would be marked as not a
            // flow ad.
            if (!b2Waterfall) mRvInstance1.setIsFlowAd(false);
            mRvInstanceList.add(mRvInstance1);
            if (b2Waterfall) {
                //第二个广告位
                mRvInstance2 = new RvInstance(rewardId, adAutoLoaded, userId, rewardVolume);
                mRvInstance2.setRvManagerListener(listener);
                mRvInstance2.setFlag("2");
                mRvInstanceList.add(mRvInstance2);
                //第三个广告位
                mRvInstance3 = new RvInstance(rewardId, adAutoLoaded, userId, rewardVolume);
                mRvInstance3.setRvManagerListener(listener);
                mRvInstance3.setFlag("3");
                mRvInstanceList.add(mRvInstance3);
            }
        }
        // Start in the probe stage with no reference eCPM and a full loop budget. The handler runs
        // on the main looper, so timer rounds run on the UI thread.
        iRunInWhere = RunInWhere.RunInWhere_DIP;
        adDIPECpm = 0;
        iTimerRunWhere = TIMER_MAX;
        mHandler = new HandlerUtil.HandlerHolder(null, Looper.getMainLooper());
    }

    /**
     * Set only by init from the AB group; gates every TimerStart call.
     */
    private boolean bLoop = false;//是否需要开启轮询
    private HandlerUtil.HandlerHolder mHandler;
    /**
     * The single pending loop round, or null when none is scheduled.
     */
    private TimeoutRunnable mTimeoutRunnable;

    /**
     * Refills the loop budget and cancels any pending round, so no round reloads a slot while an
     * ad is on screen.
     */
    public void TimerStop() {
        iTimerRunWhere = TIMER_MAX;
        removeTimeout();
    }

    /**
     * Schedules the next loop round five seconds out while budget remains. With TIMER_MAX 5 the
     * counter goes 5 to 4, 3, 2, 1 and 0, and each of those calls posts a round. The sixth call
     * takes it to -1 and sets STOP, and no more rounds run until showRewardVideo calls TimerStop.
     */
    public void TimerStart() {
        if (!bLoop) return;
        adDIPECpm = 0;//轮询的时候为0
        log("当前轮询次数 " + iTimerRunWhere);
        iTimerRunWhere--;
        if (iTimerRunWhere < 0) {
            iRunInWhere = RunInWhere.RunInWhere_STOP;
            return;
        }
        // Only one round is pending at a time, so an earlier one is cancelled before the new one
        // is posted.
        if (mTimeoutRunnable != null) {
            mHandler.removeCallbacks(mTimeoutRunnable);
        }
        mTimeoutRunnable = new TimeoutRunnable();
        mHandler.postDelayed(mTimeoutRunnable, 5000);
    }

    /**
     * Safe to call before init: with no handler it only drops the reference.
     */
    protected void removeTimeout() {
        if (mHandler != null && mTimeoutRunnable != null) {
            mHandler.removeCallbacks(mTimeoutRunnable);
        }
        mTimeoutRunnable = null;
    }

    /**
     * Fires five seconds after TimerStart: it switches to the LOOP stage and starts a probe load
     * with group 0 into the next slot that getEmptyRvInstance picks.
     */
    private class TimeoutRunnable implements Runnable {
        @Override
        public void run() {
            removeTimeout();
            iRunInWhere = RunInWhere.RunInWhere_LOOP;
            log("TimeoutRunnable 5秒超时结束..当前状态： RunInWhere.RunInWhere_LOOP");
            loadRewardVideo();
        }
    }

    private int TIMER_MAX = 5;//5次超时结束
    /**
     * Remaining loop rounds; -1 until init sets it to TIMER_MAX, and refilled by TimerStop.
     */
    private int iTimerRunWhere = -1;//控制轮询在第几次
    /**
     * Stage codes for iRunInWhere. DIP and LOOP are probe loads with group 0, and the _REAL stages
     * load the bucket of adDIPECpm. STOP ends looping, and PLAYING makes load results take no
     * waterfall step.
     */
    static class RunInWhere {
        private static final int RunInWhere_STOP = 0;
        private static final int RunInWhere_DIP = 1;
        private static final int RunInWhere_DIP_REAL = 2;
        private static final int RunInWhere_LOOP = 3;
        private static final int RunInWhere_LOOP_REAL = 4;
        private static final int RunInWhere_PLAYING = 100;
    }

    private int iRunInWhere = RunInWhere.RunInWhere_STOP;//当前处在哪个环节
    /**
     * Group last handed to a slot; ClcWhichGroup keeps the old value in STOP and PLAYING and for a
     * negative eCPM.
     */
    private int iRunWhichGroup = 0; //当前分组号

    /**
     * Returns 1 when a slot was asked to show, 3101 before init, 3199 when called within 1000 ms
     * of the last accepted call, or 3190 when no slot is ready. For 3199 and 3190 it logs a failed
     * ready event with that code and starts a reload with the given activity.
     */
    public int showRewardVideo(Activity activity, String scene) {
        if (!mInitSigMobAdStates) {
            log("未初始化广告");
            return 3101;
        }
        // Stop the loop before marking PLAYING so a pending round cannot replace a slot during
        // playback.
        TimerStop();
        iRunInWhere = RunInWhere.RunInWhere_PLAYING;

        ThinkingManager.instance().logTaskEventWithPage("ad","content","trigger",true,thinkingTaskParams("","",scene));

        int code;
        long currentTime = System.currentTimeMillis();
        long diff =  currentTime - lastShowTime;
        // lastShowTime moves only on accepted calls. For example, after an accepted call at 0 ms,
        // a call at 600 ms gets 3199 and a call at 1100 ms is accepted.
        if (diff < 1000){//前后两次请求时间小于1秒认定为请求频繁
            log("请求频繁...3199");
            code = 3199;
        } else {
            lastShowTime = currentTime;

            int iMaxEcpmID = ClcWhoIsMaxEcpm();
            log("iMaxEcpmID=========" + iMaxEcpmID);
            if (iMaxEcpmID > -1) {
                RvInstance realRV = mRvInstanceList.get(iMaxEcpmID);

                ThinkingManager.instance().logTaskEventWithPage("ad","content","ready",true,thinkingTaskParams("",String.valueOf(realRV.mGroup),scene));

                // The stage stays PLAYING; the close or play-failed callback later resets it to
                // DIP and reloads.
                realRV.showRV(activity, scene);
                return 1;
            }
            code = 3190;
        }
        JSONArray jsonArraythinking = new JSONArray();
        JSONObject jsonObjectthinking = new JSONObject();
        try {
            jsonObjectthinking.put("ad_type", "reward");
            jsonObjectthinking.put("tech", "");
            jsonObjectthinking.put("code", code);
            jsonArraythinking.put(jsonObjectthinking);
            ThinkingManager.instance().logTaskEventWithPage("ad","content","ready",false,jsonArraythinking.toString());
        } catch (Exception e){
            Loggers.LogE("ads"," msg 215 ===== " + e.getMessage());
        }
        // This reload runs in the PLAYING stage, so ClcWhichGroup keeps the previous group and the
        // load result triggers no further waterfall step.
        loadRewardVideo(activity);
        return code;
    }

    /**
     * Picks the ad group for the next load from the stage and the eCPM. Probe stages always use 0.
     * In the _REAL stages the bucket comes from eCPM: for example 1000 gives 2 and 50 gives 6. A
     * negative eCPM matches no bucket and keeps the previous group. The result is also stored in
     * iRunWhichGroup.
     */
    public int ClcWhichGroup(double eCPM) {
        switch (iRunInWhere) {
            case RunInWhere.RunInWhere_DIP:
                iRunWhichGroup = 0;
                break;
            case RunInWhere.RunInWhere_DIP_REAL:
            case RunInWhere.RunInWhere_LOOP_REAL:
                if (eCPM >= 1800)
                    iRunWhichGroup = 1;
                else if ((900 <= eCPM) && (eCPM < 1800))
                    iRunWhichGroup = 2;
                else if ((400 <= eCPM) && (eCPM < 900))
                    iRunWhichGroup = 3;
                else if ((200 <= eCPM) && (eCPM < 400))
                    iRunWhichGroup = 4;
                else if ((80 <= eCPM) && (eCPM < 200))
                    iRunWhichGroup = 5;
                else if ((0 <= eCPM) && (eCPM < 80))
                    iRunWhichGroup = 6;
                break;
            case RunInWhere.RunInWhere_LOOP:
                iRunWhichGroup = 0;
                break;
            default:
                break;
        }
        return iRunWhichGroup;
    }

    /**
     * Counts the slots whose isOKState() is true.
     */
    public int ClcHasAdsCount() {
        int iCount = 0;
        for (int i = 0; i < mRvInstanceList.size(); i++) {
            if (mRvInstanceList.get(i).isOKState()) iCount++;
        }
        return iCount;
    }

    /**
     * Finds the OK-state slot with the lowest eCPM and returns its index only if currEcpm beats
     * that eCPM. For example, with ready eCPMs 500 and 300 and currEcpm 300, the non-strict test
     * returns the 300 slot and the strict test returns -1. With no ready slot, minEcpm stays
     * MAX_VALUE and the result is always -1.
     */
    public int ClcDipEcpmWinWhich(double currEcpm, boolean bMustHigher) {
        double minEcpm = Double.MAX_VALUE;
        int iDipWinWhich = -1;
        for (int i = 0; i < mRvInstanceList.size(); i++) {
            if (mRvInstanceList.get(i).isOKState()) {
                // Strict less-than keeps the lower index when two slots tie for lowest.
                if (mRvInstanceList.get(i).mECpm < minEcpm) {
                    minEcpm = mRvInstanceList.get(i).mECpm;//记录单路最低的Ecpm
                    iDipWinWhich = i;//记录单路最低的第几个
                }
            }
        }
        if (bMustHigher) {
            //当前Ecpm要大于最低的
            if (currEcpm > minEcpm)
                return iDipWinWhich;
        } else {
            //当前Ecpm要大于或者等于最低的
            if (currEcpm >= minEcpm)
                return iDipWinWhich;
        }
        //否则返回-1
        return -1;
    }

    /**
     * Returns the ready slot with the highest eCPM, or -1 if none is ready. The search starts
     * below every eCPM, so a ready slot whose eCPM is 0 is chosen too.
     */
    public int ClcWhoIsMaxEcpm() {
        double maxEcpm = Double.NEGATIVE_INFINITY;
        int iMaxEcpm = -1;
        for (int i = 0; i < mRvInstanceList.size(); i++) {
            if (mRvInstanceList.get(i).isOKState()) {
                // Strict greater-than keeps the lower index when two slots tie for highest.
                if (mRvInstanceList.get(i).mECpm > maxEcpm) {
                    maxEcpm = mRvInstanceList.get(i).mECpm;
                    iMaxEcpm = i;
                }
            }
        }
        return iMaxEcpm;
    }

    //无状态广告位
    public RvInstance getEmptyRvInstance() {
        if (!b2Waterfall) return mRvInstanceList.get(0);
        int iDipWinWhich = -1;
        for (int i = 0; i < mRvInstanceList.size(); i++) {
            if (!mRvInstanceList.get(i).isOKState()) {
                iDipWinWhich = i;
                break;
            }
        }
        //说明全部有状态找一个最小ECPM来比较
        if (iDipWinWhich == -1) iDipWinWhich = ClcDipEcpmWinWhich(Double.MAX_VALUE, true);
        if (iDipWinWhich == -1) {
            log("iDipWinWhich" + iDipWinWhich + "size======" + mRvInstanceList.size());
        }
        return mRvInstanceList.get(iDipWinWhich);
    }

    /**
     * Slot most recently started loading; onRewardVideoLoaded reads its eCPM whichever slot's flag
     * reported the result.
     */
    private RvInstance nowLoadRV = null;
    /**
     * Reference eCPM: set to the eCPM of the last slot that loaded, and used to choose the bucket
     * for the _REAL loads. init and TimerStart set it to 0.
     */
    private double adDIPECpm = 0;
    private boolean b2Waterfall = true;
    //让广告加载
    public void loadRewardVideo(Activity activity) {
        mAdsRefAct = new WeakReference<>(activity);
        if (mInitSigMobAdStates) {
            loadRewardVideo();
        } else {
            log("请先初始化广告！！！");
        }

    }

    /**
     * In waterfall mode the chosen slot is cleared and then loaded with the group for the current
     * stage and adDIPECpm. The activity comes from mAdsRefAct, so the public overload must have
     * run at least once before any timer or callback reaches here.
     */
    private void loadRewardVideo() {
        nowLoadRV = getEmptyRvInstance();
        if (nowLoadRV != null) {
            if (b2Waterfall) {
                nowLoadRV.clearRv();
                iRunWhichGroup = ClcWhichGroup(adDIPECpm);
            } else {
                iRunWhichGroup = -1;
            }
            nowLoadRV.setAdsGroup(iRunWhichGroup);
            nowLoadRV.loadRv(mAdsRefAct.get());
        } else {
            log("不应该进入这个判断..");
        }
    }

    /**
     * One listener is shared by all slots. Each slot reports its own flag and group, but the
     * waterfall steps work on manager-wide state (iRunInWhere, nowLoadRV), not on the slot that
     * reported.
     */
    RvManagerListener listener = new RvManagerListener() {
        @Override
        public void onRewardVideoRequest(int group) {
            log("激励请求 onRewardVideoRequest");
            // Start time for the duration field of the later result events.
            startRequestAdsTime = System.currentTimeMillis();

            ThinkingManager.instance().logTaskEventWithPage("ad","content","request",true,thinkingTaskParams("",String.valueOf(group),""));

        }

        @Override
        public void onRewardVideoLoaded(String flag, AdInfo adInfo, int group) {
            // The reference eCPM is taken from nowLoadRV, the slot this manager last started, not
            // looked up by flag.
            adDIPECpm = nowLoadRV.mECpm;
            log(flag + "激励加载成功...onRewardVideoLoaded" + " 分组 = " + group);


            JSONArray jsonArraythinking = new JSONArray();
            JSONObject jsonObjectthinking = new JSONObject();
            String ritid = adInfo.getNetworkPlacementId();
            try {
                String key = "other";
                // Maps the SDK network id to a report key; any id not listed reports as "other".
                // For id 22 the placement id is replaced by adnNetworkRitId from the network
                // options JSON when those options are non-empty.
                switch (adInfo.getNetworkId()){
                    case 22:
                        key = "pangle";
                        String optstr = adInfo.getNetWorkOptions();
                        if (!TextUtils.isEmpty(optstr)) {
                            JSONObject jObj = new JSONObject(optstr);
                            ritid = jObj.getString("adnNetworkRitId");
                        }
                        break;
                    case 9:
                        key = "sigmob";
                        break;
                    case 13:
                        key = "pangle";
                        break;
                    case 21:
                        key = "baidu";
                        break;
                    case 19:
                        key = "ks";
                        break;
                    case 16:
                        key = "gdt";
                        break;
                }

                jsonObjectthinking.put("network",key);
                jsonObjectthinking.put("ad_type","reward");
                jsonObjectthinking.put("tech",String.valueOf(group));
                jsonObjectthinking.put("instance_id",ritid);
                jsonObjectthinking.put("duration",(System.currentTimeMillis() - startRequestAdsTime));
                // The eCPM arrives as a string and is divided by 100 before CommonUtils.div; for
                // example "1500" gives 15.0 as input. A parse failure skips adding the object, so
                // the result event below is logged with an empty array.
                double ecpm = Double.parseDouble(adInfo.geteCPM());
                double data = CommonUtils.div(ecpm / 100);
                jsonObjectthinking.put("ecpm",data);
                jsonArraythinking.put(jsonObjectthinking);
            } catch (Exception e){
                Loggers.LogE("ads"," msg 215 ===== " + e.getMessage());
            }
            // 激励请求成功
            if (mAdsStateChangeListener != null) {
                mAdsStateChangeListener.onAdsStateChange("REWARD_LOADED", "");
            }

            AdsCallbackCenter.sendMessageComm(
                    AdsCallbackCenter.MethodName.Callback.toString(),
                    "REWARD_LOADED");
            ThinkingManager.instance().logTaskEventWithPage("ad","content","result",true,jsonArraythinking.toString());

            if (b2Waterfall) {
                switch (iRunInWhere) {
                    case RunInWhere.RunInWhere_DIP:
                        // Compare the probe with the cheapest ready slot, where ties count as a
                        // win. On a win, the next load uses the bucket of this eCPM. On a loss,
                        // nothing is scheduled, and loading waits for a show or a close.
                        int iDipWinWhich = ClcDipEcpmWinWhich(adDIPECpm, false);
                        log("rvOld和自己对比" + iDipWinWhich + "iDipWinWhich");
                        //如果段位高的足够高则加载
                        if (iDipWinWhich > -1) {
                            iRunInWhere = RunInWhere.RunInWhere_DIP_REAL;
                            loadRewardVideo();
                        }
                        break;
                    case RunInWhere.RunInWhere_DIP_REAL:
                        // After a bucketed load the timer takes over; this does nothing when bLoop
                        // is false.
                        TimerStart();
                        break;
                    case RunInWhere.RunInWhere_LOOP:
                        // A loop probe must strictly beat the cheapest ready slot to earn a
                        // bucketed load; otherwise the next round is scheduled.
                        int iDipWinWhich1 = ClcDipEcpmWinWhich(adDIPECpm, true);
                        log("rvOld和自己对比" + iDipWinWhich1 + "iDipWinWhich");
                        //如果段位高的足够高则加载
                        if (iDipWinWhich1 > -1) {
                            iRunInWhere = RunInWhere.RunInWhere_LOOP_REAL;
                            loadRewardVideo();
                        } else {
                            log("探底值太低,不做处理=====TimerStart");
                            TimerStart();
                        }
                        break;
                    case RunInWhere.RunInWhere_LOOP_REAL:
                        TimerStart();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onRewardVideoLoadedFailed(String flag, int code, String msg, int group) {
            log(flag + "激励加载失败...code =" + code + " msg =" + msg);

            String nMsg = "code:" + code + "msg:" + msg;
            // 激励请求失败
            if (mAdsStateChangeListener != null) {
                mAdsStateChangeListener.onAdsStateChange("REWARD_FAILED", nMsg);
            }

            AdsCallbackCenter.sendMessageComm(
                    AdsCallbackCenter.MethodName.Callback.toString(),
                    "REWARD_FAILED");
            JSONArray jsonArraythinking = new JSONArray();
            JSONObject jsonObjectthinking = new JSONObject();
            try{
                jsonObjectthinking.put("ad_type","reward");
                jsonObjectthinking.put("tech",String.valueOf(group));
                jsonObjectthinking.put("code",code);
                jsonObjectthinking.put("duration",(System.currentTimeMillis() - startRequestAdsTime));
                jsonObjectthinking.put("msg",msg);
                jsonArraythinking.put(jsonObjectthinking);
            } catch (Exception e){
                Loggers.LogE("ads"," msg 215 ===== " + e.getMessage());
            }

            ThinkingManager.instance().logTaskEventWithPage("ad","content","result",false,jsonArraythinking.toString());

            if (b2Waterfall) {
                switch (iRunInWhere) {
                    // A failed probe in DIP still moves on to the bucketed load with whatever
                    // adDIPECpm holds. Right after init that is 0, which picks group 6. Failures
                    // in the other stages hand over to the timer.
                    case RunInWhere.RunInWhere_DIP:
                        iRunInWhere = RunInWhere.RunInWhere_DIP_REAL;
                        loadRewardVideo();
                        break;
                    case RunInWhere.RunInWhere_DIP_REAL:
                        TimerStart();
                        break;
                    case RunInWhere.RunInWhere_LOOP:
                        TimerStart();
                        break;
                    case RunInWhere.RunInWhere_LOOP_REAL:
                        TimerStart();
                        break;
                    default:
                        break;
                }
            }
        }

        @Override
        public void onRewardVideoClose(String flag, int group,String thinkingscenes) {
            log(flag + "激励关闭...");
            if (b2Waterfall) {
                // Closing restarts at the probe stage. The loop budget is not refilled here, but
                // TimerStop already refilled it when the show began.
                iRunInWhere = RunInWhere.RunInWhere_DIP;
                loadRewardVideo();
            }
            ThinkingManager.instance().logTaskEventWithPage("ad","content","adclose",true,thinkingTaskParams("",String.valueOf(group),thinkingscenes));

            if (mAdsStateChangeListener != null) {
                mAdsStateChangeListener.onAdsStateChange("REWARD_CLOSE", "");
            }
            AdsCallbackCenter.sendMessageComm(
                    AdsCallbackCenter.MethodName.Callback.toString(),
                    "REWARD_CLOSE");
        }

        @Override
        public void onRewardVideoShow(String flag, AdInfo adInfo, int group, String thinkingscenes) {
             log(flag + "激励展示成功..分组 =" + group);

             if (mAdsStateChangeListener != null) {
                mAdsStateChangeListener.onAdsStateChange("REWARD_OPEN", "");
            }

            AdsCallbackCenter.sendMessageComm(
                    AdsCallbackCenter.MethodName.Callback.toString(),
                    "REWARD_OPEN");

            String key = "other";
            String ritid ;
            try {
                JSONArray jsonArraythinking = new JSONArray();
                JSONObject jsonObjectthinking = new JSONObject();
                ritid = adInfo.getNetworkPlacementId();
                switch (adInfo.getNetworkId()){
                    case 22:
                        key = "pangle";
                        String optstr = adInfo.getNetWorkOptions();
                        if (!TextUtils.isEmpty(optstr)) {
                            JSONObject jObj = new JSONObject(optstr);
                            ritid = jObj.getString("adnNetworkRitId");
                        }
                        break;
                    case 9:
                        key = "sigmob";
                        break;
                    case 13:
                        key = "pangle";
                        break;
                    case 21:
                        key = "baidu";
                        break;
                    case 19:
                        key = "ks";
                        break;
                    case 16:
                        key = "gdt";
                        break;
                }
                jsonObjectthinking.put("network",key);
                jsonObjectthinking.put("ad_type","reward");
                jsonObjectthinking.put("tech",String.valueOf(group));
                // isBid is "1" for header-bidding ads and "0" otherwise; the same flag goes into
                // objMap as bidding.
                jsonObjectthinking.put("isBid",adInfo.isHeaderBidding() ? "1" : "0");
                jsonObjectthinking.put("network_id",adInfo.getNetworkId());
                double ecpm = Double.parseDouble(adInfo.geteCPM());
                double data = CommonUtils.div(ecpm / 100);
                jsonObjectthinking.put("ecpm",data);
                jsonArraythinking.put(jsonObjectthinking);
                ThinkingManager.instance().logShowEventWithPage("ad","content","impression",jsonArraythinking.toString());
                Map<String, Object> options = adInfo.getOptions();
                String token = "";
                // The token stays empty when the ad options carry none.
                if (options.containsKey("token")) {
                    token =  (String) options.get("token");
                }


                // 创建一个有序集合，按插入顺序存储键值对
               LinkedHashMap<String, String> objMap = new LinkedHashMap<>();
               objMap.put("network", key);
               objMap.put("token", token); // 竞价 token
               objMap.put("placeId", ritid);
               objMap.put("scenes", thinkingscenes); // 媒体侧广告位置标识
               objMap.put("ecpm", String.valueOf(data));
               objMap.put("bidding", adInfo.isHeaderBidding() ? "1" : "0");


                // The signed string joins network, token, placement id, scaled eCPM and bidding
                // flag with colons, the same values as in objMap. For example, network gdt, empty
                // token, placement p1, eCPM 15.0 and no bidding give "gdt::p1:15.0:0".
                String signUrl = key + ":" + token + ":" +  ritid + ":" +data + ":"+ objMap.get("bidding");
                String sign = SHAUtil.getSHA256(signUrl);
                objMap.put("sign", sign);
                showAdVerify(objMap);
                // The overlay goes on mRefAct, the last created activity, which is not necessarily
                // the one passed to showRewardVideo.
                if (mTipSwitch) {
                    addText(mRefAct.get());
                    showPopupWindow(mRefAct.get());
                }


            } catch (Exception e){
                // A failure while building the report or the verify request only skips them; the
                // non-waterfall reload below still runs.
                log(flag + "激励展示上报异常 msg = " + e.getMessage());

            }


            // Without the waterfall there is only one slot, so it is reloaded as soon as it shows.
            if (!b2Waterfall) {
                log(flag + "非瀑布流广告加载下一条...");
                loadRewardVideo();
            }

        }

        @Override
        public void onRewardVideoPlayFailed(String flag, String msg,int group,String thinkingscenes) {
            log(flag + "激励show失败,移除超时任务..." + "msg = " + msg);
            // A failed play resets to the probe stage and reloads even when b2Waterfall is false.
            iRunInWhere = RunInWhere.RunInWhere_DIP;
            loadRewardVideo();
            if (mAdsStateChangeListener != null) {
                mAdsStateChangeListener.onAdsStateChange("REWARD_PLAY_ERROR", msg);
            }

            AdsCallbackCenter.sendMessageComm(
                    AdsCallbackCenter.MethodName.Callback.toString(),
                    "REWARD_PLAY_ERROR");
            JSONArray jsonArraythinking = new JSONArray();
            JSONObject jsonObjectthinking = new JSONObject();

            try {
                jsonObjectthinking.put("ad_type","reward");
                jsonObjectthinking.put("tech",String.valueOf(group));
                jsonObjectthinking.put("again","0");
                jsonObjectthinking.put("errorcode", "");
                jsonObjectthinking.put("scenes", thinkingscenes);
                jsonObjectthinking.put("msg", msg);
            }catch (Exception e){
                // A JSON put failure here is rethrown unchecked instead of being logged like in
                // the other callbacks.
                throw new RuntimeException(e);
            }
            jsonArraythinking.put(jsonObjectthinking);
            ThinkingManager.instance().logTaskEventWithPage("ad","content","error",false,jsonArraythinking.toString());


        }


        @Override
        public void onRewardVideoAdVerify(String flag, AdInfo adInfo,WMRewardInfo verify, String transTag,int group,String thinkingscenes) {
            log("是否下发奖励: " + verify.isReward() + " info = " +  adInfo.toString()+ " 分组 =" + group);
            JSONObject jsonObj = null;
            String networkFirm ;
            if (verify.isReward()) {
                jsonObj = new JSONObject();
                try {
                    Map<String, Object> customData = verify.getCustomData();
                    String errorMsg = "";
                    String networkPlacementId =  adInfo.getNetworkPlacementId(); // 媒体侧广告位置标识
                    int errorCode = 0;
                    // Only for network id 22 are errorCode and errorMsg read from the reward's
                    // custom data; every other network keeps code 0. Unknown ids report as "bid".
                    switch (adInfo.getNetworkId()){
                        case 22:
                            networkFirm = "pangle";
                            String optstr = adInfo.getNetWorkOptions();
                            if (!TextUtils.isEmpty(optstr)) {
                                JSONObject jObj = new JSONObject(optstr);
                                networkPlacementId = jObj.getString("adnNetworkRitId");
                            }
                            if (customData == null || customData.get("errorCode") == null) {
                                break;
                            }
                            errorCode = (int) customData.get("errorCode");
                            errorMsg = (String) customData.get("errorMsg");
                            break;
                        case 9:
                            networkFirm = "sigmob";
                            break;
                        case 13:
                            networkFirm = "pangle";
                            break;
                        case 21:
                            networkFirm = "baidu";
                            break;
                        case 19:
                            networkFirm = "ks";
                            break;
                        case 16:
                            networkFirm = "gdt";
                            break;
                        default:
                            networkFirm = "bid";
                            break;
                    }
                    // The sign covers the error code and transTag; for example code 0 and tag t
                    // give the SHA-256 of "0:t". A non-zero code is also reported on its own
                    // through onNetworkErrorCode.
                    String sign = SHAUtil.getSHA256(errorCode + ":" + transTag);
                    if (errorCode != 0){
                        onNetworkErrorCode(sign, errorCode, errorMsg);
                    }
                    double ecpm = Double.parseDouble(adInfo.geteCPM());
                    double data = CommonUtils.div(ecpm / 100);
                    Map<String, Object> options = adInfo.getOptions();
                    String token = "";
                    if (options.containsKey("token")) {
                        token =  (String) options.get("token");
                    }
                    // These puts come after every lookup. An exception before them leaves jsonObj
                    // as {}, and one during them leaves it partial; either way the completion
                    // callbacks below still run.
                    jsonObj.put("sign", sign);
                    jsonObj.put("adUnitId", networkPlacementId);
                    jsonObj.put("ecpm", String.valueOf(data));
                    jsonObj.put("networkName", networkFirm);
                    jsonObj.put("token", token);
                    jsonObj.put("scenes", thinkingscenes);
                    jsonObj.put("transId", verify.getTrans_id());

                } catch (Exception e) {
                    log("激励验证异常...getTrans_id 不存在" + e.getMessage());
                }
                log("激励验证成功..." + jsonObj.toString());
                ThinkingManager.instance().logTaskEventWithPage("ad","content","rewardcplete",true,thinkingTaskParams("",String.valueOf(group),thinkingscenes));

                if (mAdsStateChangeListener != null) {
                    mAdsStateChangeListener.onAdsStateChange("REWARD_COMPLETE", jsonObj.toString());
                }
                AdsCallbackCenter.sendMessageComm(
                        AdsCallbackCenter.MethodName.Callback.toString(),
                        "REWARD_COMPLETE");
                // The TransIdCallback message carries the full JSON, while the Callback message
                // carries only the state name.
                AdsCallbackCenter.sendMessageComm(
                        AdsCallbackCenter.MethodName.TransIdCallback.toString(),
                        jsonObj.toString());

            } else {
                // When the reward is denied, the raw custom data, eCPM, scene and transaction id
                // go to the listener as REWARD_VERIFY_FAILED.
                jsonObj = new JSONObject();
                try {
                    double ecpm = Double.parseDouble(adInfo.geteCPM());
                    double data = CommonUtils.div(ecpm / 100);
                    jsonObj.put("data", verify.getCustomData().toString());
                    jsonObj.put("ecpm", String.valueOf(data));
                    jsonObj.put("scenes", thinkingscenes);
                    jsonObj.put("transId", verify.getTrans_id());

                } catch (Exception e) {
                    Loggers.LogE("ads"," msg 215 ===== " + e.getMessage());
                }
                log("激励验证失败...." + jsonObj.toString());
                if (mAdsStateChangeListener != null) {
                    mAdsStateChangeListener.onAdsStateChange("REWARD_VERIFY_FAILED", jsonObj.toString());
                }
                AdsCallbackCenter.sendMessageComm(
                        AdsCallbackCenter.MethodName.Callback.toString(),
                        "REWARD_VERIFY_FAILED");
                 ThinkingManager.instance().logTaskEventWithPage("ad","content","rewardcplete",false,thinkingTaskParams(jsonObj.toString(),String.valueOf(group),thinkingscenes));

            }
        }

        @Override
        public void onRewardVideoClick(String flag, int group,String thinkingScenes) {
            log(flag + "激励点击..");
            ThinkingManager.instance().logClickEventWithPage("ad","content","adclick",thinkingTaskParams("",String.valueOf(group),thinkingScenes));
            if (mAdsStateChangeListener != null) {
                mAdsStateChangeListener.onAdsStateChange("REWARD_CLICK", "");
            }
            AdsCallbackCenter.sendMessageComm(
                    AdsCallbackCenter.MethodName.Callback.toString(),
                    "REWARD_CLICK");
        }
    };

    /**
     * Builds a one-element JSON array for analytics, adding each argument only when non-empty and
     * always adding ad_type. For example ("", "2", "home") gives an object with tech "2", scenes
     * "home" and ad_type "reward".
     */
    private String thinkingTaskParams(String errorCode,String tech,String scenes){
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            if (!TextUtils.isEmpty(errorCode)){
                jsonObject.put("errorcode",errorCode);
            }
            if (!TextUtils.isEmpty(tech)){
                jsonObject.put("tech",tech);
            }
            if (!TextUtils.isEmpty(scenes)){
                jsonObject.put("scenes",scenes);
            }
            jsonObject.put("ad_type","reward");
        }catch (Exception e){
            log("ThinkingTaskArgs == 扩展参数异常");
        }
        jsonArray.put(jsonObject);
        return jsonArray.toString();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only creation is tracked, so mRefAct points to the newest activity created, even after
        // it is destroyed.
        mRefAct = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
    private long lastShowTime;
    private double startRequestAdsTime;
    /**
     * Every log line carries the current stage and reference eCPM so the waterfall steps can be
     * followed.
     */
    private void log(Object msg) {
        Loggers.LogE(msg.toString() + " iRunInWhere=" + iRunInWhere + " ecpm = " + adDIPECpm);
    }



    /**
     * 提示开关
     */
    private boolean mTipSwitch;

    /**
     * 顶部提示语
     */
    private void addText(Activity activity) {
        // The span runs from index 10 up to 14, exclusive, which is the last four characters of
        // the 14-character text. The view is added to the decor view with 250 px top padding.
        if (activity != null) {
            FrameLayout contentView = (FrameLayout) activity.getWindow().getDecorView();
            View view = LayoutInflater.from(activity).inflate(R.layout.top_text_reward, null);
            String str = "观看完整视频即可获得现金红包";
            SpannableStringBuilder builder = new SpannableStringBuilder(str);
            ForegroundColorSpan foregroundSpan = new ForegroundColorSpan(Color.parseColor("#ffff00"));
            builder.setSpan(foregroundSpan, 10, 14, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
            TextView textView = view.findViewById(R.id.text1);
            textView.setText(builder);
            view.setPadding(0, 250, 0, 0);
            contentView.addView(view);
        }
    }


    /**
     * 展示价格提示窗口
     */
    private PopupWindow mRewardPopupWindow;
    /**
     * 0 means no custom image was set, and the popup uses the default price-tip drawable.
     */
    private int mIvResId = 0;

    /**
     * 设置Popup显示内容
     */
    public void setDefaultImageView(int imgId) {
        mIvResId = imgId;
    }

    /**
     * Posting to the decor view runs the popup code on the UI thread after pending view work, so
     * the window has a token before showAtLocation.
     */
    private void showPopupWindow(final Activity activity) {
        if (activity != null) {
            View decorView = activity.getWindow().getDecorView();
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    // Only one popup shows at a time; onFinish clears the field so the next show
                    // can create a new one.
                    if (mRewardPopupWindow == null) {
                        View content = LayoutInflater.from(activity).inflate(R.layout.popupwindow_reward, null);
                        if (mIvResId != 0) {
                            ((ImageView) content.findViewById(R.id.iv_video)).setImageResource(mIvResId);
                        } else {
                            ((ImageView) content.findViewById(R.id.iv_video)).setImageResource(R.drawable.reward_ad_price_tip);
                        }
                        mRewardPopupWindow = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        mRewardPopupWindow.setClippingEnabled(false);
                        // 设置动画效果
                        mRewardPopupWindow.setAnimationStyle(R.style.anim_popupWindow);
                        mRewardPopupWindow.showAtLocation(decorView, Gravity.NO_GRAVITY, 0, 0);
                        mRewardPopupWindow.setFocusable(true);
                        mRewardPopupWindow.setTouchable(false);
                        // 显示时间
                        CountDownTimer timer = new CountDownTimer(2500, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {

                            }

                            @Override
                            public void onFinish() {
                                if (mRewardPopupWindow != null) {
                                    mRewardPopupWindow.dismiss();
                                    mRewardPopupWindow = null;
                                    cancel();
                                }
                            }
                        };
                        timer.start();
                    }
                }
            });
        }
    }

    /**
     * 上报广告网络错误码
     */
    private void onNetworkErrorCode(String sign, int errorCode, String errorMsg) {
        // Sends the sign, code and message of a network reward error as one ad_sign_error
        // analytics event.
        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("adn_sign", sign);
            jsonObject.put("adn_code", errorCode);
            jsonObject.put("adn_msg", errorMsg);
        } catch (Exception e) {
            Loggers.LogE("ads"," msg ===== " + e.getMessage());
        }
        jsonArray.put(jsonObject);
        ThinkingManager.instance().logThinkingDataEventArgs("ad_sign_error", jsonArray.toString());
    }


    /**
     * 广告验证
     */
    private void showAdVerify(Map<String, String> objMap) {
        Loggers.LogE("ads"," showAdVerify ===== " + objMap.toString());
        // A new single-thread executor per call. shutdown right after execute still lets the
        // submitted task run, and then the thread ends.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // enqueue is OkHttp's asynchronous call, so the executor thread only builds
                    // and queues the request, and the callbacks run on OkHttp's threads.
                    HttpAdShowManager.getSingleInstance().getApi(objMap).enqueue(new Callback() {

                        @Override
                        public void onFailure(Call call, IOException e) {
                            Loggers.LogE("ads"," showAdVerify 验证失败" + e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            if (response.isSuccessful() && response.body() != null) {
                                try {
                                    String str = response.body().string();
                                    JSONObject jsonObject = new JSONObject(str);
                                    // Only code 6000 is logged as success; any other code or a
                                    // failed response leaves no trace beyond the failure log.
                                    if (jsonObject.getInt("code") == 6000) {
                                        Loggers.LogE("ads"," showAdVerify 验证成功");
                                    }
                                } catch (Exception e) {
                                    Loggers.LogE("ads"," showAdVerify异常  44===== " + e.getMessage());
                                }
                            }
                            // The response is closed on every onResponse path because parsing
                            // errors are caught above.
                            response.close();
                        }
                    });
                } catch (Exception e) {
                    Loggers.LogE("ads"," showAdVerify异常 ===== " + e.getMessage());
                }
            }
        });
        executor.shutdown();

    }
}
