/*
 * Stand-in for Google Play services' LocationServices (Play services cannot be had here): the
 * location API token and the FusedLocationApi that hands on to Android's LocationManager.
 */
package com.google.android.gms.location;

public final class LocationServices {

    public static final Object API = "LocationServices.API";

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
