/*
 * Describes one immutable download: the addresses tried in turn, an optional file name and
 * directory, the space needed, and whether a partial file is kept for Range requests.
 */
package com.tapsdk.tapad.internal.runtime.download;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载请求：候选地址（按顺序轮换重试）、文件名、目标目录、所需空间与是否支持断点续传。
 */
public final class DownloadRequest {
    public final List<String> urls;
    // null 或空时由第一个地址推出文件名
    public final String fileName;
    // null 时使用管理器的默认目录
    public final String directory;
    // 需要的总字节数，0 或负数表示未知
    public final long requiredSpace;
    public final boolean resumable;

    public DownloadRequest(List<String> urls, String fileName, String directory,
                           long requiredSpace, boolean resumable) {
        // The list is copied so that later changes by the caller never reach the task, and a null
        // list becomes an empty one.
        this.urls = urls == null ? new ArrayList<>() : new ArrayList<>(urls);
        this.fileName = fileName;
        this.directory = directory;
        this.requiredSpace = requiredSpace;
        this.resumable = resumable;
    }
}
