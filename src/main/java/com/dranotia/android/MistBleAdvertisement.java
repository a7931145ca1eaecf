package com.dranotia.android;

/**
 * One beacon advertisement as parsed by MistBleParser and handed to
 * MistBeaconManager.onBleAdvertisement.
 */
class MistBleAdvertisement {

    /** The frame layouts the parser recognises, split by the company that sent them. */
    enum BeaconType {
        IBEACON,
        EST_IBEACON,
        MIST_IBEACON,
        ALTBEACON,
        MIST_ALTBEACON,
        EDDYSTONE_UID,
        MIST_EDDYSTONE_UID
    }

    /** Proximity UUID; for Eddystone-UID the 10-byte namespace followed by the 6-byte instance. */
    String uuid;
    int major;
    int minor;
    int rssi;
    /** Receipt time in elapsed-realtime nanoseconds, as the scan result stamps it. */
    long ts;
    /** The significant part of the scan record. */
    byte[] bytes;
    /** Eddystone-UID namespace as hex; null for other frames. */
    String namespace;
    /** Eddystone-UID instance as hex; null for other frames. */
    String instance;
    BeaconType beaconType;
}
