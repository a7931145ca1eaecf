/*
 * Declares the debug callbacks a listener implements to follow the manager's traffic: counts of
 * sent, unanswered and timed-out requests, send and scan-restart rates, request latency, RF
 * recording start and stop results, received maps, sent beacons, path-loss values and compass
 * heading. Every method is abstract, so an implementer must supply all of them, even ones it
 * ignores.
 */
package com.dranotia.android;

import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Debug callbacks from MSTCentralManager: request statistics, latency, recordings and sensor data.
 */
public interface MSTCentralManagerDebugListener {

    void onMessageSentWithNoResponseCountUpdated(int count);

    void onLocationPacketStatsUpdated(long totalRequests, long totalResponses, String date);

    void onNoInternetCountUpdated(double seconds);

    void wifiLocationResponse(boolean empty);

    void didReceivedAllMaps(JSONArray maps, Date date);

    void onStartRFRecordingResponse(String recordingId, boolean success, String message);

    void onStopRFRecordingResponse(boolean success, String message, int durationSeconds);

    void onUnansweredCountUpdated(long count, Date date);

    void onTimedOutRequestCountUpdated(long count, Date date);

    void didUpdateHeading(double magneticHeading, int accuracy, float[] valueXYZ);

    void onBeaconsSent(JSONArray beacons);

    void onPleAndInterceptUpdate(int ple, int intercept);

    void onSendRateUpdate(long sendRateMs);

    void onRestartScanRateUpdate(long scanRateMs);

    void onRequestInTimeInt(long latencyMs);

    /**
     * @param latencyCounts number of replies per latency bucket, keyed by seconds with one decimal
     */
    void onRequestInTimeIntHistoric(HashMap<String, Integer> latencyCounts);
}
