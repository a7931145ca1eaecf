package com.dranotia.mist;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;
import com.dranotia.android.MSTCentralManager;
import com.dranotia.android.MSTCentralManagerDebugListener;
import com.dranotia.android.MSTCentralManagerListener;
import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import standin.CloudStandIn;

/** Host part of a venue session against the cloud stand-in: starts it, records listener calls, feeds BLE scans, waits. */
public final class StandInSession {

    /** Production Hall (stubs/venues.json): its beacons advertise this iBeacon UUID with major 1 and minors 1 to 4. */
    public static final String ORG_ID = "9d8c7b6a-5f4e-4d3c-8b2a-1f0e9d8c7b65";
    public static final String SECRET = "production-hall-secret";
    /** ...and Eddystone-UID with this namespace and instances 000000000001 to 000000000004. */
    private static final String NAMESPACE = "9d8c7b6a5f4e4d3c8b2a";

    /** Listener calls in arrival order: method name followed by its arguments. */
    private final List<Object[]> calls = Collections.synchronizedList(new ArrayList<>());

    /** The cloud stand-in on 127.0.0.1:443 (the SDK's hosts, stubs/hosts) with the BKS provider registered. */
    public static CloudStandIn startStandIn() throws Exception {
        AppStart.host();
        return CloudStandIn.start(443, 0, new File("stubs/venues.json"));
    }

    /** A listener of the given interface that records every call. */
    public <T> T recorder(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return method.getName().equals("equals") ? proxy == args[0] : method.getName().equals("hashCode") ? 0 : type.getName();
            }
            List<Object> call = new ArrayList<>();
            call.add(method.getName());
            if (args != null) {
                Collections.addAll(call, args);
            }
            calls.add(call.toArray());
            return null;
        }));
    }

    /** The arguments of every recorded call of the method, oldest first. */
    public List<Object[]> calls(String method) {
        List<Object[]> found = new ArrayList<>();
        synchronized (calls) {
            for (Object[] call : calls) {
                if (call[0].equals(method)) {
                    found.add(call);
                }
            }
        }
        return found;
    }

    /** With Bluetooth on, connects to the venue as its screen does (MainApplication.handleConnect), recording the calls. */
    public MainApplication connect(String secret) {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        app.handleConnect(ORG_ID, secret, "Production", recorder(MSTCentralManagerListener.class),
                recorder(MSTCentralManagerDebugListener.class), "debug");
        return app;
    }

    /** Hears the venue's beacons with minors 1, 2, ... at these RSSIs, each as it advertises: iBeacon and Eddystone-UID. */
    public static void hearVenue(int... rssis) {
        for (int minor = 1; minor <= rssis.length; minor++) {
            iBeacon(ORG_ID, 1, minor, rssis[minor - 1]);
            advertise(String.format("0303aafe1716aafe00e7%s%012x0000", NAMESPACE, minor), rssis[minor - 1]);
        }
    }

    /** Whether the packet's beacons are just the venue's (major 1, minors 1, 2, ...), each with only its given RSSI. */
    public static boolean carries(JSONObject packet, int... rssis) {
        JSONArray beacons = packet.optJSONArray("Beacon");
        if (beacons == null || beacons.length() != rssis.length) {
            return false;
        }
        for (int i = 0; i < beacons.length(); i++) {
            JSONObject beacon = beacons.optJSONObject(i);
            JSONArray heard = beacon.optJSONArray("RSSIs");
            int minor = beacon.optInt("Minor");
            if (!beacon.optString("UUID").equals(ORG_ID) || !beacon.optString("Major").equals("1") || minor < 1
                    || minor > rssis.length || heard == null || heard.length() == 0) {
                return false;
            }
            for (int j = 0; j < heard.length(); j++) {
                if (heard.optInt(j) != rssis[minor - 1]) {
                    return false;
                }
            }
        }
        return true;
    }

    public static void iBeacon(String uuid, int major, int minor, int rssi) {
        advertise(String.format("0201061aff4c000215%s%04x%04xc5", uuid.replace("-", ""), major, minor), rssi);
    }

    /**
     * Hands the scan record to every ScanCallback the scanner registered, stamped now in elapsed-realtime nanoseconds
     * (the wall clock less the boot time, as MSTCentralManager.ToUtcNanos counts it).
     */
    private static void advertise(String scanRecordHex, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"),
                ScanRecord.parseFromBytes(HexFormat.of().parseHex(scanRecordHex)), rssi,
                System.currentTimeMillis() * 1_000_000L - MSTCentralManager.ToUtcNanos);
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ScanCallback callback : new ArrayList<>(scanner.getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** Runs tick, lets the main looper run 200 ms and sleeps as long, until done or maxMs of real time; returns done. */
    public static boolean await(long maxMs, BooleanSupplier done, Runnable tick) throws InterruptedException {
        long end = System.currentTimeMillis() + maxMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            tick.run();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Thread.sleep(200);
        }
        return true;
    }
}
