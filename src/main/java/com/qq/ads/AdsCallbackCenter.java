/*
 * Forwards SDK events to a Unity game object, and only after setUnity(true) has switched Unity
 * mode on. AdsUtils.notifyState calls sendMessageComm for every ad state, so outside Unity mode
 * that call returns at once.
 */
package com.qq.ads;

import com.qq.tools.Loggers;

/**
 * Sends the SDK's callbacks to a Unity game. Out of Unity mode nothing is sent; apps get their
 * callbacks through AdsManager.AdsStateChangeListener.
 */
public class AdsCallbackCenter {
    /**
     * The Unity game object that receives the callbacks.
     */
    private static final String GAME_OBJECT = "QQSDKCallback";
    /**
     * volatile so a setUnity call on one thread is seen by callbacks on other threads. It is false
     * by default, so nothing is sent until it is set.
     */
    private static volatile boolean sUnity;

    public enum MethodName {
        Callback, ImpressionCallback, TransIdCallback, OaIdCallback, AttributionObject
    }

    public static void setUnity(boolean unity) {
        sUnity = unity;
    }

    /**
     * Calls UnityPlayer.UnitySendMessage by reflection, so there is no compile-time dependency on
     * Unity; a failure is only logged.
     */
    public static void sendMessageComm(String method, String msg) {
        if (!sUnity) {
            return;
        }
        // Class.forName throws when Unity is absent. That error and any invocation error are
        // caught and logged, so a callback never throws into the ad flow.
        try {
            Class.forName("com.unity3d.player.UnityPlayer")
                    .getMethod("UnitySendMessage", String.class, String.class, String.class)
                    .invoke(null, GAME_OBJECT, method, msg);
        } catch (Exception e) {
            Loggers.LogE("AdsCallbackCenter", "UnitySendMessage failed: " + e);
        }
    }
}
