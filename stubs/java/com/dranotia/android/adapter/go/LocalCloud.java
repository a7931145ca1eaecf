/*
 * Stand-in for the on-device location engine (LocalCloud), a Go library bound for Android that
 * cannot be had here. It does plain work from its inputs: it keeps the site devices and maps it is
 * given, picks the map of the heard beacons, keeps the last location reply, and derives the
 * dead-reckoning (DR) and location-engine (LE) estimates from that reply and the packet's sensors.
 */
package com.dranotia.android.adapter.go;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class LocalCloud {

    private static final String DR_VERSION = "LocalCloud stand-in 1.0";

    /** Linear acceleration above this (m/s^2) in any sample counts as motion. */
    private static final double MOTION_THRESHOLD = 0.5;

    private static LocalCloud instance;

    /** "uuid:major:minor" (uuid lower case) to the map_id the site device is on. */
    private final Map<String, String> mapIdByBeacon = new HashMap<>();
    /** Maps by id. */
    private final Map<String, JSONObject> maps = new HashMap<>();

    private boolean useLE = true;
    private String currentMapId;

    private JSONObject lastReply;
    private long lastReplyTimeMs;
    private double leX, leY, leSpeed, leHeading;

    /** Where dead reckoning starts from, and when; null until the first reply after initializeDR. */
    private double[] drAnchor;
    private long drAnchorTimeMs;
    private boolean isMoving;

    public static synchronized LocalCloud getInstance() {
        if (instance == null) {
            instance = new LocalCloud();
        }
        return instance;
    }

    /** One beacon reading {Time (UTC ns), Type, UUID, Major, Minor, RSSI}; getMapId reads the packet's beacons instead. */
    public void insert(JSONObject reading) {
    }

    /** Site devices as the beacons query returns them: uuid, major, minors, map_id. */
    public synchronized void storeSiteDevices(JSONArray siteDevices) {
        if (siteDevices == null) {
            return;
        }
        for (int i = 0; i < siteDevices.length(); i++) {
            JSONObject device = siteDevices.optJSONObject(i);
            if (device == null || !device.has("uuid") || !device.has("map_id")) {
                continue;
            }
            JSONArray minors = device.optJSONArray("minors");
            for (int j = 0; minors != null && j < minors.length(); j++) {
                mapIdByBeacon.put(beaconKey(device.optString("uuid"), device.optInt("major"), minors.optInt(j)),
                        device.optString("map_id"));
            }
        }
    }

    /** The site's maps; each needs an "id", and "width_m"/"height_m" bound the snapped estimates. */
    public synchronized void storeMapInfo(JSONArray mapsOfSite) {
        if (mapsOfSite == null) {
            return;
        }
        for (int i = 0; i < mapsOfSite.length(); i++) {
            JSONObject map = mapsOfSite.optJSONObject(i);
            if (map != null && map.has("id")) {
                maps.put(map.optString("id"), map);
            }
        }
    }

    /**
     * The map of the heard beacons: each known beacon votes for its map with its mean RSSI, and the
     * map with the strongest beacon wins.
     * Returns null when no heard beacon is a known site device.
     */
    public synchronized String getMapId(JSONObject beacons) {
        JSONArray heard = beacons != null ? beacons.optJSONArray("Beacon") : null;
        String bestMapId = null;
        double bestRssi = Double.NEGATIVE_INFINITY;
        for (int i = 0; heard != null && i < heard.length(); i++) {
            JSONObject beacon = heard.optJSONObject(i);
            if (beacon == null) {
                continue;
            }
            String mapId = mapIdByBeacon.get(beaconKey(beacon.optString("UUID"), beacon.optInt("Major"), beacon.optInt("Minor")));
            double rssi = meanRssi(beacon);
            if (mapId != null && rssi > bestRssi) {
                bestRssi = rssi;
                bestMapId = mapId;
            }
        }
        if (bestMapId != null) {
            currentMapId = bestMapId;
        }
        return bestMapId;
    }

    /**
     * Keeps a location reply ({XFloat, YFloat, Motion, ...}); speed and heading come from the move
     * since the previous reply.
     */
    public synchronized void storeEpResponse(JSONObject reply, long latencyMs) {
        if (reply == null || !reply.has("XFloat") || !reply.has("YFloat")) {
            return;
        }
        long now = System.currentTimeMillis();
        double x = reply.optDouble("XFloat");
        double y = reply.optDouble("YFloat");
        if (lastReply != null && now > lastReplyTimeMs) {
            double dx = x - leX;
            double dy = y - leY;
            leSpeed = Math.hypot(dx, dy) / ((now - lastReplyTimeMs) / 1000.0);
            if (dx != 0 || dy != 0) {
                leHeading = normalizeDegrees(Math.toDegrees(Math.atan2(dy, dx)));
            }
        }
        leX = x;
        leY = y;
        lastReply = reply;
        lastReplyTimeMs = now;
        isMoving = reply.optBoolean("Motion", isMoving);
        if (useLE || drAnchor == null) {
            drAnchor = new double[]{x, y};
            drAnchorTimeMs = now;
        }
    }

    /** Forgets the dead-reckoning state; the next reply starts it again. */
    public synchronized void initializeDR() {
        drAnchor = null;
        drAnchorTimeMs = 0;
        leSpeed = 0;
        isMoving = false;
    }

    /** With LE on, dead reckoning restarts from every location reply; off, only from the first. */
    public synchronized void setUseLE(boolean useLE) {
        this.useLE = useLE;
    }

    /** Motion as found in the last packet's linear acceleration, or the last reply's Motion. */
    public synchronized boolean detectMotion() {
        return isMoving;
    }

    public String getDRVersion() {
        return DR_VERSION;
    }

    /**
     * Estimates for the outgoing packet, or null before any location reply. LE (Backend) is the
     * last reply; DR (Client) moves on from its anchor at the LE speed and heading while the
     * packet shows motion. Snapped values are held inside the current map. Offset is the compass
     * heading minus the LE heading.
     */
    public synchronized JSONObject getDrEstimates(JSONObject packet) {
        if (lastReply == null || drAnchor == null) {
            return null;
        }
        updateMotion(packet);
        long now = System.currentTimeMillis();
        double travelled = isMoving ? leSpeed * Math.max(0, now - drAnchorTimeMs) / 1000.0 : 0;
        double drX = drAnchor[0] + travelled * Math.cos(Math.toRadians(leHeading));
        double drY = drAnchor[1] + travelled * Math.sin(Math.toRadians(leHeading));
        double drSpeed = isMoving ? leSpeed : 0;
        try {
            JSONObject client = new JSONObject();
            client.put("Raw", estimate(drX, drY, drSpeed, leHeading, false));
            client.put("Snapped", estimate(drX, drY, drSpeed, leHeading, true));
            JSONObject backend = new JSONObject();
            backend.put("Raw", estimate(leX, leY, leSpeed, leHeading, false));
            backend.put("Snapped", estimate(leX, leY, leSpeed, leHeading, true));
            Double compass = meanCompassHeading(packet);
            JSONObject offsetRaw = new JSONObject();
            offsetRaw.put("Heading", compass != null ? normalizeDegrees(compass - leHeading) : 0.0);
            JSONObject offset = new JSONObject();
            offset.put("Raw", offsetRaw);

            JSONObject locationEstimates = new JSONObject();
            locationEstimates.put("Client", client);
            locationEstimates.put("Backend", backend);
            locationEstimates.put("Offset", offset);
            JSONObject result = new JSONObject();
            result.put("LocationEstimates", locationEstimates);
            result.put("DRVersion", DR_VERSION);
            return result;
        } catch (JSONException e) {
            return null;
        }
    }

    private JSONObject estimate(double x, double y, double speed, double heading, boolean snapped) throws JSONException {
        JSONObject map = currentMapId != null ? maps.get(currentMapId) : null;
        if (snapped && map != null && map.has("width_m") && map.has("height_m")) {
            x = Math.min(Math.max(x, 0), map.optDouble("width_m"));
            y = Math.min(Math.max(y, 0), map.optDouble("height_m"));
        }
        JSONObject estimate = new JSONObject();
        estimate.put("X", x);
        estimate.put("Y", y);
        estimate.put("Speed", speed);
        estimate.put("Heading", heading);
        return estimate;
    }

    private void updateMotion(JSONObject packet) {
        JSONArray samples = packet != null ? packet.optJSONArray("LinearAcc") : null;
        if (samples == null || samples.length() == 0) {
            return;
        }
        boolean moving = false;
        for (int i = 0; i < samples.length(); i++) {
            JSONObject sample = samples.optJSONObject(i);
            if (sample != null && Math.sqrt(square(sample.optDouble("X", 0)) + square(sample.optDouble("Y", 0))
                    + square(sample.optDouble("Z", 0))) > MOTION_THRESHOLD) {
                moving = true;
            }
        }
        isMoving = moving;
    }

    /** Circular mean of the packet's "Compass" headings, or null when there are none. */
    private static Double meanCompassHeading(JSONObject packet) {
        JSONArray compass = packet != null ? packet.optJSONArray("Compass") : null;
        double sin = 0, cos = 0;
        int count = 0;
        for (int i = 0; compass != null && i < compass.length(); i++) {
            JSONObject heading = compass.optJSONObject(i);
            if (heading != null && heading.has("magnetic")) {
                double radians = Math.toRadians(heading.optDouble("magnetic"));
                sin += Math.sin(radians);
                cos += Math.cos(radians);
                count++;
            }
        }
        return count == 0 ? null : normalizeDegrees(Math.toDegrees(Math.atan2(sin, cos)));
    }

    /** Mean of "RSSIs" when present, else "RSSI". */
    private static double meanRssi(JSONObject beacon) {
        JSONArray rssis = beacon.optJSONArray("RSSIs");
        if (rssis == null || rssis.length() == 0) {
            return beacon.optDouble("RSSI", -200);
        }
        double total = 0;
        for (int i = 0; i < rssis.length(); i++) {
            total += rssis.optDouble(i, -200);
        }
        return total / rssis.length();
    }

    private static String beaconKey(String uuid, int major, int minor) {
        return uuid.toLowerCase() + ":" + major + ":" + minor;
    }

    private static double normalizeDegrees(double degrees) {
        return ((degrees % 360) + 360) % 360;
    }

    private static double square(double value) {
        return value * value;
    }
}
