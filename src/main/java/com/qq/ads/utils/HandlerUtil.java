/*
 * Exposes Handler's looper-and-callback constructor so callers can build a handler on any looper.
 * With a null callback, messages go to handleMessage, which does nothing in Handler itself.
 */
package com.qq.ads.utils;

import android.os.Handler;
import android.os.Looper;

public class HandlerUtil {

    /**
     * A Handler on the given looper, with an optional callback for its messages.
     */
    public static class HandlerHolder extends Handler {
        public HandlerHolder(Handler.Callback callback, Looper looper) {
            super(looper, callback);
        }
    }
}
