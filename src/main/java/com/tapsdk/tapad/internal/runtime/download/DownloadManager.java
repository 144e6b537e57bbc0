/*
 * Runs file downloads on a three-thread pool and keeps one registry entry per target path. Entries
 * are indexed both by a positive task id and by canonical path, under a single lock. startDownload
 * confines the target file to the output directory, then either reuses a live entry for the same
 * path or creates one, checks connectivity and free space, opens a notification and submits the
 * task. pause, resume and cancel work through each task's own lock, flags and worker threads,
 * while removeTask and failTask drop an entry at most once so that late callbacks for removed or
 * replaced entries are discarded.
 */
package com.tapsdk.tapad.internal.runtime.download;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 下载管理器。
 * <p>
 * 负责编排下载任务的生命周期（启动、暂停、继续、取消），
 * 文件必须落在配置的输出目录内。
 */
public final class DownloadManager {
    /**
     * Twenty-four hours expressed in milliseconds.
     */
    public static final long CACHE_MILLIS = TimeUnit.HOURS.toMillis(24);
    /**
     * Volatile so the unlocked read in getInstance never sees a half-built manager.
     */
    public static volatile DownloadManager instance;
    // 并发状态守护锁
    public final Object lock = new Object();
    /**
     * Fixed at three threads with an unbounded queue, so extra downloads wait in line; when
     * execute throws, callers turn it into -1 or a failure.
     */
    public final ThreadPoolExecutor executor = new ThreadPoolExecutor(
            3,
            3,
            60L,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(),
            new DownloadThreadFactory()
    );
    /**
     * Starts at 1 so issued ids are positive, keeping -1 free as the "not started" result.
     */
    public final AtomicInteger taskIdCounter = new AtomicInteger(1);
    public final SparseArray<DownloadEntry> tasksById = new SparseArray<>();
    /**
     * Holds at most one entry per canonical target path; a second request for the same file reuses
     * that entry.
     */
    public final HashMap<String, DownloadEntry> tasksByPath = new HashMap<>();
    /**
     * Posts callbacks for listeners that want the main thread; entries are also used as tokens
     * when their queued work is cleared.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final Context context;
    public final File defaultDir;
    public final DownloadNotifier notifier;

    /**
     * 获取管理器单例
     */
    public static DownloadManager getInstance(Context context) {
        // Double-checked locking: the outer check skips the lock once the instance exists, and the
        // inner one stops two racing threads from each building a manager. Only the application
        // context is kept.
        if (instance == null) {
            synchronized (DownloadManager.class) {
                if (instance == null) {
                    instance = new DownloadManager(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * 构造方法中完成运行时初始化，并注册通知广播。
     */
    public DownloadManager(Context context) {
        this.context = context;
        this.defaultDir = StorageUtils.defaultDirectory(context);
        DownloadNotifier shared;
        // The notifier singleton is created lazily under its class lock, so managers share one
        // notifier and its pendingTasks map.
        synchronized (DownloadNotifier.class) {
            if (DownloadNotifier.instance == null) {
                DownloadNotifier.instance = new DownloadNotifier(context);
            }
            shared = DownloadNotifier.instance;
        }
        this.notifier = shared;
        ApkNotificationReceiver.register(context);
    }

    /**
     * 内部分发一个下载请求，返回任务标识。
     *
     * @param request          请求体（允许为 {@code null}，将返回 {@code -1}）
     * @param id               调用方提供的标识，回调时原样带回
     * @param headers          通知栏标题描述
     * @param progressListener 进度监听（为 {@code null} 时使用空实现）
     * @return 内部任务标识，负值表示未能启动
     */
    public final int startDownload(DownloadRequest request,
                                   int id,
                                   DownloadHeaders headers,
                                   ProgressListener progressListener) {
        // A request without any URL cannot start, so nothing is registered.
        if (request == null || request.urls.size() == 0) {
            return -1;
        }
        // resolveFile yields null for names that would land outside the output directory.
        File target = resolveFile(request);
        if (target == null) {
            return -1;
        }
        String path = target.getPath();
        DownloadEntry created;
        boolean reuse = false;
        ProgressListener listener = progressListener == null ? new NoOpProgressListener() : progressListener;
        synchronized (lock) {
            // Lookup and insert share one lock block, so two concurrent requests for the same path
            // cannot both create entries.
            DownloadEntry existing = tasksByPath.get(path);
            if (existing != null) {
                DownloadTask task = existing.task;
                int state = task.state;
                // 已取消或已处于终止状态的任务不再复用
                if (task.cancelled.get() || state == 4 ||
                        state == 5 || state == 6) {
                    // States 4, 5 and 6 are treated as final throughout this class, and cancel
                    // itself writes 6.
                    return -1;
                }
                // The newest caller's id and listener replace the previous ones, so only the
                // latest requester receives further callbacks for this path.
                existing.listeners = new DownloadListeners(
                        id,
                        listener);
                reuse = true;
                created = existing;
            } else {
                int taskIdValue = taskIdCounter.getAndIncrement();
                DownloadTask task = new DownloadTask(request);
                created = new DownloadEntry(
                        taskIdValue,
                        path,
                        id,
                        task,
                        listener,
                        headers
                );
                // The callback is bound to this id so task events route back to the matching
                // entry.
                task.callback = new TaskCallback(DownloadManager.this, taskIdValue);
                tasksById.put(taskIdValue, created);
                tasksByPath.put(path, created);
            }
        }
        if (reuse) {
            // 已有同一路径任务时复用现有 taskId，避免重复排队。
            DownloadTask existingTask = created.task;
            if (!(existingTask.cancelled.get())) {
                // resume resubmits only a task in state 3 that is neither running nor busy; in
                // other cases it just records resumeRequested.
                if (existingTask.paused.get() || existingTask.state == 3) {
                    resume(created.id);
                }
            }
            // The reused id is returned whether or not a resume happened.
            return created.id;
        }
        // Any exception while querying connectivity counts as offline.
        boolean networkAvailable = false;
        try {
            if (context != null) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm == null ? null : cm.getActiveNetworkInfo();
                networkAvailable = ni != null && ni.isConnected();
            }
        } catch (Throwable ignored) {
            networkAvailable = false;
        }
        // failTask removes the entry and tells the listener, yet the id is still returned, so a
        // non-negative result alone does not mean the download started.
        if (!networkAvailable) {
            failTask(created, 1001, "Network unavailable");
            return created.id;
        }
        File parentDir = target.getParentFile();
        // Bytes already in an existing partial file are passed to the space check along with
        // requiredSpace.
        long existingBytes = target.isFile() ? target.length() : 0L;
        if (!StorageUtils.hasEnoughSpace(parentDir, request.requiredSpace, existingBytes)) {
            failTask(created, -504, "Insufficient storage for download");
            return created.id;
        }
        // Only requests with headers get a notification; notifier calls for other ids find nothing
        // in pendingTasks and do nothing.
        if (headers != null) {
            notifier.createTask(created.id, headers.title, headers.iconUrl);
        }
        // If the pool refuses the task, the entry and the notification just created are rolled
        // back and -1 is returned, without a failure callback.
        try {
            executor.execute(created.task);
        } catch (RuntimeException e) {
            removeTask(created.id, created.task);
            if (headers != null) {
                DownloadNotification removedNotification = notifier.pendingTasks.remove(created.id);
                DownloadNotifier.releaseTask(removedNotification);
                if (removedNotification != null) {
                    NotificationManager manager = notifier.notificationManager;
                    if (manager != null) {
                        manager.cancel(removedNotification.id);
                    }
                }
            }
            return -1;
        }
        return created.id;
    }

    /**
     * 从内部索引中移除指定任务，并校验为同一实例。
     *
     * @param id   目标任务 ID
     * @param task 需要校验的任务实例
     * @return 成功移除返回对应 {@link DownloadEntry}，否则返回 {@code null}
     */
    public final DownloadEntry removeTask(int id, DownloadTask task) {
        DownloadEntry entry;
        synchronized (lock) {
            entry = tasksById.get(id);
            // Comparing the task instance stops a stale caller from removing a newer entry
            // registered under the same id.
            if (entry == null || entry.task != task) {
                return null;
            }
            tasksById.remove(id);
            // The path index is cleared only if it still points to this entry, so a newer entry
            // for the same path stays.
            if (tasksByPath.get(entry.path) == entry) {
                tasksByPath.remove(entry.path);
            }
        }
        // Removal inside the lock makes this method, and so failTask, succeed at most once per
        // entry.
        mainHandler.removeCallbacksAndMessages(entry);
        return entry;
    }

    /**
     * 计算下载目标文件，拦截目录逃逸。
     *
     * @param request 下载请求
     * @return 合法的目标文件；不满足约束时返回 {@code null}
     */
    public final File resolveFile(DownloadRequest request) {
        if (request == null) {
            return null;
        }
        // Without a file name, one is derived from the first URL.
        String name = request.fileName;
        if (name == null || name.isEmpty()) {
            String url = request.urls.isEmpty() ? null : request.urls.get(0);
            name = StorageUtils.fileNameFromUrl(url);
        }
        // A request directory overrides the default output directory.
        File base = request.directory == null ? defaultDir : new File(request.directory);
        try {
            // The child's canonical parent must equal the canonical directory exactly: with base
            // /data/dl, "../x.apk" becomes /data/x.apk and "sub/x.apk" becomes /data/dl/sub/x.apk,
            // and both are rejected.
            File canonicalParent = base.getCanonicalFile();
            File file = new File(canonicalParent, name);
            File canonical = file.getCanonicalFile();
            if (!canonicalParent.equals(canonical.getParentFile())) {
                return null;
            }
            return canonical;
        } catch (Exception e) {
            // Any exception while resolving, for example from a null name, yields null.
            return null;
        }
    }

    /**
     * 取消下载任务。
     */
    public final void cancel(int id) {
        DownloadEntry entry = getTask(id);
        if (entry == null) {
            return;
        }
        // The notification is withdrawn before the state check, so it disappears even when the
        // task has already ended.
        if (entry.notifiable != null) {
            DownloadNotification removedNotification = notifier.pendingTasks.remove(id);
            DownloadNotifier.releaseTask(removedNotification);
            if (removedNotification != null) {
                NotificationManager manager = notifier.notificationManager;
                if (manager != null) {
                    manager.cancel(removedNotification.id);
                }
            }
        }
        DownloadTask task = entry.task;
        boolean notify;
        // A task already in state 4, 5 or 6 is left untouched.
        synchronized (task.lock) {
            int state = task.state;
            if (state == 4 || state == 5 || state == 6) {
                return;
            }
            task.cancelled.set(true);
            task.resumeRequested = false;
            task.state = 6;
            // File cleanup and onCancel run in this call only if the task was not running at this
            // moment.
            notify = !task.running;
        }
        // The connection worker is flagged and its thread interrupted, then the I/O thread is
        // interrupted unless it is the caller itself.
        if (task.worker != null) {
            task.worker.cancelled.set(true);
            Thread connectThread = task.worker.thread;
            if (connectThread != null) {
                connectThread.interrupt();
            }
            task.worker.bindThread(Thread.currentThread());
        }
        Thread ioThread = task.workerThread;
        if (ioThread != null && ioThread != Thread.currentThread()) {
            ioThread.interrupt();
        }
        if (notify) {
            // Partial data is kept only for resumable requests.
            if (!task.request.resumable) {
                task.deleteFile();
            }
            TaskCallback callback = task.callback;
            if (callback != null) {
                callback.onCancel(task);
            }
        }
    }

    /**
     * 用户主动暂停下载
     */
    public final void pause(int id) {
        DownloadEntry entry = getTask(id);
        if (entry == null) {
            return;
        }
        DownloadTask task = entry.task;
        boolean paused;
        synchronized (task.lock) {
            int state = task.state;
            // Only a non-cancelled task in state 2 can be paused; task.state itself is not changed
            // here.
            paused = ((state == 2) && !task.cancelled.get());
            if (paused) {
                task.paused.set(true);
                task.resumeRequested = false;
            }
        }
        // Same thread interruption as cancel, applied only after the pause was accepted.
        if (paused) {
            if (task.worker != null) {
                task.worker.cancelled.set(true);
                Thread connectThread = task.worker.thread;
                if (connectThread != null) {
                    connectThread.interrupt();
                }
                task.worker.bindThread(Thread.currentThread());
            }
            Thread ioThread = task.workerThread;
            if (ioThread != null && ioThread != Thread.currentThread()) {
                ioThread.interrupt();
            }
        }
    }

    /**
     * 恢复一个已暂停的任务。
     *
     * @param id 目标任务 ID
     */
    public final void resume(int id) {
        DownloadEntry entry = getTask(id);
        if (entry == null) {
            return;
        }
        DownloadTask task = entry.task;
        boolean resume = true;
        synchronized (task.lock) {
            int state = task.state;
            if (task.cancelled.get() ||
                    state == 4 || state == 5 || state == 6) {
                return;
            }
            // Recorded first, so if the task is running, busy or not in state 3, resumeRequested
            // stays true.
            task.resumeRequested = true;
            if (task.running ||
                    state != 3 ||
                    task.busy) {
                resume = false;
            } else {
                task.resumeRequested = false;
                task.paused.set(false);
                // A non-resumable request restarts from zero: retries are cleared and the task
                // reset before it returns to state 1.
                if (!task.request.resumable) {
                    task.retries.set(0);
                    task.reset();
                }
                task.state = 1;
            }
        }
        if (!resume) {
            return;
        }
        resumeTask(entry);
    }

    /**
     * 重新提交任务，并回报当前进度。
     */
    public final void resumeTask(DownloadEntry entry) {
        // Drops main-thread work queued under this entry before resubmitting.
        mainHandler.removeCallbacksAndMessages(entry);
        try {
            executor.execute(entry.task);
        } catch (RuntimeException e) {
            // Refusal by the pool becomes a failure with reason 1099, which removes the entry.
            failTask(entry, 1099, "Unable to resume transfer");
            return;
        }
        DownloadTask task = entry.task;
        // Fraction from 0 to 1, and 0 when the total is unknown; 2500 of 10000 bytes gives 0.25,
        // shown as 25 percent with no speed.
        float progress = task.totalBytes <= 0 ? 0f : task.downloadedBytes.get() / (float) task.totalBytes;
        if (entry.notifiable != null) {
            notifier.showProgress(entry.id, (int) (progress * 100), 0, 0, 0);
        }
        DownloadListeners listeners = entry.listeners;
        runIfActive(entry, listeners, () -> listeners.listener.onProgress(progress, entry.id, listeners.id));
    }

    /**
     * 仅在任务仍然有效时分发回调；监听器要求时切换到主线程。
     *
     * @param entry     任务实体
     * @param listeners 监听器包装
     * @param action    回调动作
     */
    public final void runIfActive(DownloadEntry entry, DownloadListeners listeners, Runnable action) {
        // The registry is re-checked when the callback actually runs, so a posted callback for an
        // entry removed or replaced meanwhile is dropped.
        Runnable dispatch = () -> {
            DownloadEntry current = getTask(entry.id);
            if (current != entry) {
                return;
            }
            action.run();
        };
        if (listeners.listener.isMainThread()) {
            mainHandler.post(dispatch);
        } else {
            dispatch.run();
        }
    }

    /**
     * Proceeds only if this call removed the entry, so a task fails at most once. It then shows
     * the error notification and reports to the listener on the thread it asks for. runIfActive is
     * bypassed because the entry is already out of the registry.
     */
    public final void failTask(DownloadEntry entry, int reason, String message) {
        DownloadEntry removed = removeTask(entry.id, entry.task);
        if (removed == null) {
            return;
        }
        if (removed.notifiable != null) {
            notifier.showError(removed.id, message);
        }
        DownloadListeners listeners = removed.listeners;
        Runnable callback = () -> reportFailure(listeners, removed, reason, message);
        if (listeners.listener.isMainThread()) {
            mainHandler.post(callback);
        } else {
            callback.run();
        }
    }

    /**
     * Supplies a default message when the given one is null or empty.
     */
    public static void reportFailure(DownloadListeners listeners, DownloadEntry entry,
                                     int reason, String message) {
        String text = message == null || message.isEmpty() ? "Android file transfer failed" : message;
        listeners.listener.onFailure(entry.id, listeners.id, reason, text);
    }

    /**
     * Reads the id index under the shared lock.
     */
    public final DownloadEntry getTask(int id) {
        synchronized (lock) {
            return tasksById.get(id);
        }
    }

}
