/*
 * Owns one BLE scan session timed by a main-looper handler: start registers a Bluetooth state
 * receiver once and begins scanning, restartTask cycles the scan, and stop or destroy end it. The
 * field scanner marks a running scan and guards startScan, so repeated starts do nothing.
 * isStarted records whether the caller wants scanning, which lets the receiver resume when
 * Bluetooth returns. destroy is final: it drops the context and the manager, after which start
 * returns at once.
 */
package com.dranotia.android;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.dranotia.android.logging.MistLog;

import java.util.List;

/**
 * Scans BLE with Android's BluetoothLeScanner, parses each result with MistBleParser and hands
 * the advertisement to MistBeaconManager. The scan is restarted periodically (Android downgrades
 * scans that run for a long time) and after a failure, and each restart is reported with the
 * duration of the scan it ended. Bluetooth on/off is reported as it happens.
 */
class MistBeaconScanner {

    private static final String TAG = "MistBeaconScanner";

    /** A scan is restarted after this long, well below Android's 30-minute limit. */
    static final long SCAN_RESTART_INTERVAL_MS = 10 * 60 * 1000;

    /**
     * Cleared by destroy; each user copies it to a local first, so a concurrent destroy cannot
     * null it between the check and the call.
     */
    private MistBeaconManager mistBeaconManager;
    private final BatteryUsage batteryUsage;
    /**
     * Application context when available; null after destroy, which start and startScan both
     * check.
     */
    private Context context;
    /**
     * Handler that times restarts and retries; every post is preceded by removeCallbacks, so at
     * most one restartTask is pending.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Non-null only while a scan started here is taken to be running.
     */
    private BluetoothLeScanner scanner;
    /**
     * Whether scanning is wanted, regardless of whether Bluetooth currently allows it.
     */
    private boolean isStarted;
    private boolean isReceiverRegistered;
    /**
     * Taken from elapsedRealtime, which wall-clock changes do not affect; stopScan uses it to
     * measure the scan's duration.
     */
    private long scanStartedAt;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            handleScanResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // When the system delivers several results at once, each is handled like a single
            // result.
            for (ScanResult result : results) {
                handleScanResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            if (MSTCentralManager.ERROR)
                MistLog.e(TAG, "Scan failed with error " + errorCode);
            // The failed scan still leaves scanner set, so the retry goes through restartTask,
            // which stops the recorded scan before starting a new one; removing first replaces the
            // pending ten-minute restart with this one-second retry.
            handler.removeCallbacks(restartTask);
            handler.postDelayed(restartTask, 1000);
        }
    };

    private final Runnable restartTask = new Runnable() {
        @Override
        public void run() {
            // A restart that fires after stop does nothing.
            if (!isStarted) {
                return;
            }
            // The scan must be stopped first, because startScan does nothing while scanner is set.
            long previousScanDuration = stopScan();
            startScan();
            MistBeaconManager manager = mistBeaconManager;
            if (manager != null) {
                // The manager hears of every restart, periodic or after a failure, with the ended
                // scan's duration, which is 0 when none was running.
                manager.onRestartScan(previousScanDuration);
            }
        }
    };

    private final BroadcastReceiver bluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // Intermediate states such as turning on or turning off, and a missing extra, are
            // ignored; only the final ON and OFF states are acted on and reported.
            if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) {
                return;
            }
            boolean isOn = state == BluetoothAdapter.STATE_ON;
            if (isOn) {
                if (isStarted) {
                    // Resumes the scan that startScan skipped while Bluetooth was off, but only if
                    // the caller still wants scanning.
                    startScan();
                }
            } else {
                // The adapter is gone; the scan died with it.
                handler.removeCallbacks(restartTask);
                // Without this, the ON branch would find scanner set and never start a new scan.
                scanner = null;
            }
            MistBeaconManager manager = mistBeaconManager;
            if (manager != null) {
                manager.didBluetoothStateChange(isOn);
            }
        }
    };

    MistBeaconScanner(MistBeaconManager mistBeaconManager, BatteryUsage batteryUsage, Context context) {
        this.mistBeaconManager = mistBeaconManager;
        this.batteryUsage = batteryUsage;
        // Keeps the application context when there is one, so the scanner does not hold on to an
        // Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    synchronized void start() {
        if (context == null) {
            return;
        }
        // The receiver is registered once and outlives stop, so Bluetooth changes are still
        // reported between stop and the next start.
        if (!isReceiverRegistered) {
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // The system still delivers its own broadcasts to a receiver that is not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(bluetoothStateReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(bluetoothStateReceiver, filter);
            }
            isReceiverRegistered = true;
        }
        // Set before startScan, so that if Bluetooth is off now the receiver starts scanning once
        // it turns on.
        isStarted = true;
        startScan();
    }

    synchronized void stop() {
        // Cleared first, so a restart or a scan result that arrives afterwards is ignored.
        isStarted = false;
        stopScan();
    }

    synchronized void destroy() {
        // The scan stops before the receiver is unregistered, and the context is cleared last
        // because unregistering needs it.
        stop();
        if (isReceiverRegistered && context != null) {
            context.unregisterReceiver(bluetoothStateReceiver);
            isReceiverRegistered = false;
        }
        mistBeaconManager = null;
        context = null;
    }

    /** The scan mode the battery usage asks for: low latency for high accuracy, else balanced. */
    private int getScanMode() {
        return batteryUsage == BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY
                ? ScanSettings.SCAN_MODE_LOW_LATENCY
                : ScanSettings.SCAN_MODE_BALANCED;
    }

    private synchronized void startScan() {
        // Already scanning, or destroyed: nothing to do, which is why repeated start calls have no
        // effect.
        if (scanner != null || context == null) {
            return;
        }
        BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager != null ? bluetoothManager.getAdapter() : null;
        // Bluetooth being off is not an error: isStarted stays set and the state receiver starts
        // the scan later.
        if (adapter == null || !adapter.isEnabled()) {
            if (MSTCentralManager.WARN)
                MistLog.w(TAG, "Bluetooth is off; scanning starts when it is turned on");
            return;
        }
        BluetoothLeScanner leScanner = adapter.getBluetoothLeScanner();
        if (leScanner == null) {
            return;
        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(getScanMode()).build();
        try {
            // No filter list is given, so every advertisement reaches handleScanResult, and
            // results the parser returns null for are dropped there.
            leScanner.startScan(null, settings, scanCallback);
        } catch (SecurityException e) {
            // Without scan permission, scanner stays null and no restart is scheduled; scanning
            // resumes only on a later start or a Bluetooth ON.
            if (MSTCentralManager.ERROR)
                MistLog.e(TAG, "No permission to scan: " + e.getMessage());
            return;
        }
        // scanner and the start time are recorded only after startScan returned, so a thrown call
        // leaves nothing marked as running.
        scanner = leScanner;
        scanStartedAt = SystemClock.elapsedRealtime();
        handler.removeCallbacks(restartTask);
        handler.postDelayed(restartTask, SCAN_RESTART_INTERVAL_MS);
    }

    /** Stops a running scan and returns how long it ran, in ms (0 when none ran). */
    private synchronized long stopScan() {
        // The pending restart is cancelled first, so stop also ends the restart cycle even when no
        // scan is running.
        handler.removeCallbacks(restartTask);
        if (scanner == null) {
            return 0;
        }
        try {
            scanner.stopScan(scanCallback);
        } catch (Exception e) {
            // The adapter may already be off, which ends the scan anyway.
            if (MSTCentralManager.WARN)
                MistLog.w(TAG, "Stopping the scan failed: " + e.getMessage());
        }
        scanner = null;
        // For example, a scan started at 5,000 ms elapsed and stopped at 605,000 ms reports
        // 600,000 ms, one full restart interval.
        return SystemClock.elapsedRealtime() - scanStartedAt;
    }

    private void handleScanResult(ScanResult result) {
        MistBeaconManager manager = mistBeaconManager;
        // Results that arrive during or after stop or destroy are dropped here instead of being
        // forwarded.
        if (manager == null || result == null || !isStarted) {
            return;
        }
        ScanRecord record = result.getScanRecord();
        if (record == null) {
            return;
        }
        // Passes the raw advertisement bytes with the RSSI in dBm and the receive time in
        // nanoseconds since boot, as ScanResult reports them.
        MistBleAdvertisement advertisement = MistBleParser.parse(record.getBytes(), result.getRssi(), result.getTimestampNanos());
        if (advertisement != null) {
            manager.onBleAdvertisement(advertisement);
        }
    }
}
