/*
 * Turns the SDK's event calls into ThinkingData track calls and user-property updates. Event args
 * arrive as the JSON text that AdsUtils.thinkingTaskParams builds. properties parses that text
 * back, pageProperties adds page, content and name, and the task variant adds a result flag before
 * sending. Events go out under the fixed names task, click or show. User properties go through
 * userSet, and the OAID is also cached here for getOaId. JSON errors are only logged, and the
 * event is still sent with whatever fields were set.
 */
package com.qq.analytics;

import android.text.TextUtils;

import com.qq.ads.constant.AdsState;
import com.qq.tools.Loggers;
import com.qq.tools.ToolsUtil;
import com.thinkingdata.ThinkingAnalytics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.Iterator;

/**
 * Hands the SDK's events and user properties to the ThinkingData analytics SDK.
 */
public class ThinkingManager {
    private static ThinkingManager sInstance;
    /**
     * volatile and never null, because setOaId stores "" in place of null, so getOaId needs no
     * null check.
     */
    private volatile String mOaId = "";

    public static synchronized ThinkingManager instance() {
        if (sInstance == null) {
            sInstance = new ThinkingManager();
        }
        return sInstance;
    }

    private ThinkingAnalytics sdk() {
        // Looked up from the application on every call, so this class holds no analytics instance
        // itself.
        return ThinkingAnalytics.with(ToolsUtil.getApplication());
    }

    /**
     * args is "" (or null), or JSON array text of one object whose fields become the event's
     * properties; a single object is taken too.
     */
    private JSONObject properties(String args) {
        JSONObject props = new JSONObject();
        if (TextUtils.isEmpty(args)) {
            return props;
        }
        try {
            // nextValue accepts both shapes: for an array its first object is used, and a bare
            // object is used as is. For example, [{"ad_type":"banner"}] gives ad_type=banner. An
            // empty array yields no fields, and a plain string or number fails the cast and is
            // logged.
            Object value = new JSONTokener(args).nextValue();
            JSONObject fields = value instanceof JSONArray ? ((JSONArray) value).optJSONObject(0) : (JSONObject) value;
            if (fields != null) {
                for (Iterator<String> keys = fields.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    props.put(key, fields.get(key));
                }
            }
        } catch (JSONException | ClassCastException e) {
            Loggers.LogE("event args are not JSON: " + args);
        }
        return props;
    }

    private JSONObject pageProperties(String page, String content, String name, String args) {
        JSONObject props = properties(args);
        try {
            // Added after the args, so an args field named page, content or name is overwritten by
            // these values.
            props.put("page", page);
            props.put("content", content);
            props.put("name", name);
        } catch (JSONException e) {
            Loggers.LogE("event page fields: " + e.getMessage());
        }
        return props;
    }

    public void logThinkingDataEventArgs(String eventName, String args) {
        sdk().track(eventName, properties(args));
    }

    public void logTaskEventWithPage(String page, String content, String name, boolean result, String args) {
        JSONObject props = pageProperties(page, content, name, args);
        try {
            // Worked: a banner request event sends "task" with ad_type banner, page ad, content
            // content, name request and result true.
            props.put("result", result);
        } catch (JSONException e) {
            Loggers.LogE("event result field: " + e.getMessage());
        }
        sdk().track("task", props);
    }

    public void logClickEventWithPage(String page, String content, String name, String args) {
        sdk().track("click", pageProperties(page, content, name, args));
    }

    public void logShowEventWithPage(String page, String content, String name, String args) {
        sdk().track("show", pageProperties(page, content, name, args));
    }

    public void setUserProperty(JSONObject properties, boolean once) {
        sdk().userSet(properties, once);
    }

    private void setUserProperty(String... keyValues) {
        JSONObject props = new JSONObject();
        try {
            // Arguments alternate key then value, so the loop steps by two.
            for (int i = 0; i < keyValues.length; i += 2) {
                props.put(keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            Loggers.LogE("user property: " + e.getMessage());
        }
        setUserProperty(props, false);
    }

    /**
     * The risk-control results, each "1" or "0".
     */
    public void setCheatUserProperty(String adb, String hook, String root, String emulator) {
        setUserProperty("adb_status", adb, "hook_status", hook, "root_status", root, "emulator_status", emulator);
    }

    public String getDistinctId() {
        return sdk().getDistinctId();
    }

    public String getOaId() {
        return mOaId;
    }

    public void setOaId(String oaId) {
        mOaId = oaId == null ? "" : oaId;
        // The cached value and the user property always match, and both are "" when null was
        // passed.
        setUserProperty(AdsState.THINKING_USER_OAID, mOaId);
    }

    public void setAfId(String afId) {
        setUserProperty("af_id", afId);
    }

    public void setAttributionType(String type) {
        setUserProperty("attribution_type", type);
    }

    public void updateTrackerNetwork(String network, String campaign, String adgroup, String creative, String tracker, String label) {
        setUserProperty("network", network, "campaign", campaign, "adgroup", adgroup, "creative", creative,
                "tracker", tracker, "label", label);
    }
}
