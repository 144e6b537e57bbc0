/*
 * Detects the cloud gaming environment by trying to bind a daemon service in a fixed package, and
 * releases that binding as soon as it succeeds.
 */
package com.taptap.sdk.login.impl.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public final class CloudGameUtils {
    public static final CloudGameUtils INSTANCE = new CloudGameUtils();

    private CloudGameUtils() {}

    public final boolean isCloudGame(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");

        Intent intent = new Intent("com.cloud.taptap.gaming.daemon");
        // Naming the package makes the intent explicit, which bindService requires.
        intent.setPackage("com.cloud.taptap.gaming");

        CloudDaemonConnection connection = new CloudDaemonConnection();

        // Running in the cloud gaming environment if its daemon service can be bound
        boolean bound = activity.bindService(intent, connection, Context.BIND_AUTO_CREATE);

        // Unbinding right away means the probe holds no connection open.
        if (bound) activity.unbindService(connection);

        return bound;
    }
}
