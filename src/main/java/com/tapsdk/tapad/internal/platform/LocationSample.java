package com.tapsdk.tapad.internal.platform;

import android.location.Location;

/** A location fix with the generation and permission level (2 fine, 1 coarse) it was taken under. */
public final class LocationSample {
    public final double latitude;
    public final double longitude;
    public final float accuracy;
    /** When the fix was taken, on the SystemClock.elapsedRealtime clock. */
    public final long elapsedRealtime;
    public final long generation;
    public final int permissionLevel;

    private LocationSample(Location l, long generation, int permissionLevel) {
        this.latitude = l.getLatitude();
        this.longitude = l.getLongitude();
        this.accuracy = l.getAccuracy();
        this.elapsedRealtime = l.getElapsedRealtimeNanos() / 1_000_000L;
        this.generation = generation;
        this.permissionLevel = permissionLevel;
    }

    /** Null for a missing fix, one without its time (its age is unknown) or without coordinates. */
    public static LocationSample from(Location l, long generation, int permissionLevel) {
        if (l == null || l.getElapsedRealtimeNanos() <= 0L
                || Double.isNaN(l.getLatitude()) || Double.isNaN(l.getLongitude())) return null;
        return new LocationSample(l, generation, permissionLevel);
    }
}
