/*
 * Stand-in for Sigmob's ClientMetadata (part of the ad SDK): the permission check hands on to the
 * Context's own.
 */
package com.czhj.sdk.common;

import android.content.Context;
import android.content.pm.PackageManager;

public class ClientMetadata {
    public static boolean isPermissionGranted(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}
