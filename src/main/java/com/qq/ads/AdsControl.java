/*
 * Tears down the shown ad views and then lets AdsManager release the rest. The singleton is
 * created lazily under the class lock.
 */
package com.qq.ads;

import android.app.Activity;

/**
 * Where the app's onDestroy ends: the banner and native ad views are released and AdsManager is
 * told.
 */
public class AdsControl {
    private static AdsControl sInstance;

    public static synchronized AdsControl instance() {
        if (sInstance == null) {
            sInstance = new AdsControl();
        }
        return sInstance;
    }

    public void onDestroy(Activity activity) {
        // hideBanner only posts its removal to the main looper, so the banner view may still be
        // attached when AdsManager.onDestroy runs below.
        BannerManager.getInstance().hideBanner();
        NativeManager.getInstance().hideNative();
        NativeManager2.getInstance().hideNative();
        AdsManager.instance().onDestroy(activity);
    }
}
