/*
 * Robolectric tests that serve AB configs through TestHost, run the real fetch and grouping path,
 * and check the group each experiment ends in. serveAndGroup follows the order the code needs:
 * initAB starts the fetch, the test waits for the abresult event that marks the fetch as finished,
 * and then setAB parses the saved config and assigns groups. ABTest.mABNumbers is a static
 * in-memory map, so it is cleared before every test.
 */
package com.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qq.control.ABTest;
import com.qq.tools.CommPrefersUtils;
import com.qq.tools.CommonConstants.ABNums;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The grouping rules, with AB configs served by the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class AbTestTest {

    @Before
    public void forgetGroups() {
        // Without this clear, groups left by an earlier test would answer getAB before grouping
        // runs.
        ABTest.mABNumbers.clear();
    }

    /**
     * An experiment open to everyone in group a (weights "100"), with fields "key", "value", ...
     * changed.
     */
    private static JSONObject experiment(String name, Object... fields) throws Exception {
        // The defaults make every condition pass: empty country, version, channel and dates, open
        // 1, newUser 0, and weights "100", which give group a unless a test overrides a field.
        JSONObject ex = new JSONObject().put("exName", name).put("countryCode", "").put("countryCompareType", "")
                .put("open", 1).put("newUser", 0).put("ver", "").put("verComparator", "").put("channel", "")
                .put("sTime", "").put("eTime", "").put("recover", 0).put("arg", "100").put("groupName", "")
                .put("groupArg", "").put("random", 3);
        for (int i = 0; i < fields.length; i += 2) {
            // Fields come in key, value pairs, and a later put replaces the default. An odd count
            // throws ArrayIndexOutOfBoundsException.
            ex.put((String) fields[i], fields[i + 1]);
        }
        return ex;
    }

    /**
     * Serves the experiments, fetches them with initAB and groups with setAB.
     */
    private static void serveAndGroup(JSONObject... experiments) throws Exception {
        // The config is served as {"abTest":[...]}, the shape that TestConfigBean reads.
        TestHost host = TestHost.start("com.qq.example.abtest=" + new JSONObject().put("abTest", new JSONArray(List.of(experiments))));
        try {
            ABTest.instance().initAB();
            // The fetch finishes asynchronously, so calling setAB before abresult arrives would
            // find no saved config, or an older one.
            TestHost.until(() -> !TestHost.events("abresult").isEmpty());
            ABTest.instance().setAB();
        } finally {
            // stop runs in finally, so a failed fetch does not leave the host running into the
            // next test.
            host.stop();
        }
    }

    private static void assertGroup(ABNums group, String... experiments) {
        for (String name : experiments) {
            assertEquals(name, group, ABTest.instance().getAB(name));
        }
    }

    @Test
    public void eachConditionOpensOrClosesItsExperiment() throws Exception {
        // Marks these two as noset before any config exists. The assertions below show that this
        // exit survives grouping, even with recover 1 and a saved "a".
        ABTest.instance().changeAbResultNoset("exited");
        ABTest.instance().changeAbResultNoset("exited_recovered");
        // Saved groups as if left by an earlier run. recover decides whether each one is kept or
        // regrouped.
        CommPrefersUtils.putString("exited_recovered", "a");
        CommPrefersUtils.putString("recovered", "a");
        CommPrefersUtils.putString("kept", "a");
        serveAndGroup(experiment("open_all", "arg", "0,100"),
                experiment("country_eq", "countryCompareType", "EQ", "countryCode", ",cn,us,"),
                experiment("country_ne", "countryCompareType", "NE", "countryCode", ",us,"),
                experiment("closed", "open", 0),
                experiment("new_users", "newUser", 1),
                experiment("ver_greater", "ver", "1.0.0", "verComparator", "greater"),
                experiment("ver_le", "ver", "1.0.0", "verComparator", "le"),
                experiment("channel_other", "channel", "other"),
                experiment("channel_ok", "channel", "example"),
                experiment("ended", "eTime", "2020-01-01"),
                experiment("running", "sTime", "2020-01-01", "eTime", "2999-12-31"),
                experiment("exited"),
                experiment("exited_recovered", "recover", 1),
                experiment("grouped", "groupName", "g", "groupArg", "0-100", "arg", "0,100"),
                experiment("recovered", "recover", 1, "arg", "0,100"),
                experiment("kept", "arg", "0,100"));

        // Every condition passes for the test device: its country is in ",cn,us,", it counts as a
        // new user, its version is at most 1.0.0, and its channel meta-data is "example". running
        // spans today. kept has recover 0, so its saved a wins over the weights "0,100".
        assertGroup(ABNums.a, "country_eq", "new_users", "ver_le", "channel_ok", "running", "kept");
        // Weights "0,100" put everyone in b. open_all gets b directly, grouped gets it inside its
        // group range "0-100", and recovered gets it because recover 1 drops its saved a.
        assertGroup(ABNums.b, "open_all", "grouped", "recovered");
        // country_ne fails because the device country is us. closed has open 0, ver_greater needs
        // a version above 1.0.0, channel_other and ended fail their own condition, the two exits
        // stay noset, and unknown is absent from the config.
        assertGroup(ABNums.noset, "country_ne", "closed", "ver_greater", "channel_other", "ended", "exited",
                "exited_recovered", "unknown");
        // The exit is saved as the text "noset", replacing the "a" written above for
        // exited_recovered.
        assertEquals("noset", CommPrefersUtils.getStringByKey("exited"));
        assertEquals("noset", CommPrefersUtils.getStringByKey("exited_recovered"));

        // Keeps only the ThinkingAnalytics log messages that carry ab_ user properties.
        List<String> abProperties = TestHost.logs("ThinkingAnalytics").stream()
                .filter(msg -> msg.contains("\"ab_")).collect(Collectors.toList());
        // All properties go out in a single message. It holds the regrouped b values, while the
        // exit and kept's reused saved group are absent.
        assertEquals(1, abProperties.size());
        assertTrue(abProperties.get(0).contains("\"ab_open_all\":\"b\""));
        assertTrue(abProperties.get(0).contains("\"ab_recovered\":\"b\""));
        assertFalse(abProperties.get(0).contains("ab_exited"));
        assertFalse(abProperties.get(0).contains("ab_kept"));

        ABTest.mABNumbers.clear();
        // With memory cleared, a new ABTest still answers b, so getAB falls back to the group
        // saved in preferences.
        assertEquals(ABNums.b, new ABTest().getAB("open_all"));
    }

    @Test
    public void bucketIsStableAndDebugRuleIdOverridesIt() throws Exception {
        // recover 1 regroups on every setAB, so the repeated call below checks that the bucket
        // itself is stable rather than a saved value.
        serveAndGroup(experiment("split", "arg", "50,50", "recover", 1));
        ABNums first = ABTest.instance().getAB("split");
        ABTest.instance().setAB();
        assertEquals(first, ABTest.instance().getAB("split"));
        try {
            // With weights "50,50", a forced rule id of 10 falls in a's share, and 60 falls in b's
            // share.
            ABTest.instance().setRuleId(10);
            ABTest.instance().setAB();
            assertGroup(ABNums.a, "split");
            ABTest.instance().setRuleId(60);
            ABTest.instance().setAB();
            assertGroup(ABNums.b, "split");
        } finally {
            // Runs whether or not the assertions pass, so the forced rule ids above are replaced
            // before later tests.
            ABTest.instance().setRuleId(999);
        }
    }
}
