/*
 * Stand-in for Unity's UnityPlayer (Unity is a game engine): the one call the SDK makes, logging
 * what the game object would receive.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        // Only logs; Unity would deliver the message to that GameObject's method.
        Log.i("UnityPlayer", gameObject + "." + method + ": " + message);
    }
}
