package com.tapsdk.tapad.group.config;

import android.content.Context;

import com.tapsdk.tapad.group.DirichletAdConfig;
import com.tapsdk.tapad.group.InitTask;
import com.tapsdk.tapad.internal.observability.SdkDiagnostics;
import com.tapsdk.tapad.internal.platform.DeviceInfoProvider;
import com.tapsdk.tapad.internal.runtime.DirichletRuntime;
import com.tapsdk.tapad.internal.runtime.MediationTracker;
import com.tapsdk.tapad.internal.runtime.OriginInitializer;
import com.tapsdk.tapad.internal.runtime.RuntimeLoader;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Keeps the app's config and media global settings, and runs the config step of init: the custom
 * controller goes to the platform layer, the runtime starts, and the core gets origin
 * initialisation with the config and the settings.
 */
public final class ConfigManager {
    public static final ConfigManager INSTANCE = new ConfigManager();

    private final Map<String, String> mediaGlobalSettings = new LinkedHashMap<>();
    public volatile DirichletAdConfig config;

    private ConfigManager() {
    }

    public void init(InitTask initTask, Context ctx, DirichletAdConfig config)
            throws JSONException {
        this.config = config;
        DeviceInfoProvider.customController = config.mCustomController;
        if (!RuntimeLoader.getInstance().initRuntime(ctx)) {
            initTask.finish(false, -1, "runtime 启动失败", SdkDiagnostics.Event.INIT_FAILURE);
            return;
        }
        JSONObject settings;
        synchronized (mediaGlobalSettings) {
            settings = new JSONObject(mediaGlobalSettings);
        }
        JSONObject params = new JSONObject()
                .put("media_id", config.mMediaId)
                .put("media_name", config.mMediaName)
                .put("debug", config.mIsDebug)
                .put("media_global_settings", settings);
        DirichletRuntime runtime = DirichletRuntime.getInstance();
        int slotId = MediationTracker.open(initTask, runtime, params);
        runtime.loadModule("core", new OriginInitializer(slotId, runtime, initTask.traceId, config,
                UUID.randomUUID().toString(), params));
    }

    /** Kept for every later init; a null key is ignored. */
    public void putMediaGlobalSettings(String key, String value) {
        if (key == null) {
            return;
        }
        synchronized (mediaGlobalSettings) {
            mediaGlobalSettings.put(key, value);
        }
    }
}
