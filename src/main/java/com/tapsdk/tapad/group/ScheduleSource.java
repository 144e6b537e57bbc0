package com.tapsdk.tapad.group;

import com.tapsdk.tapad.internal.platform.ScreenMonitor;

import java.lang.ref.WeakReference;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The live shells, held weakly. Registered with the screen monitor, it passes each foreground
 * change on to every shell's pools.
 */
public final class ScheduleSource {
    public static final ScheduleSource INSTANCE = new ScheduleSource();

    public final CopyOnWriteArrayList<WeakReference<MediationAutoPoolShell>> shells = new CopyOnWriteArrayList<>();

    private ScheduleSource() {
        ScreenMonitor.INSTANCE.callbacks.add(this::dispatchForeground);
        // A screen that came back on while no callback was registered left the monitor inactive.
        if (ScreenMonitor.screenOn.get()) ScreenMonitor.INSTANCE.setActive(true);
    }

    public void dispatchForeground(boolean foreground) {
        for (WeakReference<MediationAutoPoolShell> ref : shells) {
            MediationAutoPoolShell shell = ref.get();
            if (shell == null) {
                shells.remove(ref);
            } else {
                shell.notifyAllForegroundChanged(foreground);
            }
        }
    }
}
