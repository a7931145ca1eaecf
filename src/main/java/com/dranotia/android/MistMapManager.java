package com.dranotia.android;

import android.app.Application;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.List;

/**
 * Basic model class holding the corner points of a site map image, used to place
 * the image as an overlay on a google map and to measure its size.
 */

class MistMapManager {

    private LatLng southWest;
    private LatLng northEast;
    private LatLng northWest;
    private LatLng southEast;

    private LatLng center;
    private LatLng origin;
    private GoogleMap map;
    private Application application;

    /**
     * Argument order differs from field order: the third argument is northEast, the fourth
     * southEast and the fifth northWest. The origin is not set here and stays null until setOrigin
     * is called.
     */
    protected MistMapManager(GoogleMap map, LatLng southWest, LatLng northEast, LatLng southEast, LatLng northWest, LatLng center, Application application) {
        this.map = map;
        this.southWest = southWest;
        this.northEast = northEast;
        this.northWest = northWest;
        this.southEast = southEast;
        this.center = center;
        this.application = application;
    }


    /**
     * The map stays null until setMap is called. Every corner starts at (0, 0), so getWidth and
     * getHeight return 0 until the corners are set.
     */
    protected MistMapManager(Application application) {
        //Creating the corner and center LatLng objects for the image
        this(null, new LatLng(0, 0), new LatLng(0, 0),
                new LatLng(0, 0), new LatLng(0, 0), new LatLng(0, 0), application);
    }

    protected void setMap(GoogleMap map) {
        this.map = map;
    }

    protected void setSouthwest(LatLng point) {
        this.southWest = point;
    }

    protected LatLng getSouthwest() {
        return this.southWest;
    }

    protected void setNortheast(LatLng point) {
        this.northEast = point;
    }

    protected LatLng getNortheast() {
        return this.northEast;
    }

    protected void setSoutheast(LatLng point) {
        this.southEast = point;
    }

    protected LatLng getSoutheast() {
        return this.southEast;
    }

    protected void setNorthwest(LatLng point) {
        this.northWest = point;
    }

    protected LatLng getNorthwest() {
        return northWest;
    }

    protected void setCenter(LatLng location) {
        this.center = location;
    }

    protected void setOrigin(LatLng org) {
        this.origin = org;
    }

    protected LatLng getOrigin() {
        return this.origin;
    }

    /**
     * Returns (0, 0) when the address is null or empty or when the lookup finds no match, and null
     * when the lookup throws (no network or geocoding service). Only the first match is used.
     */
    protected LatLng getLatitudeFromAddress(String address) {
        Geocoder geocoder = new Geocoder(application.getApplicationContext());
        double latitude = 0.0, longitude = 0.0;
        if (address != null && !address.isEmpty()) {
            try {
                List<Address> addressList = geocoder.getFromLocationName(address, 1);
                if (addressList != null && addressList.size() > 0) {
                    latitude = addressList.get(0).getLatitude();
                    longitude = addressList.get(0).getLongitude();
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return new LatLng(latitude, longitude);
    }

    private LatLngBounds getBounds() {
        // LatLngBounds rejects a southwest latitude above the northeast latitude, so both corners
        // must be set consistently before the overlay is built.
        return new LatLngBounds(southWest, northEast);
    }

    /**
     * This is the main method to create the google map overlay for site map image.
     *
     * @param planId
     * @return GroundOverlayOptions
     */
    protected GroundOverlayOptions getMapOverlayOptions(int planId) {
        BitmapDescriptor image = BitmapDescriptorFactory.fromResource(planId);
        GroundOverlayOptions overlayOptions = new GroundOverlayOptions();
        overlayOptions.positionFromBounds(this.getBounds());
        // Anchor (0, 1) is the bottom-left corner of the image, which on a north-up map is the
        // southwest corner of the bounds.
        overlayOptions.anchor(0,1);
        overlayOptions.image(image);
        return overlayOptions;
    }

    protected void convertXToLatitude(double x) {
    }

    /**
     * Method to calculate distance between northwest and norteast points of the map.
     *
     */
    protected double getWidth() {
        // Width is measured along the north edge, in meters. For example, two points 0.001 degrees
        // of longitude apart at the equator are about 111 m apart.
        Location northeast = new Location("northeast");
        northeast.setLatitude(this.northEast.latitude);
        northeast.setLongitude(this.northEast.longitude);

        Location northwest = new Location("northwest");
        northwest.setLatitude(this.northWest.latitude);
        northwest.setLongitude(this.northWest.longitude);

        return northeast.distanceTo(northwest);
    }

    /**
     * Method to calculate distance between northeast and southeast points of the map.
     *
     */
    protected double getHeight() {
        // Height is measured along the east edge, in meters. For example, 0.001 degrees of
        // latitude is about 111 m.
        Location northeast = new Location("northeast");
        northeast.setLatitude(this.northEast.latitude);
        northeast.setLongitude(this.northEast.longitude);

        Location southeast = new Location("southeast");
        southeast.setLatitude(this.southEast.latitude);
        southeast.setLongitude(this.southEast.longitude);

        return northeast.distanceTo(southeast);
    }
}
