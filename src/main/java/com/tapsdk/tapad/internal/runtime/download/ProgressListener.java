/*
 * Lists the callbacks a caller gets for one download: taskId is assigned by the manager, and id is
 * the caller's own value passed back.
 */
package com.tapsdk.tapad.internal.runtime.download;

/**
 * 下载回调。taskId 为管理器分配的任务标识，id 为调用方传入的标识。
 */
public interface ProgressListener {
    /** true 时回调切换到主线程执行。 */
    boolean isMainThread();

    /** progress 取值 0 到 1。 */
    void onProgress(float progress, int taskId, int id);

    void onPause(int taskId, int id);

    void onComplete(String path, int taskId, int id);

    void onFailure(int taskId, int id, int reason, String message);

    void onCancel(int taskId, int id);
}
