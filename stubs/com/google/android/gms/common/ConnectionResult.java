/*
 * Stand-in for Google Play services' ConnectionResult (no Play services on this host): only the
 * type, since GoogleApiClient.connect() here never fails.
 */
package com.google.android.gms.common;

public class ConnectionResult {
}
