/*
 * Checks that, before init, QQSDKAds refuses shows and splash with its not-initialised codes, and
 * that init then completes when no TestHost backend has been started. The test drives the shared
 * singletons QQSDKAds, AdsManager and ABTest. It reads back what the SDK did through TestHost's
 * views of the UnityPlayer, ThinkingAnalytics and WindMillAd log tags. Unity mode is on only for
 * the init half and is switched off in finally, because the flag is static and later tests expect
 * it off.
 */
package com.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.qq.ads.AdsCallbackCenter;
import com.qq.ads.AdsManager;
import com.qq.control.ABTest;
import com.qq.control.QQSDKAds;
import com.qq.tools.CommonConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs in a JVM of its own (see the pom), so the SDK starts uninitialised here.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsInitTest {

    @Test
    public void notInitialisedCodesThenInitFallsBackWithoutBackend() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        QQSDKAds sdk = QQSDKAds.instance();
        assertEquals(3201, sdk.showInterstitial(activity, "level_end"));
        assertEquals(3101, sdk.showRewardVideo(activity, "shop"));
        sdk.showSplash("launch");
        assertEquals(3301, TestHost.events("ready", "splash").get(0).optInt("code"));
        // Before init the AB test has no group yet, so getAB answers the noinit value.
        assertEquals(CommonConstants.ABNums.noinit, ABTest.instance().getAB("waterfallloop"));

        AdsCallbackCenter.setUnity(true);
        try {
            List<String> callbacks = new CopyOnWriteArrayList<>();
            AdsManager.instance().setAdsStateChangeListener((name, msg) -> callbacks.add(name));
            // These ids must reappear, each paired with a network number, in the
            // setInitNetworkConfig log checked below.
            AdsManager.instance().setADNAppId("tt1", "gdt1", "ks1", "bd1");
            AdsManager.instance().setSegmentConfig("level", "high");
            sdk.init(activity);
            TestHost.until(() -> callbacks.contains("INIT_SUCCEED"));
            List<String> unity = TestHost.logs("UnityPlayer");
            assertEquals("QQSDKCallback.Callback: INIT_ADS", unity.get(0));
            assertTrue(unity.contains("QQSDKCallback.Callback: INIT_SUCCEED"));
            assertTrue(TestHost.events("adresult").get(0).optBoolean("result"));
            assertFalse(TestHost.events("INIT_ADS").isEmpty());
            List<String> windMill = TestHost.logs("WindMillAd");
            assertTrue(windMill.contains("setInitNetworkConfig [16:gdt1, 13:tt1, 19:ks1, 21:bd1]"));
            assertTrue(windMill.contains("initCustomMap {level=high}"));
            assertTrue(windMill.contains("startWithAppId 100001"));

            // Once init has succeeded, the same splash request reports ready code 3302 instead of
            // the 3301 it gave before init.
            sdk.showSplash("launch");
            assertEquals(3302, TestHost.events("ready", "splash").get(1).optInt("code"));
        } finally {
            AdsCallbackCenter.setUnity(false);
        }
    }
}
