/*
 * Asks OaidService for the device OAID. When the service reports support and gives a non-empty
 * value, it stores the OAID in AnalyticsUtils and ThinkingManager and then tells the listener
 * STATUS_OK. Otherwise only the listener hears STATUS_UNSUPPORTED. Each service callback produces
 * exactly one status.
 */
package com.qq.oaid;

import android.content.Context;
import android.text.TextUtils;

import com.msa.oaid.OaidService;
import com.qq.analytics.AnalyticsUtils;
import com.qq.analytics.ThinkingManager;

/**
 * Gets the OAID from the device's MSA service, stores it and reports the status.
 */
public class MsaClientHelp {
    public static final int STATUS_OK = 0;
    public static final int STATUS_UNSUPPORTED = 1;
    private final Context mContext;
    private final MsaCallBackListener mListener;

    public interface MsaCallBackListener {
        void onOaIdStatus(int oaIdStatus, String msgTag);
    }

    public MsaClientHelp(Context context, MsaCallBackListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * An OAID that the service gives is stored where AnalyticsUtils.getUserOaId and
     * ThinkingManager.getOaId read it.
     */
    public void fetch() {
        OaidService.request(mContext, (supported, oaid) -> {
            // An empty OAID is treated like no support, so neither store ever receives an empty
            // value.
            if (supported && !TextUtils.isEmpty(oaid)) {
                // Both stores are written before the listener runs, so a listener that reads
                // ThinkingManager's OAID sees the new value.
                AnalyticsUtils.setUserOaId(oaid);
                ThinkingManager.instance().setOaId(oaid);
                mListener.onOaIdStatus(STATUS_OK, "success");
            } else {
                mListener.onOaIdStatus(STATUS_UNSUPPORTED, "oaid not supported");
            }
        });
    }
}
