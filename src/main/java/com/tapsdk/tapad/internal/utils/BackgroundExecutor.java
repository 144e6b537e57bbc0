package com.tapsdk.tapad.internal.utils;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * One background thread for SDK setup work, with a short queue; a full queue refuses.
 */
public final class BackgroundExecutor {
    private static final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 30,
            TimeUnit.SECONDS, new ArrayBlockingQueue<>(8), r -> {
        Thread t = new Thread(r, "tapad-background");
        t.setDaemon(true);
        return t;
    });

    static {
        executor.allowCoreThreadTimeOut(true);
    }

    /** False when the task was refused and will not run. */
    public static boolean trySubmit(Runnable task) {
        try {
            executor.execute(task);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }
}
