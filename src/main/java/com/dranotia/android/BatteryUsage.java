package com.dranotia.android;

/**
 * Scan-power policy handed to the beacon scanner.
 */
public enum BatteryUsage {
    HIGH_BATTERY_USAGE_HIGH_ACCURACY
}
