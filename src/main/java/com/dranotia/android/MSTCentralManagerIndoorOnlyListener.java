/*
 * Declares the callbacks an app implements when it follows only map-relative positions: log and
 * error messages, relative location, pressure, detected beacons, notifications, map and
 * virtual-beacon updates and the client name. No geographic LatLng position passes through it.
 */
package com.dranotia.android;

import java.util.Date;

import org.json.JSONArray;

/**
 * The MSTCentralManagerListener callbacks without onLocationUpdated, for apps that use only the
 * relative (map) location.
 */
public interface MSTCentralManagerIndoorOnlyListener {

    void receivedLogMessageForCode(String message, MSTCentralManagerStatusCode code);

    void receivedVerboseLogMessage(String message);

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
