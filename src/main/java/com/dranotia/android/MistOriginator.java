package com.dranotia.android;

/**
 * The SDK component a log message or metric comes from.
 */
public enum MistOriginator {
    CENTRAL_MANAGER,
    BEACON_MANAGER
}
