package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utility class used to keep track of various metrics related to the beacons
 * the SDK is receiving.
 */
class MistBeaconMetrics {

    private static final String TAG = "MistBeaconMetrics";
    
    private static final int PERIODIC_METRIC_TASK_INTERVAL_MS = 5000;
    
    // Time windows used to calculate beacon metrics
    static private final int[] METRIC_TIME_WINDOWS_MS = {1000, 5000, 15000, 30000, 60000};
    
    // List of all beam metrics recorded during the period closest to the largest metric window size.
    // This list is updated with respect to the largest window value.
    List<MistBeaconMetricEntry> metricList = new ArrayList<MistBeaconMetricEntry>();
    
    // List of MistBeaconMetricWindows used to calculate the actual beacon metrics
    List<MistBeaconMetricWindow> windows = new ArrayList<>();
    
    // Lock that is used to make updates to the metricList thread safe
    Lock updateLock = new ReentrantLock();
    
    // Age (milliseconds) after which entries are removed from the metricList
    int largestWindowMs = 0;

    public MistBeaconMetrics() {
        // Generate MistBeaconMetricWindows based on METRIC_TIME_WINDOWS_MS
        for (int windowMs : METRIC_TIME_WINDOWS_MS) {
            windows.add(new MistBeaconMetricWindow(windowMs));
            // Retention follows the largest value in METRIC_TIME_WINDOWS_MS, so entries live as
            // long as the widest window needs them.
            if (windowMs > largestWindowMs) {
                largestWindowMs = windowMs;
            }
        }
    }
    
    /**
     * When new beam data is received, this function should be called to update metrics associated
     * with each of the time windows in METRIC_TIME_WINDOWS_MS
     * 
     * @param beamData JSONArray of new beam data
     */
    public void update(JSONArray beamData) {
        updateLock.lock();
        try {
            // Update current metric list
            int beamCount = beamData.length();
            // beamCount still includes beams that contributed zero beacons.
            int beaconCount = countTotalBeacons(beamData);
            MistBeaconMetricEntry metricEntry = new MistBeaconMetricEntry(beamCount, beaconCount);
            metricList.add(metricEntry);

            updateWindowMetrics();
        } finally {
            updateLock.unlock();
        }
        // Logging runs after unlock, so it reads window values without holding updateLock.
        logMetrics();
    }
    
    private void updateWindowMetrics() {
        // The time is read once, so every entry is aged against the same instant.
        long newWindowStart = new Date().getTime();
        
        // Update window metrics
        for (MistBeaconMetricWindow window : windows) {
            // Update windows with the list of metrics which haven't timed out from the largest metric window
            window.update(metricList);
        }
        
        // Remove any metric entries from the metricList that have passed the largest metric window size
        List<MistBeaconMetricEntry> outdatedMetrics = new ArrayList<>();
        for (MistBeaconMetricEntry metric : metricList) {
            // Strict comparison keeps an entry exactly largestWindowMs old. With a 60000 ms
            // window, an entry stamped at 1000 is kept at 61000 and dropped at 61001.
            if (newWindowStart - metric.getTimestamp() > largestWindowMs) {
                outdatedMetrics.add(metric);
            }
        }
        // Outdated entries are collected first and removed afterwards, because removing from
        // metricList inside its for-each loop would throw ConcurrentModificationException.
        metricList.removeAll(outdatedMetrics);
    }
    
    private int countTotalBeacons(JSONArray beamData) {
        int beaconCount = 0;
        int beamCount = beamData.length();
        for (int i = 0; i < beamCount; i++) {
            try {
                // Increase beacon count based on the number of entries in the RSSIs array for each beam
                beaconCount += ((JSONObject) beamData.get(i)).getJSONArray("RSSIs").length();
            } catch (JSONException e) {
                // A beam without an "RSSIs" array adds no beacons, and counting continues with the
                // next beam.
                e.printStackTrace();
            }
        }
        return beaconCount;
    }
    
    /**
     * Logs the current beacon metrics of every window
     */
    private void logMetrics() {
        for (MistBeaconMetricWindow window : windows) {
            if (MSTCentralManager.INFO) {
                MistLog.i(TAG, "BEACON METRICS: " +
                        "window = " + window.getWindowMs() + " ms, " +
                        "total beams = " + window.getBeamTotal() + ", " +
                        "beams/sec = " + window.getBeamsPerSec() + ", " +
                        "total beacons = " + window.getBeaconTotal() + ", " +
                        "beacons/sec = " + window.getBeaconsPerSec() + ", " +
                        "beacons/beam = " + window.getBeaconsPerBeam());
            }
        }
    }

}
