/*
 * Asks the context whether the current process, by its own pid and uid, holds a permission. It
 * answers false for a null context or permission, and also when the check throws a runtime
 * exception.
 */
package com.tapsdk.tapad.internal.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class PermissionUtils {
    /** Whether this process holds the permission; false without a context. */
    public static boolean hasPermission(Context context, String permission) {
        if (context == null || permission == null) return false;
        try {
            return context.checkPermission(permission, Process.myPid(), Process.myUid())
                    == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
