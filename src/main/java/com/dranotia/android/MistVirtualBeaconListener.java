package com.dranotia.android;

import java.util.List;

/**
 * Receives, once per region and pass, the virtual beacons ranged in that region.
 */
public interface MistVirtualBeaconListener {

    void setRangeBeacons(List<MSTBeacon> beacons, MSTBeaconRegion region);
}
