/*
 * Turns screen broadcasts into ScreenMonitor state: screen-off sets screenOff and deactivates the
 * monitor, while screen-on or user-present clears the flag and reactivates it only when callbacks
 * are registered.
 */
package com.tapsdk.tapad.internal.platform;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class ScreenStateReceiver extends BroadcastReceiver {
    public final ScreenMonitor monitor;

    public ScreenStateReceiver(ScreenMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // A null intent or any other action leaves the monitor unchanged.
        String action = intent == null ? null : intent.getAction();
        if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            monitor.screenOff = true;
            monitor.setActive(false);
        } else if (Intent.ACTION_SCREEN_ON.equals(action)
                || Intent.ACTION_USER_PRESENT.equals(action)) {
            monitor.screenOff = false;
            if (!monitor.callbacks.isEmpty()) monitor.setActive(true);
        }
    }
}
