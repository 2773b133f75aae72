/*
 * Drives the SDK through a fixed chain of ads. onCreate reads the config, points AdsManager at a
 * local backend, registers this activity as the state listener and inits QQSDKAds. Each state
 * callback is printed and handed to the UI thread, where next picks the following step from the
 * state name: splash load, splash show, banner, interstitial, rewarded video, then native ad.
 * NATIVE_OPEN ends the chain by destroying the SDK and raising mDone, which the test host polls.
 */
package com.qq.example;

import android.app.Activity;
import android.os.Bundle;

import com.qq.ads.AdsManager;
import com.qq.control.ConfigurationList;
import com.qq.control.QQSDKAds;

/**
 * The host app's part, as a game does it: points the SDK at its backend, inits the ads and, once
 * INIT_SUCCEED arrives, shows a splash, a banner, an interstitial, a rewarded video and a native
 * ad in turn, then ends with onDestroy. Every callback is printed.
 */
public class ExampleActivity extends Activity implements AdsManager.AdsStateChangeListener {
    /**
     * volatile because it is set on the UI thread and read by the host's polling loop on another
     * thread.
     */
    private volatile boolean mDone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigurationList.readConfigJsonAssets();
        AdsManager.instance().setAppDomainName("http://127.0.0.1:" + System.getProperty("backend.port", "8700"));
        AdsManager.instance().setAdsStateChangeListener(this);
        QQSDKAds.instance().init(this);
    }

    @Override
    public void onAdsStateChange(String name, String msg) {
        System.out.println("callback " + name + " " + msg);
        // Callbacks may arrive on SDK threads, so posting to the UI thread keeps every load and
        // show call there.
        runOnUiThread(() -> next(name));
    }

    private void next(String name) {
        QQSDKAds sdk = QQSDKAds.instance();
        // Any other state, failures included, falls to default and starts no next step, so mDone
        // stays false until the host gives up.
        switch (name) {
            case "INIT_SUCCEED":
                sdk.loadSplash(this, false);
                break;
            case "SPLASH_LOADED":
                sdk.showSplash("launch");
                break;
            case "SPLASH_CLOSE":
                sdk.showBanner(this, true);
                break;
            case "BANNER_IMPRESSION":
                System.out.println("showInterstitial = " + sdk.showInterstitial(this, "level_end"));
                break;
            case "INTERSTITIAL_CLOSE":
                System.out.println("showRewardVideo = " + sdk.showRewardVideo(this, "shop"));
                break;
            case "REWARD_CLOSE":
                AdsManager.instance().loadNativeAd(this, 0.1, 0.2);
                break;
            case "NATIVE_OPEN":
                sdk.onDestroy(this);
                mDone = true;
                break;
            default:
                break;
        }
    }

    public boolean isDone() {
        return mDone;
    }
}
