package com.dranotia.android;

import java.util.Date;

/**
 * One MistBeaconMetrics update: how many beams and beacons arrived, stamped with the time it was
 * made (milliseconds).
 */
class MistBeaconMetricEntry {

    private final long timestamp;
    private final int beamCount;
    private final int beaconCount;

    MistBeaconMetricEntry(int beamCount, int beaconCount) {
        this.timestamp = new Date().getTime();
        this.beamCount = beamCount;
        this.beaconCount = beaconCount;
    }

    long getTimestamp() {
        return timestamp;
    }

    int getBeamCount() {
        return beamCount;
    }

    int getBeaconCount() {
        return beaconCount;
    }
}
