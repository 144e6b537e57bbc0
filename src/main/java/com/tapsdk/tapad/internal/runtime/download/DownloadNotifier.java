/*
 * Renders the per-download status notification from a custom RemoteViews layout, keyed by download
 * id in pendingTasks. createTask registers a notification record and may start an icon load.
 * showPreparing, showPaused and showProgress redraw the record while it stays in the map;
 * showComplete and showError remove it, post a final auto-cancelling notification and release its
 * icon load. Each redraw starts from createRemoteViews, posts through postNotification and keeps
 * the result as the record's binding, so a late icon can be applied to the last posted
 * notification. Button taps become package-scoped broadcasts whose request codes derive from the
 * record's notification id.
 */
package com.tapsdk.tapad.internal.runtime.download;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.RemoteViews;

import com.tapsdk.tapad.R;
import com.tapsdk.tapad.internal.TapADFileProvider;
import com.tapsdk.tapad.internal.runtime.image.ImageCacheCleaner;
import com.tapsdk.tapad.internal.runtime.image.ImageCallback;
import com.tapsdk.tapad.internal.runtime.image.ImageConfig;
import com.tapsdk.tapad.internal.runtime.image.ImageOptions;
import com.tapsdk.tapad.internal.runtime.image.ImageSource;
import com.tapsdk.tapad.internal.runtime.image.ImageTask;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * APK 下载过程的通知栏渲染器，负责通知的创建与更新。
 * <p>
 * 所有通知操作均通过 download ID（即 taskId）寻址。
 */
public final class DownloadNotifier {
    /**
     * 单例实例。
     */
    public static DownloadNotifier instance;

    /**
     * 存储所有正在进行或待处理的下载通知。
     */
    public final ConcurrentHashMap<Integer, DownloadNotification> pendingTasks = new ConcurrentHashMap<>();

    /**
     * 通知 ID 计数器。
     */
    public static final AtomicInteger notificationIdCounter = new AtomicInteger(10000);

    /**
     * 应用上下文。
     */
    public final Context context;

    /**
     * 通知管理器。
     */
    public final NotificationManager notificationManager;

    /**
     * 构造方法。在构造阶段创建通知渠道（Android O+）。
     *
     * @param context 应用上下文。
     */
    public DownloadNotifier(Context context) {
        // Falls back to the given context when it has no application context.
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
        this.notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; low importance with no sound or vibration keeps
        // frequent updates silent, and createBuilder must use the same channel id.
        if (notificationManager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "dirichlet_download_channel",
                    "下载通知",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setSound(null, null); // 禁用提示音
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * 显示准备阶段通知。
     * <p>
     * 使用 indeterminate 进度条，不显示百分比。
     *
     * @param id download ID（taskId）。
     */
    public final void showPreparing(final int id) {
        // An id with no record, whether unknown or already finished, is ignored here and in the
        // other show methods.
        final DownloadNotification notification = pendingTasks.get(id);
        if (notification == null) {
            return;
        }
        RemoteViews views = createRemoteViews(notification);
        views.setProgressBar(R.id.tapad_notification_progress, 100, 0, true);
        views.setTextViewText(R.id.tapad_notification_content, context.getString(R.string.tapad_download_preparing));
        views.setViewVisibility(R.id.tapad_notification_cancel, View.VISIBLE);
        views.setViewVisibility(R.id.tapad_notification_action, View.GONE);
        views.setTextViewText(R.id.tapad_notification_cancel, context.getString(R.string.tapad_btn_cancel));
        // Action codes 1, 2 and 3 (cancel, delete, resume) keep each PendingIntent distinct; see
        // createPendingIntent.
        views.setOnClickPendingIntent(R.id.tapad_notification_cancel, createPendingIntent(id, notification, ApkNotificationReceiver.CANCEL, 1));
        // Ongoing blocks swiping; the delete intent is broadcast if the notification is dismissed
        // anyway.
        Notification.Builder builder = createBuilder(notification)
                .setContentText(context.getString(R.string.tapad_download_preparing))
                .setOngoing(true)
                .setProgress(100, 0, true)
                .setDeleteIntent(createPendingIntent(id, notification, ApkNotificationReceiver.DELETE, 2));
        postNotification(notification, builder, views);
    }

    /**
     * 显示暂停状态通知，显示当前进度和"继续"按钮。
     *
     * @param percent 当前下载进度百分比（0-100）。
     * @param id      download ID（taskId）。
     */
    public final void showPaused(final int id, final int percent) {
        DownloadNotification notification = pendingTasks.get(id);
        if (notification == null) {
            return;
        }
        synchronized (notification) {
            // Resetting lastUpdate to -1 lifts the throttle, so the next progress update is drawn
            // at once.
            notification.lastUpdate = -1L;
        }
        // Clamped to 0–100 so the bar and label stay in range.
        int p = Math.max(0, Math.min(100, percent));
        RemoteViews views = createRemoteViews(notification);
        views.setTextViewText(R.id.tapad_notification_progress_text, p + "%");
        views.setProgressBar(R.id.tapad_notification_progress, 100, p, false);
        views.setTextViewText(R.id.tapad_notification_content, context.getString(R.string.tapad_download_paused));
        // The paused layout swaps cancel for a continue button and sets no delete intent.
        views.setViewVisibility(R.id.tapad_notification_cancel, View.GONE);
        views.setViewVisibility(R.id.tapad_notification_action, View.VISIBLE);
        views.setTextViewText(R.id.tapad_notification_action, context.getString(R.string.tapad_btn_continue));
        views.setOnClickPendingIntent(R.id.tapad_notification_action, createPendingIntent(id, notification, ApkNotificationReceiver.RESUME, 3));
        Notification.Builder builder = createBuilder(notification)
                .setSmallIcon(android.R.drawable.ic_media_pause)
                .setContentText(context.getString(R.string.tapad_download_paused) + " · " + p + "%")
                .setOngoing(true)
                .setProgress(100, p, false);
        postNotification(notification, builder, views);
    }

    /**
     * 显示下载进度通知（1 秒节流，进度达到 100% 时不节流）。
     * <p>
     * 显示下载速度；总大小已知时同时显示剩余时间。
     */
    public final void showProgress(final int id, final int percent, long progressBytes, long progressTotal, long speed) {
        DownloadNotification notification = pendingTasks.get(id);
        if (notification == null) {
            return;
        }
        int p = Math.max(0, Math.min(100, percent));
        // elapsedRealtime is monotonic, so wall-clock changes do not affect the one-second gap.
        long ms = SystemClock.elapsedRealtime();
        synchronized (notification) {
            // With the last draw at 5000 ms, a 40 percent update at 5600 ms is dropped and one at
            // 6000 ms is drawn; 100 percent always draws. Check and store share the record's lock
            // so two threads cannot both pass.
            if (p < 100 && notification.lastUpdate >= 0 && ms - notification.lastUpdate < 1_000L) {
                return;
            }
            notification.lastUpdate = ms;
        }
        String speedText;
        String remainText;
        // Scales by 1024 at most twice: 1,536,000 B/s becomes 1500 KB/s, then about 1.46, shown as
        // "1.5 MB/s"; Locale.US keeps a dot as decimal separator.
        if (speed > 0) {
            double speedVal = (double) speed;
            String speedUnit = "B/s";
            if (speedVal >= 1024.0) {
                speedVal /= 1024.0;
                speedUnit = "KB/s";
            }
            if (speedVal >= 1024.0) {
                speedVal /= 1024.0;
                speedUnit = "MB/s";
            }
            speedText = String.format(Locale.US, "%.1f %s", speedVal, speedUnit);
        } else {
            speedText = "";
        }
        // 仅在总大小已知时显示剩余时间
        if (speed > 0 && progressTotal > progressBytes && progressBytes >= 0) {
            // Seconds round up: with 10000 total, 2500 done and 3000 B/s, 7500 / 3000 is 2
            // remainder 1500, so 3 seconds are shown. The speed > 0 test keeps the division safe.
            long remainBytes = progressTotal - progressBytes;
            long remainSec = remainBytes / speed;
            if (remainBytes % speed != 0) {
                remainSec++;
            }
            remainText = context.getString(R.string.tapad_download_last_duration) + " " + remainSec + context.getString(R.string.tapad_str_seconds);
        } else {
            remainText = "";
        }
        RemoteViews views = createRemoteViews(notification);
        views.setTextViewText(R.id.tapad_notification_progress_text, p + "%");
        views.setProgressBar(R.id.tapad_notification_progress, 100, p, false);
        views.setTextViewText(R.id.tapad_notification_content, speedText);
        views.setTextViewText(R.id.tapad_notification_sub_content, remainText);
        views.setViewVisibility(R.id.tapad_notification_cancel, View.VISIBLE);
        views.setViewVisibility(R.id.tapad_notification_action, View.GONE);
        views.setTextViewText(R.id.tapad_notification_cancel, context.getString(R.string.tapad_btn_cancel));
        views.setOnClickPendingIntent(R.id.tapad_notification_cancel, createPendingIntent(id, notification, ApkNotificationReceiver.CANCEL, 1));
        String contentText = p + "%";
        if (!speedText.isEmpty()) {
            contentText += " · " + speedText;
        }
        Notification.Builder builder = createBuilder(notification)
                .setContentText(contentText)
                .setOngoing(true)
                .setProgress(100, p, false)
                .setDeleteIntent(createPendingIntent(id, notification, ApkNotificationReceiver.DELETE, 2));
        postNotification(notification, builder, views);
    }

    /**
     * 显示下载完成通知，可选安装按钮。
     *
     * @param file      下载的 APK 文件。若为 null 则隐藏安装按钮。
     * @param id        download ID（taskId）。
     */
    public final void showComplete(File file, int id) {
        // Removing the record first lets only one final notification be drawn per id and turns
        // later progress calls for it into no-ops.
        DownloadNotification notification = pendingTasks.remove(id);
        if (notification == null) {
            return;
        }
        PendingIntent installIntent = null;
        if (file != null && file.isFile()) {
            try {
                // The APK is exposed through the package's file provider authority with a read
                // grant; any failure here just drops the install button.
                Uri uri = TapADFileProvider.getUriForFile(context, context.getPackageName() + ".com.tds.ad.fileprovider", file);
                int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(flags);
                int flag = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    flag |= PendingIntent.FLAG_IMMUTABLE;
                }
                // The notification id serves as request code for this activity intent, apart from
                // the broadcast request codes.
                installIntent = PendingIntent.getActivity(context, notification.id, intent, flag);
            } catch (Throwable thr) {
                // ignored
            }
        }
        RemoteViews views = createRemoteViews(notification);
        views.setTextViewText(R.id.tapad_notification_progress_text, "");
        views.setViewVisibility(R.id.tapad_notification_progress, View.GONE);
        views.setTextViewText(R.id.tapad_notification_sub_content, "");
        views.setTextViewText(R.id.tapad_notification_content, context.getString(R.string.tapad_download_complete));
        String actionText = context.getString(R.string.tapad_btn_install);
        views.setViewVisibility(R.id.tapad_notification_cancel, View.GONE);
        views.setViewVisibility(R.id.tapad_notification_action, installIntent != null ? View.VISIBLE : View.GONE);
        if (installIntent != null) {
            views.setTextViewText(R.id.tapad_notification_action, actionText);
            views.setOnClickPendingIntent(R.id.tapad_notification_action, installIntent);
        }
        // Auto-cancel clears the notification once tapped, and setProgress(0, 0, false) removes
        // the bar.
        Notification.Builder builder = createBuilder(notification)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentText(context.getString(R.string.tapad_download_complete))
                .setAutoCancel(true)
                .setOngoing(false)
                .setProgress(0, 0, false);
        if (installIntent != null) {
            builder.setContentIntent(installIntent);
        }
        postNotification(notification, builder, views);
        // Released after posting, so the icon load stops while the final notification stays.
        releaseTask(notification);
    }

    /**
     * 显示下载失败通知。
     *
     * @param id     download ID（taskId）。
     * @param message 要显示的错误消息，为 null 或空时使用默认错误文案。
     */
    public final void showError(final int id, String message) {
        DownloadNotification notification = pendingTasks.remove(id);
        if (notification == null) {
            return;
        }
        // A null or empty message is replaced by the default error text.
        if (message == null || message.isEmpty()) {
            message = context.getString(R.string.tapad_download_error);
        }
        RemoteViews views = createRemoteViews(notification);
        views.setTextViewText(R.id.tapad_notification_progress_text, "");
        views.setViewVisibility(R.id.tapad_notification_progress, View.GONE);
        views.setTextViewText(R.id.tapad_notification_sub_content, "");
        views.setTextViewText(R.id.tapad_notification_content, message);
        views.setViewVisibility(R.id.tapad_notification_cancel, View.GONE);
        views.setViewVisibility(R.id.tapad_notification_action, View.GONE);
        Notification.Builder builder = createBuilder(notification)
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setContentText(message)
                .setAutoCancel(true)
                .setOngoing(false)
                .setProgress(0, 0, false);
        postNotification(notification, builder, views);
        releaseTask(notification);
    }

    /**
     * 释放下载通知并清理图标加载任务。
     */
    public static void releaseTask(DownloadNotification notification) {
        // Accepts null so callers can pass a map-removal result directly. An unfinished icon load
        // is cancelled and the binding dropped, so onIconLoaded afterwards has nothing to patch.
        if (notification == null) {
            return;
        }
        ImageTask task = notification.imageTask;
        notification.imageTask = null;
        if (task != null && !task.finished.get()) {
            task.cancel();
        }
        notification.binding = null;
    }

    /**
     * 创建通知构建器，预配置图标、标题、通道和时间戳。
     *
     * @param notification 下载通知备注。
     * @return 配置好的 {@link Notification.Builder} 实例。
     */
    public final Notification.Builder createBuilder(DownloadNotification notification) {
        // Android O and later need the channel id created in the constructor; setOnlyAlertOnce
        // keeps repeated updates from alerting again.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, "dirichlet_download_channel")
                : new Notification.Builder(context))
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(notification.title)
                .setOnlyAlertOnce(true)
                .setPriority(Notification.PRIORITY_LOW)
                .setWhen(System.currentTimeMillis());
    }

    /**
     * 为下载通知操作创建显式广播的 PendingIntent。
     */
    public final PendingIntent createPendingIntent(int id, DownloadNotification notification, String action, int requestCode) {
        String actionName = ApkNotificationReceiver.actionFor(context, action);
        Intent intent = new Intent(actionName);
        // Limited to this package, and carrying the download id plus this process id.
        intent.setPackage(context.getPackageName());
        intent.putExtra("download_id", id);
        intent.putExtra("process_id", android.os.Process.myPid());
        int flag = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flag |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Request code is notification id × 10 plus action code: notification 10000 gives 100001,
        // 100002 and 100003, so FLAG_UPDATE_CURRENT cannot overwrite another action's or
        // notification's intent. Immutable from Android M.
        return PendingIntent.getBroadcast(context, notification.id * 10 + requestCode, intent, flag);
    }

    /**
     * 使用给定的 RemoteViews 将下载通知发布到通知管理器。
     */
    public final void postNotification(DownloadNotification notification, Notification.Builder builder, RemoteViews views) {
        // From Android N the custom layout is wrapped in the system decoration; earlier versions
        // replace the whole content view.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            builder.setCustomContentView(views)
                    .setStyle(new Notification.DecoratedCustomViewStyle());
        } else {
            builder.setContent(views);
        }
        Notification notif = builder.build();
        // The binding is stored even when the manager is missing or posting fails.
        notification.binding = new NotificationBinding(views, notif);
        if (notificationManager == null) {
            return;
        }
        try {
            // Posting failures are swallowed so a notification problem does not propagate to the
            // caller.
            notificationManager.notify(notification.id, notif);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 为下载通知创建 RemoteViews 并填充默认值。
     */
    public final RemoteViews createRemoteViews(DownloadNotification notification) {
        // Each redraw starts from these defaults and the show methods override what differs; the
        // cached icon is reapplied so it survives redraws.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.tapad_notification_content);
        views.setTextViewText(R.id.tapad_notification_title, notification.title);
        views.setTextViewText(R.id.tapad_notification_progress_text, "");
        views.setTextViewText(R.id.tapad_notification_content, "");
        views.setTextViewText(R.id.tapad_notification_sub_content, "");
        views.setViewVisibility(R.id.tapad_notification_cancel, View.VISIBLE);
        views.setViewVisibility(R.id.tapad_notification_action, View.GONE);
        views.setViewVisibility(R.id.tapad_notification_progress, View.VISIBLE);
        if (notification.icon != null) {
            views.setImageViewBitmap(R.id.tapad_notification_icon, notification.icon);
        }
        return views;
    }

    /**
     * 图标加载完成后更新对应的下载通知。
     */
    public final void onIconLoaded(final int id,
                                   final DownloadNotification notification,
                                   ImageTask task,
                                   Bitmap bitmap,
                                   Exception error) {
        // Cleared first so releaseTask will not try to cancel this completed load.
        notification.imageTask = null;
        // A failed load, or a record replaced or finished in the meantime, is ignored.
        if (bitmap == null || pendingTasks.get(id) != notification) {
            return;
        }
        // Cached so later redraws from createRemoteViews include the icon.
        notification.icon = bitmap;
        NotificationBinding binding = notification.binding;
        if (binding == null) {
            return;
        }
        // Sets the bitmap on the stored views and re-posts the last built Notification under the
        // same id.
        binding.views.setImageViewBitmap(R.id.tapad_notification_icon, bitmap);
        Notification notif = binding.notification;
        if (notificationManager == null) {
            return;
        }
        try {
            notificationManager.notify(notification.id, notif);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 为下载注册创建新的下载通知备注并可选加载图标。
     */
    public final void createTask(int id, String title, String iconUrl) {
        final DownloadNotification notification = new DownloadNotification(title);
        // Replacing an existing record for the same id releases the old record's icon load.
        DownloadNotification old = pendingTasks.put(id, notification);
        releaseTask(old);
        if (iconUrl == null || iconUrl.isEmpty()) {
            return;
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // The icon is requested at 40 dp in pixels, for example 110 px at density 2.75, and never
        // below 1 px.
        int px = Math.max(1, Math.round(40 * dm.density));
        try {
            ImageOptions options = new ImageOptions();
            options.width = px;
            options.height = px;
            ImageConfig config = new ImageConfig(options);
            // The lambda captures this record, letting onIconLoaded tell whether it is still
            // current.
            ImageCallback callback =
                    (task, bitmap, error) -> onIconLoaded(id, notification, task, bitmap, error);
            // A failed icon request leaves the notification without an icon.
            notification.imageTask = ImageCacheCleaner.load(context, ImageSource.fromUrl(iconUrl), config, callback);
        } catch (RuntimeException ignored) {
        }
    }

}
