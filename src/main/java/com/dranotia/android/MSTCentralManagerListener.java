package com.dranotia.android;

import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

import org.json.JSONArray;

/**
 * Callbacks from MSTCentralManager to the app: location, maps, beacons, notifications and status.
 */
public interface MSTCentralManagerListener {

    void receivedLogMessageForCode(String message, MSTCentralManagerStatusCode code);

    void receivedVerboseLogMessage(String message);

    /**
     * @param location the location, or null when none is known
     * @param maps     the current map, or null when none is known
     */
    void onLocationUpdated(LatLng location, MSTMap[] maps, SourceType sourceType, Date date);

    void onRelativeLocationUpdated(MSTPoint relativeLocation, MSTMap[] maps, Date date);

    void onPressureUpdated(double pressure, Date date);

    void onMistErrorReceived(String message, Date date);

    void onMistRecommendedAction(String message);

    void onBeaconDetected(JSONArray beacons, Date date);

    void onNotificationReceived(Date date, String message);

    void onMapUpdated(MSTMap map, Date date);

    void onVirtualBeaconListUpdated(MSTVirtualBeacon[] virtualBeacons, Date date);

    void onClientInformationUpdated(String clientName);
}
