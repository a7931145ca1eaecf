// Stand-in for the cloud's venue services behind the SDK's socket (no machine here has them): the REST
// resources the SDK asks for (sites search, site devices, site maps, map virtual beacons, /self,
// rfdiags and surveys), the location engine (an RSSI-weighted centroid of the heard site beacons, with
// a path-loss fit) and the virtual-beacon zone events, all worked out from the venue data file (stubs/venues.json).
package standin;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class CloudVenues {

    /** A location closer than this (metres) to a virtual beacon raises a zone event for it. */
    private static final double VIRTUAL_BEACON_RANGE_METRES = 5;

    private final JSONObject data;
    private final String mapImageUrl;
    /** "orgId.clientId" to the name the client gave itself with PUT /self. */
    private final Map<String, String> clientNames = new ConcurrentHashMap<>();
    /** rfdiag and survey recordings by id. */
    private final Map<String, JSONObject> recordings = new ConcurrentHashMap<>();

    /** mapImageUrl: where the HTTP side serves map images, ending in "/". */
    CloudVenues(JSONObject data, String mapImageUrl) {
        this.data = data;
        this.mapImageUrl = mapImageUrl;
    }

    /** The org's venue data, or null for an org the cloud does not know. */
    JSONObject org(String orgId) throws JSONException {
        return data.getJSONObject("orgs").optJSONObject(orgId.toLowerCase());
    }

    JSONObject accessPoint() throws JSONException {
        return data.getJSONObject("ap");
    }

    /** The map with this id in any org, or null. */
    JSONObject map(String mapId) throws JSONException {
        JSONObject orgs = data.getJSONObject("orgs");
        for (Iterator<String> orgIds = orgs.keys(); orgIds.hasNext(); ) {
            JSONObject map = find(orgs.getJSONObject(orgIds.next()).getJSONArray("maps"), "id", mapId);
            if (map != null) {
                return map;
            }
        }
        return null;
    }

    /** Site devices (beacons with x/y) on a map. */
    List<JSONObject> devicesOnMap(String mapId) throws JSONException {
        List<JSONObject> devices = new ArrayList<>();
        JSONObject orgs = data.getJSONObject("orgs");
        for (Iterator<String> orgIds = orgs.keys(); orgIds.hasNext(); ) {
            devices.addAll(select(orgs.getJSONObject(orgIds.next()).getJSONArray("devices"), "map_id", mapId));
        }
        return devices;
    }

    /**
     * Answers one REST request of an authenticated client. clientId is the device part of the
     * client's id, currentMapId the map of its last location (null before one).
     */
    Object rest(String orgId, String clientId, String currentMapId, String method, String url, JSONObject body) throws JSONException {
        JSONObject org = org(orgId);
        String request = method.toUpperCase() + " " + url;
        String[] match;
        if (route(request, "POST /sites/search") != null) {
            return sitesWithEddystoneUids(org, body != null ? body.optJSONObject("eddystone_uids") : null);
        } else if ((match = route(request, "GET /sites/{}/devices")) != null) {
            return new JSONArray(select(org.getJSONArray("devices"), "site_id", match[0]));
        } else if ((match = route(request, "GET /sites/{}/maps")) != null) {
            JSONArray maps = new JSONArray();
            for (JSONObject map : select(org.getJSONArray("maps"), "site_id", match[0])) {
                maps.put(new JSONObject(map.toString()).put("url", mapImageUrl + map.getString("id") + ".png"));
            }
            return maps;
        } else if ((match = route(request, "GET /maps/{}/vbeacons")) != null) {
            return new JSONArray(select(org.getJSONArray("vbeacons"), "map_id", match[0]));
        } else if (route(request, "PUT /self") != null && body != null && body.has("name")) {
            clientNames.put(orgId + "." + clientId, body.getString("name"));
            return self(orgId, clientId);
        } else if (route(request, "GET /self") != null) {
            return self(orgId, clientId);
        } else if ((match = route(request, "POST /sites/{}/{}")) != null
                && (match[1].equals("rfdiags") || match[1].equals("surveys")) && body != null) {
            return startRecording(match[0], match[1], clientId, currentMapId, body);
        } else if ((match = route(request, "POST /sites/{}/{}/{}/stop")) != null && recordings.containsKey(match[2])) {
            JSONObject recording = recordings.get(match[2]);
            recording.put("duration", System.currentTimeMillis() / 1000 - recording.getLong("start_time"));
            return recording;
        }
        return new JSONObject().put("error", "Not found: " + request);
    }

    /** The location engine: where the heard beacons put the client, or null if none is a site device. */
    Location locate(JSONObject org, JSONArray heardBeacons) throws JSONException {
        // Per map: sum of weights, weighted x and y (pixels), strongest RSSI heard; and each reading
        // as {x, y, RSSI}.
        Map<String, double[]> sums = new LinkedHashMap<>();
        Map<String, List<double[]>> readings = new LinkedHashMap<>();
        for (int i = 0; heardBeacons != null && i < heardBeacons.length(); i++) {
            JSONObject heard = heardBeacons.getJSONObject(i);
            JSONObject device = device(org, heard);
            double rssi = meanRssi(heard);
            if (device == null || Double.isNaN(rssi)) {
                continue;
            }
            // Estimated distance grows by 10^(-RSSI/20) (free-space path loss), so its inverse weighs.
            double weight = Math.pow(10, rssi / 20);
            double[] sum = sums.get(device.getString("map_id"));
            if (sum == null) {
                sum = new double[]{0, 0, 0, -Double.MAX_VALUE};
                sums.put(device.getString("map_id"), sum);
                readings.put(device.getString("map_id"), new ArrayList<>());
            }
            readings.get(device.getString("map_id")).add(new double[]{device.getDouble("x"), device.getDouble("y"), rssi});
            sum[0] += weight;
            sum[1] += weight * device.getDouble("x");
            sum[2] += weight * device.getDouble("y");
            sum[3] = Math.max(sum[3], rssi);
        }
        String bestMapId = null;
        for (Map.Entry<String, double[]> entry : sums.entrySet()) {
            if (bestMapId == null || entry.getValue()[3] > sums.get(bestMapId)[3]) {
                bestMapId = entry.getKey();
            }
        }
        if (bestMapId == null) {
            return null;
        }
        double[] sum = sums.get(bestMapId);
        double ppm = find(org.getJSONArray("maps"), "id", bestMapId).getDouble("ppm");
        Location location = new Location(bestMapId, sum[1] / sum[0] / ppm, sum[2] / sum[0] / ppm);
        fitPathLoss(location, readings.get(bestMapId), ppm);
        return location;
    }

    /**
     * The path-loss exponent and intercept (RSSI at one metre) of the log-distance model
     * RSSI = intercept - 10 * ple * log10(distance), fitted by least squares to the readings at
     * their distances from the location. Left unset unless two readings lie at different distances.
     */
    private static void fitPathLoss(Location location, List<double[]> readings, double ppm) {
        double n = readings.size(), sumL = 0, sumR = 0, sumLL = 0, sumLR = 0;
        for (double[] reading : readings) {
            double distance = Math.max(0.1, Math.hypot(reading[0] / ppm - location.x, reading[1] / ppm - location.y));
            double l = Math.log10(distance);
            sumL += l;
            sumR += reading[2];
            sumLL += l * l;
            sumLR += l * reading[2];
        }
        double variance = n * sumLL - sumL * sumL;
        if (n < 2 || variance < 1e-9) {
            return;
        }
        double slope = (n * sumLR - sumL * sumR) / variance;
        location.ple = (int) Math.round(-slope / 10);
        location.intercept = (int) Math.round((sumR - slope * sumL) / n);
    }

    /** One zone-event-vb message for each virtual beacon of the location's map within range of it. */
    List<JSONObject> virtualBeaconEvents(JSONObject org, Location location) throws JSONException {
        List<JSONObject> events = new ArrayList<>();
        double ppm = find(org.getJSONArray("maps"), "id", location.mapId).getDouble("ppm");
        for (JSONObject virtualBeacon : select(org.getJSONArray("vbeacons"), "map_id", location.mapId)) {
            double distance = Math.hypot(virtualBeacon.getDouble("x") / ppm - location.x, virtualBeacon.getDouble("y") / ppm - location.y);
            if (distance <= VIRTUAL_BEACON_RANGE_METRES) {
                // power is the RSSI at one metre; free-space path loss beyond it.
                double rssi = Integer.parseInt(virtualBeacon.getString("power")) - 20 * Math.log10(Math.max(distance, 0.1));
                events.add(new JSONObject()
                        .put("vbID", virtualBeacon.getString("id"))
                        .put("map_id", location.mapId)
                        .put("proximity", distance < 1 ? "immediate" : distance < 3 ? "near" : "far")
                        .put("distance", distance)
                        .put("rssi", rssi));
            }
        }
        return events;
    }

    private JSONObject self(String orgId, String clientId) throws JSONException {
        return new JSONObject().put("id", clientId).put("org_id", orgId).putOpt("name", clientNames.get(orgId + "." + clientId));
    }

    private JSONArray sitesWithEddystoneUids(JSONObject org, JSONObject eddystoneUids) throws JSONException {
        JSONArray sites = new JSONArray();
        for (int i = 0; i < org.getJSONArray("sites").length(); i++) {
            JSONObject site = org.getJSONArray("sites").getJSONObject(i);
            for (JSONObject device : select(org.getJSONArray("devices"), "site_id", site.getString("id"))) {
                JSONArray instances = eddystoneUids != null ? eddystoneUids.optJSONArray(device.optString("eddystone_namespace").toLowerCase()) : null;
                if (instances != null && contains(instances, device.optString("eddystone_instance"))) {
                    sites.put(site);
                    break;
                }
            }
        }
        return sites;
    }

    private JSONObject startRecording(String siteId, String kind, String clientId, String currentMapId, JSONObject body) throws JSONException {
        long now = System.currentTimeMillis() / 1000;
        JSONObject recording = new JSONObject(body.toString())
                .put("id", UUID.randomUUID().toString())
                .put("site_id", siteId)
                .putOpt("map_id", currentMapId)
                .put("is_sitesurvey", body.has("sitesurvey_path_id"))
                .put("start_time", now)
                .put("created_time", now);
        if (kind.equals("rfdiags")) {
            recording.put("sdkclient_uuid", clientId);
        }
        recordings.put(recording.getString("id"), recording);
        return recording;
    }

    /** The org's site device a heard beacon (UUID, Major, Minor) is, or null. */
    private static JSONObject device(JSONObject org, JSONObject heard) throws JSONException {
        JSONArray devices = org.getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) {
            JSONObject device = devices.getJSONObject(i);
            if (device.has("map_id") && device.optJSONArray("minors") != null
                    && device.optString("uuid").equalsIgnoreCase(heard.optString("UUID"))
                    && device.optString("major").equals(heard.optString("Major"))
                    && contains(device.optJSONArray("minors"), heard.optString("Minor"))) {
                return device;
            }
        }
        return null;
    }

    private static double meanRssi(JSONObject heard) throws JSONException {
        JSONArray rssis = heard.optJSONArray("RSSIs");
        if (rssis == null || rssis.length() == 0) {
            return heard.optDouble("RSSI");
        }
        double sum = 0;
        for (int i = 0; i < rssis.length(); i++) {
            sum += rssis.getDouble(i);
        }
        return sum / rssis.length();
    }

    /** The parts matched by the "{}" of pattern (one path segment each), or null if request does not match. */
    private static String[] route(String request, String pattern) {
        Matcher matcher = Pattern.compile(Pattern.quote(pattern).replace("{}", "\\E([^/]+)\\Q")).matcher(request);
        if (!matcher.matches()) {
            return null;
        }
        String[] parts = new String[matcher.groupCount()];
        for (int i = 0; i < parts.length; i++) {
            parts[i] = matcher.group(i + 1);
        }
        return parts;
    }

    private static List<JSONObject> select(JSONArray items, String key, String value) throws JSONException {
        List<JSONObject> selected = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            if (value.equalsIgnoreCase(items.getJSONObject(i).optString(key))) {
                selected.add(items.getJSONObject(i));
            }
        }
        return selected;
    }

    private static JSONObject find(JSONArray items, String key, String value) throws JSONException {
        List<JSONObject> selected = select(items, key, value);
        return selected.isEmpty() ? null : selected.get(0);
    }

    /** Whether one of the items, as text, equals value ignoring case. */
    private static boolean contains(JSONArray items, String value) {
        for (int i = 0; i < items.length(); i++) {
            if (items.optString(i).equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    /** A location: metres from the map's top-left corner. */
    static final class Location {
        final String mapId;
        final double x;
        final double y;
        Integer ple;
        Integer intercept;

        Location(String mapId, double x, double y) {
            this.mapId = mapId;
            this.x = x;
            this.y = y;
        }
    }
}
