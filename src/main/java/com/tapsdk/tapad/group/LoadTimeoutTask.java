package com.tapsdk.tapad.group;

import com.tapsdk.tapad.internal.platform.ScreenMonitor;

// Load timeout: acts only while it is still registered for its deadline, then hands the pool
// back to the shell together with the current screen state.
public final class LoadTimeoutTask implements Runnable {
    public final MediationAutoPoolShell shell;
    public final MediationPool pool;
    public final long atMs;

    public LoadTimeoutTask(MediationAutoPoolShell shell, MediationPool pool, long atMs) {
        this.shell = shell;
        this.pool = pool;
        this.atMs = atMs;
    }

    @Override
    public final void run() {
        // remove(key, value) succeeds only while this exact task is still mapped, so a timeout
        // that was cleared or replaced does nothing.
        if (!pool.timeouts.remove(atMs, this)) return;
        // If reading the monitor fails, the screen is treated as on.
        boolean screenOn = true;
        try {
            screenOn = ScreenMonitor.screenOn.get();
        } catch (Throwable e) {
            // keep the default
        }
        shell.notifyForegroundChanged(pool, screenOn);
    }
}
