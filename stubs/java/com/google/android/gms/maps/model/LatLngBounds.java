// Stand-in for the Google Maps SDK's LatLngBounds (com.google.android.gms:play-services-maps, not
// served on Maven Central): holds the two corners it is given.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }
}
