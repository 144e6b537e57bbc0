/*
 * Relays a DownloadTask's start, progress, pause, completion, failure and cancel to the manager's
 * notifier and to the caller's listener. Before reporting, each method checks that the manager's
 * entry for taskId still holds this very task object, so a task whose entry was replaced reports
 * nothing. Complete and cancel first take the entry out with removeTask and then deliver directly,
 * while progress and pause go through runIfActive. Failure is passed whole to the manager's
 * failTask.
 */
package com.tapsdk.tapad.internal.runtime.download;

import java.io.File;

/**
 * 把 worker 的进度、暂停、完成、失败与取消转给通知栏和调用方监听器。
 */
public final class TaskCallback {
    public final DownloadManager manager;
    public final int taskId;

    public TaskCallback(DownloadManager manager, int taskId) {
        this.manager = manager;
        this.taskId = taskId;
    }

    public void onStart(DownloadTask task) {
        DownloadEntry entry = entryOf(task);
        // "Preparing" is shown only while no bytes have been counted, so a run that resumes with
        // bytes already downloaded skips it.
        if (entry != null && entry.notifiable != null && task.downloadedBytes.get() == 0) {
            manager.notifier.showPreparing(taskId);
        }
    }

    public void onProgress(DownloadTask task, long bytes, long total, long speed) {
        DownloadEntry entry = entryOf(task);
        if (entry == null) {
            return;
        }
        // An unknown total (<= 0) reports 0; for example, 512 of 2048 bytes gives 0.25, which the
        // notification shows as 25.
        float progress = total <= 0 ? 0f : bytes / (float) total;
        if (entry.notifiable != null) {
            manager.notifier.showProgress(taskId, (int) (progress * 100), bytes, total, speed);
        }
        // The pair is read once so the id and listener inside the lambda stay matched even if
        // reuse swaps the field meanwhile.
        DownloadListeners listeners = entry.listeners;
        manager.runIfActive(entry, listeners, () -> listeners.listener.onProgress(progress, taskId, listeners.id));
    }

    public void onPause(DownloadTask task) {
        DownloadEntry entry = entryOf(task);
        if (entry == null) {
            return;
        }
        if (entry.notifiable != null) {
            long total = task.totalBytes;
            // For example, 300 of 1200 bytes gives 25, and integer division truncates any
            // fraction.
            manager.notifier.showPaused(taskId, total <= 0 ? 0 : (int) (task.downloadedBytes.get() * 100 / total));
        }
        DownloadListeners listeners = entry.listeners;
        manager.runIfActive(entry, listeners, () -> listeners.listener.onPause(taskId, listeners.id));
    }

    public void onComplete(DownloadTask task, File file) {
        // The entry is taken out before the report goes out, and a null result means there is
        // nothing left to report.
        DownloadEntry entry = manager.removeTask(taskId, task);
        if (entry == null) {
            return;
        }
        if (entry.notifiable != null) {
            manager.notifier.showComplete(file, taskId);
        }
        DownloadListeners listeners = entry.listeners;
        dispatch(listeners, () -> listeners.listener.onComplete(file.getPath(), taskId, listeners.id));
    }

    public void onFailure(DownloadTask task, int reason, String message) {
        DownloadEntry entry = entryOf(task);
        if (entry != null) {
            manager.failTask(entry, reason, message);
        }
    }

    /**
     * The manager's cancel has already dismissed the notification.
     */
    public void onCancel(DownloadTask task) {
        DownloadEntry entry = manager.removeTask(taskId, task);
        if (entry == null) {
            return;
        }
        DownloadListeners listeners = entry.listeners;
        dispatch(listeners, () -> listeners.listener.onCancel(taskId, listeners.id));
    }

    private DownloadEntry entryOf(DownloadTask task) {
        DownloadEntry entry = manager.getTask(taskId);
        // The comparison is by identity, so an id whose entry now holds a different task object
        // yields null.
        return entry != null && entry.task == task ? entry : null;
    }

    // For entries already removed, where runIfActive would drop the report.
    private void dispatch(DownloadListeners listeners, Runnable action) {
        // Reports for main-thread listeners are posted to the main handler, and all others run
        // right away on the reporting thread.
        if (listeners.listener.isMainThread()) {
            manager.mainHandler.post(action);
        } else {
            action.run();
        }
    }
}
