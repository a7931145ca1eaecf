package com.dranotia.android;

/**
 * GOOGLE maps are drawn on Google Maps from their origin; IMAGE maps come with a floor-plan image.
 */
public enum MapType {
    GOOGLE,
    IMAGE
}
