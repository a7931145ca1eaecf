package com.dranotia.mist.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One row of the venue list: a section header, a demo entry or a saved venue config. It travels in
 * an Intent, so the config is kept as its JSON text (JSONObject is not Serializable).
 */
public class PlaceNameModel implements Serializable {

    private final String sPlaceName;
    private final String sConfigFileName;
    private final String sHeaderName;
    private final boolean isShowHeader;
    private final String config;

    public PlaceNameModel(String sPlaceName, String sConfigFileName, String sHeaderName, boolean isShowHeader) {
        this(sPlaceName, sConfigFileName, sHeaderName, isShowHeader, null);
    }

    public PlaceNameModel(String sPlaceName, String sConfigFileName, String sHeaderName, boolean isShowHeader, JSONObject config) {
        this.sPlaceName = sPlaceName;
        this.sConfigFileName = sConfigFileName;
        this.sHeaderName = sHeaderName;
        this.isShowHeader = isShowHeader;
        this.config = config == null ? null : config.toString();
    }

    public String getsPlaceName() {
        return sPlaceName;
    }

    public String getsConfigFileName() {
        return sConfigFileName;
    }

    public String getsHeaderName() {
        return sHeaderName;
    }

    public boolean isShowHeader() {
        return isShowHeader;
    }

    public String getEnv() {
        return getConfigValue("env");
    }

    public String getVenueId() {
        return getConfigValue("venueID");
    }

    public String getVenuePassword() {
        return getConfigValue("venuePassword");
    }

    /**
     * Reads one key of the saved venue config (keys name, env, venueID, venuePassword, host,
     * topic). Returns "" for headers and demo rows, which have no config, and for a missing key.
     */
    private String getConfigValue(String key) {
        if (config == null) {
            return "";
        }
        try {
            return new JSONObject(config).optString(key);
        } catch (JSONException e) {
            return "";
        }
    }
}
