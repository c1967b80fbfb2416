/*
 * Stand-in for Google Play services' FusedLocationProviderApi (no Play services on this host): it
 * hands on to the platform LocationManager of the application, registering for the GPS and network
 * providers on the main looper, so each fix the device reports reaches the LocationListener.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class FusedLocationProviderApi {

    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    // The platform listener registered for each fused listener, so it can be removed.
    private final Map<LocationListener, android.location.LocationListener> forwarders =
            new HashMap<LocationListener, android.location.LocationListener>();

    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        // The request's interval and priority are ignored, so every GPS and network fix is passed
        // on, unlike the fused provider.
        for (String provider : PROVIDERS)
            locationManager(client).requestLocationUpdates(provider, 0, 0, forwarder, Looper.getMainLooper());
        forwarders.put(listener, forwarder);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener forwarder = forwarders.remove(listener);
        if (forwarder != null)
            locationManager(client).removeUpdates(forwarder);
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
