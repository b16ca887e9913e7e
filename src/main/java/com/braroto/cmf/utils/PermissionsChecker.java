/*
 * Tests whether this app, or the process calling into it, lacks permissions; lacksPermissions
 * stops at the first missing one and returns false for an empty list.
 */
package com.braroto.cmf.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionsChecker {

    private PermissionsChecker() {
    }

    public static boolean lacksPermission(Context context, String permission) {
        // During an IPC call this checks the calling process; otherwise it checks this app itself.
        return context.checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when any of the permissions is not granted.
     */
    public static boolean lacksPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            if (lacksPermission(context, permission)) {
                return true;
            }
        }
        return false;
    }
}
