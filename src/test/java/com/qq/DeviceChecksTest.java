/*
 * Checks two device-dependent paths of the SDK. The first is the runtime request for the ad
 * permissions. The second is the refusal to start ads on a device with ADB enabled when the
 * backend data gives this package a restricting level. Permission state comes from the Robolectric
 * shadow application and the ADB flag from Settings.Global. Results are read from the shadow
 * activity and from the ThinkingAnalytics events.
 */
package com.qq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.provider.Settings;

import com.qq.ads.AdsManager;
import com.qq.control.QQSDKAds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DeviceChecksTest {
    private static final String[] AD_PERMISSIONS = {Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION};

    @Test
    public void adPermissionsAreRequestedOnlyWhileOneIsMissing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the phone-state permission is left missing, yet the request still lists all three,
        // in AD_PERMISSIONS order, with code 2023.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AD_PERMISSIONS[1], AD_PERMISSIONS[2]);
        QQSDKAds.instance().requestAdPermission(activity);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(2023, request.requestCode);
        assertArrayEquals(AD_PERMISSIONS, request.requestedPermissions);

        Activity granted = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AD_PERMISSIONS);
        QQSDKAds.instance().requestAdPermission(granted);
        // With every permission granted, no request is made at all.
        assertNull(shadowOf(granted).getLastRequestedPermission());

        AdsManager.instance().onPermissionIsGranted(true, "granted");
        JSONObject result = TestHost.events("permission_result").get(0);
        assertEquals("1", result.getString("status"));
        assertEquals("granted", result.getString("result"));
    }

    @Test
    public void riskyDeviceGetsNoAdsWhenTheBackendRestricts() throws Exception {
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.ADB_ENABLED, 1);
        // The appended levelValue=1 overrides the base data, so the ad config answers this package
        // with level 1.
        TestHost host = TestHost.start("com.qq.example.levelValue=1");
        try {
            host.initAds();
            JSONObject adresult = TestHost.events("adresult").get(0);
            assertFalse(adresult.getBoolean("result"));
            assertEquals("当前用户是风险用户,不初始化广告", adresult.getString("msg"));
            assertFalse(String.join("\n", TestHost.logs("WindMillAd")).contains("startWithAppId"));
            // Exactly one ThinkingAnalytics message reports adb_status 1, which comes from the ADB
            // setting made above.
            assertEquals(1, TestHost.logs("ThinkingAnalytics").stream()
                    .filter(msg -> msg.contains("\"adb_status\":\"1\"")).count());
        } finally {
            host.stop();
        }
    }
}
