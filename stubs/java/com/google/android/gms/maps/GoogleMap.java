// Stand-in for the Google Maps SDK's GoogleMap (com.google.android.gms:play-services-maps, not
// served on Maven Central). The SDK only keeps a reference to the map, so it holds nothing.
package com.google.android.gms.maps;

public final class GoogleMap {
}
