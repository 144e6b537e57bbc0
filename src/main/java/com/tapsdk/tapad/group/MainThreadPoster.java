package com.tapsdk.tapad.group;

import android.os.Handler;

/**
 * Runs an init task's work on the main thread's handler.
 */
public final class MainThreadPoster {
    private final Handler handler;

    public MainThreadPoster(Handler handler) {
        this.handler = handler;
    }

    public void postDelayed(Runnable task, long delayMs) {
        handler.postDelayed(task, delayMs);
    }

    public void remove(Runnable task) {
        handler.removeCallbacks(task);
    }
}
