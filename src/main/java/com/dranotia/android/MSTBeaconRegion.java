/*
 * Describes a beacon region by identifier, UUID, major and minor, with value equality and a
 * matching hash. Two regions built separately from the same four values therefore count as the
 * same region in hash-based collections.
 */
package com.dranotia.android;

import java.util.Objects;
import java.util.UUID;

/**
 * A region to range beacons in. A major or minor of -1 matches any value. Regions are equal when
 * all four fields are.
 */
public class MSTBeaconRegion {

    public UUID proximityUUID;
    public int major;
    public int minor;
    public String identifier;

    public MSTBeaconRegion(String identifier, UUID proximityUUID, int major, int minor) {
        this.identifier = identifier;
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MSTBeaconRegion)) {
            return false;
        }
        MSTBeaconRegion other = (MSTBeaconRegion) o;
        // The int fields are compared first because that is cheap; Objects.equals lets a null UUID
        // or identifier match another null.
        return major == other.major && minor == other.minor
                && Objects.equals(proximityUUID, other.proximityUUID)
                && Objects.equals(identifier, other.identifier);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal regions hash alike; the
        // fields are public and mutable, so keep them unchanged while a region is a key in a
        // hash-based collection.
        return Objects.hash(proximityUUID, major, minor, identifier);
    }

    @Override
    public String toString() {
        return "MSTBeaconRegion{identifier=" + identifier + ", uuid=" + proximityUUID + ", major=" + major
                + ", minor=" + minor + "}";
    }
}
