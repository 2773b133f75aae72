/*
 * Stand-in for the device's MSA OAID service (part of the device): answers on the main looper
 * with this device's OAID, made once and kept. Only a test's own holdBack call keeps it silent.
 */
package com.msa.oaid;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

public class OaidService {
    private static volatile boolean sHeldBack;

    public interface Listener {
        void onResult(boolean supported, String oaid);
    }

    public static void request(Context context, Listener listener) {
        if (sHeldBack) {
            return;
        }
        SharedPreferences sp = context.getSharedPreferences("msa_device", Context.MODE_PRIVATE);
        String oaid = sp.getString("oaid", null);
        if (oaid == null) {
            oaid = UUID.randomUUID().toString();
            sp.edit().putString("oaid", oaid).commit();
        }
        String answer = oaid;
        new Handler(Looper.getMainLooper()).post(() -> listener.onResult(true, answer));
    }

    /**
     * Only a test's own call: while held back the service never answers.
     */
    public static void holdBack(boolean heldBack) {
        sHeldBack = heldBack;
    }
}
