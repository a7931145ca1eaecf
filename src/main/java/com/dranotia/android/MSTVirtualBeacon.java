package com.dranotia.android;

import java.util.UUID;

/**
 * A virtual beacon placed on a map, as received from the virtual beacons REST query. x and y are
 * its position on the map.
 */
public class MSTVirtualBeacon {

    public String vbid;
    public String name;
    public String message;
    public String url;
    public String power;
    public int major;
    public int minor;
    public int x;
    public int y;
    public UUID uuid;
    public MSTMap map;

    public String getVbid() {
        return vbid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public UUID getUUID() {
        return uuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public String getPower() {
        return power;
    }

    @Override
    public String toString() {
        return "MSTVirtualBeacon{vbid=" + vbid + ", name=" + name + ", uuid=" + uuid + ", major=" + major
                + ", minor=" + minor + ", power=" + power + ", x=" + x + ", y=" + y + ", message=" + message
                + ", url=" + url + "}";
    }
}
