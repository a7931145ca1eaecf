package com.dranotia.android;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Receives the parsed REST query results from MistRestApiManager.
 */
public interface MistRestApiQueryResponseListener {

    void onSitesQuery(JSONArray sites);

    void onBeaconsQuery(ArrayList<JSONArray> beaconLists);

    void onMapQuery(JSONArray maps);

    void onVirtualBeaconQuery(JSONArray virtualBeacons);

    /**
     * @param response   the start response, or null when it could not be parsed
     * @param surveyType the MSTCentralManager.SurveyType of the recording
     */
    void onRFDiagStartResponse(JSONObject response, Enum surveyType);

    /**
     * @param response   the stop response, or null when it could not be parsed
     * @param surveyType the MSTCentralManager.SurveyType of the recording
     */
    void onRFDiagStopResponse(JSONObject response, Enum surveyType);

    void onClientInformation(JSONObject clientInformation);

    void onZoneStatsUpdated(JSONObject zoneStats);
}
