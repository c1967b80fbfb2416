/*
 * Stand-in for Google Play services' LocationRequest (no Play services on this host): the
 * stand-in FusedLocationProviderApi hands on every fix the device reports, so the interval and
 * priority are accepted and not needed.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
