package com.dranotia.android;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;

/**
 * A site map as received from the maps REST query. Distances are in metres, ppm is pixels per
 * metre.
 */
public class MSTMap {

    /**
     * Which estimate the relative location follows: dead reckoning (DR) or the location engine
     * (LE), raw or snapped to paths. The names match the map's "locationDotSource" values.
     */
    public enum LocationDotSource {
        DRRaw,
        DRSnapped,
        LERaw,
        LESnapped
    }

    public String mapId;
    public String mapName;
    public String mapImageURL;
    public String wayfindingPath;
    public String siteSurveyPath;
    public String siteId;
    public String micelloValue;
    public String jibestreamValue;
    public String defaultMap;
    public LatLng mapOrigin;
    public MapType mapType;
    public Bitmap map;
    public double mapHeight;
    public double mapWidth;
    public double mapScale;
    public double ppm;
    public double originX;
    public double originY;
    public LocationDotSource locationDotSource = LocationDotSource.DRSnapped;

    public String getMapId() {
        return mapId;
    }

    public String getMapName() {
        return mapName;
    }

    public String getSiteId() {
        return siteId;
    }

    public LatLng getMapOrigin() {
        return mapOrigin;
    }

    public MapType getMapType() {
        return mapType;
    }

    public double getMapHeight() {
        return mapHeight;
    }

    public double getMapWidth() {
        return mapWidth;
    }

    public double getMapScale() {
        return mapScale;
    }
}
