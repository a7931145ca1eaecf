package com.dranotia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.dranotia.mist.MainApplication;
import com.dranotia.mist.StandInSession;
import com.google.android.gms.maps.model.LatLng;
import java.util.List;
import java.util.stream.Collectors;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import standin.CloudStandIn;

/**
 * A venue session started as the venue screen starts it (MainApplication.handleConnect) against the cloud
 * stand-in authenticates, receives its site, map and virtual beacons, and is located where the stand-in puts the
 * scanned beacons; a wrong secret is refused and gives no location.
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest {

    private final StandInSession session = new StandInSession();

    @Test
    public void sessionAuthenticatesGetsItsMapAndIsLocatedFromScannedBeacons() throws Exception {
        try (CloudStandIn standIn = StandInSession.startStandIn()) {
            MainApplication app = session.connect(StandInSession.SECRET);
            try {
                MSTPoint nearHallNorthWest = locate(standIn, -50, -75, -75, -85);
                assertTrue(status(MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnected));
                assertEquals("Ground floor", ((MSTMap) session.calls("onMapUpdated").get(0)[1]).mapName);
                MSTVirtualBeacon[] virtualBeacons = (MSTVirtualBeacon[]) session.calls("onVirtualBeaconListUpdated").get(0)[1];
                assertEquals("Entrance Stage", virtualBeacons[0].name + " " + virtualBeacons[1].name);

                MSTPoint nearHallSouthEast = locate(standIn, -85, -75, -75, -50);
                assertTrue(nearHallNorthWest.x < 15 && nearHallNorthWest.y < 10);
                assertTrue(nearHallSouthEast.x > 15 && nearHallSouthEast.y > 10);
                // Packets are stamped in ISO time with the milliseconds as three fraction digits.
                assertTrue(standIn.getLocationPackets().get(0).getString("Date").matches(".*T\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
                // The same reply as a geolocation east and south of the map's origin (51.5, -0.12), in metres.
                LatLng located = null;
                for (Object[] call : session.calls("onLocationUpdated")) {
                    located = call[1] != null && call[3] != SourceType.OS ? (LatLng) call[1] : located;
                }
                assertEquals(51.5 - Math.toDegrees(nearHallSouthEast.y / 6378137.0), located.latitude, 1e-5);
                assertEquals(-0.12 + Math.toDegrees(nearHallSouthEast.x / (6378137.0 * Math.cos(Math.toRadians(51.5)))),
                        located.longitude, 1e-5);
            } finally {
                app.handleDisconnect();
            }
        }
    }

    @Test
    public void wrongSecretIsRefusedAndNoLocationComes() throws Exception {
        try (CloudStandIn standIn = StandInSession.startStandIn()) {
            MainApplication app = session.connect("not-the-venue-secret");
            Runnable hearVenue = () -> StandInSession.hearVenue(-60, -60, -60, -60);
            try {
                assertTrue(StandInSession.await(10_000, () -> ShadowLog.getLogs().stream()
                        .anyMatch(log -> log.msg.contains("Auth Failed on Client Side")), hearVenue));
                StandInSession.await(3_000, () -> false, hearVenue);

                assertTrue(status(MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDisconnected));
                assertFalse(status(MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnected));
                assertEquals(0, standIn.getLocationPackets().size());
                assertTrue(session.calls("onMapUpdated").isEmpty());
                for (Object[] call : session.calls("onLocationUpdated")) {
                    assertNotEquals(SourceType.MIST, call[3]);
                }
            } finally {
                app.handleDisconnect();
            }
        }
    }

    /**
     * The telemetry that a session sends, its metrics and the log of packets left without a reply, names the app; and a
     * recording started without a survey type leaves the location packets going.
     */
    @Test
    public void telemetryNamesTheAppAndARecordingWithoutSurveyTypeKeepsPacketsGoing() throws Exception {
        // The SDK shows the telemetry it sends only in its debug log.
        MSTCentralManager.DEBUG = true;
        try (CloudStandIn standIn = StandInSession.startStandIn()) {
            MainApplication app = session.connect(StandInSession.SECRET);
            try {
                locate(standIn, -60, -60, -60, -60);
                // A beacon that is no site device: the stand-in leaves its packets without a reply, each logged.
                // Metrics go out with a few of the logs, in the same message object.
                int logs = telemetry("logs").size();
                assertTrue(StandInSession.await(20_000, () -> telemetry("logs").size() >= logs + 4,
                        () -> StandInSession.iBeacon("a66e7870-c6cb-4f31-83d2-f1b2c3f89844", 7, 7, -60)));
                assertFalse(telemetry("metrics").isEmpty());
                List<String> telemetry = telemetry("metrics");
                telemetry.addAll(telemetry("logs"));
                for (String message : telemetry) {
                    assertTrue(message, message.contains("\"AppID\""));
                }

                app.startRFDiagRecording("Production Hall", "4c3fef07-4998-4e70-ba9d-36c73dfce52a", "", "robolectric", null, "");
                int packets = standIn.getLocationPackets().size();
                assertTrue(StandInSession.await(10_000, () -> standIn.getLocationPackets().size() >= packets + 3,
                        () -> StandInSession.hearVenue(-60, -60, -60, -60)));
            } finally {
                app.handleDisconnect();
            }
        } finally {
            MSTCentralManager.DEBUG = false;
        }
    }

    /** The SDK's debug log lines of the telemetry of this kind ("metrics" or "logs") that it sent. */
    private static List<String> telemetry(String kind) {
        return ShadowLog.getLogs().stream().map(log -> log.msg).filter(msg -> msg.startsWith("Sending " + kind + " "))
                .collect(Collectors.toList());
    }

    /**
     * Hears the venue's four beacons at these RSSIs until the last two packets carry just those readings and the
     * relative location is the stand-in's latest reply; returns that location.
     */
    private MSTPoint locate(CloudStandIn standIn, int... rssis) throws Exception {
        MSTPoint[] point = new MSTPoint[1];
        assertTrue(StandInSession.await(20_000, () -> {
            List<JSONObject> packets = standIn.getLocationPackets();
            List<JSONObject> replies = standIn.getLocationReplies();
            List<Object[]> located = session.calls("onRelativeLocationUpdated");
            if (packets.size() < 2 || replies.isEmpty() || located.isEmpty()) {
                return false;
            }
            point[0] = (MSTPoint) located.get(located.size() - 1)[1];
            JSONObject reply = replies.get(replies.size() - 1);
            return StandInSession.carries(packets.get(packets.size() - 1), rssis)
                    && StandInSession.carries(packets.get(packets.size() - 2), rssis)
                    && point[0] != null && point[0].x == reply.optDouble("XFloat") && point[0].y == reply.optDouble("YFloat");
        }, () -> StandInSession.hearVenue(rssis)));
        return point[0];
    }

    private boolean status(MSTCentralManagerStatusCode code) {
        for (Object[] call : session.calls("receivedLogMessageForCode")) {
            if (call[2] == code) {
                return true;
            }
        }
        return false;
    }
}
