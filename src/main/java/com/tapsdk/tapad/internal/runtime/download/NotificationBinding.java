/*
 * Keeps the views and notification most recently published for a download, so that both can be
 * posted again once its icon has loaded.
 */
package com.tapsdk.tapad.internal.runtime.download;

import android.app.Notification;
import android.widget.RemoteViews;

/**
 * 最近一次发布的视图与通知，图标加载完成后据此重发。
 */
public final class NotificationBinding {
    public final RemoteViews views;
    public final Notification notification;

    public NotificationBinding(RemoteViews views, Notification notification) {
        this.views = views;
        this.notification = notification;
    }
}
