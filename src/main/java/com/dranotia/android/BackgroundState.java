package com.dranotia.android;

/**
 * Phase of the background cycle: sending for a while, then resting.
 */
public enum BackgroundState {
    Unknown,
    Sending,
    Resting,
    Transition
}
