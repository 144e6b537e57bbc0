package com.taptap.sdk.login.impl.utils;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * The connection CloudGameUtils.isCloudGame binds the cloud daemon with. Only whether the bind
 * succeeds matters and the check unbinds at once, so the service's binder is not used.
 */
public final class CloudDaemonConnection implements ServiceConnection {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {}

    @Override
    public void onServiceDisconnected(ComponentName name) {}
}
