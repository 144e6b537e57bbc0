/*
 * Holds per-task notification state: a unique notification id, the title, a throttling timestamp,
 * and the icon with its loading task and last published views, which are volatile for reads across
 * threads.
 */
package com.tapsdk.tapad.internal.runtime.download;

import android.graphics.Bitmap;

import com.tapsdk.tapad.internal.runtime.image.ImageTask;

/**
 * 一个下载任务的通知状态。
 */
public final class DownloadNotification {
    // 从 10001 起，每个通知一个
    public final int id = DownloadNotifier.notificationIdCounter.incrementAndGet();
    public final String title;
    // 上次显示进度的时间；-1 表示下一次进度立即显示。由本对象的锁守护
    public long lastUpdate = -1L;
    public volatile Bitmap icon;
    public volatile ImageTask imageTask;
    public volatile NotificationBinding binding;

    public DownloadNotification(String title) {
        this.title = title;
    }
}
