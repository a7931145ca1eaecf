/*
 * Robolectric tests that build raw advertisement bytes from hex text, run them through
 * MistBleParser and, in two tests, feed the results into a MistBeaconManager whose JSON report is
 * then checked. The other tests call MistFilterManager through its class to map third-party
 * beacons to venue identities, check that MistBeaconMetrics still serves a second update after one
 * that throws, and range a MistVirtualBeaconManager against virtual beacons whose signal arrives
 * as client messages. Results are joined into single strings, so one assertion checks several
 * fields at once.
 */
package com.dranotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of beacon handling: frame parsing, the RSSI floor and allow-list, virtual beacon region matching. */
@RunWith(RobolectricTestRunner.class)
public class BeaconRulesTest {

    private static final String UUID_TEXT = "f7826da6-4fa2-4e98-8024-bc5b71e0893e";
    private static final String UUID_HEX = UUID_TEXT.replace("-", "");

    @Test
    public void iBeaconAltBeaconAndEddystoneUidFramesParseAndOthersGiveNull() throws Exception {
        MistBleAdvertisement iBeacon = MistBleParser.parse(iBeacon(1, 2), -60, 5L);
        assertEquals(MistBleAdvertisement.BeaconType.EST_IBEACON, iBeacon.beaconType);
        // RSSI and timestamp come back exactly as passed to parse, -60 and 5.
        assertEquals(UUID_TEXT + " 1 2 -60 5", iBeacon.uuid + " " + iBeacon.major + " " + iBeacon.minor + " " + iBeacon.rssi + " " + iBeacon.ts);

        MistBleAdvertisement altBeacon = MistBleParser.parse(record("1bff1801beac" + UUID_HEX + "00050006c500"), -70, 0L);
        assertEquals(MistBleAdvertisement.BeaconType.MIST_ALTBEACON, altBeacon.beaconType);
        assertEquals(UUID_TEXT + " 5 6", altBeacon.uuid + " " + altBeacon.major + " " + altBeacon.minor);

        MistBleAdvertisement eddystone = MistBleParser.parse(record("0303aafe1716aafe00e78b0ca750e7a74e14bd99000a000b00010000"), -80, 0L);
        assertEquals(MistBleAdvertisement.BeaconType.EDDYSTONE_UID, eddystone.beaconType);
        // The expected UUID is the namespace followed by the instance, dashed 8-4-4-4-12, and
        // major 10 and minor 11 are the instance's first two 16-bit groups, 000a and 000b.
        assertEquals("8b0ca750e7a74e14bd99 000a000b0001 8b0ca750-e7a7-4e14-bd99-000a000b0001 10 11",
                eddystone.namespace + " " + eddystone.instance + " " + eddystone.uuid + " " + eddystone.major + " " + eddystone.minor);

        // A record that fits none of the three frame types yields null rather than an exception.
        assertNull(MistBleParser.parse(record("0201060aff4c0010050b1c2b3c4d"), -60, 0L));
    }

    @Test
    public void onlyAllowedBeaconsAboveTheRssiFloorAreSent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MSTCentralManager central = new MSTCentralManager(app, "org-id", "org-secret");
        central.mistLoggingMetricsHub = new MistLoggingMetricsHub();
        MistBeaconManager beacons = new MistBeaconManager(central, app, "region", "org-id", central,
                BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY);
        HashMap<Integer, Integer[]> majors = new HashMap<>();
        // The allow-list maps UUID to major to the allowed minors; only major 1 with minor 2
        // passes here.
        majors.put(1, new Integer[]{2});
        HashMap<String, HashMap<Integer, Integer[]>> allowed = new HashMap<>();
        allowed.put(UUID_TEXT, majors);
        beacons.setVBLEList(allowed);
        // Scan stamps that the sliding window, measured against wall-clock time, still holds.
        long ts = System.currentTimeMillis() * 1_000_000L - MSTCentralManager.ToUtcNanos;

        beacons.onBleAdvertisement(MistBleParser.parse(iBeacon(1, 2), -60, ts));
        // A reading exactly at RSSI_THRESHOLD is dropped, as the single -60 in the report shows,
        // so the floor is exclusive.
        beacons.onBleAdvertisement(MistBleParser.parse(iBeacon(1, 2), MistBeaconManager.RSSI_THRESHOLD, ts));
        // Minor 3 is not on the allow-list, so this reading is dropped although it is the
        // strongest.
        beacons.onBleAdvertisement(MistBleParser.parse(iBeacon(1, 3), -50, ts));
        JSONArray sent = beacons.getBeaconInformation();

        assertEquals(1, sent.length());
        JSONObject beacon = sent.getJSONObject(0);
        assertEquals(UUID_TEXT + " 1 2 [-60]", beacon.getString("UUID") + " " + beacon.getString("Major") + " "
                + beacon.getString("Minor") + " " + beacon.getJSONArray("RSSIs"));
    }

    @Test
    public void readingsAndReportsAreStampedInIsoTimeToTheMillisecond() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MSTCentralManager central = new MSTCentralManager(app, "org-id", "org-secret");
        MistBeaconManager beacons = new MistBeaconManager(central, app, "region", "org-id", central,
                BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY);
        // Adds a Date field to each reading in the report.
        beacons.enableRSSITimestamp(true);
        long before = System.currentTimeMillis();
        // Milliseconds times 1,000,000 give nanoseconds, and ToUtcNanos is subtracted to put the
        // stamp in the clock base the manager expects.
        beacons.onBleAdvertisement(MistBleParser.parse(iBeacon(1, 2), -60, before * 1_000_000L - MSTCentralManager.ToUtcNanos));

        String reading = beacons.getBeaconInformation().getJSONObject(0).getString("Date");
        String report = Utils.getDateString();
        long after = System.currentTimeMillis();

        // Instant.parse accepts only ISO-8601 text with a zone, and a stamp truncated to whole
        // seconds could fall below before, so the range check also proves millisecond precision.
        for (String date : new String[]{reading, report}) {
            long millis = Instant.parse(date).toEpochMilli();
            assertTrue(date, before <= millis && millis <= after);
        }
    }

    @Test
    public void thirdPartyBeaconsWhoseNumbersRunTogetherKeepTheirOwnVenueIdentity() throws Exception {
        ArrayList<JSONArray> constraints = new ArrayList<>();
        // Majors and minors 1 and 23 against 12 and 3 both run together as 123, so a lookup keyed
        // on joined digits would confuse them; they map to venue minors 1 and 2.
        constraints.add(new JSONArray().put(thirdParty(1, 23, 1)).put(thirdParty(12, 3, 2)));
        MistFilterManager.procuredBeacon(constraints, "filter-org");

        for (int[] heard : new int[][]{{1, 23, 1}, {12, 3, 2}}) {
            JSONObject scanned = new JSONObject().put("type", "ibeacon").put("uuid", UUID_TEXT).put("major", heard[0]).put("minor", heard[1]);
            // Each heard beacon must get the venue minor of its own exact match, returned as text.
            assertEquals(String.valueOf(heard[2]), MistFilterManager.getParametersForBeacon(scanned).getString("minor"));
        }
    }

    @Test
    public void aBatchWithABrokenBeamLeavesTheMetricsUsable() throws Exception {
        MistBeaconMetrics metrics = new MistBeaconMetrics();
        // A non-object entry in the batch makes update throw ClassCastException.
        assertThrows(ClassCastException.class, () -> metrics.update(new JSONArray().put("not a beam")));

        // If the failed update left the metrics blocked, this second update would still be running
        // after the five-second join; the daemon flag keeps such a stuck thread from holding the
        // JVM open.
        Thread next = new Thread(() -> metrics.update(new JSONArray()));
        next.setDaemon(true);
        next.start();
        next.join(5_000);
        assertFalse(next.isAlive());
    }

    @Test
    public void regionWithWildcardMinorGetsItsMajorsBeaconsStrongestFirst() throws Exception {
        UUID uuid = UUID.fromString(UUID_TEXT);
        CountDownLatch ranged = new CountDownLatch(1);
        Object[] result = new Object[2];
        // Only the first callback is kept; later ranging callbacks find the latch at zero and are
        // ignored.
        MistVirtualBeaconManager manager = new MistVirtualBeaconManager((List<MSTBeacon> list, MSTBeaconRegion region) -> {
            if (ranged.getCount() > 0) {
                result[0] = list;
                result[1] = region;
                ranged.countDown();
            }
        });
        // Beacons a and b share major 5 and c has major 6, so only a and b belong to the lobby
        // region.
        manager.didReceiveVirtualBeaconInformation(new MSTVirtualBeacon[]{
                virtualBeacon("a", uuid, 5, 1), virtualBeacon("b", uuid, 5, 2), virtualBeacon("c", uuid, 6, 1)});
        manager.didReceiveClientMsg("{\"message\":{\"vbID\":\"a\",\"proximity\":\"near\",\"rssi\":-70}}");
        manager.didReceiveClientMsg("{\"message\":{\"vbID\":\"b\",\"proximity\":\"far\",\"rssi\":-50}}");
        manager.didReceiveClientMsg("{\"message\":{\"vbID\":\"c\",\"proximity\":\"near\",\"rssi\":-40}}");

        // Minor -1 acts as the wildcard, so any minor under major 5 matches.
        MSTBeaconRegion lobby = new MSTBeaconRegion("lobby", uuid, 5, -1);
        manager.startRangingBeaconsInRegion(lobby, null);
        try {
            assertTrue(ranged.await(5, TimeUnit.SECONDS));
        } finally {
            // A fresh region is passed, so stopping relies on region equality rather than
            // identity, as the comparison below does.
            manager.stopRangingBeaconsInRegion(new MSTBeaconRegion("lobby", uuid, 5, -1), null);
        }

        assertEquals(new MSTBeaconRegion("lobby", uuid, 5, -1), result[1]);
        StringBuilder matched = new StringBuilder();
        for (MSTBeacon beacon : (List<MSTBeacon>) result[0]) {
            matched.append(beacon.major).append('/').append(beacon.minor).append(' ').append(beacon.rssi).append(';');
        }
        // c is excluded by its major, and b at -50 comes before a at -70 although b is far and a
        // near, so order follows RSSI alone.
        assertEquals("5/2 -50;5/1 -70;", matched.toString());
    }

    private static byte[] iBeacon(int major, int minor) throws Exception {
        // Major and minor go in as four hex digits each, so iBeacon(1, 2) appends 00010002 after
        // the UUID.
        return record("0201061aff4c000215" + UUID_HEX + String.format("%04x%04x", major, minor) + "c5");
    }

    private static JSONObject thirdParty(int major, int minor, int venueMinor) throws Exception {
        return new JSONObject().put("type", "ibeacon").put("ibeacon_uuid", UUID_TEXT).put("ibeacon_major", major)
                .put("ibeacon_minor", minor).put("uuid", "9d8c7b6a-5f4e-4d3c-8b2a-1f0e9d8c7b65").put("major", 7)
                .put("minors", new JSONArray().put(venueMinor));
    }

    private static byte[] record(String hex) throws Exception {
        return Hex.decodeHex(hex);
    }

    private static MSTVirtualBeacon virtualBeacon(String id, UUID uuid, int major, int minor) {
        // Fields are set directly on the object, with no constructor arguments.
        MSTVirtualBeacon beacon = new MSTVirtualBeacon();
        beacon.vbid = id;
        beacon.uuid = uuid;
        beacon.major = major;
        beacon.minor = minor;
        return beacon;
    }
}
