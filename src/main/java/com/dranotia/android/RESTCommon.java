/*
 * Classifies REST response bodies by shape: each predicate returns true only when the JSON holds a
 * fixed set of keys, and values are never inspected. isSites, isBeacons and isVirtualBeacons parse
 * the text as an array and test only its first element, so null text, an empty array or text that
 * is not an array gives false. isMaps also accepts a single object and finally falls back to
 * substring search over the raw text. The three RF checks take an object that is already parsed.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no fields; each predicate depends only on its argument.
 */
class RESTCommon {
    /* *
     * Util that tests if the params are right for a certain type of REST call
     * */

    static protected boolean isSites(String json) {
        // Only element 0 is examined, so [{site keys...}, 5] passes while [5, {site keys...}]
        // fails, because getJSONObject(0) throws on the number and the exception is caught below.
        Boolean isSites = false;
        JSONObject job = null;

        // The response arrives as text; what does not parse as an array is no sites response
        if (json != null)
            try {
                JSONArray jarr = new JSONArray(json);

                if (jarr.length() > 0) {
                    job = jarr.getJSONObject(0);
                }
            } catch (JSONException e) {

                // Parse failures of text containing "ReplyPath" or "message" are not logged; this
                // is plain substring search, so either word anywhere in the raw text silences the
                // log.
                if (!json.contains("ReplyPath") && !json.contains("message")) {
                    MistLog.e(MSTCentralManager.tag, "JSON Exception in isSites check");
                }
            }

        // Presence only: has() is true even for a JSON null value, so "name": null still counts.
        if ((job != null) &&
                job.has("name") &&
                job.has("latlng") &&
                job.has("org_id") &&
                job.has("modified_time") &&
                job.has("country_code") &&
                job.has("address") &&
                job.has("created_time") &&
                job.has("id") &&
                job.has("timezone"))
            isSites = true;
        else isSites = false;

        return isSites;
    }

    /**
     * Same pattern as isSites with nine beacon keys; it requires "minors" where isVirtualBeacons
     * requires "minor".
     */
    static protected boolean isBeacons(String json) {

        Boolean isBeacon = false;
        JSONObject job = null;

        if (json != null) {

            try {
                JSONArray jarr = new JSONArray(json);
                if (jarr.length() > 0) {

                    job = jarr.getJSONObject(0);
                }
            } catch (JSONException e) {

                if (!json.contains("ReplyPath") && !json.contains("message")) {
                    MistLog.e(MSTCentralManager.tag, "JSON Exception in isBeacons check");
                }
            }
        }

        if ((job != null) &&
                job.has("major") &&
                job.has("map_id") &&
                job.has("uuid") &&
                job.has("beam_disabled") &&
                job.has("x") &&
                job.has("y") &&
                job.has("type") &&
                job.has("id") &&
                job.has("minors"))
            isBeacon = true;
        else isBeacon = false;

        return isBeacon;
    }

    /*
    [
        {
            "height": 3500,
            "modified_time": 1469667061.37134,
            "created_time": 1469667061.37134,
            "site_id": "0000",
            "width": 3500,
            "height_m": 4.05,
            "thumbnail_url": "https://xxxxxxxx",
            "ppm": 10,
            "org_id": "0000",
            "type": "image",
            "id": "30000",
            "width_m": 4.05,
            "name": "4F",
            "url": "https://yyyyyyy"
        }
    ]
    */
    static protected boolean isMaps(String json) {
        // Tries three readings in turn: array with its first element, single object, then raw
        // substrings. Only the array reading can reach the final false, when the array is empty or
        // its first element is not an object.
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "isMaps? " + json);

        Boolean isMaps = false;
        JSONObject job = null;
        JSONArray jarr = null;

        try {

            jarr = new JSONArray(json);

            if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "isMaps? JSONArray " + json);


            try {

                if (jarr.length() > 0) {

                    job = jarr.getJSONObject(0);
                }

                // An empty array leaves job null and skips the object and string readings
                // entirely.
                if (job != null) {
                    isMaps = isMap(job);
                    return isMaps;
                }

            } catch (JSONException e) {
                // Reached when element 0 is not an object, e.g. [1].
                if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "JSON Exception JSONArray in isMaps check");
            }

        } catch (JSONException e) {

            // Not an array, maybe it is a JSONObject?
            JSONObject jobj = null;

            try {

                // Only reached when the text is not an array, e.g. a bare object holding the map
                // keys.
                jobj = new JSONObject(json);
                if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "isMaps? JSONObject " + json);

                isMaps = isMap(jobj);

                return isMaps;

            } catch (JSONException e1) {

                if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "isMaps? String" + json);

                // Each name only has to occur somewhere in the text, so "id", "url", "width" and
                // "height" are already met by "site_id", "thumbnail_url", "width_m" and
                // "height_m".
                if (json.contains("width_m") &&
                        json.contains("name") &&
                        json.contains("url") &&
                        json.contains("height_m") &&
                        json.contains("site_id") &&
                        json.contains("org_id") &&
                        json.contains("ppm") &&
                        json.contains("height") &&
                        json.contains("width") &&
                        json.contains("thumbnail_url") &&
                        json.contains("modified_time") &&
                        json.contains("created_time") &&
                        json.contains("type") &&
                        json.contains("id")
                ) {

                    if (MSTCentralManager.DEBUG) MistLog.d("Mist", "isMaps String = true");
                    isMaps = true;
                } else {
                    if (MSTCentralManager.DEBUG) MistLog.d("Mist", "isMaps String = false");
                    isMaps = false;
                }

                return isMaps;
            }
        }


        if (MSTCentralManager.DEBUG) MistLog.d("Mist", "isMaps default = false");
        return false;
    }

    /**
     * Shared by the array and object readings of isMaps; requires all fourteen keys shown in the
     * sample above.
     */
    private static boolean isMap(JSONObject job) {
        Boolean isMap = false;

        if (
                job.has("width_m") &&
                        job.has("name") &&
                        job.has("url") &&
                        job.has("height_m") &&
                        job.has("site_id") &&
                        job.has("org_id") &&
                        job.has("ppm") &&
                        job.has("height") &&
                        job.has("width") &&
                        job.has("thumbnail_url") &&
                        job.has("modified_time") &&
                        job.has("created_time") &&
                        job.has("type") &&
                        job.has("id")
        ) {

            if (MSTCentralManager.DEBUG) MistLog.d("Mist", "isMaps = true");
            isMap = true;
        } else {
            if (MSTCentralManager.DEBUG) MistLog.d("Mist", "isMaps = false");
            isMap = false;
        }
        return isMap;
    }

    /**
     * Same first-element pattern with thirteen keys, including "message" and both "x"/"y" and
     * "x_m"/"y_m".
     */
    static protected boolean isVirtualBeacons(String json) {

        Boolean isVBeacon = false;
        JSONObject job = null;

        if (json != null)
            try {
                JSONArray jarr = new JSONArray(json);

                if (jarr.length() > 0) {

                    job = jarr.getJSONObject(0);
                }

            } catch (JSONException e) {

                if (!json.contains("ReplyPath") && !json.contains("message")) {
                    MistLog.e(MSTCentralManager.tag, "JSON Exception in isVirtualBeacons check");
                }
            }

        if ((job != null) &&
                job.has("major") &&
                job.has("minor") &&
                job.has("map_id") &&
                job.has("name") &&
                job.has("power") &&
                job.has("x_m") &&
                job.has("y_m") &&
                job.has("org_id") &&
                job.has("message") &&
                job.has("uuid") &&
                job.has("x") &&
                job.has("y") &&
                job.has("id"))
            isVBeacon = true;
        else isVBeacon = false;

        return isVBeacon;
    }

    /**
     * There is no parse step here, and null gives false. The nine keys include "sdkclient_uuid"
     * where the two checks below use "mac".
     */
    static protected boolean isRFDiagResponse(JSONObject json) {

        Boolean isRFDiag = false;


        if ((json != null) &&
                json.has("is_sitesurvey") &&
                json.has("name") &&
                json.has("map_id") &&
                json.has("sdkclient_uuid") &&
                json.has("type") &&
                json.has("start_time") &&
                json.has("created_time") &&
                json.has("duration") &&
                json.has("id"))
            isRFDiag = true;
        else isRFDiag = false;

        return isRFDiag;
    }

    /**
     * isRFWifiDiagResponse and isRFAssetResponse test the same nine keys, so they return the same
     * answer for every object.
     */
    static protected boolean isRFWifiDiagResponse(JSONObject json) {

        Boolean isRFWifiDiag = false;


        if ((json != null) &&
                json.has("is_sitesurvey") &&
                json.has("name") &&
                json.has("map_id") &&
                json.has("mac") &&
                json.has("type") &&
                json.has("start_time") &&
                json.has("created_time") &&
                json.has("duration") &&
                json.has("id"))
            isRFWifiDiag = true;
        else isRFWifiDiag = false;

        return isRFWifiDiag;
    }

    static protected boolean isRFAssetResponse(JSONObject json) {

        Boolean isRFAsset = false;


        if ((json != null) &&
                json.has("is_sitesurvey") &&
                json.has("name") &&
                json.has("map_id") &&
                json.has("mac") &&
                json.has("type") &&
                json.has("start_time") &&
                json.has("created_time") &&
                json.has("duration") &&
                json.has("id"))
            isRFAsset = true;
        else isRFAsset = false;

        return isRFAsset;
    }

}
