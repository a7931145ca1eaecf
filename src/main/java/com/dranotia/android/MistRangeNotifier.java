package com.dranotia.android;

import java.util.List;

/**
 * App callback for virtual beacon ranging; beacons are sorted by descending RSSI.
 */
public interface MistRangeNotifier {

    void didRangeBeaconsInRegion(List<MSTBeacon> beacons, MSTBeaconRegion region);
}
