/*
 * Checks which device facts DeviceInfoProvider puts into a request's facts object, and when each
 * is withheld or forgotten. Robolectric shadows stand in for permissions, installed packages,
 * Wi-Fi connection info, sensors and location. collectAll grants everything and applies a request
 * so the provider starts its background work, then feeds a location fix and waits on pendingFetch.
 * Each test then builds facts, revokes a permission or swaps the controller, and checks the
 * matching caches and fields are cleared. The static customController and
 * FeatureFlags.changeListeners are shared across tests, so each test snapshots them and tearDown
 * restores them.
 */
package com.tapsdk.tapad.internal.platform;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACCESS_WIFI_STATE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;

import com.tapsdk.tapad.TapAdCustomController;
import com.tapsdk.tapad.internal.ionia.InstalledPackage;
import com.tapsdk.tapad.internal.ionia.PackageListResponse;
import com.tapsdk.tapad.internal.runtime.FeatureFlags;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoProviderTest {
    /**
     * A request asking for every fact under schema version 1; isAdRequest rejects schema version
     * 2, so the version matters here.
     */
    private static final String ALL = "{\"adn_request_facts\":true,\"schema_version\":1,"
            + "\"location\":true,\"installed_packages\":true,\"wifi_bssid\":true,"
            + "\"wifi_ssid\":true,\"sensors\":true}";
    private final Application app = RuntimeEnvironment.getApplication();
    private final LocationManager locations = app.getSystemService(LocationManager.class);

    // The SDK's own provider and controller, if a test before this one started the SDK.
    private final TapAdCustomController controllerBefore = DeviceInfoProvider.customController;
    /**
     * Copied at construction; tearDown's retainAll then removes any listener registered during the
     * test while keeping those that were already there.
     */
    private final List<Runnable> listenersBefore = new ArrayList<>(FeatureFlags.changeListeners);

    @After
    public void tearDown() {
        // The controller is a static field, so leaving a test's controller in place would leak
        // into later tests and into any started SDK.
        DeviceInfoProvider.customController = controllerBefore;
        FeatureFlags.changeListeners.retainAll(listenersBefore);
    }

    /**
     * Answers every permission switch the same way, so one flag flips the whole controller.
     */
    private static TapAdCustomController controller(boolean allow) {
        return new TapAdCustomController() {
            public boolean isCanUseLocation() { return allow; }
            public boolean isCanUsePhoneState() { return allow; }
            public boolean isCanUseWifiState() { return allow; }
            public boolean isCanUseWriteExternal() { return allow; }
            public boolean alist() { return allow; }
            public boolean isCanUseOaid() { return allow; }
            public boolean isCanUseAndroidId() { return allow; }
            public boolean isCanUsePhoneMacAddress() { return allow; }
            public boolean isCanUseSensor() { return allow; }
        };
    }

    /**
     * Fixed longitude and 20 m accuracy. The fix is back-dated by ageMs, converted to nanoseconds:
     * ageMs 1000 gives (elapsedRealtime − 1000) × 1 000 000 ns, a fix one second old.
     */
    private Location fix(double lat, long ageMs) {
        Location l = new Location(LocationManager.NETWORK_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(121.5);
        l.setAccuracy(20f);
        l.setElapsedRealtimeNanos((SystemClock.elapsedRealtime() - ageMs) * 1_000_000L);
        return l;
    }

    /** Everything allowed and granted, one request applied and its fix and packages in. */
    private DeviceInfoProvider collectAll() throws Exception {
        // The controller and permission grants are set before the provider exists, so the request
        // applied below sees them.
        DeviceInfoProvider.customController = controller(true);
        shadowOf(app).grantPermissions(ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_WIFI_STATE);
        // One plain package and one flagged FLAG_SYSTEM; only the plain one is expected among the
        // reported installed packages.
        PackageInfo user = new PackageInfo();
        user.packageName = "com.example.notes";
        PackageInfo system = new PackageInfo();
        system.packageName = "com.example.system";
        system.applicationInfo = new ApplicationInfo();
        system.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(app.getPackageManager()).installPackage(user);
        shadowOf(app.getPackageManager()).installPackage(system);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("Home");
        shadowOf(wifi).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensor).setName("accel");
        shadowOf(app.getSystemService(SensorManager.class)).addSensor(sensor);
        // Enables the network provider so the simulated fix below has a source to arrive through.
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        DeviceInfoProvider provider = new DeviceInfoProvider(app);
        // Applying the request returns true and starts collection. Idling the main looper runs
        // whatever the provider posted there before the fix is simulated.
        assertTrue(provider.applyRequestFacts(new JSONObject(ALL)));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(locations).simulateLocation(fix(31.2, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // Polls up to 1000 times at 5 ms, about five seconds, for the background fetch to finish;
        // the assertion that follows fails if it is still pending.
        for (int i = 0; i < 1000 && provider.pendingFetch.get(); i++) Thread.sleep(5);
        assertFalse(provider.pendingFetch.get());
        return provider;
    }

    @Test
    public void buildsEachAskedFactWhenAllowed() throws Exception {
        DeviceInfoProvider provider = collectAll();
        JSONObject facts = provider.buildRequestFacts(new JSONObject(ALL));
        assertTrue(facts.getJSONObject("adn_request_facts").getBoolean("can_use_location"));
        assertEquals("[\"com.example.notes\"]", facts.getJSONArray("installed_packages").toString());
        assertEquals(31.2, facts.getJSONObject("geo").getDouble("lat"), 1e-9);
        assertEquals(20.0, facts.getJSONObject("geo").getDouble("accuracy"), 1e-9);
        assertEquals("aa:bb:cc:dd:ee:ff", facts.getString("wifi_bssid"));
        assertEquals("Home", facts.getString("wifi_ssid"));
        assertEquals("accel", facts.getJSONArray("sensors").getJSONObject(0).getString("name"));
        // Once a fix has been delivered, the provider no longer holds a pending location listener.
        assertNull(provider.pendingListener);
    }

    @Test
    public void factsLeaveWithTheirPermissionOrFeature() throws Exception {
        DeviceInfoProvider provider = collectAll();
        // Removing fine location withdraws both Wi-Fi facts and empties their caches. Packages and
        // sensors do not depend on it and stay.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        JSONObject facts = provider.buildRequestFacts(new JSONObject(ALL));
        assertFalse(facts.has("wifi_bssid") || facts.has("wifi_ssid"));
        assertNull(provider.bssidCache.getValue());
        assertNull(provider.ssidCache.getValue());
        assertTrue(facts.has("installed_packages") && facts.has("sensors"));

        // With coarse location also gone, geo disappears and both the last fix and the location
        // cache are cleared.
        shadowOf(app).denyPermissions(ACCESS_COARSE_LOCATION);
        assertFalse(provider.buildRequestFacts(new JSONObject(ALL)).has("geo"));
        assertNull(provider.lastFix);
        assertNull(provider.locationCache.getValue());

        // A controller that allows nothing leaves only the flags object. The package snapshot goes
        // back to EMPTY and the package and sensor caches are cleared.
        DeviceInfoProvider.customController = controller(false);
        facts = provider.buildRequestFacts(new JSONObject(ALL));
        assertEquals(Arrays.asList("adn_request_facts"), names(facts));
        assertFalse(facts.getJSONObject("adn_request_facts").getBoolean("can_use_sensor"));
        assertSame(PackageSnapshot.EMPTY, provider.packageSnapshot);
        assertNull(provider.packagesCache.getValue());
        assertNull(provider.sensorsCache.getValue());
    }

    /**
     * Collects the object's keys in iteration order, for comparing the full key list.
     */
    private static List<String> names(JSONObject o) {
        List<String> names = new ArrayList<>();
        o.keys().forEachRemaining(names::add);
        return names;
    }

    @Test
    public void adRequestRules() throws Exception {
        // An ad request needs adn_request_facts, schema version 1 and a boolean
        // installed_packages. A string value or another schema version fails, as does a missing
        // flag object. An explicit ad_request true is accepted on its own.
        assertTrue(DeviceInfoProvider.isAdRequest(new JSONObject(
                "{\"adn_request_facts\":true,\"schema_version\":1,\"location\":true,\"installed_packages\":false}")));
        assertFalse(DeviceInfoProvider.isAdRequest(new JSONObject(
                "{\"schema_version\":1,\"location\":true,\"installed_packages\":false}")));
        assertFalse(DeviceInfoProvider.isAdRequest(new JSONObject(
                "{\"adn_request_facts\":true,\"schema_version\":2,\"location\":true,\"installed_packages\":true}")));
        assertFalse(DeviceInfoProvider.isAdRequest(new JSONObject(
                "{\"adn_request_facts\":true,\"schema_version\":1,\"location\":true,\"installed_packages\":\"yes\"}")));
        assertTrue(DeviceInfoProvider.isAdRequest(new JSONObject("{\"adn_request_facts\":true,\"ad_request\":true}")));

        // Not an ad request: the controller's switches as given, nothing else; an ad request also
        // needs the grant (READ_PHONE_STATE is not granted).
        DeviceInfoProvider provider = collectAll();
        JSONObject facts = provider.buildRequestFacts(new JSONObject(ALL).put("ad_request", false));
        // Although ALL asks for location, packages, Wi-Fi and sensors, none of them appear once
        // ad_request is false.
        assertEquals(Arrays.asList("adn_request_facts"), names(facts));
        assertTrue(facts.getJSONObject("adn_request_facts").getBoolean("can_use_phone_state"));
        assertFalse(provider.buildRequestFacts(new JSONObject(ALL))
                .getJSONObject("adn_request_facts").getBoolean("can_use_phone_state"));
    }

    @Test
    public void fixAgeingAndPermissionLevels() throws Exception {
        // Moves the clock forward two seconds so that elapsedRealtime minus the one-second age
        // used below stays positive.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        DeviceInfoProvider provider = collectAll();
        // Within one generation an older fix does not replace a newer one.
        SingleLocationListener listener = new SingleLocationListener(
                provider, 0L, provider.locationGeneration.get(), 2);
        provider.pendingListener = listener;
        // The offered fix is accepted, yet lastFix keeps the 31.2 latitude because the
        // one-second-old fix is older than the held one.
        assertTrue(listener.acceptLocation(fix(10.0, 1000)));
        assertEquals(31.2, provider.lastFix.latitude, 1e-9);
        // A fix taken under fine location is dropped once only coarse remains.
        shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION);
        // Losing fine location invalidates the listener. The next build also drops the stored fix,
        // since it was taken at the fine level.
        assertFalse(listener.isValid());
        listener.cancel();
        assertFalse(provider.buildRequestFacts(new JSONObject(ALL)).has("geo"));
        assertNull(provider.lastFix);

        // A fix older than five minutes is dropped.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION);
        // Stores a fresh fix directly, skipping the listener path.
        provider.lastFix = LocationSample.from(fix(31.2, 0), provider.locationGeneration.get(), 2);
        assertTrue(provider.buildRequestFacts(new JSONObject(ALL)).has("geo"));
        // Six minutes of main-looper time push the fix past the five-minute limit, so the next
        // build drops geo and clears lastFix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        assertFalse(provider.buildRequestFacts(new JSONObject(ALL)).has("geo"));
        assertNull(provider.lastFix);
    }

    @Test
    public void packageFilteringAndConfigKey() throws Exception {
        // Holds a duplicate, an entry flagged true, a blank name, a null name and a 257-character
        // name. Only a.app and b.app survive, in sorted order.
        List<InstalledPackage> list = new ArrayList<>(Arrays.asList(
                new InstalledPackage("b.app", false), new InstalledPackage("a.app", false),
                new InstalledPackage("a.app", false), new InstalledPackage("hidden.app", true),
                new InstalledPackage("  ", false), new InstalledPackage(null, false),
                new InstalledPackage(new String(new char[257]).replace('\0', 'x'), false)));
        assertEquals(Arrays.asList("a.app", "b.app"),
                DeviceInfoProvider.extractInstalledPackages(new PackageListResponse(1, list)));
        // With 0 instead of 1 as the response's first argument, or with no response at all, the
        // list is empty.
        assertTrue(DeviceInfoProvider.extractInstalledPackages(new PackageListResponse(0, list)).isEmpty());
        assertTrue(DeviceInfoProvider.extractInstalledPackages(null).isEmpty());
        // Adds p000 through p599, giving 602 valid names. The result is sorted and cut to 512:
        // a.app, b.app, then 510 names, so the last is p509.
        for (int i = 0; i < 600; i++) list.add(new InstalledPackage(String.format("p%03d", i), false));
        List<String> capped = DeviceInfoProvider.extractInstalledPackages(new PackageListResponse(1, list));
        assertEquals(512, capped.size());
        assertEquals("a.app", capped.get(0));
        assertEquals("p509", capped.get(511));

        // Packages read under the previous config (controller) are not reused.
        DeviceInfoProvider provider = collectAll();
        // A new controller object counts as a new config even though it allows the same things.
        // The packages read earlier are discarded, and the result is an empty array.
        DeviceInfoProvider.customController = controller(true);
        assertEquals("[]", provider.buildRequestFacts(new JSONObject(ALL))
                .getJSONArray("installed_packages").toString());
        assertSame(PackageSnapshot.EMPTY, provider.packageSnapshot);
    }
}
