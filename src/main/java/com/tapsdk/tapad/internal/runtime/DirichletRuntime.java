package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.internal.ModuleLoadListener;
import com.tapsdk.tapad.internal.platform.DeviceInfoProvider;
import com.tapsdk.tapad.internal.platform.ScreenMonitor;
import com.tapsdk.tapad.internal.runtime.bundle.BundlePaths;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The runtime the native core runs in: one runtime thread, the loaded modules, the core's
 * instances and their platforms, and the platform objects handed to the core at initialize.
 */
public final class DirichletRuntime {

    private static final DirichletRuntime INSTANCE = new DirichletRuntime();

    /** Guarded by themselves. */
    public final HashMap<Integer, WasmInstance> instances = new HashMap<>();
    public final HashMap<Integer, RuntimePlatform> platforms = new HashMap<>();
    public final ConcurrentHashMap<String, WasmModule> modules = new ConcurrentHashMap<>();
    /** Ids that load from the embedded copy, and ids whose external bundle is loaded when present. */
    public volatile Set<String> activeBundleIds = Collections.emptySet();
    public volatile Set<String> preloadBundleIds = Collections.emptySet();
    public AssetLoader assetLoader;
    public DeviceInfoProvider deviceInfoProvider;
    public volatile Context context;
    private volatile ExecutorService executor;
    private volatile Thread runtimeThread;
    private volatile boolean ready;

    public static DirichletRuntime getInstance() {
        return INSTANCE;
    }

    /** Starts the runtime thread and hands the platform objects to the core, once. */
    public synchronized void initialize(Context ctx) {
        if (ready) {
            return;
        }
        System.loadLibrary("dirichlet");
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        context = app;
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "dirichlet-runtime");
            t.setDaemon(true);
            runtimeThread = t;
            return t;
        });
        HttpBridge http = new HttpBridge();
        http.callback = new HttpCallback(this);
        HttpBridge.instance = http;
        assetLoader = new AssetLoader(app, this::deliverAssetResult);
        deviceInfoProvider = new DeviceInfoProvider(app);
        ScreenMonitor.INSTANCE.register(app);
        nativeAttachPlatform(http, assetLoader, deviceInfoProvider);
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    /** Queues the task on the runtime thread; false before initialize or when refused. */
    public boolean post(Runnable task) {
        ExecutorService e = executor;
        if (e == null || task == null) {
            return false;
        }
        try {
            e.execute(task);
            return true;
        } catch (RejectedExecutionException refused) {
            return false;
        }
    }

    public boolean isOnRuntimeThread() {
        return Thread.currentThread() == runtimeThread;
    }

    public WasmModule getModule(String id) {
        return id == null ? null : modules.get(id);
    }

    /** The loaded module, loading its bundle into the core now if needed; throws when it can't. */
    public WasmModule loadModule(String id) {
        WasmModule m = getModule(id);
        if (m != null) {
            return m;
        }
        synchronized (modules) {
            m = modules.get(id);
            if (m != null) {
                return m;
            }
            Context ctx = context;
            if (ctx == null) {
                throw new IllegalStateException("runtime not initialized");
            }
            long handle;
            try {
                handle = nativeLoadModule(id, readBundle(ctx, id));
            } catch (IOException e) {
                throw new IllegalStateException("cannot read bundle " + id, e);
            }
            if (handle == 0L) {
                throw new IllegalStateException("core refused bundle " + id);
            }
            m = new WasmModule(handle);
            modules.put(id, m);
            return m;
        }
    }

    /** Loads on the runtime thread and reports there; a refused task is reported at once. */
    public void loadModule(String id, ModuleLoadListener listener) {
        boolean queued = post(() -> {
            WasmModule m;
            try {
                m = loadModule(id);
            } catch (Exception e) {
                listener.onModuleLoadFailed(e);
                return;
            }
            listener.onModuleLoaded(m);
        });
        if (!queued) {
            listener.onModuleLoadFailed(new IllegalStateException("runtime not running"));
        }
    }

    /**
     * The external bundle (current, else previous) when the id is preloaded and not forced to its
     * embedded copy; otherwise the embedded one from the app's assets.
     */
    public byte[] readBundle(Context ctx, String id) throws IOException {
        if (preloadBundleIds.contains(id) && !activeBundleIds.contains(id)) {
            File slot = BundlePaths.slotDir(ctx, id);
            for (String name : new String[] {"current.drch", "previous.drch"}) {
                File file = new File(slot, name);
                if (file.isFile()) {
                    try (InputStream in = new FileInputStream(file)) {
                        return readAll(in);
                    }
                }
            }
        }
        try (InputStream in = ctx.getAssets().open("dirichlet/" + id + ".drch")) {
            return readAll(in);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public void removeInstance(int instanceId) {
        synchronized (instances) {
            instances.remove(instanceId);
        }
        synchronized (platforms) {
            platforms.remove(instanceId);
        }
    }

    public void setActiveBundleIds(Set<String> ids) {
        activeBundleIds = Collections.unmodifiableSet(new LinkedHashSet<>(ids));
    }

    public void setPreloadBundleIds(Set<String> ids) {
        preloadBundleIds = Collections.unmodifiableSet(new LinkedHashSet<>(ids));
    }

    /**
     * Installed bundles load from their external copy from the next load of their module on. They
     * join the set RuntimeLoader pushes, so that later pushes keep them.
     */
    public void onBundlesUpdated(Set<String> installedIds) {
        RuntimeLoader loader = RuntimeLoader.getInstance();
        synchronized (loader.configLock) {
            LinkedHashSet<String> preload = new LinkedHashSet<>(loader.preloadBundleIds);
            preload.addAll(installedIds);
            loader.preloadBundleIds = Collections.unmodifiableSet(preload);
            setPreloadBundleIds(preload);
        }
    }

    // --- natives: the core's side of the platform layer --------------------

    private static native long nativeLoadModule(String id, byte[] bundle);

    private static native void nativeAttachPlatform(HttpBridge http, AssetLoader assets,
                                                    DeviceInfoProvider device);

    /** The core's receiver of HttpBridge results. */
    public native void dispatchHttpResponse(int token, int status, int errorCode,
                                            String headersJson, byte[] body);

    /** The core's sink for AssetLoader results. */
    private native void deliverAssetResult(byte[] data);
}
