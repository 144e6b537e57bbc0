/*
 * Holds one entry of the download manager's index: the task id, the normalised target path, the
 * task, its current listener pair and the notification header, which is null for tasks shown
 * without a notification.
 */
package com.tapsdk.tapad.internal.runtime.download;

/**
 * 管理器索引中的一项：任务标识、规范化目标路径、任务本身、当前监听器与通知信息。
 */
public final class DownloadEntry {
    public final int id;
    public final String path;
    public final DownloadTask task;
    // 复用任务时在管理器锁内替换，回调线程无锁读取
    public volatile DownloadListeners listeners;
    // 非 null 时该任务有通知栏
    public final DownloadHeaders notifiable;

    public DownloadEntry(int id, String path, int listenerId, DownloadTask task,
                         ProgressListener listener, DownloadHeaders headers) {
        this.id = id;
        this.path = path;
        this.task = task;
        // The pair starts with the caller's id and listener, and reuse later swaps the whole pair
        // at once.
        this.listeners = new DownloadListeners(listenerId, listener);
        this.notifiable = headers;
    }
}
