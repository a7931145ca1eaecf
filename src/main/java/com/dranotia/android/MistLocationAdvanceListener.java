package com.dranotia.android;

import java.util.Date;

import org.json.JSONObject;

/**
 * Raw and snapped estimates of both the dead-reckoning engine and the location engine.
 */
public interface MistLocationAdvanceListener {

    void onDRRelativeLocationUpdated(JSONObject drEstimate, MSTMap map, Date date);

    void onDRRawLocationUpdated(MSTPoint point, MSTMap map, Date date);

    void onDRSnappedLocationUpdated(MSTPoint point, MSTMap map, Date date);

    void onLERawLocationUpdated(MSTPoint point, MSTMap map, Date date);

    void onLESnappedLocationUpdated(MSTPoint point, MSTMap map, Date date);
}
