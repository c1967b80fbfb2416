/*
 * Stand-in for Google Play services' fused LocationListener (no Play services on this host): it
 * gets the fixes that FusedLocationProviderApi hands on from the platform LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
    void onLocationChanged(Location location);
}
