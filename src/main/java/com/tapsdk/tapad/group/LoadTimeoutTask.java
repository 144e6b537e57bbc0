package com.tapsdk.tapad.group;

import com.tapsdk.tapad.internal.platform.ScreenMonitor;

// Load timeout: acts only while it is still registered for its load id, then hands the pool
// back to the shell together with the current screen state.
public final class LoadTimeoutTask implements Runnable {
    public final MediationAutoPoolShell shell;
    public final MediationPool pending;
    public final long loadId;

    public LoadTimeoutTask(MediationAutoPoolShell shell, MediationPool pending, long loadId) {
        this.shell = shell;
        this.pending = pending;
        this.loadId = loadId;
    }

    @Override
    public final void run() {
        MediationAutoPoolShell sh_ = shell;
        // remove(key, value) succeeds only while this exact task is still mapped, so a timeout
        // that was cleared or replaced does nothing.
        if (!pending.timeouts.remove(Long.valueOf(loadId), this)) return;
        // If reading the monitor fails, the screen is treated as on.
        boolean screenOn = true;
        try {
            screenOn = ScreenMonitor.screenOn.get();
        } catch (Throwable e) {
            // keep the default
        }
        sh_.notifyForegroundChanged(pending, screenOn);
    }
}
