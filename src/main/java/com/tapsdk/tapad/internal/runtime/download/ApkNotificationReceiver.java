/*
 * Receives the cancel, resume and dismiss broadcasts from download notifications and hands them to
 * the running DownloadManager instance. Each action string is the package name plus a suffix, so
 * register and onReceive both build them with actionFor. register installs one receiver under the
 * class lock and skips the work when the same application context is already recorded. onReceive
 * drops intents that have no action, arrive with no manager, or carry another process id, then
 * resumes or cancels the task named by the "download_id" extra.
 */
package com.tapsdk.tapad.internal.runtime.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * 接收下载通知按钮的广播：取消、继续，以及通知被划掉（按取消处理）。
 */
public final class ApkNotificationReceiver extends BroadcastReceiver {
    /**
     * These are suffixes only: actionFor prefixes the package name, so a package a.b gets the
     * action a.b_download_cancel.
     */
    public static final String CANCEL = "_download_cancel";
    public static final String RESUME = "_download_resume";
    public static final String DELETE = "_notification_delete";

    // The application context the receiver is registered with; guarded by the class lock.
    private static Context registeredWith;

    public static String actionFor(Context context, String suffix) {
        return context.getPackageName() + suffix;
    }

    /**
     * Registers one receiver per application context; the actions are only sent inside the app.
     */
    public static void register(Context context) {
        // Keying on the application context lets calls from different activities of one app share
        // one receiver.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        synchronized (ApkNotificationReceiver.class) {
            // This is an identity check, so a second call with the same application context
            // registers nothing more.
            if (registeredWith == app) {
                return;
            }
            IntentFilter filter = new IntentFilter();
            filter.addAction(actionFor(app, CANCEL));
            filter.addAction(actionFor(app, RESUME));
            filter.addAction(actionFor(app, DELETE));
            // From API 33 on, the not-exported flag keeps the receiver from hearing broadcasts
            // sent by other apps.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                app.registerReceiver(new ApkNotificationReceiver(), filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                app.registerReceiver(new ApkNotificationReceiver(), filter);
            }
            registeredWith = app;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        DownloadManager manager = DownloadManager.instance;
        String action = intent == null ? null : intent.getAction();
        // Task ids are per process: an intent from an earlier process names other tasks.
        if (manager == null || action == null
                || intent.getIntExtra("process_id", -1) != android.os.Process.myPid()) {
            return;
        }
        // The id is -1 when the extra is missing, and the manager receives it as is.
        int id = intent.getIntExtra("download_id", -1);
        if (action.equals(actionFor(context, RESUME))) {
            manager.resume(id);
        } else if (action.equals(actionFor(context, CANCEL)) || action.equals(actionFor(context, DELETE))) {
            manager.cancel(id);
        }
    }
}
