package com.dranotia.android;
import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.util.MapImageDownloader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This receives REST, socket, beacon and sensor callbacks and forwards the results to the central,
 * indoor-only and debug listeners. Each listener is checked for null before use.
 */
public class MSTCentralManager implements MistNVWebSocketListener,MistRestApiQueryResponseListener ,MistBeaconManagerListener,MistCommonManagerListener, MistSensorManagerListener,MistVirtualBeaconListener{

    /**
     * These are the kinds of RF survey recording. onRFDiagStartResponse compares the requested
     * type against the shape of the server reply.
     */
    public enum SurveyType
    {
        NONE,
        BLE,
        WIFI,
        ASSETS
    };


    private static final String TAG;
    protected static String tag;
    public static boolean ERROR;
    public static boolean INFO;
    public static boolean DEBUG;
    public static boolean VERBOSE;

    private JSONArray mapCache;
    private LatLng mapOrigin;
    private MistRestApiManager mistRestApiManager;
    private MistVirtualBeaconManager mistVirtualBeaconManager;
    private MSTMap mstMap;
    private MSTPoint relativeLocation;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    private MSTCentralManagerListener mstCentralManagerListener;
    /**
     * This is set while a map is awaited and cleared when the map is found in the cache. It is
     * volatile so that a change is seen across threads.
     */
    private volatile boolean isMapRequested;
    Context context;
    private String mapIdFromLEResult;

    /**
     * Gets the previously loaded map details from the map cache
     */
    private void getMapDetailsFromCache()
    {
        // With no cache nothing is done, and the pending request flag stays as it was.
        if(mapCache==null)
            return;

        // Go through the map cache list
        for(int l=0; l<mapCache.length();l++)
        {
            // Get the map with the corresponding id
            JSONObject maps = null;

            try
            {
                maps = mapCache.getJSONObject(l);

                if(MSTCentralManager.VERBOSE)
                    MistLog.v(MSTCentralManager.tag, String.format(Locale.US,"Found id %s and map object %s",maps.getString("id"),maps));
            }
            catch (JSONException e1)
            {
                if(ERROR)
                    MistLog.e(MSTCentralManager.tag,"JSON Extraction error in Maps REST Query. " + e1.getMessage());
            }

            if(MSTCentralManager.VERBOSE)
                MistLog.v(MSTCentralManager.tag, "Looking for Map id " + mapIdFromLEResult);

            try
            {
                // The loop does not stop at a match, so a duplicate id in the cache rebuilds
                // mstMap and notifies the listeners again. Entries with other ids are only logged.
                if(maps.getString("id").equals(mapIdFromLEResult))
                {
                    // This clears the pending request flag as soon as the requested id is found,
                    // before any parsing can fail.
                    isMapRequested = false;
                    mstMap= new MSTMap();
                    JSONObject origin = null;

                    try{
	                    if(MSTCentralManager.VERBOSE)
	                        MistLog.v(MSTCentralManager.tag, String.format(Locale.US,"Found the map %s in the cache",mapIdFromLEResult));
	
	                    mstMap.mapId=maps.getString("id");
	                    mstMap.mapName=maps.getString("name");
	
	                    // Check if the map has origin info or not
	                    try
	                    {
	                         origin = maps.getJSONObject("latlng_tl");
	                    }
	                    catch (JSONException e)
	                    {
	                        if(ERROR)
	                            MistLog.e(MSTCentralManager.tag, "No geolocation based origin was found. " + e.getMessage());
	                    }
	
	                    // A map without latlng_tl ends up with a null origin rather than a default
	                    // position.
	                    if(origin!=null)
	                    {
	                            // Pull out the lat lng
	                            mstMap.mapOrigin = new LatLng(origin.getDouble("lat"),origin.getDouble("lng"));
	                    }
	                    else
	                    {
	                        mstMap.mapOrigin = null;
	                    }
	                    // Any type other than "google" is treated as an image map and requires a
	                    // "url" key.
	                    if(maps.getString("type").equals("google"))
	                    {
	                        mstMap.mapType=MapType.GOOGLE;
	
	                        if(DEBUG)
	                            MistLog.v(MSTCentralManager.tag, String.format(Locale.US,"Map is %s type, origin %s","GOOGLE",mstMap.getMapOrigin().toString()));
	                    }
	                    else
	                    {
	                        mstMap.mapType=MapType.IMAGE;
	                        mstMap.mapImageURL=maps.getString("url");
                            // The bitmap is looked up by map id, not by the image URL.
                            mstMap.map= MapImageDownloader.loadBitmap(context, mstMap.mapId);

	                        if(maps.has("height_m")){
	                            mstMap.mapHeight=maps.getDouble("height_m");
	                        }
	                        if (maps.has("width_m")) {
	                            mstMap.mapWidth = maps.getDouble("width_m");
	                        }
	                        if (maps.has("ppm")) {
		                            mstMap.mapScale =  maps.getDouble("ppm");
		                            // Only ppm is clamped to at least 1, while mapScale keeps the
		                            // raw value. For example, a ppm of 0.5 gives mapScale 0.5 and
		                            // ppm 1, and a ppm of 20 gives 20 for both.
		                            mstMap.ppm=Math.max(maps.getDouble("ppm"),1);
		                     }
	                        if(maps.has("origin_x")){
	                            mstMap.originX=maps.getDouble("origin_x");
	                        }
	                        if(maps.has("origin_y")){
	                            mstMap.originY=maps.getDouble("origin_y");
	                        }
	
	                        // opt returns JSONObject.NULL for a JSON null, and that prints as
	                        // "null". The text check therefore skips explicit nulls as well as
	                        // absent keys.
	                        if(maps.has("wayfinding_path") && maps.opt("wayfinding_path")!=null &&!maps.opt("wayfinding_path").toString().equalsIgnoreCase("null")) {
	                            mstMap.wayfindingPath = maps.getJSONObject("wayfinding_path").toString();
	                        }
	
	                        // The site survey path may arrive as a single object or as an array.
	                        // Either way it is stored as the text of an array. A single object is
	                        // wrapped as one string element, so {"a":1} becomes ["{\"a\":1}"].
	                        if(maps.has("sitesurvey_path") && maps.opt("sitesurvey_path")!=null && !maps.opt("sitesurvey_path").toString().equalsIgnoreCase("null")) {
	                            if (maps.optJSONObject("sitesurvey_path") != null) {
	                                JSONArray path = new JSONArray();
	                                path.put(maps.optJSONObject("sitesurvey_path").toString());
	                                mstMap.siteSurveyPath = path.toString();
	                            }
	                            else if (maps.optJSONArray("sitesurvey_path") != null) {
	                                mstMap.siteSurveyPath = maps.optJSONArray("sitesurvey_path").toString();
	                            }
	                        }
	                        if(maps.has("site_id"))
	                        {
	                            mstMap.siteId=maps.getString("site_id");
	                        }
	                        if(maps.has("wayfinding") && maps.opt("wayfinding")!=null && !maps.opt("wayfinding").toString().equalsIgnoreCase("null")){

	                            // The three wayfinding providers are copied independently, and
	                            // each is skipped when its value is absent or a JSON null.
	                            JSONObject wayfinding=maps.getJSONObject("wayfinding");
	                            if(wayfinding!=null && wayfinding.has("micello")&& wayfinding.opt("micello")!=null && !wayfinding.opt("micello").toString().equalsIgnoreCase("null")){
	                                mstMap.micelloValue = wayfinding.getJSONObject("micello").toString();
	                            }
	                            if(wayfinding!=null && wayfinding.has("jibestream")&& wayfinding.opt("jibestream")!=null && !wayfinding.opt("jibestream").toString().equalsIgnoreCase("null")){
	                                mstMap.jibestreamValue = wayfinding.getJSONObject("jibestream").toString();
	
	                            }
	                            if(wayfinding!=null && wayfinding.has("default")){
	                                mstMap.defaultMap = wayfinding.getString("default");
	                            }
	                        }
	                        // This has its own catch so that an unknown locationDotSource value,
	                        // which makes valueOf throw, does not abort the map. The new MSTMap
	                        // then keeps its default source.
	                        try{
		                        if (maps.has("locationDotSource")) {
		                            String val = maps.getString("locationDotSource");
		                            if (val != null)
		                                mstMap.locationDotSource = MSTMap.LocationDotSource.valueOf(val);
		                        }
	                    	} catch (Exception e) {
	                    		if (ERROR)
	                    			MistLog.e(TAG, "Excpetion while parsing locationDotSource with msg: " + e.getMessage());
	                    	}
	                        if(VERBOSE)
	                            MistLog.v(MSTCentralManager.tag,String.format(Locale.US,"Map Name: %s\n Map Type: %s\nImage URL: %s\nHeight: %f\nWidth: %f\nScale: %f",
	                                    mstMap.mapName,mstMap.mapType,mstMap.mapImageURL,mstMap.mapHeight,mstMap.mapWidth,mstMap.mapScale));
	                    }
	
	                    // The map is stored before the listeners are told, so anything they
	                    // trigger already sees the stored map list.
	                    storeSiteMapListToLocalCloud();
	
	                    if(MSTCentralManager.INFO)
	                        MistLog.i(MSTCentralManager.tag, "Received maps info from API");
	
	                    if(mstCentralManagerListener!=null)
	                    {
	                        mstCentralManagerListener.receivedLogMessageForCode("Received maps info from API",
	                                MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
	                        mstCentralManagerListener.receivedVerboseLogMessage("Received maps info from API");
	
	                        if(MSTCentralManager.INFO)
	                            MistLog.i(MSTCentralManager.tag, "onMapUpdated called");
	                        
	                        // Map update comes before relative location. Both calls pass the same
	                        // mstMap instance, along with whatever relativeLocation was last held.
	                        mstCentralManagerListener.onMapUpdated(mstMap,new Date());
	                        mstCentralManagerListener.onRelativeLocationUpdated(relativeLocation, new MSTMap[]{mstMap}, new Date());
	                    }
	                    if(mstCentralManagerIndoorOnlyListener!=null){
	                        mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Received maps info from API",
	                                MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
	                        mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage("Received maps info from API");
	
	                        if(MSTCentralManager.INFO)
	                            MistLog.i(MSTCentralManager.tag, "onMapUpdated called");
	                        
	                        mstCentralManagerIndoorOnlyListener.onMapUpdated(mstMap,new Date());
	                        mstCentralManagerIndoorOnlyListener.onRelativeLocationUpdated(relativeLocation, new MSTMap[]{mstMap}, new Date());
	                        
	                    }
	                    if(MSTCentralManager.DEBUG)
	                        MistLog.d(MSTCentralManager.tag, "Found map with Map Name: "+mstMap.mapName+"\nType: "+mstMap.mapType+
	                                "\nImage URL: "+mstMap.mapImageURL+"\nHeight:"+mstMap.mapHeight+"\nWidth:"+mstMap.mapWidth+"\nScale: "+ mstMap.mapScale);
                    }
                    catch (Exception e)
                    {
                        if(ERROR)
                            MistLog.e(MSTCentralManager.tag, "Caught exception. " +    e.toString());
                        if(ERROR)
                            MistLog.e(MSTCentralManager.tag,"JSON Extraction error in decoding Maps REST Query. " + e.getMessage());
                    }

                    // This runs even when parsing above threw, because it sits outside that try.
                    // Every matching cache entry therefore triggers a virtual beacon query for the
                    // same map id.
                    mistRestApiManager.sendVirtualBeaconsQuery(mapIdFromLEResult);
                }
                else
                {
                    if(MSTCentralManager.DEBUG)
                        MistLog.d(MSTCentralManager.tag, String.format(Locale.US,"Found %s in the map cache instead of %s",maps.getString("id"),mapIdFromLEResult));
                }
            }
            catch (Exception e) {
                if(ERROR)
                    MistLog.e(MSTCentralManager.tag,"Caught exception. " + e.toString());

                if(ERROR)
                    MistLog.e(MSTCentralManager.tag,"JSON Extraction error in getting Map ID from REST Query");
            }
        }
    }

    @Override
    public void onVirtualBeaconQuery(JSONArray virtualBeaconQueryResult) {

        // A null result logs as empty text after the prefix.
        String vbstring = "Received virtual beacons from API:" + (virtualBeaconQueryResult != null ? virtualBeaconQueryResult.toString() : (""));

        if(MSTCentralManager.VERBOSE)
            MistLog.v(MSTCentralManager.tag, vbstring);

        if(mstCentralManagerListener!=null)
        {
            mstCentralManagerListener.receivedLogMessageForCode(
                    "Received virtual beacons from API ",
                    MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);

            mstCentralManagerListener.receivedVerboseLogMessage(vbstring);
        }
        if(mstCentralManagerIndoorOnlyListener!=null){
            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode(
                    "Received virtual beacons from API ",
                    MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);

            mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage(vbstring);
        }

        ArrayList<MSTVirtualBeacon> vblist = new ArrayList<MSTVirtualBeacon>();

        for(int l=0; l<virtualBeaconQueryResult.length();l++){
            // Keep only the virtual beacons placed on the current map
            JSONObject vb = null;

            try{
                vb = virtualBeaconQueryResult.getJSONObject(l);

                if(vb.has("map_id")){
                    // Only beacons on the current map are kept, compared ignoring case. Entries
                    // with no map_id are dropped silently.
                    if(vb.getString("map_id").equalsIgnoreCase(mstMap.mapId)){
                        MSTVirtualBeacon mstVB = new MSTVirtualBeacon();

                        mstVB.vbid = vb.optString("id");
                        mstVB.name = vb.optString("name");
                        mstVB.major = vb.getInt("major");
                        mstVB.map = mstMap;
                        mstVB.minor = vb.getInt("minor");
                        mstVB.power = vb.getString("power");
                        // The uuid text is lowercased before parsing.
                        mstVB.uuid = UUID.fromString(vb.getString("uuid").toLowerCase());
                        mstVB.x = vb.getInt("x");
                        mstVB.y = vb.getInt("y");
                        mstVB.message = vb.getString("message");
                        mstVB.url = vb.getString("url");

                        vblist.add(mstVB);
                    }
                }

            }
            catch (JSONException e1){
                if(ERROR)
                    MistLog.e(MSTCentralManager.tag,"JSON Extraction error in virtual beacon REST Query. " + e1.getMessage());
            }

        }

        // When no beacon matches, an empty array is still sent, so listeners always hear the
        // latest list.
        MSTVirtualBeacon[] mstVirtualBeaconArray = vblist.toArray(new MSTVirtualBeacon[vblist.size()]);

        if(MSTCentralManager.VERBOSE)
            MistLog.v(MSTCentralManager.tag, "onVirtualBeaconListUpdated: mstVirtualBeaconArray = " + Arrays.toString(mstVirtualBeaconArray));
        
        if(mstCentralManagerListener!=null){
            mstCentralManagerListener.onVirtualBeaconListUpdated(mstVirtualBeaconArray, new Date());
        }
        if(mstCentralManagerIndoorOnlyListener!=null){
            mstCentralManagerIndoorOnlyListener.onVirtualBeaconListUpdated(mstVirtualBeaconArray, new Date());
        }
        if(mistVirtualBeaconManager != null){
            mistVirtualBeaconManager.didReceiveVirtualBeaconInformation(mstVirtualBeaconArray); 
        }
    }

    @Override
    public void onRFDiagStartResponse(JSONObject rfDiagStartQueryResult, Enum sType)
    {
        // The response is accepted only when its shape matches the survey type that was asked for:
        // WiFi, BLE or assets.
        if(rfDiagStartQueryResult != null && ((RESTCommon.isRFWifiDiagResponse(rfDiagStartQueryResult) && sType.equals(SurveyType.WIFI)) ||	// If WiFi Recording was asked
        		(RESTCommon.isRFDiagResponse(rfDiagStartQueryResult) && sType.equals(SurveyType.BLE))) ||	// if BLE Recording was Asked
        		(RESTCommon.isRFAssetResponse(rfDiagStartQueryResult) && sType.equals(SurveyType.ASSETS))) { // if Asset
            String rfDiagStartOutput = rfDiagStartQueryResult.toString();

            if(MSTCentralManager.VERBOSE)
                MistLog.v(MSTCentralManager.tag, rfDiagStartOutput);
            
            try{
                // A recording is reported as started only if the response's map id equals the
                // current map id, ignoring case.
                if(rfDiagStartQueryResult.has("map_id") && rfDiagStartQueryResult.getString("map_id").equalsIgnoreCase(mstMap.mapId)){
                    String recording_id = rfDiagStartQueryResult.optString("id");
                    if(recording_id!=null && recording_id.length()>0){
                        if(mstCentralManagerDebugListener!=null){
                            mstCentralManagerDebugListener.onStartRFRecordingResponse(recording_id, true, "");
                            // This only runs when a debug listener is set and a non-empty
                            // recording id came back.
                            LocalCloud.getInstance().initializeDR();
                        }
                    }
                    else{
                        if(mstCentralManagerDebugListener!=null){
                            mstCentralManagerDebugListener.onStartRFRecordingResponse("", false, "Empty Recording ID");
                        }
                    }
                }
                else{
                    if(mstCentralManagerDebugListener!=null){
                        mstCentralManagerDebugListener.onStartRFRecordingResponse("", false, "Map Id from response does not match with map"
                                + "the survey is conducted on.");
                    }

                }
            }
            catch(Exception e){
                if(ERROR)
                    MistLog.e(MSTCentralManager.tag,"Error in RFDiag Start REST Query. " + e.getMessage());
                if(mstCentralManagerDebugListener!=null){
                    mstCentralManagerDebugListener.onStartRFRecordingResponse("", false, "Error Occured in RFRecording Response");
                }
            }
        }
        else{
            if(mstCentralManagerDebugListener!=null){
                // A null response and a response of the wrong shape are reported with different
                // messages. Only the second means the server answered at all.
                if(rfDiagStartQueryResult == null){
                    mstCentralManagerDebugListener.onStartRFRecordingResponse("",false,"Unexpected JSON Response");
                }
                else{
                    mstCentralManagerDebugListener.onStartRFRecordingResponse("",false,"Missing one or more required key in the response.");
                }
            }
        }
    }
}
