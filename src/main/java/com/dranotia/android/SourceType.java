package com.dranotia.android;

/**
 * Where a location came from: the cloud location engine (MISTLAGGY when the reply took over a
 * second, MISTUNKNOWNLAG when its latency is unknown) or the OS location services.
 */
public enum SourceType {
    MIST,
    MISTLAGGY,
    MISTUNKNOWNLAG,
    OS
}
