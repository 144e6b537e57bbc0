/*
 * Gathers the device facts an ad request asks for: ad-network facts, installed package names, a
 * network location fix, Wi-Fi BSSID and SSID, and a sensor list. Each fact is gated by
 * FeatureFlags and, where relevant, by runtime permissions. applyRequestFacts is the preparation
 * step: it starts the asynchronous package query and posts a location request to the main looper.
 * buildRequestFacts later reads whatever those steps stored in packageSnapshot and lastFix. Two
 * generation counters tie asynchronous results to the state they started in: permissionGeneration
 * guards package results and locationGeneration guards location fixes, and both advance when flags
 * change or permission is lost, so late results are dropped. Each fact family also has a
 * TimedValueCache that is cleared when its feature is switched off.
 */
package com.tapsdk.tapad.internal.platform;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.ionia.AdConfigStore;
import com.tapsdk.tapad.internal.ionia.InstalledPackage;
import com.tapsdk.tapad.internal.ionia.PackageListResponse;
import com.tapsdk.tapad.internal.runtime.AdnFactsBuilder;
import com.tapsdk.tapad.internal.runtime.FeatureFlags;
import com.tapsdk.tapad.internal.runtime.TimedValueCache;
import com.tapsdk.tapad.internal.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collects normal runtime data required by ad-network request facts.
 *
 */
public final class DeviceInfoProvider {
    /**
     * A stored location fix older than this is replaced or no longer reported.
     */
    static final long MAX_LOCATION_FIX_AGE_MS = 300_000L;
    /**
     * How long a pending location listener waits for a fix before its timeoutTask cancels it, here
     * fifteen seconds.
     */
    private static final long LOCATION_TIMEOUT_MS = 15_000L;
    /**
     * Cap on reported package names; extractInstalledPackages keeps the first 512 in sorted order.
     */
    private static final int MAX_PACKAGES = 512;

    /**
     * Passed to AdnFactsBuilder when building adn_request_facts; being static, it is shared by
     * every provider instance.
     */
    public static volatile TapAdCustomController customController;

    public final Context context;
    /**
     * Main-looper handler; location requests, the listener timeout and the listener cancellation
     * from invalidateLocation all run on it.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * True while a package query started by fetchInstalledPackages is in flight; the compareAndSet
     * there blocks a second query, and storePackages or a failed query resets it.
     */
    public final AtomicBoolean pendingFetch = new AtomicBoolean();
    /**
     * Advanced by each onRuntimeChanged; storePackages discards a package result whose captured
     * value no longer matches.
     */
    public final AtomicLong permissionGeneration = new AtomicLong();
    /**
     * Held as a field so the same Runnable instance is the one registered with FeatureFlags.
     */
    public final Runnable resetTask;
    /**
     * Advanced by invalidateLocation; listeners, posted requests and stored fixes carry the value
     * they started with and are ignored once it moves on.
     */
    public final AtomicLong locationGeneration = new AtomicLong();
    /**
     * One cache per fact family; fetches and reads acquire a key, complete it with a result, and
     * clear it when the feature is switched off.
     */
    public final TimedValueCache packagesCache = new TimedValueCache();
    public final TimedValueCache locationCache = new TimedValueCache();
    public final TimedValueCache bssidCache = new TimedValueCache();
    public final TimedValueCache ssidCache = new TimedValueCache();
    public final TimedValueCache sensorsCache = new TimedValueCache();

    /**
     * Last package list, paired with the config key it was fetched for; reads use it only while
     * that key equals AdConfigStore's current key.
     */
    public volatile PackageSnapshot packageSnapshot = PackageSnapshot.EMPTY;
    public volatile boolean disposed;
    /**
     * Set by requestLocation and cleared by SingleLocationListener.cancel; requestLocation returns
     * early while it is set, which keeps a second request from starting.
     */
    public SingleLocationListener pendingListener;
    /**
     * Most recent accepted fix, tagged with its locationGeneration and the permission level it was
     * taken under.
     */
    public volatile LocationSample lastFix;
    /**
     * Fetched lazily by requestLocation and kept so that cancel can remove updates.
     */
    public LocationManager locationManager;

    /**
     * Creates a provider with the given Android context.
     *
     * @param ctx application or host context used to read system services
     */
    public DeviceInfoProvider(Context ctx) {
        // The application context is kept rather than the caller's context.
        this.context = ctx.getApplicationContext();
        resetTask = this::onRuntimeChanged;
        // addIfAbsent keeps repeated registration from adding resetTask twice, so each feature
        // flag change runs onRuntimeChanged.
        FeatureFlags.changeListeners.addIfAbsent(resetTask);
    }

    /**
     * Extracts package names from an Ionia package-list response.
     *
     * @param response parsed response, or `null` when unavailable
     * @return immutable sorted package-name list, or an empty list
     */
    public static List<String> extractInstalledPackages(PackageListResponse response) {
        // A null response or any code other than CODE_OK yields an empty list.
        if (response == null
                || response.code != PackageListResponse.CODE_OK) {
            return Collections.emptyList();
        }

        // The LinkedHashSet drops duplicate names before sorting.
        Set<String> packages = new LinkedHashSet<>();
        List<InstalledPackage> source = response.packages;
        for (InstalledPackage app : source) {
            if (app.excluded) continue;
            String packageName = app.packageName;
            // Names that are null, blank after trimming, or longer than 256 characters are
            // skipped; accepted names are stored as given, untrimmed.
            if (packageName == null
                    || packageName.trim().isEmpty()
                    || packageName.length() > 256) continue;
            packages.add(app.packageName);
        }
        List<String> result = new ArrayList<>(packages);
        Collections.sort(result);
        // Example: 600 distinct valid names are sorted and only the first 512 are kept; the copy
        // detaches the result from the larger list.
        return Collections.unmodifiableList(result.size() > MAX_PACKAGES
                ? new ArrayList<>(result.subList(0, MAX_PACKAGES)) : result);
    }

    /**
     * An ad request needs adn_request_facts set to true. An explicit ad_request flag then decides
     * when present. Otherwise the request counts only when schema_version is 1, location is the
     * boolean true, and installed_packages holds a boolean of either value.
     */
    public static boolean isAdRequest(org.json.JSONObject requestFacts) {
        if (!requestFacts.optBoolean("adn_request_facts", false)) return false;
        if (requestFacts.has("ad_request"))
            return requestFacts.optBoolean("ad_request", false);
        return java.util.Objects.equals(1, requestFacts.opt("schema_version"))
                && Boolean.TRUE.equals(requestFacts.opt("location"))
                && requestFacts.opt("installed_packages") instanceof Boolean;
    }

    public final org.json.JSONArray collectSensors() {
        org.json.JSONArray sensors = new org.json.JSONArray();
        // Returns an empty array when there is no context, after disposal, or with sensors
        // disabled.
        if (context == null || disposed || !FeatureFlags.isSensorsEnabled()) return sensors;
        try {
            android.hardware.SensorManager manager =
                    (android.hardware.SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            if (manager == null) return sensors;
            List<android.hardware.Sensor> source =
                    manager.getSensorList(android.hardware.Sensor.TYPE_ALL);
            if (source == null) return sensors;
            for (android.hardware.Sensor sensor : source) {
                if (sensor == null) {
                    continue;
                }
                // At most 32 sensors are listed, and a flag turned off mid-scan stops the loop
                // while keeping what was already gathered.
                if (sensors.length() >= 32 || !FeatureFlags.isSensorsEnabled()) {
                    break;
                }
                String name = sensor.getName();
                String vendor = sensor.getVendor();
                // Name and vendor are cut to 128 characters, and a null becomes an empty string.
                sensors.put(new org.json.JSONObject()
                        .put("name", name == null
                                ? "" : name.substring(0, Math.min(128, name.length())))
                        .put("vendor", vendor == null
                                ? "" : vendor.substring(0, Math.min(128, vendor.length())))
                        .put("type", sensor.getType())
                        .put("version", sensor.getVersion())
                        .put("max_range", sensor.getMaximumRange())
                        .put("resolution", sensor.getResolution())
                        .put("power", sensor.getPower())
                        .put("min_delay", sensor.getMinDelay()));
            }
        } catch (Throwable ignored) {
        }
        // Any failure returns the entries collected before it.
        return sensors;
    }

    /**
     * Starts one network-location request; the shown caller posts it to mainHandler with the
     * generation seen at posting time.
     */
    public final void requestLocation(long expectedGeneration) {
        // A request posted before an invalidation finds a newer generation and is dropped.
        if (expectedGeneration != locationGeneration.get()) return;
        if (!hasLocationPermission()) {
            invalidateLocation();
            return;
        }
        // A listener is already pending, and it serves this request too.
        if (pendingListener != null) return;
        long cacheKey = locationCache.acquire(FeatureFlags.cacheTtl()
        );
        // A zero key from the location cache means no new lookup is started.
        if (cacheKey == 0L) return;
        // The last argument records the current permission level: 2 with fine location, 1 with
        // coarse only, 0 otherwise. The listener becomes invalid if the level later falls below
        // it.
        SingleLocationListener listener = new SingleLocationListener(
                this, cacheKey, locationGeneration.get(),
                context == null ? 0
                        : PermissionUtils.hasPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) ? 2
                        : PermissionUtils.hasPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) ? 1 : 0);
        // Set before the checks below, because the listener's isValid requires it to be the
        // provider's pendingListener.
        pendingListener = listener;
        try {
            if (locationManager == null)
                locationManager = (LocationManager)
                        context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager == null) {
                listener.cancel();
                return;
            }
            if (!listener.isValid()) {
                listener.cancel();
                return;
            }
            // Only the network provider is used; if it is off, the request ends at once through
            // cancel.
            if (!locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                listener.cancel();
                return;
            }
            try {
                // The last known location is offered first, so a stored fix can exist before any
                // update arrives; a failure here is ignored.
                listener.acceptLocation(locationManager.getLastKnownLocation(
                        LocationManager.NETWORK_PROVIDER));
            } catch (Throwable ignored) {
            }
            if (!listener.isValid()) {
                listener.cancel();
                return;
            }
            // Updates are delivered on the main looper with no minimum time or distance.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                    0L, 0f, listener, Looper.getMainLooper());
            // The timeout is posted only if the listener was not already cancelled.
            if (pendingListener == listener)
                mainHandler.postDelayed(listener.timeoutTask, LOCATION_TIMEOUT_MS);
        } catch (Throwable ignored) {
            // cancel clears pendingListener and completes the cache key, so a later request can
            // start.
            listener.cancel();
        }
    }

    /**
     * Completion path of the package query. The result is kept only if the provider is live, the
     * permission generation is unchanged, packages are still enabled, and the config key is still
     * the one that was queried.
     */
    public final void storePackages(long invalidationKey, long requestKey, AdConfigStore config,
                       long cacheKey,
                       PackageListResponse response) {
        try {
            if (disposed) return;
            if (invalidationKey != permissionGeneration.get()) return;
            if (!FeatureFlags.isInstalledPackagesEnabled() ||
                    requestKey
                            != config.currentKey()) return;
            packageSnapshot = new PackageSnapshot(
                    requestKey, extractInstalledPackages(response));
        } finally {
            // Runs whether or not the result was kept, so the cache key is completed and
            // pendingFetch is released in every case.
            packagesCache.complete(cacheKey, Boolean.TRUE);
            pendingFetch.set(false);
        }
    }

    /**
     * Same staleness test as storePackages without the feature flag, for callers that check before
     * handling a result.
     */
    public final boolean isPackageRequestCurrent(long invalidationKey, long requestKey,
                                    AdConfigStore config) {
        return !disposed && invalidationKey == permissionGeneration.get()
                && requestKey ==
                config.currentKey();
    }

    /**
     * Advancing the generation first makes every pending listener, posted request and stored fix
     * stale at once.
     */
    public final void invalidateLocation() {
        locationGeneration.incrementAndGet();
        lastFix = null;
        locationCache.clear();
        // Cancellation is posted to the main looper, where the listener runs. The check uses the
        // generation at run time, so a listener created after this call keeps running.
        mainHandler.post(() -> {
            SingleLocationListener listener = pendingListener;
            if (listener != null
                    && listener.requestGeneration != locationGeneration.get())
                listener.cancel();
        });
    }

    /**
     * Applies facts required to complete a JSONObject request.
     *
     * @param requestFacts request-facts JSONObject
     * @return `false` when the provider is unusable or no facts are given, else `true`
     */
    public final boolean applyRequestFacts(org.json.JSONObject requestFacts) {
        if (context == null || requestFacts
                == null || disposed) return false;
        // Requests that are not ad requests need no preparation and still count as handled.
        if (!isAdRequest(requestFacts)) return true;
        // When the request does not ask for packages but the feature is enabled, the snapshot is
        // left as it is.
        if (requestFacts.optBoolean("installed_packages", false)
                && FeatureFlags.isInstalledPackagesEnabled())
            fetchInstalledPackages();
        else if (!FeatureFlags.isInstalledPackagesEnabled()) {
            packageSnapshot = PackageSnapshot.EMPTY;
            packagesCache.clear();
        }
        // Lost location permission invalidates location state even when the request does not ask
        // for location.
        if (!hasLocationPermission()) invalidateLocation();
        else if (requestFacts.optBoolean("location", false)) {
            // The generation is captured now, so the posted requestLocation is dropped if an
            // invalidation happens first.
            long generation = locationGeneration.get();
            mainHandler.post(() -> requestLocation(generation));
        }
        return true;
    }

    /**
     * Builds the facts object for a JSONObject request.
     *
     * @param requestFacts optional request-facts JSONObject
     * @return ad-network, package, location, Wi-Fi, or sensor facts that were requested
     */
    public final org.json.JSONObject buildRequestFacts(org.json.JSONObject requestFacts)
            throws org.json.JSONException {
        org.json.JSONObject facts = new org.json.JSONObject();
        // With no request facts, or after disposal, the result is an empty object.
        if (requestFacts == null || disposed) return facts;
        if (requestFacts.optBoolean("adn_request_facts", false)) {
            // adn_request_facts is added for any request that sets it; the remaining facts are
            // added only for ad requests.
            org.json.JSONObject adnFacts = isAdRequest(requestFacts)
                    ? AdnFactsBuilder.buildForAdRequest(customController,
                    context)
                    : AdnFactsBuilder.buildDefault(customController,
                    context);
            facts.put("adn_request_facts", adnFacts);
        }
        if (!isAdRequest(requestFacts)) return facts;
        if (requestFacts.optBoolean("installed_packages", false)
                && FeatureFlags.isInstalledPackagesEnabled()) {
            PackageSnapshot snapshot = packageSnapshot;
            long currentKey = AdConfigStore.INSTANCE.currentKey();
            List<String> packages;
            // Packages are reported only when the snapshot was fetched for the current, non-zero
            // config key; otherwise an empty array is sent.
            if (currentKey != 0L && currentKey == snapshot.key) {
                packages = snapshot.packages;
            } else {
                // A stale snapshot is reset only if no newer one has replaced it since it was
                // read.
                if (packageSnapshot == snapshot) packageSnapshot = PackageSnapshot.EMPTY;
                packages = Collections.emptyList();
            }
            facts.put("installed_packages", new org.json.JSONArray(packages));
        }
        if (!hasLocationPermission()) invalidateLocation();
        else if (requestFacts.optBoolean("location", false)) {
            LocationSample sample = lastFix;
            // A fix is usable only if it was taken in the current location generation.
            boolean usable = sample != null
                    && sample.generation == locationGeneration.get();
            if (usable) {
                long age = android.os.SystemClock.elapsedRealtime() - sample.elapsedRealtime;
                int permission = context == null ? 0
                        : PermissionUtils.hasPermission(context,
                        Manifest.permission.ACCESS_FINE_LOCATION) ? 2
                        : PermissionUtils.hasPermission(context,
                        Manifest.permission.ACCESS_COARSE_LOCATION) ? 1 : 0;
                // Example: a fix taken 300001 ms ago is rejected, as is one taken with fine
                // permission (level 2) when only coarse (1) remains; a negative age is rejected
                // too.
                if (age < 0 || age
                        > MAX_LOCATION_FIX_AGE_MS || sample.permissionLevel > permission
                        || !hasLocationPermission()) {
                    usable = false;
                }
            }
            // A rejected fix is cleared only if lastFix still holds it, so a newer fix stored in
            // the meantime survives.
            if (usable) {
                facts.put("geo", new org.json.JSONObject()
                        .put("lat", sample.latitude)
                        .put("lng", sample.longitude)
                        .put("accuracy", sample.accuracy));
            } else if (lastFix == sample) lastFix = null;
        }
        boolean wantBssid = requestFacts.optBoolean("wifi_bssid", false)
                && FeatureFlags.isWifiBssidEnabled();
        boolean wantSsid = requestFacts.optBoolean("wifi_ssid", false)
                && FeatureFlags.isWifiSsidEnabled();
        if (context != null && !disposed
                && (wantBssid || wantSsid)) {
            // Wi-Fi facts need both ACCESS_WIFI_STATE and fine location; without them, both Wi-Fi
            // caches are cleared.
            if (PermissionUtils.hasPermission(context,
                    Manifest.permission.ACCESS_WIFI_STATE)
                    && PermissionUtils.hasPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                // A zero key means that fact is not read now; the Wi-Fi manager is fetched only if
                // at least one key is non-zero.
                long bssidKey = wantBssid
                        ? bssidCache.acquire(
                        FeatureFlags.cacheTtl()) : 0L;
                long ssidKey = wantSsid
                        ? ssidCache.acquire(
                        FeatureFlags.cacheTtl()) : 0L;
                String bssid = null;
                String ssid = null;
                try {
                    android.net.wifi.WifiManager manager = bssidKey != 0L || ssidKey != 0L
                            ? (android.net.wifi.WifiManager)
                            context.getSystemService(Context.WIFI_SERVICE) : null;
                    android.net.wifi.WifiInfo wifi = manager == null
                            ? null : manager.getConnectionInfo();
                    if (wifi != null && bssidKey != 0L && FeatureFlags.isWifiBssidEnabled()) {
                        bssid = wifi.getBSSID();
                        // A missing BSSID or the placeholder address is reported as absent.
                        if (bssid == null || bssid.isEmpty()
                                || "02:00:00:00:00:00".equals(bssid))
                            bssid = null;
                    }
                    if (wifi != null && ssidKey != 0L && FeatureFlags.isWifiSsidEnabled()) {
                        ssid = wifi.getSSID();
                        // An SSID wrapped in double quotes loses them, so "Home" becomes Home; an
                        // empty SSID and <unknown ssid> become null.
                        if (ssid != null && !ssid.isEmpty()
                                && !"<unknown ssid>".equals(ssid)) {
                            if (ssid.length() > 1
                                    && ssid.startsWith("\"")
                                    && ssid.endsWith("\""))
                                ssid = ssid.substring(1, ssid.length() - 1);
                        } else ssid = null;
                    }
                } catch (Throwable ignored) {
                    // A failure clears the SSID but keeps any BSSID already read.
                    ssid = null;
                }
                // Flags are checked again after reading, so a feature disabled in the meantime
                // stores null; a zero key is passed to complete unchanged.
                bssidCache.complete(
                        bssidKey, FeatureFlags.isWifiBssidEnabled()
                                ? bssid : null);
                ssidCache.complete(
                        ssidKey, FeatureFlags.isWifiSsidEnabled()
                                ? ssid : null);
                try {
                    if (wantBssid && FeatureFlags.isWifiBssidEnabled()) {
                        // The reported values come from the caches, not from the local reads
                        // above.
                        facts.put("wifi_bssid", bssidCache.getValue());
                    }
                    if (wantSsid && FeatureFlags.isWifiSsidEnabled())
                        facts.put("wifi_ssid", ssidCache.getValue());
                } catch (org.json.JSONException ignored) {
                }
            } else {
                bssidCache.clear();
                ssidCache.clear();
            }
        }
        // Sensors are loaded through the cache with a freshness check that fails once disposed or
        // disabled; an empty list is not reported.
        if (requestFacts.optBoolean("sensors", false) && FeatureFlags.isSensorsEnabled()) {
            org.json.JSONArray sensors = (org.json.JSONArray) sensorsCache.getOrLoad(
                    () -> !disposed && FeatureFlags.isSensorsEnabled(),
                    FeatureFlags.cacheTtl(),
                    this::collectSensors
            );
            if (FeatureFlags.isSensorsEnabled() && sensors != null && sensors.length() > 0)
                facts.put("sensors", sensors);
        }
        return facts;
    }

    /**
     * Advancing permissionGeneration makes any in-flight package query stale, and each disabled
     * feature has its stored data dropped; a disposed provider is treated as having every feature
     * disabled.
     */
    public final void onRuntimeChanged() {
        permissionGeneration.incrementAndGet();
        if (disposed || !FeatureFlags.isLocationEnabled()) invalidateLocation();
        if (disposed || !FeatureFlags.isInstalledPackagesEnabled()) {
            packageSnapshot = PackageSnapshot.EMPTY;
            packagesCache.clear();
        }
        if (disposed || !FeatureFlags.isWifiBssidEnabled())
            bssidCache.clear();
        if (disposed || !FeatureFlags.isWifiSsidEnabled())
            ssidCache.clear();
        if (disposed || !FeatureFlags.isSensorsEnabled())
            sensorsCache.clear();
    }

    /**
     * Location counts as allowed when the feature is on and coarse location is granted; fine
     * location is checked separately wherever the permission level matters.
     */
    public final boolean hasLocationPermission() {
        return !disposed && context
                != null && FeatureFlags.isLocationEnabled()
                && PermissionUtils.hasPermission(context,
                Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Begins an asynchronous package query through AdConfigStore, whose handlers later receive the
     * keys captured here for storePackages.
     */
    public final void fetchInstalledPackages() {
        if (disposed || !FeatureFlags.isInstalledPackagesEnabled()) return;
        AdConfigStore config = AdConfigStore.INSTANCE;
        PackageSnapshot current = packageSnapshot;
        long currentKey = config.currentKey();
        // A snapshot for another config key is dropped, unless another thread has already replaced
        // it.
        if (currentKey == 0L || currentKey != current.key)
            packageSnapshot =
                    current ==
                            packageSnapshot
                            ? PackageSnapshot.EMPTY
                            : packageSnapshot;
        long requestKey = config.currentKey();
        // No query starts without a config key, or while another query is still running.
        if (requestKey == 0L
                || !pendingFetch.compareAndSet(false,
                true)) return;
        long cacheKey = packagesCache.acquire(FeatureFlags.cacheTtl()
        );
        // A zero cache key means no fetch now, so the in-flight flag is released.
        if (cacheKey == 0L) {
            pendingFetch.set(false);
            return;
        }
        // Captured so storePackages can tell whether a flag change happened while the query ran.
        long invalidationKey = permissionGeneration.get();
        try {
            config.queryInstalledPackages(
                    new PackageRequestErrorHandler(this,
                            invalidationKey, requestKey, config),
                    new PackageRequestHandler(this, invalidationKey,
                            requestKey, config, cacheKey)
            );
        } catch (Throwable ignored) {
            // A synchronous failure completes the key with FALSE, whereas a finished query
            // completes it with TRUE.
            packagesCache.complete(cacheKey, Boolean.FALSE);
            pendingFetch.set(false);
        }
    }

}
