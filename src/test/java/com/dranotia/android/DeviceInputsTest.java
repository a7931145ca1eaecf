/*
 * Each session test starts a CloudStandIn, connects MainApplication with a secret through a fresh
 * StandInSession, then polls StandInSession.await with a condition on what the CloudStandIn or the
 * recorded listener calls show, passing alongside it the action that feeds beacons, sensor events
 * or an OS fix while it waits. Every session is ended with handleDisconnect in a finally block
 * inside the try-with-resources, so it stops before the CloudStandIn closes. The last two tests
 * need no session: one hands an access point page straight to MistDeviceInfoAsyncTask, the other
 * asks MistMapManager for an address with no geocoder present.
 */
package com.dranotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import com.dranotia.mist.MainApplication;
import com.dranotia.mist.StandInSession;
import com.google.android.gms.maps.model.LatLng;
import java.time.Duration;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import standin.CloudStandIn;

/**
 * The device inputs of a venue session, fed through the framework's shadows, reach the cloud stand-in:
 * scanned beacons and sensor readings in the location packets, Marvis packets at their interval, and the OS location
 * when no location reply comes.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInputsTest {

    /**
     * JUnit builds a new test instance per test method, so each test gets its own StandInSession
     * and its own record of listener calls, read back through session.calls.
     */
    private final StandInSession session = new StandInSession();

    @Test
    public void scannedVenueBeaconsReachThePacketsAndAForeignBeaconDoesNot() throws Exception {
        try (CloudStandIn standIn = StandInSession.startStandIn()) {
            MainApplication app = session.connect(StandInSession.SECRET);
            try {
                // carries is asked for just the four venue RSSIs, so the condition holds only once
                // the newest packet has those readings and not the foreign iBeacon heard alongside
                // it at -50.
                assertTrue(StandInSession.await(15_000, () -> lastPacketCarries(standIn, -55, -62, -69, -76), () -> {
                    StandInSession.hearVenue(-55, -62, -69, -76);
                    StandInSession.iBeacon("f7826da6-4fa2-4e98-8024-bc5b71e0893e", 1, 2, -50);
                }));
            } finally {
                // In finally so a failed assertion still ends the session before the CloudStandIn
                // is closed.
                app.handleDisconnect();
            }
        }
    }

    @Test
    public void sensorReadingsReachThePackets() throws Exception {
        // The four sensors are added to the shadow SensorManager before connect, so they are
        // present when the session starts.
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager sensors = shadowOf(sensorManager);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magneticField = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        Sensor pressure = ShadowSensor.newInstance(Sensor.TYPE_PRESSURE);
        for (Sensor sensor : new Sensor[]{accelerometer, magneticField, gyroscope, pressure}) {
            sensors.addSensor(sensor);
        }
        try (CloudStandIn standIn = StandInSession.startStandIn()) {
            MainApplication app = session.connect(StandInSession.SECRET);
            // A one-element array lets the await lambda hand the matched packet out, since a
            // lambda may only capture effectively final locals.
            JSONObject[] packet = new JSONObject[1];
            try {
                // Lying flat with magnetic north along the device's x axis: its top points west, heading 270.
                assertTrue(StandInSession.await(15_000, () -> {
                    List<JSONObject> packets = standIn.getLocationPackets();
                    // The newest packet, or null while none has arrived.
                    packet[0] = packets.isEmpty() ? null : packets.get(packets.size() - 1);
                    // The condition waits for all four readings together: a compass entry, a
                    // gyroscope sample, a raw acceleration sample and a nonzero pressure.
                    return packet[0] != null && packet[0].optJSONArray("Compass") != null
                            && packet[0].optJSONArray("Compass").length() > 0 && packet[0].optJSONArray("Gyroscope").length() > 0
                            && packet[0].optJSONArray("RawAcc").length() > 0 && packet[0].optDouble("MilliBars") != 0;
                }, () -> {
                    StandInSession.hearVenue(-60, -60, -60, -60);
                    // Epoch milliseconds scaled to nanoseconds, less MSTCentralManager.ToUtcNanos;
                    // for example 1,700,000,000,000 ms becomes 1.7e18 ns before the subtraction,
                    // still well inside a long.
                    long now = System.currentTimeMillis() * 1_000_000L - MSTCentralManager.ToUtcNanos;
                    // Gravity of 9.81 entirely on z means the device lies flat.
                    sensors.sendSensorEventToListeners(event(accelerometer, now, 0f, 0f, 9.81f));
                    sensors.sendSensorEventToListeners(event(magneticField, now, 30f, 0f, -40f));
                    sensors.sendSensorEventToListeners(event(gyroscope, now, 0.1f, 0.2f, 0.3f));
                    // Pressure carries a single value, in millibars as the packet's key reads it
                    // back.
                    sensors.sendSensorEventToListeners(event(pressure, now, 1000f));
                }));
                JSONObject compass = packet[0].getJSONArray("Compass").getJSONObject(0);
                // The heading may be off by up to half a degree.
                assertEquals(270, compass.getDouble("magnetic"), 0.5);
                // The three field components are joined into one string so a single assertion
                // checks all of them; 30f read back as a double prints "30.0".
                assertEquals("30.0 0.0 -40.0", compass.getDouble("GeoX") + " " + compass.getDouble("GeoY") + " " + compass.getDouble("GeoZ"));
                // Both sides go through xyz so the floats print as doubles do: 0.1f widens to
                // 0.10000000149011612, which is what the packet holds.
                assertEquals(xyz(0.1f, 0.2f, 0.3f), xyz(packet[0].getJSONArray("Gyroscope")));
                assertEquals(xyz(0f, 0f, 9.81f), xyz(packet[0].getJSONArray("RawAcc")));
                // Pressure must come back exactly, within 1e-9.
                assertEquals(1000, packet[0].getDouble("MilliBars"), 1e-9);
            } finally {
                app.handleDisconnect();
            }
        }
    }

    @Test
    public void marvisPacketArrivesAtItsInterval() throws Exception {
        try (CloudStandIn standIn = StandInSession.startStandIn()) {
            MainApplication app = session.connect(StandInSession.SECRET);
            try {
                // The no-op action only waits for the first location packet, which shows the
                // session is running before the Marvis check.
                assertTrue(StandInSession.await(10_000, () -> !standIn.getLocationPackets().isEmpty(), () -> { }));
                // No Marvis packet may have been sent before the interval has passed.
                assertTrue(standIn.getMarvisPackets().isEmpty());
                // The session's 30 s Marvis interval passes on the host's clock.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
                // After the 30 s idle, the Marvis packet has up to 5 s of real time to reach the
                // CloudStandIn.
                assertTrue(StandInSession.await(5_000, () -> !standIn.getMarvisPackets().isEmpty(), () -> { }));

                JSONObject marvis = standIn.getMarvisPackets().get(0);
                assertEquals("mobile-client-marvis-production", marvis.getString("Topic"));
                JSONObject result = marvis.getJSONObject("Result");
                // Only the presence of the three sections is checked, not their contents.
                assertTrue(result.has("Device") && result.has("OS") && result.has("Connection"));
            } finally {
                app.handleDisconnect();
            }
        }
    }

    @Test
    public void osLocationIsReportedWhenNoLocationReplyComes() throws Exception {
        // Fine location permission is granted so the SDK may read the OS location.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(51.5007);
        fix.setLongitude(-0.1246);
        try (CloudStandIn standIn = StandInSession.startStandIn()) {
            // No beacon is heard, so the stand-in has nothing to locate and leaves the packets unanswered.
            MainApplication app = session.connect(StandInSession.SECRET);
            try {
                assertTrue(StandInSession.await(15_000, () -> {
                    for (Object[] call : session.calls("onLocationUpdated")) {
                        // call[3] is compared with SourceType.OS by identity and call[1] with a
                        // LatLng built from the fix's own coordinates.
                        if (call[3] == SourceType.OS && new LatLng(51.5007, -0.1246).equals(call[1])) {
                            return true;
                        }
                    }
                    return false;
                }, () -> {
                    // The fix gets the current time each time it is fed, then is pushed through
                    // the shadow LocationManager.
                    fix.setTime(System.currentTimeMillis());
                    shadowOf(locationManager).simulateLocation(fix);
                }));
                // Packets went out but no reply came back, so the OS location cannot have come
                // from a reply.
                assertTrue(!standIn.getLocationPackets().isEmpty() && standIn.getLocationReplies().isEmpty());
            } finally {
                app.handleDisconnect();
            }
        }
    }

    @Test
    public void accessPointPageGivesTheClientMac() {
        Context app = RuntimeEnvironment.getApplication();
        // onPostExecute is called directly with the page text, skipping any fetch; the MAC comes
        // from the "Client MAC:" line.
        new MistDeviceInfoAsyncTask(app).onPostExecute("AP Name: hall-ap-1\nClient IP: 10.0.0.7\nClient MAC: 02:00:5e:10:00:01\n");

        SharedPreferences prefs = app.getSharedPreferences("mist", Context.MODE_PRIVATE);
        assertEquals("02:00:5e:10:00:01", prefs.getString(MistDeviceInfoManager.MIST_CLIENT_MAC_STORAGE_KEY, ""));
        // The lastGetMac flag must be set as well as the MAC.
        assertTrue(prefs.getBoolean("lastGetMac", false));
    }

    /**
     * A failed address lookup yields null rather than an exception.
     */
    @Test
    public void addressLookupThatFailsGivesNoLocation() {
        // The host has no geocoding service, so the lookup throws.
        assertNull(new MistMapManager(RuntimeEnvironment.getApplication()).getLatitudeFromAddress("1 Hall Road, London"));
    }

    /**
     * False while no packet has been sent; otherwise only the newest packet is checked.
     */
    private static boolean lastPacketCarries(CloudStandIn standIn, int... rssis) {
        List<JSONObject> packets = standIn.getLocationPackets();
        return !packets.isEmpty() && StandInSession.carries(packets.get(packets.size() - 1), rssis);
    }

    /**
     * High accuracy is set on each event along with its sensor, timestamp and values.
     */
    private static SensorEvent event(Sensor sensor, long timestampNanos, float... values) {
        return SensorEventBuilder.newBuilder().setSensor(sensor).setTimestamp(timestampNanos).setValues(values)
                .setAccuracy(SensorManager.SENSOR_STATUS_ACCURACY_HIGH).build();
    }

    /**
     * Each float is widened to double before it is printed, so its binary value shows.
     */
    private static String xyz(float x, float y, float z) {
        return (double) x + " " + (double) y + " " + (double) z;
    }

    /**
     * Reads only the first sample of the array.
     */
    private static String xyz(JSONArray samples) throws Exception {
        JSONObject sample = samples.getJSONObject(0);
        return sample.getDouble("X") + " " + sample.getDouble("Y") + " " + sample.getDouble("Z");
    }
}
