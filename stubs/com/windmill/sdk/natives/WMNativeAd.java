/*
 * Stand-in for the WindMill (Sigmob) ad SDK, an ad service: loads answer on the main looper and
 * shows play through, with no ad server behind them.
 */
package com.windmill.sdk.natives;

import android.content.Context;

import com.windmill.sdk.WindMillAd;
import com.windmill.sdk.WindMillError;
import com.windmill.sdk.models.AdInfo;

import java.util.ArrayList;
import java.util.List;

public class WMNativeAd {
    private final Context mContext;
    private final WMNativeAdRequest mRequest;
    private List<WMNativeAdData> mAdDataList = new ArrayList<>();

    public interface NativeAdLoadListener {
        void onFeedAdLoad(String placementId);

        void onError(WindMillError error, String placementId);
    }

    public WMNativeAd(Context context, WMNativeAdRequest request) {
        mContext = context;
        mRequest = request;
    }

    public void loadAd(NativeAdLoadListener listener) {
        String id = mRequest.getPlacementId();
        WindMillAd.answerLoad(id, () -> {
            List<WMNativeAdData> list = new ArrayList<>();
            // Always fills the full count, and at least one ad; the SDK may return fewer ads than
            // asked for.
            for (int i = 0; i < Math.max(1, mRequest.getAdCount()); i++) {
                list.add(new WMNativeAdData(mContext, new AdInfo(mRequest)));
            }
            mAdDataList = list;
            listener.onFeedAdLoad(id);
        }, error -> listener.onError(error, id));
    }

    public List<WMNativeAdData> getNativeADDataList() {
        return mAdDataList;
    }
}
