// Stand-in for the Google Maps SDK's BitmapDescriptor (com.google.android.gms:play-services-maps,
// not served on Maven Central): holds the drawable resource id of the image.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
