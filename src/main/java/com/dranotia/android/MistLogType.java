package com.dranotia.android;

/**
 * Kinds of log messages and metrics reported through MistLoggingMetricsHub.
 */
public enum MistLogType {
    UNRECOGNIZED_BEACON_HEARD,
    UNKNOWN_PACKETS,
    NO_BEACONS_FROM_ORG_HEARD,
    NO_MIST_LOCATION,
    CONNECTION_DOWN,
    ISSUE_PARSING_JSON,
    BEACON_NOT_ON_MAP,
    BATTERY
}
