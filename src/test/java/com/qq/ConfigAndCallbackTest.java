/*
 * Checks three things. The bundled SDK config asset is read into ConfigurationList.
 * sendMessageComm reaches the UnityPlayer log only in Unity mode. A task event carries its page
 * fields and JSON arguments as event properties.
 */
package com.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qq.ads.AdsCallbackCenter;
import com.qq.analytics.ThinkingManager;
import com.qq.control.ConfigurationList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigAndCallbackTest {

    @Test
    public void sdkConfigIsReadAndOnlyUnityModeSendsToUnity() {
        assertTrue(ConfigurationList.readConfigJsonAssets());
        assertEquals("android", ConfigurationList.getJsonRootBean().getPlatform());
        assertTrue(ConfigurationList.getJsonRootBean().getAds().getIsEnable());
        assertEquals("Sigmob", ConfigurationList.getJsonRootBean().getAds().getList().get(0).getType());

        // With Unity mode off the message is dropped, so the UnityPlayer log stays empty.
        AdsCallbackCenter.sendMessageComm("Callback", "REWARD_LOADED");
        assertTrue(TestHost.logs("UnityPlayer").isEmpty());
        AdsCallbackCenter.setUnity(true);
        try {
            AdsCallbackCenter.sendMessageComm("Callback", "REWARD_LOADED");
            assertEquals(List.of("QQSDKCallback.Callback: REWARD_LOADED"), TestHost.logs("UnityPlayer"));
        } finally {
            AdsCallbackCenter.setUnity(false);
        }
    }

    @Test
    public void taskEventCarriesPageFieldsAndArgs() throws Exception {
        ThinkingManager.instance().logTaskEventWithPage("ad", "content", "request", true,
                "[{\"ad_type\":\"reward\",\"tech\":\"0\"}]");
        JSONObject event = TestHost.events("request").get(0);
        assertEquals("ad", event.getString("page"));
        assertEquals("content", event.getString("content"));
        assertTrue(event.getBoolean("result"));
        assertEquals("reward", event.getString("ad_type"));
        assertEquals("0", event.getString("tech"));
        // A freshly constructed ThinkingManager gives the same distinct id as the singleton.
        assertEquals(ThinkingManager.instance().getDistinctId(), new ThinkingManager().getDistinctId());
    }
}
