/*
 * Starts the shared DirichletRuntime and keeps it in step with the bundle config. updateConfig
 * parses and stores a received config, then applyConfig recomputes the active bundle set (the
 * forced ids, plus core when configured but disabled) and starts preloads or bundle loads.
 * initRuntime builds the same set from the in-memory or stored config, probes once for a usable
 * core bundle to choose the preload set, and initializes the runtime. Loading configured bundles
 * is delegated to a BundleLoader, and the core probe to a CoreChecker.
 */
package com.tapsdk.tapad.internal.runtime;

import android.content.Context;

import com.tapsdk.tapad.internal.SdkContext;
import com.tapsdk.tapad.internal.config.SdkConfig;
import com.tapsdk.tapad.internal.runtime.bundle.BundleDescriptor;
import com.tapsdk.tapad.internal.runtime.bundle.BundleIdValidator;
import com.tapsdk.tapad.internal.runtime.bundle.BundleManager;
import com.tapsdk.tapad.internal.runtime.bundle.BundlePaths;
import com.tapsdk.tapad.internal.runtime.bundle.BundleStateManager;

import java.io.File;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Runtime bootstrap and config management.
 */
public final class RuntimeLoader {

    public static volatile RuntimeLoader instance;
    public final BundleLoader embeddedLoader;
    public final CoreChecker coreChecker;

    /**
     * Set only by initRuntime from runtime.isReady(); once it is true, applyConfig pushes the
     * bundle sets to the runtime directly.
     */
    public volatile boolean runtimeReady;
    public volatile boolean configLoaded;
    /**
     * Starts as just core and is replaced by applyConfig and initRuntime; it always holds an
     * immutable set.
     */
    public volatile Set<String> activeBundleIds = Collections.singleton("core");
    /**
     * Always either empty or just core, as chosen by initRuntime from the core probe.
     */
    public volatile Set<String> preloadBundleIds = Collections.emptySet();
    public volatile BundleConfig bundleConfig = new BundleConfig(
            false, false, Collections.<BundleDescriptor>emptyList(), Collections.<String>emptySet(), false);
    /**
     * Serializes updateConfig, so parsing, storing and applying one config finish before the next
     * begins.
     */
    public final Object configLock = new Object();
    /**
     * Guarded by this. The core probe runs at most once per instance, and its result is reused
     * afterwards, including a false result caused by an exception.
     */
    public boolean coreProbed;
    public boolean coreAvailable;
    /**
     * Guarded by this. It is set before the embedded preload starts and cleared only if that
     * preload throws, which allows a retry.
     */
    public boolean preloadStarted;

    public static RuntimeLoader getInstance() {
        if (instance == null) {
            synchronized (RuntimeLoader.class) {
                if (instance == null) {
                    instance = new RuntimeLoader();
                }
            }
        }
        return instance;
    }

    public RuntimeLoader() {
        // The default loader syncs descriptors through the shared BundleManager.
        this(RuntimeLoader::startBundleLoad);
    }

    public RuntimeLoader(BundleLoader embeddedLoader) {
        this.embeddedLoader = embeddedLoader;
        this.coreChecker = RuntimeLoader::hasValidCoreBundle;
    }

    public static void startBundleLoad(Context context, List<BundleDescriptor> configured,
                                       Set<String> active) {
        // Creates BundleManager lazily with the application context; sync reports updates to
        // DirichletRuntime.onBundlesUpdated.
        if (BundleManager.instance == null) {
            synchronized (BundleManager.class) {
                if (BundleManager.instance == null) {
                    BundleManager.instance = new BundleManager(context.getApplicationContext());
                }
            }
        }
        BundleManager.instance.sync(configured, active, DirichletRuntime.getInstance()::onBundlesUpdated);
    }

    public static void preloadBundles(Context ctx, Set<String> bundleIds) {
        if (bundleIds == null || bundleIds.isEmpty()) {
            return;
        }
        for (String bundleId : bundleIds) {
            new BundlePreloader(ctx, bundleId).preload();
        }
    }

    /**
     * Resolves the core slot directory and archive under files/dirichlet/bundles, canonicalizes
     * each path and throws if any path lands outside its expected parent. If a current version is
     * recorded and its file exists, the answer is isCoreExternalActivationExpired(true); otherwise
     * that method is called with whether a previous-version file exists. initRuntime turns any
     * exception thrown here into false.
     */
    public static boolean hasValidCoreBundle(Context ctx) {
        Context application = ctx.getApplicationContext();
        BundleStateManager stateManager = new BundleStateManager(application == null ? ctx : application);
        if (!BundleIdValidator.isValid("core")) {
            throw new IllegalArgumentException("invalid bundle slot id");
        }
        File filesDir = ctx.getApplicationContext().getFilesDir();
        File bundlesDir = BundlePaths.canonical(new File(filesDir, "dirichlet/bundles"));
        File dir = BundlePaths.canonical(new File(bundlesDir, "core_mediation"));
        File archive = BundlePaths.canonical(new File(bundlesDir, "core_mediation.drch"));
        // Comparing canonical parents detects a slot path that resolves through links or ".." to a
        // place outside bundlesDir.
        if (!bundlesDir.equals(dir.getParentFile()) || !bundlesDir.equals(archive.getParentFile())) {
            throw new IllegalArgumentException("bundle slot escaped private bundle directory");
        }
        if (stateManager.getCurrentVersion("core") > 0L) {
            File current = BundlePaths.canonical(new File(dir, "current.drch"));
            if (!dir.equals(current.getParentFile())) {
                throw new IllegalStateException("bundle slot escaped slot root");
            }
            if (current.isFile()) {
                return stateManager.isCoreExternalActivationExpired(true);
            }
        }
        boolean hasFallback;
        if (stateManager.getPreviousVersion("core") > 0L) {
            File previous = BundlePaths.canonical(new File(dir, "previous.drch"));
            if (!dir.equals(previous.getParentFile())) {
                throw new IllegalStateException("bundle slot escaped slot root");
            }
            hasFallback = previous.isFile();
        } else {
            hasFallback = false;
        }
        return stateManager.isCoreExternalActivationExpired(hasFallback);
    }

    /**
     * A null config counts as unconfigured, which gives an empty active set and starts nothing.
     * The active set is published even without a context, but runtime updates and loads need one.
     */
    public void applyConfig(Context ctx, BundleConfig config) {
        BundleConfig effective = config != null ? config
                : new BundleConfig(
                        false,
                        false,
                        Collections.<BundleDescriptor>emptyList(),
                        Collections.<String>emptySet(),
                        false);
        Context runtimeContext = ctx != null ? ctx : SdkContext.appContext;
        if (runtimeContext != null) {
            Context application = runtimeContext.getApplicationContext();
            if (application != null) {
                runtimeContext = application;
            }
        }

        LinkedHashSet<String> active = new LinkedHashSet<>();
        active.addAll(effective.forceEmbeddedBundleIds);
        // For example, a configured but disabled config with forced ids {a} gives active {a,
        // core}, and a configured, enabled config with no forced ids gives an empty set.
        if (effective.configured && !effective.enabled) {
            active.add("core");
        }
        Set<String> activeSet = active.isEmpty()
                ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(active);
        activeBundleIds = activeSet;

        if (runtimeContext == null) {
            return;
        }

        try {
            // Only a ready runtime is updated here; before that point, initRuntime passes these
            // sets to the runtime itself.
            if (runtimeReady) {
                DirichletRuntime runtime = DirichletRuntime.getInstance();
                runtime.setActiveBundleIds(activeSet);
                runtime.setPreloadBundleIds(preloadBundleIds);
            }
            // Both branches preload the active ids. Only an enabled config also loads descriptors,
            // and only when bundles_present is true and the list is non-empty; errors are
            // swallowed.
            if (effective.configured) {
                if (effective.enabled) {
                    preloadBundles(runtimeContext, activeSet);
                    if (effective.bundlesPresent && !effective.bundles.isEmpty()) {
                        embeddedLoader.load(runtimeContext, effective.bundles, activeSet);
                    }
                } else {
                    preloadBundles(runtimeContext, activeSet);
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Runs at most once per instance unless it throws, in which case the flag is cleared so a
     * later initRuntime can try again.
     */
    public void preloadEmbedded(Context ctx, BundleConfig cfg, Set<String> active) {
        synchronized (this) {
            if (preloadStarted) {
                return;
            }
            preloadStarted = true;
        }
        try {
            preloadBundles(ctx, active);
            if (cfg.bundlesPresent && !cfg.bundles.isEmpty()) {
                embeddedLoader.load(ctx, cfg.bundles, active);
            }
        } catch (Throwable ignored) {
            synchronized (this) {
                preloadStarted = false;
            }
        }
    }

    /**
     * Unconfigured input is ignored entirely, and the previous config stays in place. Otherwise
     * the new config is published, saved in canonical form and applied; when delivery succeeded,
     * that success is recorded with the state manager before the config is applied.
     */
    public void updateConfig(Context ctx, JSONObject raw, boolean deliverySucceeded) {
        synchronized (configLock) {
            BundleConfig parsed = BundleConfig.fromJson(raw);
            if (!parsed.configured) {
                return;
            }
            bundleConfig = parsed;
            configLoaded = true;
            // The toJson form is saved instead of the raw input, so the stored copy already has
            // invalid force ids dropped when initRuntime parses it again.
            JSONObject canonical = parsed.toJson();
            if (canonical != null) {
                BundleConfigStore.save(ctx, canonical);
            }
            if (deliverySucceeded) {
                Context managerContext = ctx != null ? ctx : SdkContext.appContext;
                if (managerContext != null) {
                    Context application = managerContext.getApplicationContext();
                    if (application != null) {
                        managerContext = application;
                    }
                    new BundleStateManager(managerContext).recordCoreDeliverySuccess();
                }
            }
            // Applied while configLock is still held, so concurrent updates are applied in the
            // order they acquired the lock.
            applyConfig(ctx, bundleConfig);
        }
    }

    /**
     * Initializes the shared runtime and returns whether it is ready.
     */
    public boolean initRuntime(Context ctx) {
        Context runtimeContext = ctx != null ? ctx : SdkContext.appContext;
        if (runtimeContext != null) {
            Context application = runtimeContext.getApplicationContext();
            if (application != null) {
                runtimeContext = application;
            }
        }
        if (runtimeContext != null) {
            // Config init runs before the readiness check, so it happens on every call that has a
            // context.
            SdkConfig.instance.init(runtimeContext);
        }

        DirichletRuntime runtime = DirichletRuntime.getInstance();
        // Fast path: refresh the bundle sets on an already ready runtime without probing or
        // initializing again.
        if (runtimeReady && runtime.isReady()) {
            runtime.setActiveBundleIds(activeBundleIds);
            runtime.setPreloadBundleIds(preloadBundleIds);
            return true;
        }

        if (ctx == null) {
            ctx = SdkContext.appContext;
        }
        if (ctx != null) {
            Context application = ctx.getApplicationContext();
            if (application != null) {
                ctx = application;
            }
        } else {
            return false;
        }

        // Prefers the in-memory config set by updateConfig, otherwise parses the stored copy; an
        // unconfigured result falls back to the empty default.
        BundleConfig cfg = configLoaded ? bundleConfig : BundleConfig.fromJson(BundleConfigStore.load(ctx));
        if (!cfg.configured) {
            cfg = new BundleConfig(false, false, Collections.<BundleDescriptor>emptyList(),
                                   Collections.<String>emptySet(), false);
        }

        LinkedHashSet<String> active = new LinkedHashSet<>();
        if (cfg != null) {
            active.addAll(cfg.forceEmbeddedBundleIds);
        }
        if (cfg != null && cfg.configured && !cfg.enabled) {
            active.add("core");
        }

        Set<String> activeSet = active.isEmpty()
                ? Collections.<String>emptySet()
                : Collections.unmodifiableSet(active);
        activeBundleIds = activeSet;
        boolean available;
        // The probe result is cached for the life of this instance.
        synchronized (this) {
            if (coreProbed) {
                available = coreAvailable;
            } else {
                try {
                    coreAvailable = coreChecker.check(ctx);
                } catch (Throwable t) {
                    coreAvailable = false;
                }
                coreProbed = true;
                available = coreAvailable;
            }
        }
        // core is preloaded only when a usable core bundle was found and core is not already
        // active. For example, an enabled config with no forced ids and a successful probe gives
        // active {} and preload {core}.
        Set<String> preload = available && !activeSet.contains("core")
                ? Collections.singleton("core")
                : Collections.<String>emptySet();
        preloadBundleIds = preload;

        // A disabled config preloads its active ids before the runtime starts, while an enabled
        // one preloads through preloadEmbedded after initialization, even when initialization
        // throws.
        if (cfg.configured && !cfg.enabled) {
            preloadBundles(ctx, activeSet);
        }

        boolean ready;
        try {
            runtime.setActiveBundleIds(activeSet);
            runtime.setPreloadBundleIds(preload);
            runtime.initialize(ctx);
            // Readiness is read back from the runtime instead of being assumed from initialize
            // returning normally.
            runtimeReady = runtime.isReady();
            ready = runtimeReady;
        } catch (Throwable primaryError) {
            // When initialization throws, embedded bundles are still preloaded and false is
            // returned.
            if (cfg.configured && cfg.enabled) {
                preloadEmbedded(ctx, cfg, activeSet);
            }
            return false;
        }
        if (cfg.configured && cfg.enabled) {
            preloadEmbedded(ctx, cfg, activeSet);
        }
        return ready;
    }
}
