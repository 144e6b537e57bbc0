/*
 * Ignores every callback, and is used when a caller supplies no listener.
 */
package com.tapsdk.tapad.internal.runtime.download;

/**
 * 调用方未提供监听器时使用的空实现。
 */
public final class NoOpProgressListener implements ProgressListener {
    @Override
    public boolean isMainThread() {
        // Returning false lets reports run on the reporting thread, so empty callbacks are never
        // posted to the main thread for nothing.
        return false;
    }

    @Override
    public void onProgress(float progress, int taskId, int id) {
    }

    @Override
    public void onPause(int taskId, int id) {
    }

    @Override
    public void onComplete(String path, int taskId, int id) {
    }

    @Override
    public void onFailure(int taskId, int id, int reason, String message) {
    }

    @Override
    public void onCancel(int taskId, int id) {
    }
}
