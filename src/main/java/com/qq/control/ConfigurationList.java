/*
 * Holds SDK configuration in static fields. readConfigJsonAssets loads the raw resource sdk_config
 * into jsonRootBean with Gson and turns on Unity mode in AdsCallbackCenter based on the platform
 * field. getOnLineConfig parses an embedded JSON string into ads, copies its enable flag, then
 * merges its entries into slot 0 of jsonRootBean's ad list, either replacing that slot or
 * overwriting its non-empty fields through checkDatas.
 */
package com.qq.control;

import android.content.res.Resources;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.qq.ads.AdsCallbackCenter;
import com.qq.ads.R;
import com.qq.control.bean.Ads;
import com.qq.control.bean.AdsList;
import com.qq.control.bean.JsonRootBean;
import com.qq.tools.Loggers;
import com.qq.tools.ToolsUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class ConfigurationList {
    private static final String TAG = "ConfigurationList";
    /**
     * Static and shared; readConfigJsonAssets replaces it on success.
     */
    public static JsonRootBean jsonRootBean = new JsonRootBean();
    public static Ads ads = new Ads();

    public static JsonRootBean getJsonRootBean() {
        return jsonRootBean;
    }

    public static void setJsonRootBean(JsonRootBean jsonRootBean) {
        ConfigurationList.jsonRootBean = jsonRootBean;
    }

    /**
     * Lines are joined with no separator. An IOException is printed and the partial text is kept.
     * Empty text returns false and leaves jsonRootBean unchanged.
     */
    public static boolean readConfigJsonAssets() {
        Resources resources = ToolsUtil.getApplication().getResources();
        InputStream inputStream = resources.openRawResource(R.raw.sdk_config);
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        String json = "";
        try (reader) {
            while ((line = reader.readLine()) != null) {
                json += line;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(json)) {
            return false;
        }
        setJsonRootBean(new Gson().fromJson(json, JsonRootBean.class));
        // The lower-cased platform is compared with "unity"; only a match sets the Unity flag.
        if (getJsonRootBean().getPlatform().toLowerCase(Locale.ROOT).equals("unity")){
            AdsCallbackCenter.setUnity(true);
        }
        Loggers.LogE(TAG,jsonRootBean.toString());
        return true;
    }

    public static Ads getAds() {
        return ads;
    }

    public static void setAds(Ads ads) {
        ConfigurationList.ads = ads;
    }

    /**
     *
     * 目前是模拟在线配置list
     */
    private static void getOnLineConfig() {
        setAds(new Gson().fromJson("{\"ads\":{\"isEnable\":true,\"list\":[{\"type\":\"Sigmob\",\"region\":\"\"},{\"type\":\"Topon\",\"appKey\":\"YOUR_TOPON_APP_KEY\",\"bannerId\":\"3\",\"splashId\":\"5\",\"interId\":\"2\",\"rewardId\":\"1\",\"nativeId\":\"4\",\"region\":\"zh,tw,cn,us,jp\"}]}}", Ads.class));
        Loggers.LogE(TAG, ads.toString());
        //得到系统国家
        String systemCountry = ToolsUtil.getSystemCountry();
        //无论哪种策略，以是否启用为准
        getJsonRootBean().getAds().setIsEnable(getAds().getIsEnable());
        //国家标识
        for (int i = 0; i < getAds().getList().size(); i++) {
            // Region matching is a substring test, so region "zh,tw,cn,us,jp" matches system
            // country "us". Entries are handled in order, so a later entry can overwrite slot 0
            // again.
            if (!TextUtils.isEmpty(getAds().getList().get(i).getRegion()) && getAds().getList().get(i).getRegion().contains(systemCountry)) {
                getJsonRootBean().getAds().getList().remove(0);
                getJsonRootBean().getAds().getList().add(0, getAds().getList().get(i));
            } else {
                checkDatas(getAds().getList().get(i));
            }
        }
    }


    /**
     * Copies only non-empty fields, so a blank online value keeps the local one. The local ad list
     * must already contain at least one entry.
     */
    private static void checkDatas(AdsList list) {
        if (!TextUtils.isEmpty(list.getType())) {
            getJsonRootBean().getAds().getList().get(0).setType(list.getType());
        }
        if (!TextUtils.isEmpty(list.getAppKey())) {
            getJsonRootBean().getAds().getList().get(0).setAppKey(list.getAppKey());
        }
        if (!TextUtils.isEmpty(list.getBannerId())) {
            getJsonRootBean().getAds().getList().get(0).setBannerId(list.getBannerId());
        }
        if (!TextUtils.isEmpty(list.getSplashId())) {
            getJsonRootBean().getAds().getList().get(0).setSplashId(list.getSplashId());
        }
        if (!TextUtils.isEmpty(list.getInterId())) {
            getJsonRootBean().getAds().getList().get(0).setInterId(list.getInterId());
        }
        if (!TextUtils.isEmpty(list.getRewardId())) {
            getJsonRootBean().getAds().getList().get(0).setRewardId(list.getRewardId());
        }
        if (!TextUtils.isEmpty(list.getNativeId())) {
            getJsonRootBean().getAds().getList().get(0).setNativeId(list.getNativeId());
        }
        if (!TextUtils.isEmpty(list.getRegion())) {
            getJsonRootBean().getAds().getList().get(0).setRegion(list.getRegion());
        }
    }
}
