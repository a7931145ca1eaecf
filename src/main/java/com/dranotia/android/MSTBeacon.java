/*
 * Holds one ranged beacon reading as public mutable fields: its identity (UUID, major, minor),
 * signal strength, a timestamp, distance and accuracy estimates and a proximity bucket. toString
 * prints every field, which suits logging.
 */
package com.dranotia.android;

import java.util.UUID;

/**
 * A ranged iBeacon-style beacon, real or virtual.
 */
public class MSTBeacon {

    public enum Proximity {
        ProximityUnknown,
        ProximityImmediate,
        ProximityNear,
        ProximityFar
    }

    public UUID proximityUUID;
    public int major;
    public int minor;
    public int rssi;
    public long ts;
    public double distance;
    public double accuracy;
    public Proximity proximity;

    @Override
    public String toString() {
        return "MSTBeacon{uuid=" + proximityUUID + ", major=" + major + ", minor=" + minor + ", rssi=" + rssi
                + ", ts=" + ts + ", distance=" + distance + ", accuracy=" + accuracy + ", proximity=" + proximity + "}";
    }
}
