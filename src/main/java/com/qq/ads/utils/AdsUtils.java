/*
 * Static helpers used by the ad managers. Manifest reads go through FileUtils, and notifyState
 * sends one state to both the app listener and the Unity bridge. thinkingTaskParams builds the
 * args text that ThinkingManager parses back into event properties, and reportImpressionRevenue
 * turns a WindMill AdInfo into one revenue event on AdsManager.
 */
package com.qq.ads.utils;

import android.content.Context;
import android.text.TextUtils;

import com.qq.ads.AdsCallbackCenter;
import com.qq.ads.AdsManager;
import com.qq.tools.CommonUtils;
import com.qq.tools.FileUtils;
import com.qq.tools.Loggers;
import com.windmill.sdk.models.AdInfo;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ad ids and switches from the host app's manifest, and the reporting shared by the banner and
 * interstitial managers.
 */
public class AdsUtils {

    public static String readValueFromManifestString(Context context, String key) {
        return FileUtils.readValueFromManifestToString(context, key);
    }

    /**
     * A numeric meta-data value as text, e.g. android:value="123" gives "123"; "" when missing.
     */
    public static String readValueFromManifestInt(Context context, String key) {
        return FileUtils.readValueFromManifestToString(context, key);
    }

    public static boolean readValueFromManifestBoolean(Context context, String key) {
        return FileUtils.readValueFromManifestForBool(context, key);
    }

    /**
     * 0 when the value is missing or not a number.
     */
    public static float readValueFromManifestFloat(Context context, String key) {
        try {
            return Float.parseFloat(FileUtils.readValueFromManifestToString(context, key));
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    /**
     * Sends an ad state to the app's listener and to the Unity callback.
     */
    public static void notifyState(AdsManager.AdsStateChangeListener listener, String state, String msg) {
        // A null listener is skipped, but the Unity message still goes out. It carries only the
        // state; msg reaches the listener alone.
        if (listener != null) {
            listener.onAdsStateChange(state, msg);
        }
        AdsCallbackCenter.sendMessageComm(AdsCallbackCenter.MethodName.Callback.toString(), state);
    }

    /**
     * One-element JSON array text for the ad events; empty values are left out.
     */
    public static String thinkingTaskParams(String adType, String errorCode, String scenes) {
        JSONArray array = new JSONArray();
        JSONObject ob = new JSONObject();
        try {
            // Worked: ("banner", "", "") gives [{"ad_type":"banner"}]; with error "3290" and scene
            // "shop", the object also holds errorcode and scenes.
            if (!TextUtils.isEmpty(errorCode)) {
                ob.put("errorcode", errorCode);
            }
            if (!TextUtils.isEmpty(scenes)) {
                ob.put("scenes", scenes);
            }
            ob.put("ad_type", adType);
        } catch (Exception e) {
            // Only logs; the array is still returned with whatever fields were set before the
            // failure.
            Loggers.LogE("ThinkingTaskArgs == 扩展参数异常");
        }
        array.put(ob);
        return array.toString();
    }

    /**
     * Reports an impression's revenue as the splash and native managers do: the network named from
     * its id, the eCPM from cents to yuan rounded to 2 decimals, revenue = eCPM / 1000.
     */
    public static void reportImpressionRevenue(AdInfo adInfo, String aggregatedId, String adType, String scenes) {
        if (adInfo == null) {
            return;
        }
        try {
            String networkName;
            // The network's own placement id is used by default, and only case 22 may replace it.
            String networkPlacementId = adInfo.getNetworkPlacementId();
            switch (adInfo.getNetworkId()) {
                case 9:
                    networkName = "sigmob";
                    break;
                case 13:
                    networkName = "pangle";
                    break;
                case 16:
                    networkName = "gdt";
                    break;
                case 19:
                    networkName = "ks";
                    break;
                case 21:
                    networkName = "baidu";
                    break;
                case 22:
                    networkName = "pangle";
                    // For case 22, the placement id is read from the adnNetworkRitId field of the
                    // network options JSON. If that field is missing, getString throws and the
                    // catch below skips the whole report.
                    if (!TextUtils.isEmpty(adInfo.getNetWorkOptions())) {
                        networkPlacementId = new JSONObject(adInfo.getNetWorkOptions()).getString("adnNetworkRitId");
                    }
                    break;
                default:
                    networkName = "other";
                    break;
            }
            // Worked: an eCPM of "1234" cents gives 12.34 yuan, and revenue is then 12.34 / 1000 =
            // 0.01234. A non-numeric eCPM throws here and is caught.
            double ecpm = Double.parseDouble(adInfo.geteCPM()) / 100;
            double divEcpm = CommonUtils.div(ecpm);
            // Both the rounded and the unrounded eCPM are passed along with the per-impression
            // revenue.
            AdsManager.instance().ThinkingTaskEvent(networkName, networkPlacementId, aggregatedId, adType,
                    adInfo.getPlacementId(), divEcpm / 1000, scenes, "", divEcpm, ecpm, "");
        } catch (Exception e) {
            Loggers.LogE(adType + " 收益上报异常..." + e.getMessage());
        }
    }
}
