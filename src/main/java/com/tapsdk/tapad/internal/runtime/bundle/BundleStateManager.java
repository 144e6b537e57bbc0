/*
 * Tracks each bundle's version lifecycle (staging, activation attempt, promotion confirmation,
 * activation, failure and rollback) plus a host session counter, all as keys in one
 * BundleRegistry. Each public wrapper checks its arguments and then passes store.execute a lambda
 * over the registry. The helpers below hold the logic and take the registry as a parameter. Calls
 * that change keys, including the checks that prune expired failures or bump the session counter,
 * pass true as the second argument, while the plain getters pass false. Times come from
 * clock.now(), which reads the system wall clock.
 */
package com.tapsdk.tapad.internal.runtime.bundle;

import android.content.Context;
import android.text.TextUtils;

import java.util.HashSet;

/**
 * Bundle lifecycle manager; all state is kept in one {@link BundleRegistry}.
 */
public final class BundleStateManager {

    private static final String CORE_BUNDLE_ID = "core";

    public final RegistryAccessor store;
    public final Clock clock;

    public BundleStateManager(final Context context) {
        this.store = new RegistryAccessor(context);
        // Wall-clock milliseconds. The failure and expiry windows compare against this value, and
        // their now < stored-time checks handle a clock that moved backwards.
        this.clock = System::currentTimeMillis;
    }

    // ================================ query =================================

    /**
     * Returns null when the bundle may be installed, otherwise the reason it is rejected.
     */
    public String findRejectionReason(final BundleDescriptor bundle) {
        // An empty or null url returns before the registry is touched.
        if (TextUtils.isEmpty(bundle.url)) {
            return "missing_url";
        }
        // Passes true because checkAvailability can remove an expired failure entry while it
        // checks.
        return store.execute(
                registry -> checkAvailability(bundle, registry), true, "registry_unavailable"
        );
    }

    /**
     * Each call counts as a new host session: it bumps host.session_generation even when
     * externalConfigAvailable is false, so every extra call advances the counter by one more.
     */
    public boolean isCoreExternalActivationExpired(final boolean externalConfigAvailable) {
        return store.execute(
                registry -> isExternalActivationExpired(CORE_BUNDLE_ID, externalConfigAvailable, registry),
                true,
                Boolean.FALSE
        );
    }

    public boolean isRecentlyFailed(final long bundleVersionCode, final String bundleId) {
        // A non-positive version code is never looked up and counts as not failed.
        if (bundleVersionCode <= 0L) {
            return false;
        }
        return store.execute(
                registry -> isRecentlyFailed(bundleId, bundleVersionCode, clock.now(), registry),
                true,
                Boolean.FALSE
        );
    }

    public long getActivationAttempt(final String bundleId) {
        return store.execute(registry -> getActivationAttempt(bundleId, registry), false, 0L);
    }

    public long getActiveVersion(final String bundleId) {
        return store.execute(registry -> getActiveVersion(bundleId, registry), false, 0L);
    }

    public long getCurrentVersion(final String bundleId) {
        return store.execute(registry -> getCurrentVersion(bundleId, registry), false, 0L);
    }

    public long getFloor(final String bundleId) {
        return store.execute(registry -> getFloor(bundleId, registry), false, 0L);
    }

    public long getPreviousVersion(final String bundleId) {
        return store.execute(registry -> getPreviousVersion(bundleId, registry), false, 0L);
    }

    public long getPromotionOldCurrent(final String bundleId) {
        return store.execute(registry -> getPromotionOldCurrent(bundleId, registry), false, 0L);
    }

    public long getPromotionVersion(final String bundleId) {
        return store.execute(registry -> getPromotionVersion(bundleId, registry), false, 0L);
    }

    public long getStagedVersion(final String bundleId) {
        return store.execute(registry -> getStagedVersion(bundleId, registry), false, 0L);
    }

    // ================================ records =================================

    public void recordCoreDeliverySuccess() {
        store.execute(registry -> recordDeliverySuccess(CORE_BUNDLE_ID, registry), true, null);
    }

    /**
     * Drop the activation attempt and promotion state of a bundle.
     */
    public void clearPromotion(final String bundleId) {
        store.execute(registry -> clearPromotionState(bundleId, registry), true, null);
    }

    public void clearBundleState(final String bundleId) {
        store.execute(registry -> resetBundleState(bundleId, registry), true, null);
    }

    public void clearStagedVersion(final String bundleId) {
        store.execute(registry -> clearStagedVersion(bundleId, registry), true, null);
    }

    /**
     * Rolls current and active back to oldVersionCode in the same write that marks the new version
     * failed. recordFailure, by contrast, marks a version failed without moving current or active.
     */
    public void markVersionFailed(
            final long newVersionCode,
            final long oldVersionCode,
            final String bundleId
    ) {
        // Both codes must be positive, otherwise nothing is written, so a rollback to 0 is never
        // stored.
        if (newVersionCode <= 0L || oldVersionCode <= 0L) {
            return;
        }
        store.execute(
                registry -> applyVersionFailure(bundleId, newVersionCode, oldVersionCode, registry),
                true,
                Boolean.FALSE
        );
    }

    public void recordFailure(final long versionCode, final String bundleId) {
        if (versionCode <= 0L) {
            return;
        }
        store.execute(registry -> recordFailure(bundleId, versionCode, registry), true, null);
    }

    /**
     * Returns FALSE for a non-positive code without writing; otherwise the helper itself always
     * yields TRUE.
     */
    public boolean recordActivationAttempt(final long versionCode, final String bundleId) {
        if (versionCode <= 0L) {
            return false;
        }
        return store.execute(
                registry -> recordActivationAttempt(bundleId, versionCode, registry),
                true,
                Boolean.FALSE
        );
    }

    public boolean confirmPromotion(
            final long versionCode,
            final long oldCurrentVersion,
            final String bundleId
    ) {
        if (versionCode <= 0L) {
            return false;
        }
        return store.execute(
                registry -> confirmPromotion(bundleId, versionCode, oldCurrentVersion, registry),
                true,
                Boolean.FALSE
        );
    }

    /**
     * oldVersionCode may be 0 or negative, and the helper then keeps any positive previous_version
     * already stored.
     */
    public void activateVersion(final long bundleVersionCode, final long oldVersionCode, final String bundleId) {
        if (bundleVersionCode <= 0L) {
            return;
        }
        store.execute(
                registry -> activateVersion(bundleId, bundleVersionCode, oldVersionCode, registry),
                true,
                Boolean.FALSE
        );
    }

    /**
     * Sets current and active together and can only raise the floor, without touching the staged,
     * previous or promotion keys. For example, with floor 5, setting 3 makes current 3 and leaves
     * the floor at 5.
     */
    public void setCurrentVersion(final long versionCode, final String bundleId) {
        if (versionCode <= 0L) {
            return;
        }
        store.execute(registry -> {
            registry.putLong(versionCode, bundleId + ".current_version");
            registry.putLong(versionCode, bundleId + ".active_version");
            // The floor only moves forward
            if (versionCode > getFloor(bundleId, registry)) {
                registry.putLong(versionCode, bundleId + ".floor");
            }
            return null;
        }, true, null);
    }

    /**
     * Only the active pointer moves, so active can differ from current until the next
     * setCurrentVersion or activateVersion.
     */
    public void setActiveVersion(final long versionCode, final String bundleId) {
        if (versionCode <= 0L) {
            return;
        }
        store.execute(registry -> {
            registry.putLong(versionCode, bundleId + ".active_version");
            return null;
        }, true, null);
    }

    /**
     * No positivity check is made here, but missing keys read as 0, so a code of 0 or below is
     * never staged on an empty record.
     */
    public void stageVersion(final long versionCode, final String bundleId) {
        store.execute(registry -> stageVersion(bundleId, versionCode, registry), true, null);
    }

    // ================================ internals (operate on plain BundleRegistry) =================================

    public Boolean applyVersionFailure(
            final String bundleId,
            final long newVersionCode,
            final long oldVersionCode,
            final BundleRegistry r
    ) {
        // Mark the version as failed and roll current/active back to the old version in the same write.
        final HashSet<String> failed = new HashSet<>(r.getStringSet(bundleId + ".failed_versions"));
        // The version is stored as its decimal string, so 12 becomes "12", which is the form
        // isRecentlyFailed looks up.
        failed.add(Long.toString(newVersionCode));
        r.putStringSet(bundleId + ".failed_versions", failed);
        // The timestamp key embeds the version, for example core.failed_at.12, and starts the
        // 24-hour window that isRecentlyFailed checks.
        r.putLong(clock.now(), bundleId + ".failed_at." + newVersionCode);
        // The floor is left as is, so versions at or below it still count as not_newer after the
        // rollback.
        r.putLong(oldVersionCode, bundleId + ".current_version");
        r.putLong(oldVersionCode, bundleId + ".active_version");
        // Every pending pointer is dropped, including a staged version, which leaves only current
        // and active at the old version.
        r.data.remove(bundleId + ".previous_version");
        r.data.remove(bundleId + ".staged_version");
        r.data.remove(bundleId + ".activation_attempt");
        r.data.remove(bundleId + ".promotion_version");
        r.data.remove(bundleId + ".promotion_old_current");
        return Boolean.TRUE;
    }

    public Object recordFailure(final String bundleId, final long versionCode, final BundleRegistry r) {
        final HashSet<String> failed = new HashSet<>(r.getStringSet(bundleId + ".failed_versions"));
        failed.add(Long.toString(versionCode));
        r.putStringSet(bundleId + ".failed_versions", failed);
        r.putLong(clock.now(), bundleId + ".failed_at." + versionCode);
        // Unlike applyVersionFailure, current and active stay where they are. A staged copy of the
        // failed version is unstaged, while a different staged version is kept.
        if (versionCode == r.getLong(bundleId + ".staged_version")) {
            r.data.remove(bundleId + ".staged_version");
        }
        // The promotion chain is cleared only when it belongs to the failed version, so the
        // failure of some other version leaves an attempt in progress intact.
        if (versionCode == r.getLong(bundleId + ".activation_attempt")
                || versionCode == r.getLong(bundleId + ".promotion_version")) {
            r.data.remove(bundleId + ".activation_attempt");
            r.data.remove(bundleId + ".promotion_version");
            r.data.remove(bundleId + ".promotion_old_current");
        }
        return null;
    }

    /**
     * Removes every per-bundle pointer and session key but keeps the floor and the failed_versions
     * and failed_at entries. A reset therefore cannot let an older version back in, and recent
     * failures still block.
     */
    public static Object resetBundleState(final String bundleId, final BundleRegistry r) {
        r.data.remove(bundleId + ".current_version");
        r.data.remove(bundleId + ".active_version");
        r.data.remove(bundleId + ".previous_version");
        r.data.remove(bundleId + ".staged_version");
        r.data.remove(bundleId + ".activation_attempt");
        r.data.remove(bundleId + ".promotion_version");
        r.data.remove(bundleId + ".promotion_old_current");
        r.data.remove(bundleId + ".external_activated_generation");
        r.data.remove(bundleId + ".external_activated_at");
        r.data.remove(bundleId + ".delivery_success_generation");
        r.data.remove(bundleId + ".delivery_success_at");
        return null;
    }

    public static Object clearStagedVersion(final String bundleId, final BundleRegistry r) {
        r.data.remove(bundleId + ".staged_version");
        return null;
    }

    public static Boolean recordActivationAttempt(
            final String bundleId,
            final long versionCode,
            final BundleRegistry r
    ) {
        // First step of a promotion chain: confirmPromotion succeeds only for this same code.
        // Overwriting the attempt here makes any confirmation pending for an earlier attempt fail.
        r.putLong(versionCode, bundleId + ".activation_attempt");
        // Start a new chain and clear the old commit zone
        r.data.remove(bundleId + ".promotion_version");
        r.data.remove(bundleId + ".promotion_old_current");
        return Boolean.TRUE;
    }

    public static Boolean confirmPromotion(
            final String bundleId,
            final long versionCode,
            final long oldCurrentVersion,
            final BundleRegistry r
    ) {
        // Only commit while the recorded activation attempt is still this version
        if (r.getLong(bundleId + ".activation_attempt") != versionCode) {
            // For example, with an attempt recorded for 8, confirmPromotion for 9 returns FALSE
            // and writes nothing. A missing attempt reads as 0 and never matches, because the
            // wrapper rejects codes of 0 or below.
            return Boolean.FALSE;
        }
        r.putLong(versionCode, bundleId + ".promotion_version");
        // Negative old versions are stored as 0
        r.putLong(Math.max(0L, oldCurrentVersion), bundleId + ".promotion_old_current");
        return Boolean.TRUE;
    }

    public Boolean isExternalActivationExpired(
            final String bundleId,
            final boolean externalConfigAvailable,
            final BundleRegistry r
    ) {
        // The counter advances before anything else, so it moves on every call, including the
        // early FALSE return when external config is unavailable.
        final long currentGeneration = r.getLong("host.session_generation") + 1L;
        r.putLong(currentGeneration, "host.session_generation");
        if (!externalConfigAvailable) {
            return Boolean.FALSE;
        }

        long activeGeneration = r.getLong(bundleId + ".external_activated_generation");
        long activatedAt = r.getLong(bundleId + ".external_activated_at");
        final long now = clock.now();
        // Taken when there is no baseline yet, or when the stored time lies in the future because
        // the clock moved back. It starts a fresh baseline at this generation and time, drops the
        // delivery marks and reports not expired.
        if (activeGeneration <= 0L || activatedAt <= 0L || now < activatedAt) {
            r.putLong(currentGeneration, bundleId + ".external_activated_generation");
            r.putLong(now, bundleId + ".external_activated_at");
            r.data.remove(bundleId + ".delivery_success_generation");
            r.data.remove(bundleId + ".delivery_success_at");
            return Boolean.FALSE;
        }

        // Use a later delivery success generation/time as the new observation point.
        final long deliverySuccessGeneration = r.getLong(bundleId + ".delivery_success_generation");
        final long deliverySuccessAt = r.getLong(bundleId + ".delivery_success_at");
        // Both checks compare against the original baseline generation. Once the first one
        // assigns, the second sees equal values, so the delivery time replaces activatedAt
        // whenever the delivery generation is not older than the baseline and its time is set.
        if (deliverySuccessGeneration >= activeGeneration) {
            activeGeneration = deliverySuccessGeneration;
        }
        if (deliverySuccessGeneration >= activeGeneration && deliverySuccessAt > 0L) {
            activatedAt = deliverySuccessAt;
        }
        // Expiry needs at least three sessions and seven days (604,800,000 ms) since the baseline.
        // For example, with a baseline at generation 5, the call that makes the counter 8 meets
        // the session count, while a delivery at generation 9 pushes that to 12.
        return currentGeneration - activeGeneration >= 3L
                && now >= activatedAt
                && (now - activatedAt) >= 7L * 24L * 60L * 60L * 1000L;
    }

    public Object recordDeliverySuccess(final String bundleId, final BundleRegistry r) {
        // Reads the counter without incrementing it, so the mark shares the generation of the
        // latest isExternalActivationExpired call.
        final long currentGeneration = r.getLong("host.session_generation");
        r.putLong(currentGeneration, bundleId + ".delivery_success_generation");
        r.putLong(clock.now(), bundleId + ".delivery_success_at");
        return null;
    }

    public String checkAvailability(final BundleDescriptor bundle, final BundleRegistry r) {
        final long floor = getFloor(bundle.id, r);
        // The new version must be strictly above the largest of current, staged and floor. For
        // example, with current 3, staged 5 and floor 4, version 5 is rejected and 6 is accepted.
        if (
                bundle.bundleVersionCode <= Math.max(
                        Math.max(
                                r.getLong(bundle.id + ".current_version"),
                                r.getLong(bundle.id + ".staged_version")
                        ),
                        floor
                )
        ) {
            return "not_newer";
        }
        // This check runs only after the version test passes, so a stale failure entry for a
        // version that is not newer is not pruned here.
        if (isRecentlyFailed(bundle.id, bundle.bundleVersionCode, clock.now(), r)) {
            return "recent_failed";
        }
        return null;
    }

    public static boolean isRecentlyFailed(
            final String bundleId,
            final long bundleVersionCode,
            final long now,
            final BundleRegistry r
    ) {
        final String versionKey = Long.toString(bundleVersionCode);
        final HashSet<String> failedVersions = new HashSet<>(r.getStringSet(bundleId + ".failed_versions"));
        if (!failedVersions.contains(versionKey)) {
            return false;
        }

        final String timeKey = bundleId + ".failed_at." + bundleVersionCode;
        final long failedAt = r.getLong(timeKey);
        // Still within 24 hours of the recorded failure
        if (failedAt > 0L && now >= failedAt && (now - failedAt) < 24L * 60L * 60L * 1000L) {
            return true;
        }

        // The failure has expired (or has no usable time): forget it
        failedVersions.remove(versionKey);
        // This check therefore writes: it removes the expired entries, and it removes the set key
        // itself once the set is empty, so no empty array stays stored.
        r.data.remove(timeKey);
        if (failedVersions.isEmpty()) {
            r.data.remove(bundleId + ".failed_versions");
        } else {
            r.putStringSet(bundleId + ".failed_versions", failedVersions);
        }
        return false;
    }

    /**
     * Anti-rollback floor: the highest version recorded as current.
     */
    public static long getFloor(final String bundleId, final BundleRegistry r) {
        return r.getLong(bundleId + ".floor");
    }

    public static Long getCurrentVersion(final String bundleId, final BundleRegistry r) {
        return r.getLong(bundleId + ".current_version");
    }

    public static Object clearPromotionState(final String bundleId, final BundleRegistry r) {
        r.data.remove(bundleId + ".activation_attempt");
        r.data.remove(bundleId + ".promotion_version");
        r.data.remove(bundleId + ".promotion_old_current");
        return null;
    }

    public Boolean activateVersion(
            final String bundleId,
            final long bundleVersionCode,
            final long oldVersionCode,
            final BundleRegistry r
    ) {
        // Final step of a successful chain: current and active both take the new code, and all
        // attempt and promotion keys are removed.
        r.putLong(bundleVersionCode, bundleId + ".current_version");
        r.putLong(bundleVersionCode, bundleId + ".active_version");
        r.data.remove(bundleId + ".activation_attempt");
        r.data.remove(bundleId + ".promotion_version");
        r.data.remove(bundleId + ".promotion_old_current");
        // Remember the old version, or drop a non-positive leftover
        if (oldVersionCode > 0L) {
            r.putLong(oldVersionCode, bundleId + ".previous_version");
        } else if (r.getLong(bundleId + ".previous_version") <= 0L) {
            r.data.remove(bundleId + ".previous_version");
        }
        // A higher staged version stays
        if (r.getLong(bundleId + ".staged_version") <= bundleVersionCode) {
            // For example, a staged 7 survives activating 6, while a staged 6 or lower is removed.
            r.data.remove(bundleId + ".staged_version");
        }
        // The anti-rollback floor only rises
        if (bundleVersionCode > getFloor(bundleId, r)) {
            r.putLong(bundleVersionCode, bundleId + ".floor");
        }
        // Start a new session tracking period for the activated version
        r.putLong(r.getLong("host.session_generation"), bundleId + ".external_activated_generation");
        r.putLong(clock.now(), bundleId + ".external_activated_at");
        r.data.remove(bundleId + ".delivery_success_generation");
        r.data.remove(bundleId + ".delivery_success_at");
        return Boolean.TRUE;
    }

    public static Long getActiveVersion(final String bundleId, final BundleRegistry r) {
        // Falls back from active to current to floor, so a bundle with only a floor of 4 reports 4
        // as active, and 0 means nothing is recorded.
        long value = r.getLong(bundleId + ".active_version");
        if (value <= 0L) {
            value = r.getLong(bundleId + ".current_version");
        }
        if (value <= 0L) {
            value = getFloor(bundleId, r);
        }
        return value;
    }

    public static Long getPreviousVersion(final String bundleId, final BundleRegistry r) {
        return r.getLong(bundleId + ".previous_version");
    }

    public static Object stageVersion(final String bundleId, final long versionCode, final BundleRegistry r) {
        // Despite its name, this holds the largest of current, staged and the stored floor, so
        // staging only ever moves to a higher code. For example, with 5 staged, a request to stage
        // 4 is ignored.
        final long floor = Math.max(
                Math.max(r.getLong(bundleId + ".current_version"),
                        r.getLong(bundleId + ".staged_version")),
                getFloor(bundleId, r)
        );
        if (versionCode > floor) {
            r.putLong(versionCode, bundleId + ".staged_version");
        }
        return null;
    }

    public static Long getStagedVersion(final String bundleId, final BundleRegistry r) {
        return r.getLong(bundleId + ".staged_version");
    }

    public static Long getPromotionVersion(final String bundleId, final BundleRegistry r) {
        return r.getLong(bundleId + ".promotion_version");
    }

    public static Long getPromotionOldCurrent(final String bundleId, final BundleRegistry r) {
        return r.getLong(bundleId + ".promotion_old_current");
    }

    public static Long getActivationAttempt(final String bundleId, final BundleRegistry r) {
        return r.getLong(bundleId + ".activation_attempt");
    }
}
