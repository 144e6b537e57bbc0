/*
 * Holds the immutable title and icon URL that a notified download displays in its notification.
 */
package com.tapsdk.tapad.internal.runtime.download;

/**
 * 通知栏展示信息：标题与图标地址。
 */
public final class DownloadHeaders {
    public final String title;
    public final String iconUrl;

    public DownloadHeaders(String title, String iconUrl) {
        this.title = title;
        this.iconUrl = iconUrl;
    }
}
