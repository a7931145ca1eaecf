package com.dranotia.android;
import android.content.Context;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager implements MistNVWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistVirtualBeaconListener {
    private static final String TAG;
    private static String macAddr;
    protected static String tag;
    private boolean didSpotVbeacon;
    private Date vbeaconSpotDate;
    public static boolean ERROR;
    public static boolean WARN;
    public static boolean INFO;
    public static boolean DEBUG;
    private Date currentDateTime;
    private AppMode appMode;
    private BackgroundState backgroundState;
    private JSONArray updatedLinearAcceleration;
    private JSONArray updatedMagneticHeading;
    private JSONArray updatedGravity;
    private JSONArray updatedRawAcceleration;
    private JSONArray updatedMagneticField;
    private String collectionStatus;
    private String walkComment;
    private String dateMarkerVisited;
    private MistBeaconManager mistBeaconManager;
    private MistSensorManager mistSensorManager;
    private MistNVWebSocketManager webSocketManagerProducer;
    private MistRestApiManager mistRestApiManager;
    private MistLocationManager mistLocationManager;
    private int startX;
    private int startY;
    private int endX;
    private int endY;
    private int staticX;
    private int staticY;
    private int walkSecondsCounter;
    private JSONArray mapCache;
    private MSTMap mstMap;
    private double sendDurationInBackgroundInMins;
    private String assetsTopic;
    private long noInternet;
    private int requestCounter;
    private long totalRequests;
    private long webSocketCounter;
    private long sendStart;
    private long restStart;
    private String wifiTopic;
    private boolean dwellingState;
    private long unansweredRequests;
    private boolean isDataCollectionOn;
    private Date commentTime;
    private String comment;
    private boolean isCommentingModeOn;
    private int commentCounter;
    private long timedOutRequests;
    private LatLng commentedLocation;
    private long responseLatency;
    private String timeStamp;
    private long responseSeqNum;
    private long responseWebsocketCounter;
    private long mapChangeCounter;
    private double backendLatency;
    private boolean SDP;
    private boolean EDP;
    private String StartDwell;
    private String EndDwell;
    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private String[] siteIdArray;
    private boolean isFirstTime;
    private int backgroundSendCounter;
    private JSONObject messageObject;
    private int sentCount;
    private int numMessageSentWithNoResponseCounter;
    Context context;
    /**
     * Starts true, so nothing is sent over the socket until it is cleared.
     */
    private volatile boolean queueOnly = true;
    private volatile AtomicLong seqNum;
    private boolean shouldSendLocationResponseAlways;
    private String mapIdFromLEResult;
    private String rfRecordingId;
    private String waypointName;
    private boolean isStoreSiteMapListToLocalCloudCalled;
    private boolean didGetBeacons;
    private boolean shouldSwitchToOSLocation;
    private boolean shouldStopAndDisconnect;

    // For handling the map request
    private volatile boolean isMapRequested;
    private boolean shouldUpdateAppAboutHeadingAccuracy;
    private boolean isSending;
    /**
     * Guards the swap of the pending message and of the sensor arrays.
     */
    private final Lock lock;
    private static boolean isRecordingCompleted;
    Enum currentSurveyType;

    /**
     * WIFI and ASSETS change the packet's topic and key. NONE and BLE are sent as built.
     */
    public enum SurveyType {
        NONE,
        BLE,
        WIFI,
        ASSETS
    }

    /**
     * Takes the pending message, sends it over the web socket when allowed and then
     * reports the metrics and logs.
     *
     * @param isSendingLosFolsPacket whether the pending packet is to be sent
     * @param macAddressJson         device information attached to the packet
     */
    private void sendInformation(boolean isSendingLosFolsPacket, JSONObject
            macAddressJson) {

        JSONObject temporaryJSON = new JSONObject();
        // Get the Message Object.

        try {
            // Use synchronized so that multiple threads don't access this.
            synchronized (lock) {
                // Take the pending message and leave a fresh object in its place under the lock,
                // so producers keep adding to the new object while this one is sent.
                temporaryJSON = messageObject;
                messageObject = new JSONObject();
            }

        } catch (ConcurrentModificationException ex) {
            if (ERROR)
                MistLog.e(tag, "ConcurrentModificationException");
            temporaryJSON = null;
            isSendingLosFolsPacket = false;
        }
        // Cleared whether or not the packet is sent.
        isSending = false;

        if (isSendingLosFolsPacket) {

            try {
                if (isFirstTime) {
                    if (didGetBeacons) {
                        if (INFO)
                            MistLog.i("Mist Info", "Got the beacons");
                    } else {
                        if (INFO)
                            MistLog.i("Mist Info", "Waiting for beacons");
                    }
                }

                if (INFO)
                    MistLog.i(tag, "Begin sending JSON. Waiting for LE results");
                if (mstCentralManagerListener != null) {
                    mstCentralManagerListener.receivedLogMessageForCode("Begin sending JSON. Waiting for LE results", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
                    mstCentralManagerListener.
                            receivedVerboseLogMessage("Begin sending JSON. Waiting for LE results");
                }

                if (mstCentralManagerIndoorOnlyListener != null) {
                    mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Begin sending JSON. Waiting for LE results", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
                    mstCentralManagerIndoorOnlyListener.
                            receivedVerboseLogMessage("Begin sending JSON. Waiting for LE results");
                }

                // Send in the foreground, or while the background sending window is still open
                if (appMode == AppMode.FOREGROUND || (backgroundState == BackgroundState.Sending
                        && backgroundSendCounter < sendDurationInBackgroundInMins * 60)) {
                    if (appMode == AppMode.BACKGROUND) {
                        // Increment the background send counter
                        backgroundSendCounter++;

                        if (backgroundSendCounter == 1) {
                            // Note the current time
                            sendStart = System.currentTimeMillis();
                        }
                    }

                    if (temporaryJSON != null) {
                        // While queueOnly is set, nothing is sent and the request counters stay
                        // put, but the sequence number below still advances and noInternet is
                        // still reset.
                        if (!queueOnly) {
                            // Increment the total requests;
                            totalRequests++;
                            // Date at which the message was created
                            String dateInfo = temporaryJSON
                                    .optString("Date");
                            // Get the current date time and update the message
                            String date = Utils.getDateString();
                            temporaryJSON.put("DateSent",
                                    date);

                            context.getSharedPreferences("mist", Context.MODE_PRIVATE);

                            try {
                                // Any failure in this block, including a null survey type or
                                // device object, is only logged. The counters below still advance
                                // as if the packet had gone out.
                                if (currentSurveyType.equals(SurveyType.WIFI)) {
                                    // WIFI and ASSETS packets are keyed on the device MAC, drop
                                    // the beacon list and carry the device info under its own
                                    // topic.
                                    macAddressJson.put("UniqueID", macAddr);
                                    temporaryJSON.put("Topic", wifiTopic);
                                    temporaryJSON.put("HashKey", macAddr);
                                    temporaryJSON.remove("Beacon");
                                    temporaryJSON.put("Device", macAddressJson);
                                    temporaryJSON.put("DateSent",
                                            date);
                                    // The packet carries the current sequence number; it is
                                    // incremented only after the send.
                                    webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(temporaryJSON),
                                            seqNum.get(), webSocketCounter, dateInfo);

                                } else if (currentSurveyType.equals(SurveyType.ASSETS)) {
                                    macAddressJson.put("UniqueID", macAddr);
                                    temporaryJSON.put("Topic", assetsTopic);
                                    temporaryJSON.put("HashKey", macAddr);
                                    temporaryJSON.remove("Beacon");
                                    temporaryJSON.put("Device", macAddressJson);
                                    temporaryJSON.put("DateSent",
                                            date);
                                    webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(temporaryJSON),
                                            seqNum.get(), webSocketCounter, dateInfo);
                                } else {
                                    webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(temporaryJSON),
                                            seqNum.get(), webSocketCounter, dateInfo);
                                }
                            } catch (Exception exception) {
                                Log.e(TAG, "Exception in sendInformation : " + exception.getMessage());
                            }

                            numMessageSentWithNoResponseCounter++;

                            requestCounter++;
                        }
                    }

                    // Reset whenever sending is allowed, even if nothing was queued or queueOnly
                    // is set.
                    noInternet = 0;
                } else if (backgroundState == BackgroundState.Sending
                        && backgroundSendCounter >= sendDurationInBackgroundInMins * 60) {
                    // The background sending window is over, start resting
                    backgroundState = BackgroundState.Resting;
                    restStart = System.currentTimeMillis();
                    // The manager is only flagged here; the stop and disconnect happen elsewhere.
                    shouldStopAndDisconnect = true;
                }

                // Now check if corrective action needs to be taken due to no
                // connection
                checkIfCorrectiveActionNeedsToBeTaken();

                // increment the sequence number
                seqNum.incrementAndGet();
                if (DEBUG) {
                    // The packet prints as "null" when it was dropped.
                    MistLog.d(tag, String.format(Locale.US, "Sending packet %s with seq number %d and websocket counter %d", temporaryJSON != null ? temporaryJSON.toString() : null, seqNum.get(), webSocketCounter));
                }
                sentCount++;
                String date = new Date().toString();
                // One date string is shared by metrics and logs for this packet.
                sendMetrics(macAddressJson, date);

                sendLogs(macAddressJson, date);
            } catch (ConcurrentModificationException ex) {
                if (WARN)
                    MistLog.w(tag, String.format(Locale.US, "Dropping the packet with seq number %d and websocket counter %d", seqNum.get(), webSocketCounter));
                sentCount = 0;
                if (shouldSendLocationResponseAlways && shouldSwitchToOSLocation) {
                    Location location1 = mistLocationManager.getCurrentLocation();
                    Date date = new Date();
                    if (location1 != null) {
                        if (INFO)
                            MistLog.i(tag, "onLocationUpdated: lat = " + location1.getLatitude() + ", lng = " + location1.getLongitude());
                        if (mstCentralManagerListener != null) {
                            mstCentralManagerListener.onLocationUpdated(new LatLng(location1.getLatitude(), location1.getLongitude()), null, SourceType.OS, date);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            if (WARN)
                MistLog.w(tag, String.format(Locale.US, "Dropping packet with seq num %d and websocket num %d", seqNum.get(), webSocketCounter));
            sentCount = 0;
        }
    }

    /**
     * Looks up the map of the beacons currently seen and switches to it when it differs
     * from the current one, requesting the maps first if they are not cached.
     */
    private void changeMapIfRequired() {

        JSONArray json = null;

        try {


            // If the beacon manager is not null
            if (mistBeaconManager != null) {

                // Check if there are any beacons in the beacon manager then
                // enter otherwise leave.
                json = mistBeaconManager.getBeaconInformation();

                if (json != null && json.length() > 0) {
                    JSONObject temp = new JSONObject();
                    temp.put("Beacon", json);
                    MistLog.w(tag, "H% : temp beacon is : " + json.toString());
                    // Wrap the beacons under the same "Beacon" key the packets carry.
                    String mapId = LocalCloud.getInstance().getMapId(temp);

                    if (mapId == null || mapId.trim().length() == 0) {
                        // do nothing
                    } else if (mstMap != null && mapId.equals(this.mapIdFromLEResult) && mstMap.mapId.equals(mapId)) {
                        // do nothing, if it is same as the recently parsed map id.
                    } else {
                        // If the map cache is null, then get the data from REST API
                        if (mapCache == null && siteIdArray != null) {

                            // The volatile flag keeps repeated calls from firing more maps queries
                            // while one is pending. The map id is not stored, so the next call
                            // looks it up again.
                            if (!isMapRequested) {
                                isMapRequested = true;
                                mistRestApiManager.sendMapsQuery(siteIdArray);
                            }
                        } else {

                            // Remember the new map id and read its details from the map cache
                            this.mapIdFromLEResult = mapId;
                            getMapDetailsFromCache();
                            // Update the map change counter.
                            mapChangeCounter++;
                        }

                    }
                }
            }
        } catch (Exception ex) {
            // Any failure leaves the current map in place.
            MistLog.e(tag, ex.getMessage());
        }
    }

    /**
     * Stores the maps of the current site in the local cloud, only once.
     */
    private void storeSiteMapListToLocalCloud() {
        try {
            JSONArray siteMapCache = getListOfAllMapsBelongsToSameSite(mstMap.getSiteId());
            // The flag is set only after a non-null list, so a null map or site id lets a later
            // call retry. An empty list still counts as stored.
            if (siteMapCache != null && !isStoreSiteMapListToLocalCloudCalled) {
                isStoreSiteMapListToLocalCloudCalled = true;
                LocalCloud.getInstance().storeMapInfo(siteMapCache);
            }
        } catch (Exception exception) {
            MistLog.e(TAG, exception.getMessage());
        }

    }

    /**
     * Collects the cached maps that belong to the given site.
     *
     * @param siteId siteId
     * @return the maps of the site, or null when no site id is given
     * @throws JSONException
     */
    private JSONArray getListOfAllMapsBelongsToSameSite(String siteId) throws JSONException {
        JSONArray result = new JSONArray();
        // A missing site id gives null, which differs from an empty array for "no maps matched".
        if (siteId == null || "".equals(siteId)) {
            return null;
        }
        // mapCache must be non-null here. Maps without a site_id are skipped.
        for (int i = 0; i < mapCache.length(); i++) {
            JSONObject curMap = mapCache.getJSONObject(i);
            if (curMap.has("site_id")) {
                if (curMap.getString("site_id").equals(siteId)) {
                    result.put(curMap);
                }
            }
        }
        return result;
    }

    /**
     * Adds the marker, vbeacon and comment test data to the packet when applicable.
     *
     * @param json json
     */
    private void getTestDataToSendIfApplicable(JSONObject json) {
        try {
            JSONObject marker = null, notes = null;

            // A null status throws and lands in the catch below, so no marker, vbeacon or notes go
            // out for this packet.
            if (collectionStatus.equals("start")) {
                marker = getMarkerJSONObject();
            }

            if (collectionStatus.equals("accuracy")) {
                marker = getMarkerJSONObject();
            }

            if (collectionStatus.equals("stop")) {
                marker = getMarkerJSONObject();
                // Now that the marker values are sent to the backend, set the collection status to none
                collectionStatus = "none";
            }

            if (isDataCollectionOn) {
                if (walkComment != null && marker != null) {
                    marker.put("Comment",
                            walkComment.replace("\n", ""));
                }

            }

            // The marker is built even when json is null, and its one-shot dwell fields are
            // already reset by then.
            if (marker != null && json != null) {
                json.put("Marker", marker);
            }

            if (didSpotVbeacon && json != null) {
                String vbeaconString = "Spotted a vbeacon at "
                        + vbeaconSpotDate.toString();
                json.put("Vbeacon", vbeaconString);
                didSpotVbeacon = false;
                vbeaconSpotDate = null;
            }

            if (isCommentingModeOn && json != null) {

                // Append the comment to 5 packets, then turn commenting mode off.
                if (commentCounter < 5) {
                    notes = new JSONObject();
                    // A null comment time or location throws before the counter advances, so the
                    // mode stays on.
                    notes.put("Date", commentTime.toString());
                    notes.put("Location", commentedLocation.latitude + ", "
                            + commentedLocation.longitude);
                    notes.put("Comment", comment);
                    json.put("Notes", notes);

                    commentCounter++;
                } else {
                    commentCounter = 0;
                    isCommentingModeOn = false;
                }

            }

        } catch (JSONException | NullPointerException e) {
            if (ERROR)
                MistLog.e("MistError", "Error in marker");
        }

    }

    /**
     * Builds the marker object describing the current data collection.
     *
     * @return the marker object
     * @throws JSONException
     */
    private JSONObject getMarkerJSONObject() throws JSONException {
        JSONObject main = new JSONObject();

        // The callers use start, accuracy and stop; only stop reads as completed.
        if (collectionStatus.equals("stop") || collectionStatus.equals("none")) {
            main.put("Collection", "collection is completed");
        } else {
            main.put("Collection", "collection is in progress");
        }
        if (DEBUG)
            MistLog.d(tag, "Collection is in progress");

        main.put("Date", dateMarkerVisited);

        JSONObject first = new JSONObject();
        first.put("X", startX);
        first.put("Y", startY);
        main.put("Actual", first);

        JSONObject second = new JSONObject();
        second.put("X", endX);
        second.put("Y", endY);
        main.put("Dest", second);

        JSONObject staticObject = new JSONObject();
        staticObject.put("X", staticX);
        staticObject.put("Y", staticY);
        main.put("Current", staticObject);

        main.put("StaticX", staticX);
        main.put("StaticY", staticY);
        main.put("dwell", dwellingState);
        main.put("timestamp", timeStamp);
        main.put("StartDwell",
                this.StartDwell);
        main.put("SDP", this.SDP);
        main.put("EndDwell", this.EndDwell);
        main.put("EDP", this.EDP);
        // Reset the SDP and EDP and start and end dwell indicators to default values
        this.SDP = false;
        this.StartDwell = "";
        this.EDP = false;
        this.EndDwell = "";

        // An end point of -1 on either axis means no destination, so Motion is 0. A walk restarts
        // the seconds counter.
        if (endX != -1 && endY != -1) {
            main.put("Motion", 1);
            walkSecondsCounter = 0;
        } else {
            main.put("Motion", 0);
        }

        if (!TextUtils.isEmpty(rfRecordingId)) {
            main.put("RecordingId", rfRecordingId);
            main.put("WaypointName", waypointName);
            // The "accuracy" status adds the recording id and waypoint but no RecordingStatus.
            if (collectionStatus.equalsIgnoreCase("start")) {
                main.put("RecordingStatus", "IN_PROGRESS");
            } else if (collectionStatus.equalsIgnoreCase("stop")) {
                main.put("RecordingStatus", "COMPLETED");
                // Static, so the value is shared by every instance.
                isRecordingCompleted = true;
            }
        }

        return main;
    }

    /**
     * Adds the map origin in meters to the packet.
     *
     * @param json json
     * @throws JSONException
     */
    private void getMapDataToSend(JSONObject json) throws JSONException {
        // Now include the Origin X and Origin Y in meters
        if (mstMap != null && mstMap.ppm > 0.0 && json != null) {

            // Round to three decimals
            double originInMetersX = mstMap.originX / mstMap.ppm;
            // E.g. originX 500 px at 37 ppm gives 13.5135… m; times 1000 rounds to 13514, then
            // 13.514 m.
            originInMetersX = Math.round(originInMetersX * Math.pow(10, 3)) / Math.pow(10, 3);
            // Put the origin X in meters
            json.put("originX", originInMetersX);

            // Round to three decimals
            double originInMetersY = mstMap.originY / mstMap.ppm;
            originInMetersY = Math.round(originInMetersY * Math.pow(10, 3)) / Math.pow(10, 3);
            // Put the origin Y in meters
            json.put("originY", originInMetersY);

        }
    }

    /**
     * Adds the pending latency and request statistics to the packet and resets them.
     *
     * @param json json
     * @throws JSONException
     */
    private void getLatencyDataToSend(JSONObject json) throws JSONException {
        System.out.println("Socket: RTT: " + responseLatency + " CloudRTT: " + backendLatency);
        // -1 means "nothing new". Each value goes into one packet and is then reset. A value of 0
        // is still sent. With a null packet the values are kept for a later one.
        if (responseLatency > -1 && json != null) {
            json.put("Latency", responseLatency);
            responseLatency = -1;
        }

        if (backendLatency > -1 && json != null) {
            json.put("CloudLatency", backendLatency);
            backendLatency = -1;
        }

        if (responseSeqNum > -1 && json != null) {
            json.put("RspSeqNum", responseSeqNum);
            responseSeqNum = -1;
        }

        if (responseWebsocketCounter > -1 && json != null) {
            json.put("RspWSNum",
                    responseWebsocketCounter);
            responseWebsocketCounter = -1;
        }

        if (unansweredRequests > -1 && json != null) {
            json.put("OutstReqs", unansweredRequests);
            unansweredRequests = -1;
        }

        if (timedOutRequests > -1 && json != null) {
            json.put("TimeOutReqs", timedOutRequests);
            timedOutRequests = -1;
        }
    }

    /**
     * Adds the collected sensor data to the packet when sensor collection is on.
     *
     * @param json json
     * @throws JSONException
     */
    private void getSensorDataToSend(JSONObject json) throws JSONException {
        try {
            // With sensor collection off, none of the sensor keys are added.
            if (mistSensorManager == null || !mistSensorManager.isSensorCollectionOn()) {
                return;
            }

            JSONArray linearAccelerationArray = null;
            // Until a date time is set, LinearAcc is sent empty.
            if (currentDateTime == null) {
                json.put("LinearAcc", new JSONArray());
            } else {
                try {
                    lock.lock();
                    linearAccelerationArray = updatedLinearAcceleration;
                } finally {
                    lock.unlock();
                }

                if (linearAccelerationArray == null) {
                    linearAccelerationArray = new JSONArray();
                }
                json.put("LinearAcc", linearAccelerationArray);
            }

            getCompassInformation(json);
            getAltitudeInformation(json);
            getGyroscope(json);
            getGameRotationVector(json);
            getDisplayOrientation(json);

            getGravity(json);

            getRawAcceleration(json);

            getMagneticField(json);
        } catch (NullPointerException e) {
            if (ERROR)
                MistLog.e(tag, "NPE error while getting sensor data to send " + e.getMessage());
        }
    }

    /**
     * Adds the magnetic heading to the packet and asks for compass calibration when needed.
     *
     * @param json json
     * @throws JSONException
     */
    private void getCompassInformation(JSONObject json) throws JSONException {
        JSONArray magneticHeadingArray = null;

        try {
            lock.lock();
            magneticHeadingArray = updatedMagneticHeading;
        } finally {
            lock.unlock();
        }

        if (magneticHeadingArray == null) {
            magneticHeadingArray = new JSONArray();
        }

        json.put("Compass", magneticHeadingArray);

        // If the compass is not calibrated, tell the listeners once
        if (shouldUpdateAppAboutHeadingAccuracy) {
            if (mstCentralManagerListener != null) {
                mstCentralManagerListener
                        .onMistRecommendedAction("The Compass isn't calibrated. "
                                + "This will affect accuracy. Please move the device in a "
                                + "figure 8 movement till this message disappears.");
            }

            if (mstCentralManagerIndoorOnlyListener != null) {
                mstCentralManagerIndoorOnlyListener
                        .onMistRecommendedAction("The Compass isn't calibrated. "
                                + "This will affect accuracy. Please move the device in a "
                                + "figure 8 movement till this message disappears.");
            }

            shouldUpdateAppAboutHeadingAccuracy = false;
        }
    }

    /**
     * Adds the raw acceleration collected so far to the packet and starts a new collection.
     *
     * @param json json
     * @throws JSONException
     */
    private void getRawAcceleration(JSONObject json) throws JSONException {
        JSONArray rawAccelerationArray = null;

        try {
            lock.lock();
            rawAccelerationArray = updatedRawAcceleration;
            // Swap in a new array under the lock so each raw reading goes into exactly one packet.
            // Linear acceleration and heading are only read, not swapped, so they can repeat
            // across packets.
            updatedRawAcceleration = new JSONArray();
        } finally {
            lock.unlock();
        }
        if (rawAccelerationArray == null) {
            rawAccelerationArray = new JSONArray();
        }

        json.put("RawAcc", rawAccelerationArray);
    }

    /**
     * Adds the magnetic field collected so far to the packet and starts a new collection.
     *
     * @param json json
     * @throws JSONException
     */
    private void getMagneticField(JSONObject json) throws JSONException {
        JSONArray magneticFieldArray = null;

        try {
            lock.lock();
            magneticFieldArray = updatedMagneticField;
            updatedMagneticField = new JSONArray();
        } finally {
            lock.unlock();
        }
        if (magneticFieldArray == null) {
            magneticFieldArray = new JSONArray();
        }
        json.put("MagneticField", magneticFieldArray);
    }

    /**
     * Adds the gravity collected so far to the packet and starts a new collection.
     *
     * @param json json
     * @throws JSONException
     */
    private void getGravity(JSONObject json) throws JSONException {
        JSONArray gravityArray = null;

        try {
            lock.lock();
            gravityArray = updatedGravity;
            updatedGravity = new JSONArray();
        } finally {
            lock.unlock();
        }
        if (gravityArray == null) {
            gravityArray = new JSONArray();
        }

        json.put("Gravity", gravityArray);
    }

}
