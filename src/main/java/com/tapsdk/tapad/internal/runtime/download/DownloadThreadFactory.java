/*
 * Creates numbered daemon threads for the download pool, and each thread lowers its own priority
 * to background before it runs its task.
 */
package com.tapsdk.tapad.internal.runtime.download;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载线程：具名、后台优先级、守护线程。
 */
public final class DownloadThreadFactory implements ThreadFactory {
    private final AtomicInteger count = new AtomicInteger(1);

    @Override
    public Thread newThread(Runnable r) {
        // The priority is set inside the new thread because setThreadPriority(int) applies to the
        // thread that calls it.
        Thread thread = new Thread(() -> {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            r.run();
        }, "tapad-download-" + count.getAndIncrement());
        // Daemon threads do not keep the process's JVM from exiting.
        thread.setDaemon(true);
        return thread;
    }
}
