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
        assertEquals(CommonConstants.ABNums.noinit, ABTest.instance().getAB("waterfallloop"));

        AdsCallbackCenter.setUnity(true);
        try {
            List<String> callbacks = new java.util.concurrent.CopyOnWriteArrayList<>();
            AdsManager.instance().setAdsStateChangeListener((name, msg) -> callbacks.add(name));
            sdk.init(activity);
            TestHost.until(() -> callbacks.contains("INIT_SUCCEED"));
            List<String> unity = TestHost.logs("UnityPlayer");
            assertEquals("QQSDKCallback.Callback: INIT_ADS", unity.get(0));
            assertTrue(unity.contains("QQSDKCallback.Callback: INIT_SUCCEED"));
            assertTrue(TestHost.events("adresult").get(0).optBoolean("result"));
            assertFalse(TestHost.events("INIT_ADS").isEmpty());

            sdk.showSplash("launch");
            assertEquals(3302, TestHost.events("ready", "splash").get(1).optInt("code"));
        } finally {
            AdsCallbackCenter.setUnity(false);
        }
    }
}
