/*
 * Gives each test the host app's side of the SDK. start writes a data file from the stub backend's
 * data plus extra lines, starts SdkBackendServer on it, points AdsManager at that server and
 * records each callback. Both await and until drive the Robolectric main looper by hand, since
 * posted SDK work runs only when the looper is idled. The static helpers read the shadow log: logs
 * returns any tag's messages, and events parses the ThinkingAnalytics track lines.
 */
package com.qq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.qq.ads.AdsManager;
import com.qq.control.QQSDKAds;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.SdkBackendServer;

/**
 * The host app's part in the tests: the backend replacement on a free loopback port, an activity,
 * the SDK's callbacks as the app's listener gets them, and the analytics events as the analytics
 * SDK logged them.
 */
public final class TestHost {
    public final List<String> callbacks = new CopyOnWriteArrayList<>();
    public SdkBackendServer backend;
    public Activity activity;

    /**
     * dataLines are added to the example's backend data (a later key wins).
     */
    public static TestHost start(String... dataLines) throws IOException {
        TestHost host = new TestHost();
        // The base data path is relative, so it resolves against the working directory and tests
        // must run from the project root.
        List<String> lines = new ArrayList<>(Files.readAllLines(Paths.get("stubs/backend/backend-data.properties")));
        lines.addAll(Arrays.asList(dataLines));
        Path data = Files.createTempFile("backend", ".properties");
        Files.write(data, lines);
        // Port 0 lets the server pick a free port, and getPort then gives the chosen one for the
        // app domain.
        host.backend = SdkBackendServer.start(0, data);
        AdsManager.instance().setAppDomainName("http://127.0.0.1:" + host.backend.getPort());
        // Name and message are joined by one space, which await relies on to split them.
        AdsManager.instance().setAdsStateChangeListener((name, msg) -> host.callbacks.add(name + " " + msg));
        host.activity = Robolectric.buildActivity(Activity.class).setup().get();
        return host;
    }

    public void initAds() {
        QQSDKAds.instance().init(activity);
        await("INIT_SUCCEED");
    }

    public void stop() {
        backend.stop();
    }

    /**
     * Runs the main looper until the callback arrives, takes it off the list and returns its
     * message.
     */
    public String await(String name) {
        // Each match is removed, so every await consumes one arrival. With [REWARD_LOADED a,
        // REWARD_LOADED b], the first await returns a and the second returns b. The trailing space
        // stops REWARD from matching REWARD_LOADED.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            idle();
            for (String callback : callbacks) {
                if (callback.startsWith(name + " ")) {
                    callbacks.remove(callback);
                    return callback.substring(name.length() + 1);
                }
            }
            // Sleeping 10 ms between looper passes lets callbacks from other threads arrive; the
            // whole wait is capped at 10 s.
            sleep(10);
        }
        throw new AssertionError(name + " never arrived; callbacks: " + callbacks);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Runs the main looper until the condition holds (10 s at most).
     */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition never held");
            }
            idle();
            sleep(10);
        }
    }

    public static List<String> logs(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    /**
     * The properties of each analytics event of that name ("task" events: of that page name).
     */
    public static List<JSONObject> events(String name) {
        List<JSONObject> events = new ArrayList<>();
        for (String msg : logs("ThinkingAnalytics")) {
            try {
                if (msg.startsWith("track " + name + " ")) {
                    // For a line such as track reward {...}, the JSON starts after track and its
                    // space (6 characters), the name and one more space, hence 7 plus the name's
                    // length.
                    events.add(new JSONObject(msg.substring(7 + name.length())));
                } else if (msg.startsWith("track task ")) {
                    // 11 is the length of track task plus its space; these events match on their
                    // name property rather than the event name.
                    JSONObject props = new JSONObject(msg.substring(11));
                    if (name.equals(props.optString("name"))) {
                        events.add(props);
                    }
                }
            } catch (JSONException e) {
                // A line that matches but holds no valid JSON fails the test.
                throw new AssertionError(msg, e);
            }
        }
        return events;
    }

    /**
     * The events of that name for one ad type.
     */
    public static List<JSONObject> events(String name, String adType) {
        List<JSONObject> events = events(name);
        // Events without an ad_type are dropped as well.
        events.removeIf(event -> !adType.equals(event.optString("ad_type")));
        return events;
    }

    /**
     * A private field's value, for what only the ad SDK could hand in (its listeners).
     */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        // getDeclaredField looks only at the object's own class, so a field declared in a
        // superclass is not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Sets a meta-data value of the host app's manifest.
     */
    public static void meta(String key, String value) {
        Application app = RuntimeEnvironment.getApplication();
        // Writes into Robolectric's package info for the app, so later reads of the manifest
        // meta-data see the value.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString(key, value);
    }
}
