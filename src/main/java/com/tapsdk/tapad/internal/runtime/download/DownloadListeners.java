/*
 * Pairs a listener with the caller's id, so that one read of the volatile field always yields a
 * matching pair.
 */
package com.tapsdk.tapad.internal.runtime.download;

/**
 * 监听器与调用方标识的组合，复用任务时整体替换。
 */
public final class DownloadListeners {
    public final int id;
    public final ProgressListener listener;

    public DownloadListeners(int id, ProgressListener listener) {
        this.id = id;
        this.listener = listener;
    }
}
