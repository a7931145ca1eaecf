// Stand-in for the Google Maps SDK's GroundOverlayOptions (com.google.android.gms:
// play-services-maps, not served on Maven Central): holds the bounds, anchor and image it is given.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {

    private LatLngBounds bounds;
    private float anchorU;
    private float anchorV;
    private BitmapDescriptor image;

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public GroundOverlayOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }
}
