/*
 * Plays rewarded video ads end to end against the local backend. Each test starts a TestHost,
 * initialises the ads and awaits the listener callbacks in their order: REWARD_LOADED,
 * REWARD_OPEN, REWARD_COMPLETE, REWARD_CLOSE. Some tests reach into RvManager's private slot list
 * by reflection, to change a price or to call the ad's own listener directly. The backend is
 * stopped after every test so that each one gets a fresh port.
 */
package com.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import com.qq.ads.AdsManager;
import com.qq.ads.R;
import com.qq.ads.rewarded.RvInstance;
import com.qq.ads.rewarded.RvManager;
import com.qq.ads.rewarded.SHAUtil;
import com.qq.control.ABTest;
import com.qq.control.QQSDKAds;
import com.windmill.sdk.reward.WMRewardAdListener;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoTest {
    private TestHost host;
    private final QQSDKAds sdk = QQSDKAds.instance();

    @Before
    public void start() throws Exception {
        host = TestHost.start();
        // shows less than a second apart are refused (3199)
        TestHost.sleep(1100);
    }

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void rewardPlaysThroughWithTheSavedOpenIdAndIsVerified() throws Exception {
        sdk.setWXOpenId("wx-open-1");
        // Clearing the open id on AdsManager leaves only the one saved through setWXOpenId for the
        // reward sign to use.
        AdsManager.instance().mWXOpenId = null;
        host.initAds();
        host.await("REWARD_LOADED");
        assertEquals(1, sdk.showRewardVideo(host.activity, "shop"));
        // The first show returns 1, and an immediate second one falls inside the one-second gap.
        assertEquals(3199, sdk.showRewardVideo(host.activity, "shop"));
        host.await("REWARD_OPEN");
        JSONObject reward = new JSONObject(host.await("REWARD_COMPLETE"));
        // The expected sign is the SHA-256 of the text 0:wx-open-1.
        assertEquals(SHAUtil.getSHA256("0:wx-open-1"), reward.getString("sign"));
        assertEquals("18.5", reward.getString("ecpm"));
        assertEquals("shop", reward.getString("scenes"));
        assertFalse(reward.getString("transId").isEmpty());
        host.await("REWARD_CLOSE");
        assertEquals("reward", new JSONObject(host.await("LTV_IMPRESSION_DATA")).getString("adtype"));
        TestHost.until(() -> String.join("\n", TestHost.logs("ads")).contains("showAdVerify 验证成功"));
    }

    @Test
    public void aReadySlotPricedZeroIsShown() throws Exception {
        host.initAds();
        host.await("REWARD_LOADED");
        Field slots = RvManager.class.getDeclaredField("mRvInstanceList");
        slots.setAccessible(true);
        for (RvInstance slot : (List<RvInstance>) slots.get(RvManager.getInstance())) {
            // Every slot is priced 0, to show that a zero eCPM does not stop a loaded ad from
            // being shown.
            slot.mECpm = 0;
        }
        assertEquals(1, sdk.showRewardVideo(host.activity, "shop"));
        host.await("REWARD_OPEN");
    }

    @Test
    public void aPlayStartWithoutAdInfoStillOpens() throws Exception {
        host.initAds();
        host.await("REWARD_LOADED");
        List<RvInstance> slots = (List<RvInstance>) TestHost.field(RvManager.getInstance(), "mRvInstanceList");
        Object ad = TestHost.field(slots.get(0), "mRewardAd");
        ((WMRewardAdListener) TestHost.field(ad, "mListener")).onVideoAdPlayStart(null);
        host.await("REWARD_OPEN");
    }

    @Test
    public void groupBOfTheWaterfallExperimentPollsForBetterAds() {
        ABTest.instance().initAB();
        TestHost.until(() -> !TestHost.events("abresult").isEmpty());
        ABTest.instance().setAB();
        host.initAds();
        host.await("REWARD_LOADED");
        host.await("REWARD_LOADED");
        int requests = TestHost.events("request", "reward").size();
        // In this experiment group, idling the main looper for 5 s yields exactly one more reward
        // request and a third REWARD_LOADED.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        host.await("REWARD_LOADED");
        assertEquals(requests + 1, TestHost.events("request", "reward").size());
    }

    @Test
    public void tipsDrawOnTheLatestActivityWhenSwitchedOn() {
        // tt_tip_switch is put into the host manifest's meta-data before init runs.
        TestHost.meta("tt_tip_switch", "true");
        host.initAds();
        // This activity is created after host.activity, and the tip must appear on this latest
        // one, not on the activity the ad was shown from.
        Activity latest = Robolectric.buildActivity(Activity.class).setup().get();
        host.await("REWARD_LOADED");
        assertEquals(1, sdk.showRewardVideo(host.activity, "shop"));
        host.await("REWARD_CLOSE");
        TestHost.idle();
        TextView tip = latest.getWindow().getDecorView().findViewById(R.id.text1);
        assertTrue(tip.getText().toString().startsWith("观看完整视频"));
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }
}
