/*
 * Builds the frame for a self-rendered native ad, with a translucent close label pinned to its
 * top-end corner. When an ad is rendered, that label is wired to NativeManager.hideNative.
 * createView must run before renderAdView, since the latter uses the label it stores; hideClose
 * does nothing until then.
 */
package com.qq.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.windmill.sdk.natives.WMNativeAdData;
import com.windmill.sdk.natives.WMNativeAdRender;

/**
 * NativeManager's render of self-rendered native ads: the ad view carries a close control that
 * hides the native ad.
 */
public class NativeAdRender implements WMNativeAdRender {
    private View mClose;

    @Override
    public View createView(Context context, int adPatternType) {
        FrameLayout root = new FrameLayout(context);
        TextView close = new TextView(context);
        close.setText("关闭");
        close.setTextColor(Color.WHITE);
        // An alpha of 0x99 over black gives a semi-transparent backdrop behind the white text.
        close.setBackgroundColor(Color.argb(0x99, 0, 0, 0));
        close.setPadding(16, 8, 16, 8);
        root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        // Only the label of the last created view is kept, so renderAdView and hideClose act on
        // the newest view.
        mClose = close;
        return root;
    }

    @Override
    public void renderAdView(View view, WMNativeAdData adData) {
        // Made visible again here because hideClose may have set it to GONE for an earlier ad.
        mClose.setVisibility(View.VISIBLE);
        mClose.setOnClickListener(v -> NativeManager.getInstance().hideNative());
    }

    public void hideClose() {
        if (mClose != null) {
            mClose.setVisibility(View.GONE);
        }
    }
}
