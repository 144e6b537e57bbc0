/*
 * Process-wide singleton that validates SDK init arguments, hands out one ad-loading object per
 * Context, and reflectively triggers an optional permission request. The lazy holder class creates
 * the instance on the first get(), and class initialization makes that creation thread safe.
 * DirichletSdk.init calls checkArgs before it starts any init work.
 */
package com.tapsdk.tapad.group;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.tapsdk.tapad.lib_tapadadapter.TapTapADNManagerHolder;

import java.util.WeakHashMap;

/**
 * Private constructor; get() returns the instance held by InstanceHolder.
 */
public final class DirichletAdManager {

    private DirichletAdManager() {
    }

    public static DirichletAdManager get() {
        return InstanceHolder.INSTANCE;
    }

    private static final class InstanceHolder {
        static final DirichletAdManager INSTANCE = new DirichletAdManager();
    }

    /**
     * Checks run in a fixed order: context, then config, then mediaKey. Only the first failure is
     * reported, always with code -1, and the listener may be null. For example, an Application
     * context with a null config yields the config message and false. True is returned only when
     * all three checks pass.
     */
    public boolean checkArgs(Context context, DirichletAdConfig config, DirichletSdk.InitListener infoListener) {
        // 上下文必须是 Application，否则回调初始化失败
        if (context instanceof Application) {
            // 配置项不能为空
            if (config != null) {

                // mediaKey 必须非空且长度为 64
                if (TextUtils.isEmpty(config.mMediaKey) || config.mMediaKey.length() != 64) {
                    if (infoListener != null) {
                        infoListener.onInitFail(-1, "mediaKey 不合法");
                    }
                    return false;
                }
            } else {
                if (infoListener != null) {
                    infoListener.onInitFail(-1, "config 不能为空");
                }
                return false;
            }

        } else {
            if (infoListener != null) {
                infoListener.onInitFail(-1, "context 不合法，请输入 Application");
            }
            return false;
        }

        return true;
    }

    // 缓存 AdNative (每个 Context 一份)
    private final WeakHashMap<Context, DirichletAdNative> adNativeMap = new WeakHashMap<>();

    // 创建 AdNative
    public synchronized DirichletAdNative createAdNative(Context context) {
        if (context == null) {
            throw new RuntimeException("请传入合法的 context");
        }
        // The method is synchronized, so two threads passing the same Context receive the same
        // AdLoader. The WeakHashMap holds each key weakly, so an entry disappears once its Context
        // is garbage collected, and a later call then creates a new loader.
        if (adNativeMap.containsKey(context)) {
            return adNativeMap.get(context);
        }
        AdLoader adLoader = new AdLoader(context);
        adNativeMap.put(context, adLoader);
        return adLoader;
    }

    // 通过反射调用权限申请，失败时忽略
    public void requestPermissionIfNecessary(Context context) {
        try {
            // The static method is invoked with a null receiver. Any Throwable, including
            // NoSuchMethodException when the method is absent, is swallowed, so the caller gets no
            // signal either way.
            TapTapADNManagerHolder.class.getMethod("requestPermissionIfNecessary", Context.class)
                    .invoke(null, context);
        } catch (Throwable ignored) {
        }
    }

}
