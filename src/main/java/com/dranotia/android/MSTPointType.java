package com.dranotia.android;

/**
 * Device: a dead-reckoning estimate made on the device. Cloud: a location-engine estimate.
 */
public enum MSTPointType {
    Device,
    Cloud
}
