/*
 * Acts as a lazily created singleton facade for the ads layer. Most calls go straight to the
 * AdsManager singleton. onDestroy goes to AdsControl, and setAdsDefaultLoaded passes the
 * interstitial auto-load setting to IsManager.
 */
package com.qq.control;

import android.app.Activity;
import android.view.ViewGroup;

import com.qq.ads.AdsControl;
import com.qq.ads.AdsManager;
import com.qq.ads.interstitialad.IsManager;

import java.util.Map;

public class QQSDKAds {
    private static QQSDKAds QQSDKAdsInstance;

    public static QQSDKAds instance() {
        if (QQSDKAdsInstance == null) {
            QQSDKAdsInstance = new QQSDKAds();
        }

        return QQSDKAdsInstance;
    }


    public void init(final Activity context) {
        AdsManager.instance().initAds(context);
    }

    /**
     * isUnity is passed on to AdsManager with the activity.
     */
    public void init(final Activity context, boolean isUnity) {
        AdsManager.instance().initAds(context,isUnity);
    }

    public void setWXOpenId(String openId) {
        AdsManager.instance().setWXOpenId(openId);
    }

    public void requestAdPermission(Activity context){
        AdsManager.instance().requestAdPermission(context);
    }
    public void hasIntersPage(Activity context){
    }

    public boolean hasNative(){
        return false;
    }

    public void hideNative() {

    }


    public void requestNative(Activity context, String placement, Map<String, Integer> nativeMap){

    }


    public void loadNativeAd(Activity context, String placement, String orientationCode){

    }


    public void showNativeAd(Activity context, String placement, String orientationCode){

    }
    public void showIntersPage(Activity context, String placement) {

    }


    /**
     * Both map values are cast to boolean, so a missing key or a value that is not a Boolean
     * throws. Only isInAutoLoaded is passed on, as IsManager's auto-load setting.
     */
    public void setAdsDefaultLoaded(Map<String, Object> adsLoaded) {
        boolean isRvAutoLoaded = (boolean) (adsLoaded.get("isRvAutoLoaded"));
        boolean isInAutoLoaded = (boolean) (adsLoaded.get("isInAutoLoaded"));
        IsManager.getInstance().setAdAutoLoaded(isInAutoLoaded);
    }

    /**
     * 冷启动加载默认显示开关
     */
    public void loadSplash(final Activity context, boolean isColdLoaded) {
        AdsManager.instance().loadSplash(context, isColdLoaded);
    }

    public void loadSplash(Activity context, ViewGroup splashContent) {
        AdsManager.instance().loadSplash(context, splashContent);
    }

    public void showSplash(String type) {
        AdsManager.instance().showSplash(type);
    }

    public void showBanner(Activity context, ViewGroup bannerContent) {
        AdsManager.instance().showBanner(context, bannerContent);
    }

    public void showBanner(Activity context, boolean isReload) {
        AdsManager.instance().showBanner(context,isReload);
    }

    public void hideBanner() {
        AdsManager.instance().hideBanner();
    }

    public void loadInterstitial(Activity context) {
        AdsManager.instance().loadInterstitial(context);
    }

    /**
     * Returns AdsManager's int result unchanged.
     */
    public int showInterstitial(Activity context, String placement) {
        return AdsManager.instance().showInterstitial(context,placement);
    }

    public void loadRewardVideo(Activity context) {
        AdsManager.instance().loadRewardVideo(context);
    }

    /**
     * from is passed through to AdsManager, and its int result comes back unchanged.
     */
    public int showRewardVideo(final Activity context, String from) {
        return AdsManager.instance().showRewardVideo(context,from);
    }

    /**
     * Teardown goes through AdsControl rather than AdsManager.
     */
    public void onDestroy(Activity context) {
        AdsControl.instance().onDestroy(context);
    }
}
