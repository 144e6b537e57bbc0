/*
 * Public entry point for SDK initialization, plus version and media-setting pass-throughs. init
 * validates arguments on the caller's thread, keeps the first application context it sees and
 * prepares the ads environment. It then runs IO and config initialization on a background
 * executor. Every failure in init goes through one InitTask, which holds the listener wrapped for
 * main-thread delivery.
 */
package com.tapsdk.tapad.group;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tapsdk.tapad.group.ads.AdsEnvironment;
import com.tapsdk.tapad.group.config.ConfigManager;
import com.tapsdk.tapad.internal.AppContextHolder;
import com.tapsdk.tapad.internal.observability.SdkDiagnostics;
import com.tapsdk.tapad.internal.utils.BackgroundExecutor;
import com.tapsdk.tapad.internal.utils.IoInitializer;

public final class DirichletSdk {

    private DirichletSdk() {

    }

    public static int getVersion() {
        return 50303000;
    }

    public static String getVersionName() {
        return "5.3.3.0";
    }

    /**
     * 初始化 SDK
     */
    public static void init(Context context, DirichletAdConfig config, InitListener listener) {
        // Applied before the argument checks, so it takes effect even when init then fails.
        if (config != null) {
            SdkDiagnostics.setEnabled(config.mIsDebug);
        }
        // The wrapped listener receives every callback below, including checkArgs failures; a null
        // listener stays null, and checkArgs then reports nothing.
        InitListener safeListener = onMainThread(listener);
        // checkArgs has already reported any failure. Passing it guarantees a non-null config and
        // an Application context for the code below.
        if (!DirichletAdManager.get().checkArgs(context, config, safeListener)) {
            return;
        }

        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        InitTask initTask = new InitTask(
                safeListener,
                config.initTimeoutMs,
                new MainThreadPoster(mainThreadHandler));

        // 缓存 ApplicationContext
        synchronized (AppContextHolder.class) {
            // Only the first init that finds the holder empty sets the context; later calls with
            // another context keep the cached one.
            if (AppContextHolder.appContext == null) {
                AppContextHolder.appContext = context.getApplicationContext();
            }
        }

        // 如果 ApplicationContext 仍然是空的，提示用户传入
        if (AppContextHolder.appContext == null) {
            // getApplicationContext can return null, in which case init stops here and reports a
            // failure through initTask.
            initTask.finish(false, -1, "请使用 application context 初始化",
                    SdkDiagnostics.Event.INIT_FAILURE);
            return;
        }

        final Context appContext = AppContextHolder.appContext;
        AdsEnvironment.INSTANCE.init(appContext);
        // 初始化任务在后台执行；提交被拒绝时回调失败
        if (!BackgroundExecutor.trySubmit(() -> {
            // 标记 IO 阶段开始
            SdkDiagnostics.emit(
                    SdkDiagnostics.Event.INIT_IO_START,
                    initTask.traceId, 0, SystemClock.elapsedRealtime() - initTask.startedAtMs, initTask.timeoutMs, 0);
            // IO setup runs before ConfigManager.init, which receives initTask. This method
            // reports no success itself, and any throw from either step becomes an init failure.
            try {
                IoInitializer.INSTANCE.init(appContext);
                ConfigManager.INSTANCE.init(initTask, appContext, config);
            } catch (Throwable e) {
                initTask.finish(false, -1, "SDK 初始化失败",
                        SdkDiagnostics.Event.INIT_FAILURE);
            }
        })) {
            // trySubmit returning false means the task never ran, so the failure is reported right
            // away.
            initTask.finish(false, -1, "SDK 初始化任务繁忙",
                    SdkDiagnostics.Event.INIT_FAILURE);
        }
    }

    /**
     * Wraps the listener for main-thread delivery; returns null for a null listener.
     */
    private static InitListener onMainThread(InitListener delegate) {
        if (delegate == null) {
            return null;
        }
        return new MainThreadInitListener(delegate);
    }

    public static void putMediaGlobalSettings(String key, String value) {
        ConfigManager.INSTANCE.putMediaGlobalSettings(key, value);
    }

    public interface InitListener {

        /**
         * 初始化成功
         */
        void onInitSuccess();

        /**
         * 初始化失败
         *
         * @param errorCode    错误码
         * @param errorMessage 错误信息
         */
        void onInitFail(int errorCode, String errorMessage);
    }

}
