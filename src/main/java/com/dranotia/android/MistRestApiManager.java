/*
 * Builds REST requests for site search, beacons, maps, virtual beacons, zone stats, the client's
 * own record and RF diagnostic or survey recordings, and sends each through the websocket manager
 * with a type tag. Replies come back through the same manager into onRestResponse, which picks a
 * branch from content checks on the message or from that tag, parses the JSON and passes the
 * result to the response listener. Replies reach this class only after setRestListener has
 * registered it. Beacon queries share state: sendBeaconsQuery resets a counter and a list, and the
 * listener gets the merged list only once every site has answered. Most senders also record the
 * kind of their last query in queryString.
 */
package com.dranotia.android;

import static com.dranotia.android.MSTCentralManager.DEBUG;
import static com.dranotia.android.MSTCentralManager.ERROR;
import static com.dranotia.android.MSTCentralManager.tag;

import android.text.TextUtils;

import com.dranotia.android.MSTCentralManager.SurveyType;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.SiteSearchRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object both sends the queries and, once registered, dispatches their replies, so the tags
 * chosen by the senders must match the strings tested in onRestResponse.
 */
class MistRestApiManager implements MistNVRestAPIManagerListener {

    /**
     * Receives every parsed result; fixed at construction.
     */
    private MistRestApiQueryResponseListener restApiQueryResponseListener;
    /**
     * Beacon arrays gathered from the per-site replies of the latest sendBeaconsQuery call;
     * replaced with a new list on each call.
     */
    private ArrayList<JSONArray> beaconList;
    private boolean isConnected;
    /**
     * Number of beacon replies still awaited; set to the site count, decremented per beacons
     * reply, and the merged list is delivered when it reaches zero.
     */
    private int beaconListCounter;
    /**
     * Used both to send requests and to register this object as the receiver of their replies.
     */
    private MistNVWebSocketManager webSocketManagerProducer;

    /**
     * Kind of the last query sent, such as "beacons" or "surveys"; overwritten by most senders and
     * readable from the same package or subclasses.
     */
    protected String queryString;

    /**
     * Only stores the collaborators; replies are not routed here until setRestListener is called.
     */
    protected MistRestApiManager(MistNVWebSocketManager webSocketManagerProducer, MistRestApiQueryResponseListener restApiQueryResponseListener) {
        this.webSocketManagerProducer = webSocketManagerProducer;
        this.restApiQueryResponseListener = restApiQueryResponseListener;
    }

    /**
     * Sets up rest api listener.
     */
    public void setRestListener() {
        // After this, onRestResponse receives the replies to queries sent through the same
        // manager.
        this.webSocketManagerProducer.setRestApiQueryListener(this);
    }

    /**
     * Posts the request's Eddystone UIDs to /sites/search in the full-REST form (method, url,
     * payload); the reply is tagged "sites_search" and ends up in onSitesQuery.
     */
    protected void sendSitesSearchQuery(SiteSearchRequest request) {
        if (DEBUG)
            MistLog.d(tag, "Sending Sites Search Query");

        // The payload is a single-field object keyed "eddystone_uids", built from a map around
        // whatever getEddystoneUids returns.
        HashMap<Object,Object> map = new HashMap<Object,Object>();
        map.put("eddystone_uids", request.getEddystoneUids());

        JSONObject json = new JSONObject(map);

        JSONObject query = new JSONObject();
        // If a put throws, the error is only logged and the partly filled query is still sent
        // below.
        try {
            query.put("method", "POST");
            query.put("url", "/sites/search");
            query.put("payload", json);
        } catch (Exception e) {
            if (ERROR)
                MistLog.e(tag, "JSON Exception sending RFDiag Start query");
        }

       webSocketManagerProducer.sendFullRest(query, "sites_search");
    }

    /**
     * Sends one GET per site and sets up aggregation: with three site IDs the counter starts at 3,
     * and onBeaconsQuery fires after the third beacons reply. An empty array sends nothing, so the
     * listener is not called.
     */
    protected void sendBeaconsQuery(String[] siteIDs) {
        beaconListCounter = siteIDs.length;
        beaconList = new ArrayList<>();

        for (String siteID : siteIDs) {
            if (DEBUG)
                MistLog.d(tag, "Sending Beacons Query for site " + siteID);
            queryString = "beacons";
            // sendRest takes only the path, unlike sendFullRest, which takes a full query object;
            // "beacons" is the tag matched in onRestResponse.
            webSocketManagerProducer.sendRest("/sites/" + siteID + "/devices", "beacons");
        }
    }

    /**
     * One GET per site; each maps reply is delivered on its own, with no aggregation like beacons.
     */
    protected void sendMapsQuery(String[] siteIDs) {
        for (String siteID : siteIDs) {
            if (DEBUG)
                MistLog.d(tag, "Sending Maps Query for site " + siteID);
            queryString = "maps";
            webSocketManagerProducer.sendRest("/sites/" + siteID + "/maps", "maps");
        }
    }

    /**
     * Fetches the virtual beacons of a single map; the reply is tagged "vbeacons".
     */
    protected void sendVirtualBeaconsQuery(String mapID) {
        if (DEBUG)
            MistLog.d(tag, "Sending Virtual Beacons Query for map " + mapID);
        queryString = "maps";
        webSocketManagerProducer.sendRest("/maps/" + mapID + "/vbeacons", "vbeacons");
    }

    /**
     * One query per site; each site's reply triggers its own onZoneStatsUpdated call.
     */
    protected void sendZoneStats(String[] siteIDs){
        //api query needs to be for each site
        for(String siteID : siteIDs) {
            if (DEBUG)
                MistLog.d(tag, "Sending Zone Stats Query /sites/" + siteID + "/stats/zones");
            queryString = "zones";
            webSocketManagerProducer.sendRest("/sites/" + siteID + "/stats/zones", "zones");
        }
    }

    /**
     * PUT /self with the new name; the reply is tagged "update_self" and is delivered to the same
     * callback as a plain read of /self.
     */
    protected void saveClientInformation(String clientName) {
        JSONObject query = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            payload.put("name", clientName);
            query.put("method", "PUT");
            query.put("url", "/self");
            query.put("payload", payload);
        } catch (JSONException e) {
            if (ERROR)
                MistLog.e(tag, "JSON Exception saving client information query");
        }

        webSocketManagerProducer.sendFullRest(query, "update_self");
    }

    /**
     * GET /self with no payload; the reply is tagged "self".
     */
    protected void sendClientInformationQuery(){
        JSONObject query = new JSONObject();
        try {
            query.put("method", "GET");
            query.put("url", "/self");
        } catch (JSONException e) {
            if (ERROR)
                MistLog.e(tag, "JSON Exception sending client information query");
        }

        queryString = "self";
        webSocketManagerProducer.sendFullRest(query, "self");
    }

    /**
     * BLE posts an rfdiags record of type sdkclient with duration 180, while WIFI and ASSETS post
     * a surveys record of type client or asset with the MAC and duration 1200. pathID is added
     * only when TextUtils.isEmpty is false, so null and "" both omit it. Any other surveyType
     * sends nothing. Each branch uses its own tag so the reply is dispatched with the matching
     * SurveyType.
     */
    protected void startRFDiagRecording(String RecordingName, String siteID, String pathID, Enum surveyType, String macAddr){
        JSONObject msg = new JSONObject();
        JSONObject payload = new JSONObject();
        try {
            if (surveyType.equals(SurveyType.BLE)) {
                payload.put("name", RecordingName);
                payload.put("type", "sdkclient");
                payload.put("duration", 180);
                if (!TextUtils.isEmpty(pathID))
                    payload.put("sitesurvey_path_id", pathID);

                msg.put("method", "POST");
                msg.put("url", "/sites/" + siteID + "/rfdiags");
                msg.put("payload", payload);

                queryString = "rfdiags";
                webSocketManagerProducer.sendFullRest(msg, "rfdiags_start");
            } else if (surveyType.equals(SurveyType.WIFI)) {
                payload.put("name", RecordingName);
                payload.put("type", "client");
                payload.put("mac", macAddr);
                payload.put("duration", 1200);
                if (!TextUtils.isEmpty(pathID))
                    payload.put("sitesurvey_path_id", pathID);

                msg.put("method", "POST");
                msg.put("url", "/sites/" + siteID + "/surveys");
                msg.put("payload", payload);

                queryString = "surveys";
                webSocketManagerProducer.sendFullRest(msg, "rfdiags_wifi_start");
            } else if (surveyType.equals(SurveyType.ASSETS)) {
                payload.put("name", RecordingName);
                payload.put("type", "asset");
                payload.put("mac", macAddr);
                payload.put("duration", 1200);
                if (!TextUtils.isEmpty(pathID))
                    payload.put("sitesurvey_path_id", pathID);

                msg.put("method", "POST");
                msg.put("url", "/sites/" + siteID + "/surveys");
                msg.put("payload", payload);

                queryString = "surveys";
                webSocketManagerProducer.sendFullRest(msg, "rfdiags_asset_start");
            }

        } catch (JSONException e) {
            if (ERROR)
                MistLog.e(tag, "JSON Exception sending RFDiag Start query");
        } catch (Exception e) {
            // Catches everything else, for example a NullPointerException from a null surveyType
            // or a runtime failure while sending; this log is not gated by ERROR.
            MistLog.e(tag, "Exception sending RFDiag Start query");
        }
    }

    /**
     * Stop requests carry no payload: BLE posts to /rfdiags/{id}/stop, and WIFI and ASSETS post to
     * /surveys/{id}/stop. The per-type tag again lets the reply carry the right SurveyType.
     */
    protected void stopRFDiagRecording(String rfDiagID, String siteID,Enum surveyType){
        JSONObject msg = new JSONObject();
        try {
            if (surveyType.equals(SurveyType.BLE)) {
                msg.put("method", "POST");
                msg.put("url", "/sites/" + siteID + "/rfdiags/" + rfDiagID + "/stop");

                queryString = "rfdiags";
                webSocketManagerProducer.sendFullRest(msg, "rfdiags_stop");
            } else if (surveyType.equals(SurveyType.WIFI)) {
                msg.put("method", "POST");
                msg.put("url", "/sites/" + siteID + "/surveys/" + rfDiagID + "/stop");

                queryString = "surveys";
                webSocketManagerProducer.sendFullRest(msg, "rfdiags_wifi_stop");
            } else if (surveyType.equals(SurveyType.ASSETS)) {
                msg.put("method", "POST");
                msg.put("url", "/sites/" + siteID + "/surveys/" + rfDiagID + "/stop");

                queryString = "surveys";
                webSocketManagerProducer.sendFullRest(msg, "rfdiags_asset_stop");
            }
        } catch (JSONException e) {
            if (ERROR)
                MistLog.e(tag, "JSON Exception sending RFDiag Stop query");
        } catch (Exception e) {
            // Catches any remaining runtime failure, such as a null surveyType; the log is not
            // gated by ERROR.
            MistLog.e(tag, "Exception sending RFDiag Stop query");
        }
    }

    /**
     * Called when a REST response is received.
     *
     * @param client  the client the rest response is received on.
     * @param message the message received.
     * @param type    the type of the query the response belongs to.
     */
    @Override
    public void onRestResponse(MistNVWebSocketClient client, String message, String type) {
            // Branch order matters: the content checks for sites, beacons, maps and virtual
            // beacons come first, so a body that RESTCommon recognises goes there whatever its
            // tag. A null type can only match those first four branches.
            if (DEBUG)
                MistLog.d(tag, "Rest Response: " + message + "type: " + type);

            // A sites list arrives as a JSON array; on a parse failure nothing is delivered.
            if (RESTCommon.isSites(message) || (type != null && type.equalsIgnoreCase("sites"))) {
                try {
                    JSONArray sitesArray = new JSONArray(message);
                    restApiQueryResponseListener.onSitesQuery(sitesArray);
                } catch (JSONException e) {
                    if (ERROR)
                        MistLog.e(tag, "JSONException in REST isSite");
                }
            }
            else if (type != null && type.equalsIgnoreCase("sites_search")) {
                // Site search replies are parsed and delivered exactly like a plain sites list.
                try {
                    JSONArray sitesArray = new JSONArray(message);
                    restApiQueryResponseListener.onSitesQuery(sitesArray);
                } catch (JSONException e) {
                    if (ERROR)
                        MistLog.e(tag, "JSONException in REST isSite");
                }
            }
            else if (RESTCommon.isBeacons(message) || (type != null && type.equalsIgnoreCase("beacons"))) {
                // Decrements before parsing, so an empty or unparsable reply still counts as
                // answered; otherwise the counter would never reach zero and the list would never
                // be delivered.
                --beaconListCounter;
                // An empty body adds nothing to the list but has already been counted.
                if (message.length() > 0) {
                    try {
                        JSONArray beaconArray = new JSONArray(message);
                        beaconList.add(beaconArray);
                    } catch (JSONException e) {
                        if (ERROR)
                            MistLog.e(tag, "JSONException in REST isBeacon");
                    }
                }

                // Example with two sites where the first reply is empty: the counter goes 2 to 1
                // with nothing added, then 1 to 0 with one array added, and the listener receives
                // a one-element list.
                if (beaconListCounter == 0) { //beaconListCounter drives the number of queries sent out, will only send completed list when all queries return
                    if (DEBUG)
                        MistLog.d(tag, "Beacon List: " + TextUtils.join(", ", beaconList));
                    restApiQueryResponseListener.onBeaconsQuery(beaconList);
                }
            }
            else if (RESTCommon.isMaps(message) || (type != null && type.equalsIgnoreCase("maps"))) {
                if (DEBUG)
                    MistLog.d(tag, "Map message received "+ message);

                // A maps reply may be either an array or a single object; the array parse is tried
                // first, and null marks that it failed.
                JSONArray mapArray = null;
                try {
                    mapArray = new JSONArray(message);
                } catch (JSONException e) {
                    if (ERROR)
                        MistLog.e(tag, "JSONException in REST isMap");
                }

                if (mapArray != null) {
                    if (DEBUG)
                        MistLog.d(tag, "Map Info: " + Collections.singletonList(mapArray).toString());
                    restApiQueryResponseListener.onMapQuery(mapArray);
                }else{
                    // Fallback: a single map object is wrapped in a one-element array so the
                    // listener always gets an array; if this parse also fails, nothing is
                    // delivered.
                    JSONObject mapObject = null;
                    try {
                        mapObject = new JSONObject(message);
                        mapArray = new JSONArray();
                        mapArray.put(mapObject);
                        if (DEBUG)
                            MistLog.d(tag, "Map Info: " + Collections.singletonList(mapArray).toString());
                        restApiQueryResponseListener.onMapQuery(mapArray);
                    } catch (JSONException e) {
                        if (ERROR)
                            MistLog.e(tag, "JSONException in REST isMap");
                    }
                }
            } else if (RESTCommon.isVirtualBeacons(message) || (type != null && type.equalsIgnoreCase("vbeacons"))) {
                if (DEBUG)
                    MistLog.d(tag, "VirtualBeacon Received");

                // Only the array form is accepted here; a parse failure means no callback.
                JSONArray virtualBeaconArray = null;

                try {
                    virtualBeaconArray = new JSONArray(message);
                } catch (JSONException e) {
                    if (ERROR)
                        MistLog.e(tag, "JSONException in REST isVirtualBeacon");
                }

                if (virtualBeaconArray != null) {
                    if (DEBUG)
                        MistLog.d(tag, "Virtual Beacons Info: " + Collections.singletonList(virtualBeaconArray).toString());
                    restApiQueryResponseListener.onVirtualBeaconQuery(virtualBeaconArray);
                }
            } else if (type != null && type.equalsIgnoreCase("self")) {
                if (DEBUG) {
                    MistLog.d(tag, "Client Information: Received: " + message + " Type: " + type);
                }

                // Parsed as one object and passed to onClientInformation; a parse failure is only
                // logged.
                try {
                    JSONObject clientinfo = new JSONObject(message);
                    restApiQueryResponseListener.onClientInformation(clientinfo);
                } catch (JSONException e) {
                    if (ERROR) {
                        MistLog.e(tag, "JSON Exception in getClientInformation");
                    }
                }
            } else if(type != null && type.equalsIgnoreCase("update_self")){
                if (DEBUG) {
                    MistLog.d(tag, "Client Information: Set SELF. Received :" + message + " Type: " + type);
                }

                try {
                    // Goes to the same callback as a read of /self, so the listener gets the
                    // updated record in the same shape.
                    JSONObject clientinfo = new JSONObject(message);
                    restApiQueryResponseListener.onClientInformation(clientinfo);
                } catch (JSONException e) {
                    if (ERROR) {
                        MistLog.e(tag, "JSON Exception in updateClientInformation");
                    }
                }
            } else if(type != null && type.equalsIgnoreCase("zones")){
                if (DEBUG) {
                    MistLog.d(tag, "Zone Stats received "+message);
                }

                try {
                    // Zone stats are parsed as an object, not an array; one callback per site
                    // reply.
                    JSONObject zoneinfo = new JSONObject(message);
                    restApiQueryResponseListener.onZoneStatsUpdated(zoneinfo);
                } catch (JSONException e) {
                    if (ERROR) {
                        MistLog.e(tag, "JSON Exception in zoneStatsInformation");
                    }
                }
            }else if(type != null && type.equalsIgnoreCase("rfdiags_start")){
                if (DEBUG) {
                    MistLog.d(tag, "RFDiagStart received");
                }

                // On a parse failure the catch reports null to the listener and the null check
                // below skips the second call, so the listener is told once either way: with the
                // parsed object or with null.
                JSONObject rfdStart = null;
                try {
                    rfdStart = new JSONObject(message);
                } catch (JSONException e) {
                    MistLog.e(tag, "JSON Exception in RFDiagResponse check");
                    restApiQueryResponseListener.onRFDiagStartResponse(rfdStart, SurveyType.BLE);
                }
                if(rfdStart != null) {
                    if (DEBUG) {
                        MistLog.d(tag, "RFDiagStart Info: " + rfdStart.toString());
                    }
                    restApiQueryResponseListener.onRFDiagStartResponse(rfdStart, SurveyType.BLE);
                }
            } else if(type != null && type.equalsIgnoreCase("rfdiags_stop")){
                if (DEBUG) {
                    MistLog.d(tag, "RFDiagStop received");
                }

                // Same parse-or-null pattern as start: a parse failure reports null once, and
                // success reports the object once.
                JSONObject rfdStop = null;
                try {
                    rfdStop = new JSONObject(message);
                } catch (JSONException e) {
                    MistLog.e(tag, "JSON Exception in RFDiagResponse check");
                    restApiQueryResponseListener.onRFDiagStopResponse(rfdStop, SurveyType.BLE);
                }
                if(rfdStop != null) {
                    if (DEBUG) {
                        MistLog.d(tag, "RFDiagStop Info: " + rfdStop.toString());
                    }
                    restApiQueryResponseListener.onRFDiagStopResponse(rfdStop, SurveyType.BLE);
                }
            } else if(type != null && type.equalsIgnoreCase("rfdiags_wifi_start")) {
                // Unlike the BLE branch, a null message is checked explicitly and reported as a
                // null WIFI start response; a non-null message follows the parse-or-null pattern.
                JSONObject wifidStart = null;
                if(message != null) {
                if (DEBUG) {
                    MistLog.d(tag, "RFDiagStart received");
                }

                try {
                    wifidStart = new JSONObject(message);
                } catch (JSONException e) {
                    MistLog.e(tag, "JSON Exception in RFDiagResponse check");
                    restApiQueryResponseListener.onRFDiagStartResponse(wifidStart, SurveyType.WIFI);
                }

                if (wifidStart != null) {
                    if (DEBUG) {
                        MistLog.d(tag, "RFDiagStart Info: " + wifidStart.toString());
                    }

                    restApiQueryResponseListener.onRFDiagStartResponse(wifidStart, SurveyType.WIFI);
                }

                } else {
                    restApiQueryResponseListener.onRFDiagStartResponse(wifidStart, SurveyType.WIFI);
                }
            } else if(type != null && type.equalsIgnoreCase("rfdiags_wifi_stop")) {

                if (DEBUG) {
                    MistLog.d(tag, "RFDiagStop received");
                }

                // Parse failure reports null once with WIFI; success reports the parsed object
                // once.
                JSONObject wifidStop = null;
                try {
                    wifidStop = new JSONObject(message);
                } catch (JSONException e) {
                    MistLog.e(tag, "JSON Exception in RFDiagResponse check");
                    restApiQueryResponseListener.onRFDiagStopResponse(wifidStop, SurveyType.WIFI);
                }
                if (wifidStop != null) {
                    if (DEBUG) {
                        MistLog.d(tag, "RFDiagStop Info: " + wifidStop.toString());
                    }
                    restApiQueryResponseListener.onRFDiagStopResponse(wifidStop, SurveyType.WIFI);
                }
            } else if(type != null && type.equalsIgnoreCase("rfdiags_asset_start")) {
                // Mirrors the WIFI start branch, including reporting a null message as a null
                // response, but tagged ASSETS.
                JSONObject asset_start = null;
                if(message != null) {
                    if (DEBUG) {
                        MistLog.d(tag, "RFDiagStart received");
                    }

                    try {
                        asset_start = new JSONObject(message);
                    } catch (JSONException e) {
                        MistLog.e(tag, "JSON Exception in RFDiagResponse check");
                        restApiQueryResponseListener.onRFDiagStartResponse(asset_start, SurveyType.ASSETS);
                    }

                    if (asset_start != null) {
                        if (DEBUG) {
                            MistLog.d(tag, "RFDiagStart Info: " + asset_start.toString());
                        }

                        restApiQueryResponseListener.onRFDiagStartResponse(asset_start, SurveyType.ASSETS);
                    }

                } else {
                    restApiQueryResponseListener.onRFDiagStartResponse(asset_start, SurveyType.ASSETS);
                }
            } else if(type != null && type.equalsIgnoreCase("rfdiags_asset_stop")) {

                if (DEBUG) {
                    MistLog.d(tag, "RFDiagStop received");
                }

                // Parse failure reports null once with ASSETS; success reports the parsed object
                // once.
                JSONObject asset_stop = null;
                try {
                    asset_stop = new JSONObject(message);
                } catch (JSONException e) {
                    MistLog.e(tag, "JSON Exception in RFDiagResponse check");
                    restApiQueryResponseListener.onRFDiagStopResponse(asset_stop, SurveyType.ASSETS);
                }
                if (asset_stop != null) {
                    if (DEBUG) {
                        MistLog.d(tag, "RFDiagStop Info: " + asset_stop.toString());
                    }
                    restApiQueryResponseListener.onRFDiagStopResponse(asset_stop, SurveyType.ASSETS);
                }
            }
    }
}
