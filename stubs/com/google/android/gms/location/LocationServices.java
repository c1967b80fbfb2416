/*
 * Stand-in for Google Play services' LocationServices (no Play services on this host): the API
 * token for GoogleApiClient.Builder and the fused location API.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();
}
