package com.dranotia.android;

/**
 * Receives scanner events forwarded by MistBeaconManager.
 */
public interface MistBeaconManagerListener {

    void onRestartScan(long previousScanDurationMs);

    void didBluetoothStateChange(boolean on);
}
