/*
 * Stand-in for Google Play services' Api (no Play services on this host): only the type that
 * GoogleApiClient.Builder.addApi takes.
 */
package com.google.android.gms.common.api;

public class Api {
}
