/*
 * Exercises the attribution side of the SDK through the Analytics singleton: AppsFlyer conversion
 * results, the backend attribution report, OAID fetching and AppsFlyer event parsing. Each test
 * starts an SDK call, then idles the main looper, through TestHost.until or the shadow looper, so
 * that posted callbacks run. It then checks the listener, the UnityPlayer log and the
 * ThinkingAnalytics events. Unity mode and the stub hooks setConversionData and
 * OaidService.holdBack are static, so each test resets them in finally.
 */
package com.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.msa.oaid.OaidService;
import com.qq.ads.AdsCallbackCenter;
import com.qq.analytics.AnalyticsUtils;
import com.qq.analytics.ThinkingManager;
import com.qq.attribution.Analytics;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class AttributionTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void conversionResultReachesTheListenerAndAfresultIsSentOncePerInstall() throws Exception {
        List<String> results = new CopyOnWriteArrayList<>();
        Analytics.instance().setAFNetworkListener(results::add);
        AdsCallbackCenter.setUnity(true);
        try {
            // The AppsFlyerLib stub answers a non-empty key on the main looper with organic data,
            // so no result exists until the looper has been idled.
            Analytics.instance().initAttribution(app, "afkey");
            TestHost.until(() -> TestHost.logs("UnityPlayer").size() == 1);
            assertEquals("organic", new JSONObject(results.get(0)).getString("att_network"));
            assertEquals("QQSDKCallback.AttributionObject: " + results.get(0), TestHost.logs("UnityPlayer").get(0));
            assertFalse(TestHost.events("INIT_AF").isEmpty());
            String afId = AppsFlyerLib.getInstance().getAppsFlyerUID(app);
            assertTrue(TestHost.logs("ThinkingAnalytics").contains("user_set {\"af_id\":\"" + afId + "\"}"));
            assertTrue(TestHost.events("afresult").get(0).getBoolean("result"));
            assertTrue(Analytics.instance().getAfConversionData().contains("\"af_status\":\"Organic\""));

            // A second init with non-organic data: the campaign and its id are expected joined as
            // spring(42) in att_campaign.
            AppsFlyerLib.getInstance().setConversionData(Map.of("af_status", "Non-organic", "media_source", "ads",
                    "campaign", "spring", "campaign_id", "42"));
            Analytics.instance().initAttribution(app, "afkey");
            TestHost.until(() -> results.size() == 2);
            JSONObject paid = new JSONObject(results.get(1));
            assertEquals("ads", paid.getString("att_network"));
            assertEquals("spring(42)", paid.getString("att_campaign"));
            // The stub marks this second start with is_first_launch false, and afresult stays at
            // one event, so it is sent once per install rather than once per result.
            assertEquals(1, TestHost.events("afresult").size());
        } finally {
            AdsCallbackCenter.setUnity(false);
            AppsFlyerLib.getInstance().setConversionData(null);
        }
    }

    @Test
    public void startAttributionReportsThisInstallToTheBackend() throws Exception {
        // Only this test starts a backend, because the attribution report reaches the server only
        // through the app domain that TestHost.start sets.
        TestHost host = TestHost.start();
        try {
            Analytics.instance().initAttribution(app, "afkey");
            Analytics.instance().startAttribution();
            TestHost.until(() -> !TestHost.events("dkresult").isEmpty());
            assertTrue(TestHost.events("dkresult").get(0).getBoolean("result"));
            Map<String, String> report = host.backend.getAttributionReports().get(0);
            assertEquals(ThinkingManager.instance().getDistinctId(), report.get("distinct_id"));
            assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(app), report.get("af_id"));
            // pv carries the host package; the backend records a report only if its pv has a
            // status entry in the data.
            assertEquals("com.qq.example", report.get("pv"));
        } finally {
            host.stop();
        }
    }

    @Test
    public void oaidIsFetchedAndStoredThenTakenFromStore() {
        AdsCallbackCenter.setUnity(true);
        try {
            Analytics.instance().initOaId();
            TestHost.until(() -> !AnalyticsUtils.getUserOaId().isEmpty());
            assertEquals(AnalyticsUtils.getUserOaId(), ThinkingManager.instance().getOaId());
            assertEquals(0, TestHost.events("oaid_result").get(0).optInt("code"));
            // The second call finds the stored OAID and does not fetch again; as the expected list
            // shows, it adds a second UnityPlayer message after the code 0 from the first.
            Analytics.instance().initOaId();
            assertEquals(List.of("QQSDKCallback.OaIdCallback: 0", "QQSDKCallback.OaIdCallback: oaId已获取到"),
                    TestHost.logs("UnityPlayer"));
        } finally {
            AdsCallbackCenter.setUnity(false);
        }
    }

    @Test
    public void oaidTimesOutAfterFiveSilentSeconds() {
        // holdBack keeps the OAID service silent, so only the timeout can end the request.
        OaidService.holdBack(true);
        try {
            Analytics.instance().initOaId();
            // Idling 4900 ms and then 100 ms more shows that the timeout fires at 5000 ms, not
            // before, with code 900.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
            assertTrue(TestHost.events("oaid_result").isEmpty());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(900, TestHost.events("oaid_result").get(0).optInt("code"));
        } finally {
            OaidService.holdBack(false);
        }
    }

    @Test
    public void appsFlyerEventsCarryTheParsedValues() throws Exception {
        // The values string is in Map.toString form with nested maps; the stub logs the parsed
        // map, which prints back the same text.
        Analytics.instance().logAppFlyerEvent("purchase", "{a=1, b={x=2}}");
        assertEquals("logEvent purchase {a=1, b={x=2}}", TestHost.logs("AppsFlyerLib").get(0));
        // getValue turns a nested {x=1} into a map of its own and keeps the numbers as strings.
        Map<String, Object> nestedFirst = Analytics.getValue("{a={x=1}, b=2}");
        assertEquals(Map.of("x", "1"), nestedFirst.get("a"));
        assertEquals("2", nestedFirst.get("b"));
        // The literal text null gives null and does not throw.
        assertNull(Analytics.instance().convertJsonStringToJsonObject("null"));
        assertEquals(1, Analytics.instance().convertJsonStringToJsonObject("{\"k\":1}").getInt("k"));
    }
}
