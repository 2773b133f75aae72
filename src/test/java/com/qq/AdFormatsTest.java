/*
 * Robolectric tests that drive each ad format through QQSDKAds, AdsManager and the native managers
 * against TestHost, then check callbacks, analytics events and the views left in the activity.
 * Every test starts a fresh host and initializes ads in @Before, and stops the host in @After.
 * Callbacks are awaited by name with host.await, and TestHost.idle runs pending main-looper work
 * before any view state is checked.
 */
package com.qq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.qq.ads.AdsManager;
import com.qq.ads.NativeManager;
import com.qq.ads.NativeManager2;
import com.qq.ads.R;
import com.qq.control.QQSDKAds;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.banner.WMBannerView;
import com.windmill.sdk.natives.WMNativeAdData;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AdFormatsTest {
    private TestHost host;
    private final QQSDKAds sdk = QQSDKAds.instance();

    @Before
    public void initAds() throws Exception {
        host = TestHost.start();
        host.initAds();
    }

    @After
    public void stop() {
        host.stop();
    }

    private int lastSplashCode() {
        // Code of the newest splash ready event. It throws an index exception when no such event
        // has been logged.
        List<JSONObject> ready = TestHost.events("ready", "splash");
        return ready.get(ready.size() - 1).optInt("code");
    }

    private static int countBanners(View view) {
        // Counts banner views recursively, including the root itself, so the result is 0 only when
        // no banner remains anywhere in the tree.
        int count = view instanceof WMBannerView ? 1 : 0;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                count += countBanners(((ViewGroup) view).getChildAt(i));
            }
        }
        return count;
    }

    private Point screen() {
        Point size = new Point();
        // getRealSize includes the system bars. The native placement assertions compare against
        // this full display size.
        host.activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    @Test
    public void splashShowsOnceLoadedAndSaysWhyNot() {
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        int views = content.getChildCount();
        sdk.loadSplash(host.activity, false);
        // A second load while the first is still pending adds no second view, so the content view
        // gains exactly one child.
        sdk.loadSplash(host.activity, false);
        assertEquals(views + 1, content.getChildCount());
        host.await("SPLASH_LOADED");
        View logo = host.activity.findViewById(R.id.iv_logo);
        // The logo is already visible once the splash has loaded, before show is called.
        assertEquals(View.VISIBLE, logo.getVisibility());
        sdk.showSplash("launch");
        // The first show logs a ready event whose result is true.
        assertTrue(TestHost.events("ready", "splash").get(0).optBoolean("result"));
        host.await("SPLASH_IMPRESSION");
        host.await("SPLASH_CLOSE");
        TestHost.idle();
        // After the close and a looper pass, the logo is gone.
        assertEquals(View.GONE, logo.getVisibility());
        sdk.showSplash("again");
        // A second show after the close, with no new load, logs a ready event with code 3330
        // instead of showing.
        assertEquals(3330, lastSplashCode());
    }

    @Test
    public void splashInTheAppsContainerIsBusyWhileRequesting() {
        // Uses the overload that takes the app's own container. Showing before the load finishes
        // logs ready code 3313, and a show after SPLASH_LOADED reaches an impression.
        sdk.loadSplash(host.activity, new FrameLayout(host.activity));
        sdk.showSplash("launch");
        assertEquals(3313, lastSplashCode());
        host.await("SPLASH_LOADED");
        sdk.showSplash("launch");
        host.await("SPLASH_IMPRESSION");
    }

    @Test
    public void bannerAtTheTopThenInAContainerWithLifetimeRevenue() throws Exception {
        // true places the banner at the top: it ends up as the last child of the content view,
        // with TOP gravity.
        sdk.showBanner(host.activity, true);
        host.await("BANNER_LOADED");
        host.await("BANNER_IMPRESSION");
        // The LTV_IMPRESSION_DATA payload is JSON whose adtype is banner.
        assertEquals("banner", new JSONObject(host.await("LTV_IMPRESSION_DATA")).getString("adtype"));
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        View banner = content.getChildAt(content.getChildCount() - 1);
        assertTrue(banner instanceof WMBannerView);
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        sdk.hideBanner();
        // hideBanner removes the view only once the main looper has run.
        TestHost.idle();
        assertEquals(0, countBanners(content));

        FrameLayout container = new FrameLayout(host.activity);
        // The second banner goes into the given container as its first child.
        sdk.showBanner(host.activity, container);
        host.await("BANNER_IMPRESSION");
        assertTrue(container.getChildAt(0) instanceof WMBannerView);
        List<JSONObject> revenue = TestHost.events("imuserdata");
        // Each impression reports revenue 0.0185, and lifetimevalue accumulates across
        // impressions, so the second one is 0.0185 + 0.0185 = 0.037.
        assertEquals(0.0185, revenue.get(0).getDouble("revenue"), 1e-9);
        assertEquals(0.0185, revenue.get(0).getDouble("lifetimevalue"), 1e-9);
        assertEquals(0.037, revenue.get(1).getDouble("lifetimevalue"), 1e-9);
    }

    @Test
    public void interstitialShowsWhenLoadedAndAutoLoadFollowsTheDefaults() {
        // Pending work runs first, because the show below expects an interstitial that is already
        // loaded and returns 1.
        TestHost.idle();
        // With interstitial auto-load off, closing the ad fetches no replacement, so the next show
        // finds nothing ready.
        sdk.setAdsDefaultLoaded(Map.of("isRvAutoLoaded", true, "isInAutoLoaded", false));
        assertEquals(1, sdk.showInterstitial(host.activity, "level_end"));
        host.await("INTERSTITIAL_OPEN");
        host.await("INTERSTITIAL_CLOSE");
        TestHost.idle();
        // Clearing the recorded callbacks makes sure the LOADED awaited below arrives after the
        // failed show, not from the first load.
        host.callbacks.clear();
        // Returns 3290 instead of 1 when nothing is ready.
        assertEquals(3290, sdk.showInterstitial(host.activity, "level_end"));
        host.await("INTERSTITIAL_LOADED");
    }

    @Test
    public void nativeRendersAtTheScreenFractionAndItsCloseControlHidesIt() {
        // Offsets are fractions of the real screen size: x = (int)(0.1 × width), e.g. 108 on a
        // 1080-pixel-wide screen, and y = (int)(0.2 × height).
        AdsManager.instance().loadNativeAd(host.activity, 0.1, 0.2);
        host.await("NATIVE_LOADED");
        host.await("NATIVE_OPEN");
        TestHost.idle();
        FrameLayout container = host.activity.findViewById(R.id.fl_native_video_container);
        assertEquals((int) (0.1 * screen().x), container.getX(), 0);
        assertEquals((int) (0.2 * screen().y), container.getY(), 0);
        ArrayList<View> found = new ArrayList<>();
        // The close control is found by its text, and clicking it empties the container after a
        // looper pass.
        container.findViewsWithText(found, "关闭", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
        found.get(0).performClick();
        TestHost.idle();
        assertEquals(0, container.getChildCount());

        FrameLayout own = new FrameLayout(host.activity);
        // When a container is passed in, the ad view is added there as the container's only child.
        AdsManager.instance().loadNativeAd(host.activity, own, 0.1, 0.2);
        host.await("NATIVE_OPEN");
        TestHost.idle();
        assertEquals(1, own.getChildCount());
    }

    @Test
    public void nativeHiddenWhileLoadingStaysOutAndAnErrorWithoutAdInfoIsReported() throws Exception {
        // The load is posted, so it has not yet run when hideNative is called. The ad that loads
        // afterwards still stays out of the container.
        new Handler(Looper.getMainLooper()).post(() -> AdsManager.instance().loadNativeAd(host.activity, 0.1, 0.2));
        AdsManager.instance().hideNative();
        host.await("NATIVE_LOADED");
        TestHost.idle();
        FrameLayout container = host.activity.findViewById(R.id.fl_native_video_container);
        assertEquals(0, container.getChildCount());

        // Reaches the loaded native ad and its interaction listener through reflection in order to
        // inject a render error.
        Object ad = TestHost.field(NativeManager.getInstance(), "mWMNativeAdData");
        ((WMNativeAdData.NativeAdInteractionListener) TestHost.field(ad, "mInteractionListener"))
                .onADError(null, new WindMillError(600400, "render failed"));
        // A null ad info is reported as the text "msg = null", and the error event keeps the code
        // 600400.
        assertEquals("msg = null", host.await("NATIVE_PLAY_ERROR"));
        assertEquals(600400, TestHost.events("error", "native").get(0).getInt("errorcode"));
    }

    @Test
    public void nativeManager2RendersIntoItsExpressView() {
        // init comes first, handing over AdsManager's listener, which is how NATIVE_OPEN is
        // awaited here.
        NativeManager2.getInstance().init(host.activity, AdsManager.instance().mAdsStateChangeListener);
        NativeManager2.getInstance().loadNative(host.activity, 0.25, 0.5);
        host.await("NATIVE_OPEN");
        TestHost.idle();
        FrameLayout container = host.activity.findViewById(R.id.tt_native_view);
        // x = (int)(0.25 × screen width), e.g. 270 on a 1080-pixel-wide screen.
        assertEquals((int) (0.25 * screen().x), container.getX(), 0);
        assertEquals(1, container.getChildCount());
        // hideNative empties tt_native_view once the looper has run.
        NativeManager2.getInstance().hideNative();
        TestHost.idle();
        assertEquals(0, container.getChildCount());
    }

    @Test
    public void onDestroyLeavesNoBannerOrNativeView() {
        sdk.showBanner(host.activity, false);
        host.await("BANNER_IMPRESSION");
        AdsManager.instance().loadNativeAd(host.activity, 0.1, 0.2);
        host.await("NATIVE_OPEN");
        TestHost.idle();
        FrameLayout nativeContainer = host.activity.findViewById(R.id.fl_native_video_container);
        // Checks that the native view is present, so the empty container after onDestroy proves
        // that onDestroy removed it.
        assertFalse(nativeContainer.getChildCount() == 0);
        sdk.onDestroy(host.activity);
        TestHost.idle();
        // onDestroy must clear both the banner, wherever it sits in the window, and the native
        // view.
        assertEquals(0, countBanners(host.activity.getWindow().getDecorView()));
        assertEquals(0, nativeContainer.getChildCount());
    }
}
