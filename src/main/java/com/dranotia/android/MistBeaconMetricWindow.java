package com.dranotia.android;

import java.util.Date;
import java.util.List;

/**
 * Beam and beacon totals and rates over the entries of the last windowMs milliseconds.
 */
class MistBeaconMetricWindow {

    private final int windowMs;
    private int beamTotal;
    private int beaconTotal;

    MistBeaconMetricWindow(int windowMs) {
        this.windowMs = windowMs;
    }

    /**
     * Recounts the totals from the entries no older than windowMs.
     */
    void update(List<MistBeaconMetricEntry> entries) {
        long now = new Date().getTime();
        int beams = 0;
        int beacons = 0;
        for (MistBeaconMetricEntry entry : entries) {
            if (now - entry.getTimestamp() <= windowMs) {
                beams += entry.getBeamCount();
                beacons += entry.getBeaconCount();
            }
        }
        beamTotal = beams;
        beaconTotal = beacons;
    }

    int getWindowMs() {
        return windowMs;
    }

    int getBeamTotal() {
        return beamTotal;
    }

    double getBeamsPerSec() {
        return beamTotal * 1000.0 / windowMs;
    }

    int getBeaconTotal() {
        return beaconTotal;
    }

    double getBeaconsPerSec() {
        return beaconTotal * 1000.0 / windowMs;
    }

    /**
     * 0 when no beam arrived in the window.
     */
    double getBeaconsPerBeam() {
        return beamTotal == 0 ? 0 : (double) beaconTotal / beamTotal;
    }
}
