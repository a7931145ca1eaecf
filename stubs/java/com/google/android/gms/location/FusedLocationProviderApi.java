/*
 * Stand-in for Google Play services' FusedLocationProviderApi (Play services cannot be had here).
 * It hands requests on to Android's LocationManager: high accuracy listens to every enabled
 * provider, balanced power to all but GPS; the passive provider is never used.
 */
package com.google.android.gms.location;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * In Play services, FusedLocationProviderApi is an interface whose requestLocationUpdates returns
 * a PendingResult and throws SecurityException without location permission. This class returns
 * nothing, and without permission it only logs the error and keeps no listener.
 */
public class FusedLocationProviderApi {

    private static final String TAG = "FusedLocationApi";

    private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

    public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                                    final LocationListener listener) {
        LocationManager locationManager = client.getLocationManager();
        if (locationManager == null) {
            return;
        }
        removeLocationUpdates(client, listener);
        android.location.LocationListener osListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }
        };
        try {
            for (String provider : locationManager.getProviders(true)) {
                if (LocationManager.PASSIVE_PROVIDER.equals(provider)
                        || (LocationManager.GPS_PROVIDER.equals(provider)
                        && request.getPriority() != LocationRequest.PRIORITY_HIGH_ACCURACY)) {
                    continue;
                }
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, osListener,
                        Looper.getMainLooper());
            }
            listeners.put(listener, osListener);
        } catch (SecurityException e) {
            Log.e(TAG, "No location permission: " + e.getMessage());
            locationManager.removeUpdates(osListener);
        }
    }

    public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        android.location.LocationListener osListener = listeners.remove(listener);
        LocationManager locationManager = client.getLocationManager();
        if (osListener != null && locationManager != null) {
            locationManager.removeUpdates(osListener);
        }
    }
}
