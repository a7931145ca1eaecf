package com.dranotia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager implements MistNVWebSocketListener, MistRestApiQueryResponseListener,
        MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistVirtualBeaconListener {

    protected static String tag;
    public static boolean DEBUG;
    public static boolean ERROR; /* enable the error log */
    private static final String TAG;
    private final String sdkName;
    private String sdkVersion;
    private final String mistUUID;
    private String clientName;
    private String topic;
    private volatile AtomicLong seqNum;
    private long totalRequests;
    private long totalResponses;
    private long webSocketCounter;
    private SimpleDateFormat df;
    private Date currentDateTime;
    private int compassOffset;
    private boolean useOffset;
    private boolean dDead;
    private long currentTimeInMilliseconds;
    private double drOffsetHeading;
    private double drClientHeading;

    /* Debug Info */
    private long noBeaconsHeard;
    private long mapChangeCounter; /* Number of times map has changed */
    private double lastX;
    private double lastY;
    private long noInternet;
    private String mapIdFromLEResult;

    private volatile boolean isStartRfRecordingInitiated;
    private static boolean isRecordingCompleted;
    private volatile boolean shouldSendDRInternalsAlways;
    private static volatile boolean isFirstDRInternalData;

    private final Lock lock;
    private LatLng appModifiedLocationLatLong;
    private boolean didAppModifiedLocationXY;
    private double appModifiedLocationX;
    private double appModifiedLocationY;
    Context context;
    private AppMode appMode;
    private double sendDurationInBackgroundInMins;
    private double restDurationInBackgroundInMins;
    private int backgroundSendCounter;
    private MSTMap mstMap;
    private MSTPoint relativeLocation;
    private JSONObject drDotEstimate, leDotEstimate;
    private static String macAddr;
    private static SharedPreferences sharedPref;
    private boolean isWriteDRResultEnabled;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;

    /**
     * Fetches dead-reckoning results from LocalCloud and copies selected keys into the outgoing
     * payload. It also updates the dot estimates, the headings and relativeLocation. With a null
     * response nothing is copied.
     */
    private void calculateDeadReckoningEstimatesAndAppendResults(JSONObject jsonObject) {
        /** get Mist dead reckoning results */
        try {
            /** fetch the dead reckoning estimates from Local Cloud */
            JSONObject respMsgObj = LocalCloud.getInstance().getDrEstimates(jsonObject);
            if (isWriteDRResultEnabled) {
                saveFile("dr_response_recording.txt", respMsgObj);
            }
            Log.i(TAG, respMsgObj != null ? respMsgObj.toString() : "respMsgObj is null");
            // Sequence is copied even when no location estimate is present.
            if (respMsgObj != null && respMsgObj.has("Sequence")) {
                jsonObject.put("Sequence", respMsgObj.getJSONObject("Sequence"));
            }

            // JSONObject.NULL prints as "null", so an explicit JSON null here is skipped like a
            // missing key, and the previous dot, headings and relativeLocation stay as they were.
            if (respMsgObj != null && respMsgObj.has("LocationEstimates") &&
                    respMsgObj.opt("LocationEstimates") != null &&
                    !respMsgObj.opt("LocationEstimates").toString().equalsIgnoreCase("null")) {
                MistLog.i("GoLogApp", "Go response");
                MistLog.i("GoLogApp", respMsgObj.getJSONObject("LocationEstimates").toString());
                if (getEnabledPacketLogging()) {
                    String logEntry = respMsgObj.getJSONObject("LocationEstimates").toString();
                    Utils.saveLogInFile("packet_timestamp.txt",
                            Utils.getDateString() + "\t" + "DR Response " + logEntry,
                            "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
                }
                jsonObject.put("LocationEstimates", respMsgObj.getJSONObject("LocationEstimates"));
                // Each getJSONObject below throws when its key is absent, and the single catch at
                // the end then skips everything after it, including DRVersion, DrParams, LocEst
                // and DRInternals.
                drDotEstimate = respMsgObj.getJSONObject("LocationEstimates").getJSONObject("Client");
                leDotEstimate = respMsgObj.getJSONObject("LocationEstimates").getJSONObject("Backend");
                // optDouble yields NaN when Heading is absent, and that NaN is kept as the
                // heading.
                drClientHeading = drDotEstimate.getJSONObject("Snapped").optDouble("Heading");
                drOffsetHeading = respMsgObj.getJSONObject("LocationEstimates").getJSONObject("Offset").getJSONObject("Raw").optDouble("Heading");
                boolean isThereMotion = LocalCloud.getInstance().detectMotion();
                // Without a map, relativeLocation keeps its previous value, and only its motion
                // flag is refreshed below.
                if (mstMap != null) {
                    switch (mstMap.locationDotSource) {
                        case DRRaw:
                            // DR sources pass true and LE sources pass false.
                            relativeLocation = getMstPointFromDRJson(drDotEstimate.optJSONObject("Raw"), true);
                            break;
                        case LERaw:
                            relativeLocation = getMstPointFromDRJson(leDotEstimate.optJSONObject("Raw"), false);
                            break;
                        case LESnapped:
                            relativeLocation = getMstPointFromDRJson(leDotEstimate.optJSONObject("Snapped"), false);
                            break;
                        // Any source not listed, including DR snapped, falls back to the DR
                        // snapped estimate.
                        default:
                            relativeLocation = getMstPointFromDRJson(drDotEstimate.optJSONObject("Snapped"), true);
                            break;
                    }
                }
                if (relativeLocation != null) {
                    relativeLocation.setHasMotion(isThereMotion);
                }
            }

            if (respMsgObj != null && respMsgObj.has("DRVersion")) {
                jsonObject.put("DRVersion", respMsgObj.getString("DRVersion"));
            }
            if (respMsgObj != null && respMsgObj.has("DrParams")) {
                jsonObject.put("DrParams", respMsgObj.getJSONObject("DrParams"));
            }
            if (respMsgObj != null && respMsgObj.has("LocEst")) {
                jsonObject.put("LocEst", respMsgObj.getJSONArray("LocEst"));
            }
            if (respMsgObj != null && respMsgObj.has("DRInternals")) {
                // getString throws when Hash, State or StateLite is missing. An empty value is
                // sent as the literal "Empty".
                String hashValue = TextUtils.isEmpty(respMsgObj.getJSONObject("DRInternals").getString("Hash"))
                        ? "Empty"
                        : respMsgObj.getJSONObject("DRInternals").getString("Hash");
                String stateValue = TextUtils.isEmpty((respMsgObj.getJSONObject("DRInternals").getString("State")))
                        ? "Empty"
                        : respMsgObj.getJSONObject("DRInternals").getString("State");

                String stateLiteValue = TextUtils.isEmpty((respMsgObj.getJSONObject("DRInternals").getString("StateLite")))
                        ? "Empty"
                        : respMsgObj.getJSONObject("DRInternals").getString("StateLite");

                JSONObject internalValue = new JSONObject();
                // Branch order matters: the first packet after recording starts takes precedence
                // over the completion signal. Only that first packet carries the full State; later
                // packets carry StateLite.
                if (isFirstDRInternalData && isStartRfRecordingInitiated) {
                    // first dr internal data will contains state value and hash value
                    isFirstDRInternalData = false;
                    try {
                        internalValue.put("Hash", hashValue);
                        internalValue.put("State", stateValue);
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                    jsonObject.put("DRInternals", internalValue);

                } else if (isRecordingCompleted) {
                    // recording has completed, indicate the server
                    isRecordingCompleted = false;

                    try {
                        internalValue.put("Hash", hashValue);
                        internalValue.put("State", stateLiteValue);
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                    jsonObject.put("DRInternals", internalValue);

                } else if (isStartRfRecordingInitiated) {
                    // recording is in progress
                    try {
                        internalValue.put("Hash", hashValue);
                        internalValue.put("State", stateLiteValue);
                    } catch (JSONException e) {
                        Log.e(TAG, e.toString());
                    }
                    jsonObject.put("DRInternals", internalValue);
                    Log.d(TAG, jsonObject.getString("DRInternals"));
                }

                // This runs after the branches above and writes into the same internalValue. If
                // the completion branch ran in this call, its StateLite is replaced here by the
                // full State.
                if (shouldSendDRInternalsAlways && !isStartRfRecordingInitiated) {
                    if (respMsgObj != null && respMsgObj.has("DRInternals")) {
                        try {
                            internalValue.put("Hash", hashValue);
                            internalValue.put("State", stateValue);
                        } catch (JSONException e) {
                            Log.e(TAG, e.toString());
                        }
                    }
                    jsonObject.put("DRInternals", internalValue);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            MistLog.e(TAG, "Exception in calculateDeadReckoningEstimatesAndAppendResults" + e.getMessage());
        }

        MistLog.v(tag, "called local cloud dr estimate function");

    }

    private void saveFile(final String fileName, final JSONObject jsonObject) {
        String filePath = "";
        try {
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mist/");
            if (!folder.exists()) {
                folder.mkdirs();
                // If the lookup above throws, filePath stays "", and the file name is then
                // resolved against the root separator.
                filePath = folder.getAbsolutePath();
            } else if (folder.exists()) {
                filePath = folder.getAbsolutePath();
            }
        } catch (Exception e) {
            Log.e(TAG, "error while creating folder");
            e.printStackTrace();
        }

        BufferedWriter bufferedWriter = null;
        FileWriter fileWriter = null;
        try {
            File file = new File(filePath + File.separator + fileName);
            if (!file.exists()) {
                file.createNewFile();
            }

            // Opened in append mode, so each call adds one JSON line to the file.
            fileWriter = new FileWriter(file.getAbsoluteFile(), true);
            bufferedWriter = new BufferedWriter(fileWriter);
            bufferedWriter.write(jsonObject.toString());
            bufferedWriter.write("\n");
            bufferedWriter.close();
        } catch (Exception e) {
            Log.e(TAG, "file not found");
            e.printStackTrace();
        } finally {
            if (bufferedWriter != null) {
                try {
                    bufferedWriter.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException while saving file");
                    e.printStackTrace();
                }
            }
            if (fileWriter != null) {
                try {
                    fileWriter.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException while saving file");
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * adds either "ModifiedEstimateLatLong_App" or "ModifiedEstimate_App" to the payload
     *
     * @param jsonMsgObj json object to be modified
     */
    private void getAppModifiedLocationToSend(JSONObject jsonMsgObj) throws JSONException {
        // Reading and resetting happen under the same lock, so each app-set location is sent in
        // only one payload.
        lock.lock();

        try {
            // The LatLong value wins over an X/Y value pending at the same time; the X/Y one stays
            // pending for the next call.
            if (appModifiedLocationLatLong != null) {
                JSONObject location = new JSONObject();
                location.put("Lat", appModifiedLocationLatLong.latitude);
                location.put("Long", appModifiedLocationLatLong.longitude);
                jsonMsgObj.put("ModifiedEstimateLatLong_App", location);
                // reset the value to null
                appModifiedLocationLatLong = null;
            } else if (didAppModifiedLocationXY) {
                JSONObject location = new JSONObject();
                location.put("X", appModifiedLocationX);
                location.put("Y", appModifiedLocationY);
                jsonMsgObj.put("ModifiedEstimate_App", location);
                didAppModifiedLocationXY = false;
            } else {
                // With nothing pending, every payload still carries ModifiedEstimate_App with X
                // and Y set to -1.
                appModifiedLocationX = -1;
                appModifiedLocationY = -1;
                JSONObject location = new JSONObject();
                location.put("X", appModifiedLocationX);
                location.put("Y", appModifiedLocationY);
                jsonMsgObj.put("ModifiedEstimate_App", location);
                didAppModifiedLocationXY = false;
            }
        } finally {
            lock.unlock();
        }

    }

    private void onlyTopBeams(JSONArray jsonBeamArray) {
        final int MAX_BEAMS = 100;
        // The array keeps its first MAX_BEAMS entries and drops from the end. For example, 130
        // beams lose the last 30. At exactly 100 the lock is taken but nothing is removed.
        if (jsonBeamArray.length() >= MAX_BEAMS) {
            try {
                lock.lock();
                while (jsonBeamArray.length() > MAX_BEAMS) {
                    if (DEBUG) {
                        MistLog.d(tag, String.format(Locale.US, "Dropping %s since beam limit reached", jsonBeamArray.get(jsonBeamArray.length() - 1)));
                    }
                    jsonBeamArray.remove(jsonBeamArray.length() - 1);
                }
            } catch (JSONException e) {
                if (ERROR) {
                    MistLog.e(tag, String.format(Locale.US, "JSONException %s in onlyTopBeacons", e.getMessage()));
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Unlike the Debug block in basicInformation, this one also carries NoInternet, Connection and
     * Battery. With a null main object, the block is built and then discarded.
     */
    private void checkIfDebugInfoToSend(JSONObject jsonObjectMain) throws JSONException {

        JSONObject jsonObjectDebug = new JSONObject();
        jsonObjectDebug.put("NoBeacon", noBeaconsHeard);
        jsonObjectDebug.put("MapChange", mapChangeCounter);
        jsonObjectDebug.put("LastX", lastX);
        jsonObjectDebug.put("LastY", lastY);
        jsonObjectDebug.put("NoInternet", noInternet);

        if (mapIdFromLEResult != null && mapIdFromLEResult.length() > 0) {
            jsonObjectDebug.put("MapID", mapIdFromLEResult);
        } else {
            // MapID is always present, with "" standing for no map from the last LE result.
            jsonObjectDebug.put("MapID", "");
        }
        jsonObjectDebug.put("Connection", MistInfoCollector.getConnectionType(context));
        jsonObjectDebug.put("Battery", MistInfoCollector.getBatteryLevel(context));

        if (jsonObjectMain != null) {
            jsonObjectMain.put("Debug", jsonObjectDebug);
        }
    }

    /**
     * On a failure partway through, the object filled so far is returned, not null.
     */
    private JSONObject basicDeviceInfo() {
        JSONObject infoObject = null;
        try {
            infoObject = new JSONObject();
            infoObject.put("UniqueID", mistUUID);
            // The default is written back to the field, so later calls report "Anonymous" as well.
            if (clientName == null) {
                clientName = "Anonymous";
            }
            infoObject.put("Name", clientName);
            infoObject.put("Model", MistInfoCollector.getModelInfo());
            infoObject.put("OS", MistInfoCollector.getOSInfo());
            infoObject.put("Version", MistInfoCollector.getVersion());
            if (MSTCentralManager.macAddr == null || MSTCentralManager.macAddr.equals("")) {
                fetchMacAddress();
            }
            // MAC always comes from the stored preference. A value that fetchMacAddress gets from
            // the device lookup only reaches the static macAddr, so this can still be "".
            infoObject.put("MAC", sharedPref.getString("client_mac", ""));
        } catch (JSONException e) {
            if (ERROR) {
                MistLog.e(tag, "JSONException getting basic device information");
            }
        } catch (Exception e) {
            MistLog.e(tag, "Exception in basicDeviceInfo() : " + e.getMessage());
        }

        return infoObject;
    }

    private void fetchMacAddress() {
        // The stored preference is tried first; the device lookup runs only when it is empty.
        macAddr = sharedPref.getString("client_mac", "");
        if (TextUtils.isEmpty(macAddr)) {
            // or retrieve the MAC Address again
            macAddr = MistDeviceInfoManager.getClientMAC(context);
        }
    }

    protected static String getMacAddress() {
        return macAddr;
    }

    /**
     * Returns a new object. It differs from the two-argument overload in its TestID suffix and in
     * leaving out InfoFromClientPresent, SiteID, OrgId and MapId.
     */
    private JSONObject basicInformation(JSONObject infoObject) throws JSONException {

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("Topic", topic);
        jsonObject.put("HashKey", mistUUID);
        String date = df.format(currentDateTime);
        jsonObject.put("Date", date);
        jsonObject.put("TimeMs", currentTimeInMilliseconds);
        jsonObject.put("MistID", mistUUID);

        jsonObject.put("TestID", sdkName.concat("-beacon-restart-fix-mark-v2"));

        jsonObject.put("SDKVersion", sdkVersion);
        jsonObject.put("App", getAppName());
        jsonObject.put("AppVersion", getAppVersion());
        // AtomicLong is a Number, so it is written as its numeric count when the JSON is
        // serialized.
        jsonObject.put("SeqNum", seqNum);
        jsonObject.put("WebsocketNum", webSocketCounter);
        jsonObject.put("TotalReqs", totalRequests);
        jsonObject.put("TotalRsps", totalResponses);
        // The delta counts requests still waiting for a response. For example, 120 requests and
        // 117 responses give 3.
        System.out.println("Socket: TotalReqs: " + totalRequests + " TotalRsps: " + totalResponses
                + " \u2206: " + (totalRequests - totalResponses));
        if (mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onLocationPacketStatsUpdated(totalRequests, totalResponses, date);
        }

        jsonObject.put("CompassOffset", compassOffset);
        jsonObject.put("UseOffset", useOffset);
        jsonObject.put("DDead", dDead);

        /** Add debug information */
        JSONObject jsonObjectDebug = new JSONObject();
        jsonObjectDebug.put("NoBeacon", noBeaconsHeard);
        jsonObjectDebug.put("MapChange", mapChangeCounter);
        jsonObjectDebug.put("LastX", lastX);
        jsonObjectDebug.put("LastY", lastY);

        if (mapIdFromLEResult != null && mapIdFromLEResult.length() > 0) {
            jsonObjectDebug.put("MapID", mapIdFromLEResult);
        } else {
            jsonObjectDebug.put("MapID", "");
        }
        jsonObject.put("Debug", jsonObjectDebug);
        jsonObject.put("Device", infoObject);

        return jsonObject;
    }

    /**
     * Fills the caller's object in place. mstMap must be non-null here, because SiteID and MapId
     * are read from it directly.
     */
    private void basicInformation(JSONObject jsonObject, JSONObject infoObject) throws JSONException {
        jsonObject.put("Topic", topic);
        jsonObject.put("HashKey", mistUUID);
        String date = df.format(currentDateTime);
        jsonObject.put("Date", date);
        jsonObject.put("TimeMs", currentTimeInMilliseconds);
        jsonObject.put("MistID", mistUUID);
        jsonObject.put("TestID", sdkName.concat("-production"));

        jsonObject.put("SDKVersion", sdkVersion);
        jsonObject.put("App", getAppName());
        jsonObject.put("AppVersion", getAppVersion());
        jsonObject.put("SeqNum", seqNum);
        jsonObject.put("WebsocketNum", webSocketCounter);
        jsonObject.put("TotalReqs", totalRequests);
        jsonObject.put("TotalRsps", totalResponses);
        System.out.println("Socket: TotalReqs: " + totalRequests + " TotalRsps: " + totalResponses
                + " \u2206: " + (totalRequests - totalResponses));
        if (mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onLocationPacketStatsUpdated(totalRequests, totalResponses, date);
        }

        jsonObject.put("CompassOffset", compassOffset);
        jsonObject.put("UseOffset", useOffset);
        jsonObject.put("DDead", dDead);
        jsonObject.put("InfoFromClientPresent", true);
        jsonObject.put("SiteID", mstMap.getSiteId());

        jsonObject.put("OrgId", getOrgId());
        jsonObject.put("MapId", mstMap.getMapId());

        /** Add debug information */
        JSONObject jsonObjectDebug = new JSONObject();
        jsonObjectDebug.put("NoBeacon", noBeaconsHeard);
        jsonObjectDebug.put("MapChange", mapChangeCounter);
        jsonObjectDebug.put("LastX", lastX);
        jsonObjectDebug.put("LastY", lastY);

        if (mapIdFromLEResult != null && mapIdFromLEResult.length() > 0) {
            jsonObjectDebug.put("MapID", mapIdFromLEResult);
        } else {
            jsonObjectDebug.put("MapID", "");
        }
        jsonObject.put("Debug", jsonObjectDebug);
        jsonObject.put("Device", infoObject);
    }

    private void backgroundInformation(JSONObject jsonObject) throws JSONException {
        if (appMode == AppMode.BACKGROUND) {

            JSONObject obj = new JSONObject();
            // Remaining sends are the send window in minutes times 60, minus the sends so far. For
            // example, 5 minutes and 42 sends give 258.0, stored as a double.
            obj.put("RemSendCount",
                    (sendDurationInBackgroundInMins * 60) - backgroundSendCounter);
            obj.put("RestInfo", "");
            obj.put("SendIntMins", sendDurationInBackgroundInMins);
            obj.put("RestIntMins", restDurationInBackgroundInMins);

            jsonObject.put("Background", obj);
        } else {
            // Resetting the counter while not in background means the next background phase starts
            // from the full count.
            if (backgroundSendCounter > 0) {
                backgroundSendCounter = 0;
            }
        }
    }
}
