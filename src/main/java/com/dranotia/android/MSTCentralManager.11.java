package com.dranotia.android;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The central manager for the Mist sdk
 * @see com.dranotia.android.MistSensorManagerListener
 * @see com.dranotia.android.MistCommonManagerListener
 * @see com.dranotia.android.MistBeaconManagerListener
 */
public class MSTCentralManager implements MistNVWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistVirtualBeaconListener {

    public static boolean ERROR;
    public static boolean DEBUG;
    public static boolean VERBOSE;

    final private String sdkName;
    Context context;

    private String walkToolTopic;

    private JSONObject messageObject;

    /**
     * Static, so the last MAC used by any instance is shared by all of them.
     */
    private static String macAddr;


    private static SharedPreferences sharedPref;

    private static int logLevel;
    private static int userLogLevel;
    private static volatile boolean enabledPacketLogging;


    private HashMap<String, Integer> requestInTimeIntsHistoric;

    private MistRestApiManager mistRestApiManager;
    private volatile Handler prepareDataHandler;
    private volatile HandlerThread prepareDataHandlerThread;


    private MistNVWebSocketManager webSocketManagerProducer;
    private MistBeaconManager mistBeaconManager;
    private MistVirtualBeaconManager mistVirtualBeaconManager;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;

    // Variables used for walk data collection
    private int collectionCounter;
    private boolean isDataCollectionOn;
    private String collectionStatus;
    private int walkSecondsCounter;
    private Date startTime, endTime;
    private int startX, startY, endX, endY;
    private String dateMarkerVisited;
    private String walkComment;

    // Variables used for sending comments
    private int commentCounter;
    private boolean isCommentingModeOn;
    private LatLng commentedLocation;
    private String comment;
    private Date commentTime;

    // Static x and y, set to the start position
    private int staticX, staticY;


    // Variables used for sending data such as vbeacon spots
    private Date vbeaconSpotDate;
    private boolean didSpotVbeacon;

    private MistLocationAdvanceListener mistLocationAdvanceListener;

    // Instance variables that get set for RF recording
    private String rfRecordingId;
    private String waypointName;
    Enum currentSurveyType;

    //Variables to calculate user velocity
    private double velocity,slope;

    private int compassOffset;
    private boolean useOffset;
    private boolean dDead;
    private boolean shouldSendPressure;
    private boolean isWriteDRResultEnabled;
    /**
     * Static and set on every recording start.
     */
    private static volatile boolean isFirstDRInternalData;
    private volatile boolean shouldSendDRInternalsAlways;
    private static boolean isRecordingCompleted;
    private double drOffsetHeading;
    private double drClientHeading;
    private volatile boolean isStartRfRecordingInitiated;
    private String appName;
    private String appVersion;
    private JSONObject clientInformation;
    protected static String tag;
    private volatile boolean isConnected;

    private final Runnable prepareDataTask;

    /**
     * Builds the marker, vbeacon and comment sections into messageObject. A null collectionStatus,
     * commentTime or commentedLocation ends the method through the NullPointerException catch,
     * which logs only when VERBOSE is set.
     */
    private void sendDataCollectionData(JSONObject rfDiagRecordingJson) {
        JSONObject dataCollectionJson = new JSONObject();
        try {
            JSONObject markerJSON = new JSONObject();
            // endX and endY equal to -1 mean no destination is set; the three-argument
            // setMarkerInformation stores that value, and only then is the Date/Actual/Dest part
            // left out.
            if (endX != -1 && endY != -1) {
                markerJSON.put("Date", dateMarkerVisited);
                JSONObject actualJSON = new JSONObject();
                actualJSON.put("X", startX);
                actualJSON.put("Y", startY);
                markerJSON.put("Actual", actualJSON);
                JSONObject destinationJSON = new JSONObject();
                destinationJSON.put("X", endX);
                destinationJSON.put("Y", endY);
                markerJSON.put("Dest", destinationJSON);

            }

            // Check is a collection is in progress
            if (collectionStatus.equals("start")) {
                markerJSON.put("Collection", "collection is in progress");
                if (endX != -1 && endY != -1) {
                    markerJSON.put("Motion", 1);
                    // Having a destination restarts the walk seconds count.
                    walkSecondsCounter = 0;
                } else
                    markerJSON.put("Motion", 0);
            }

            if (collectionStatus.equals("accuracy")) {
                markerJSON.put("Collection", "collection is in progress");
                if (endX != -1 && endY != -1) {
                    markerJSON.put("Motion", 1);
                    walkSecondsCounter = 0;
                } else
                    markerJSON.put("Motion", 0);
            }


            // If there is a walk comment in the input that get sent in the marker
            if (isDataCollectionOn && walkComment != null) {
                markerJSON.put("Comment", walkComment.replace("\n", ""));
            }


            if (messageObject != null)
                messageObject.put("Marker", markerJSON);

            // Check if there is a vbeacon spot near this moment
            if (didSpotVbeacon && messageObject != null) {
                // A vbeacon spot is reported on one message only; the flag and date are cleared
                // right after being attached.
                messageObject.put("Vbeacon", "Spotted a vbeacon at " + vbeaconSpotDate.toString());
                didSpotVbeacon = false;
                vbeaconSpotDate = null;
            }

            // Attach the comment while commenting mode is on, up to five times
            if (isCommentingModeOn) {
                // The comment is attached to five calls in a row; the sixth call attaches nothing,
                // resets the counter and turns commenting mode off, so a new startCommenting() is
                // needed to attach it again.
                if (commentCounter < 5) {
                    JSONObject commentJSON = new JSONObject();
                    commentJSON.put("Date", commentTime.toString());
                    commentJSON.put("Location", commentedLocation.latitude + ", " + commentedLocation.longitude);
                    commentJSON.put("Comment", comment);
                    messageObject.put("Notes", commentJSON);
                    commentCounter++;
                } else {
                    commentCounter = 0;
                    isCommentingModeOn = false;
                }

            }

            // Finishes off the data collection json if there is dest x and y
            if (endX != -1 && endY != -1 && (collectionStatus.equals("start") || collectionStatus.equals("accuracy"))) {

                dataCollectionJson.put("topic", walkToolTopic);
                dataCollectionJson.put("Request", rfDiagRecordingJson);
                dataCollectionJson.put("HashKey", "");
                dataCollectionJson.put("Date", getDateString());
                dataCollectionJson.put("MistID", getMistUUID());
                dataCollectionJson.put("TestID", sdkName);
                if (getAppName() != null && getAppVersion() != null)
                    dataCollectionJson.put("AppID", getAppName() + " " + getAppVersion());
                else
                    dataCollectionJson.put("AppID", "Unknown");
                JSONObject deviceJSON = new JSONObject();
                deviceJSON.put("UniqueID", getMistUUID());
                deviceJSON.put("Model",MistInfoCollector.getModelInfo());
                dataCollectionJson.put("Device", deviceJSON);
            }

        } catch (JSONException e) {
            if (ERROR)
                MistLog.e(tag, "JSON exception in sending data collection data");
        } catch (NullPointerException e) {
            if (VERBOSE)
                MistLog.e(tag, "Null pointer exception in sendStaticData");
        }
    }

    /**
     * Every overload sets the static position to the start point and clears rfRecordingId and
     * waypointName.
     */
    protected void setMarkerInformation(String date, int startX, int startY, int endX, int endY, String comment) {
        dateMarkerVisited = date;
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        walkComment = comment;
        staticX = startX;
        staticY = startY;
        rfRecordingId = "";
        waypointName = "";
    }

    private void setMarkerInformation(String date, int startX, int startY) {
        dateMarkerVisited = date;
        this.startX = startX;
        this.startY = startY;
        endX = -1;
        endY = -1;
        staticX = startX;
        staticY = startY;
        rfRecordingId = "";
        waypointName = "";
    }

    private void setMarkerInformation(String date, int startX, int startY, String id) {
        // The base overload clears the id, so it is assigned only after that call, and the name
        // only after this one.
        setMarkerInformation(date, startX, startY);
        rfRecordingId = id;
    }

    public void setMarkerInformation(String date, int startX, int startY, String id, String name) {
        setMarkerInformation(date, startX, startY, id);
        waypointName = name;
    }

    /**
     * Works only while the websocket is connected; otherwise the debug listener, if any, gets a
     * failed response. The recording flags are reset before the request is sent.
     */
    public void startRFDiagRecording(String recordingName, String mapId, String deviceId, String deviceName, Enum surveyType, String macAddress) {
        if (isConnected) {
            isRecordingCompleted = false;
            isFirstDRInternalData = true;
            isStartRfRecordingInitiated=true;
            String name = String.format("%1s", getDateStringForRFRecording());
            this.currentSurveyType=surveyType;
            // An empty or null MAC argument falls back to the "client_mac" value kept in shared
            // preferences, or "" if none is stored.
            macAddr = TextUtils.isEmpty(macAddress) ? sharedPref.getString("client_mac", "") : macAddress;
            mistRestApiManager.startRFDiagRecording(name, mapId, deviceId, surveyType,  macAddr);
        } else {
            if (mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onStartRFRecordingResponse("", false, "Websocket is not connected");
            }
        }
    }


    public void stopRFDiagRecording(String mapId, String deviceId, Enum type) {
        if(isConnected) {
            // The survey type goes back to NONE once the stop request has been issued.
            isStartRfRecordingInitiated=false;
            mistRestApiManager.stopRFDiagRecording(mapId, deviceId, type);
            currentSurveyType= SurveyType.NONE;
        }
        else{
            if(mstCentralManagerDebugListener!=null){
                mstCentralManagerDebugListener.onStopRFRecordingResponse(false,"Websocket is not connected",0);
            }
        }
    }

    /**
     * Sets the collection status
     *
     * @param collection collection status, such as start, accuracy or stop
     */
    public void setCollectionStatus(String collection) {
        // A null status throws here. Entering start or accuracy restarts the collection counter.
        collectionStatus = collection;
        if (collectionStatus.equals("start") || collectionStatus.equals("accuracy"))
            collectionCounter = 0;

    }

    /**
     * Calculates the disatnce between start X and Y and the destination X and Y
     *
     * @return the distance between start and destination X and Y
     */
    private double calculateDistance() {
        // Straight-line distance in map units; for example, a start of (0,0) and an end of (3,4)
        // gives 5.0.
        return Math.sqrt(Math.abs((endX - startX) * (endX - startX) + (endY - startY) * (endY - startY)));
    }

    /**
     * Calculates the user's velocity from start spot to destination spot
     */
    private void calculateVelocity() {
        if (DEBUG) {
            MistLog.d("Mist Debug", "Velocity Start Time: " + startTime);
            MistLog.d("Mist Debug", "Velocity End Time: " + endTime);
        }
        // The velocity is only updated for a positive elapsed time; otherwise the previous value
        // stays.
        if (calculateTotalTimeInSecs() > 0)
            velocity = calculateDistance() / calculateTotalTimeInSecs();
    }

    /**
     * Calculates the total time spent walking in secs
     *
     * @return returns the total time spent walking to wards the destination in seconds
     */
    private double calculateTotalTimeInSecs() {
        if (endTime != null && startTime != null) {
            // Uses whole seconds because of long division; for example, 2500 ms gives 2.0.
            long milliseconds = endTime.getTime() - startTime.getTime();
            return milliseconds / 1000;
        }
        return 0;
    }

    /**
     * Calculates slope of the line tho the destination
     */
    private void calculateSlope() {
        // A vertical line has no finite slope, so positive infinity marks it for the next-point
        // methods.
        if (endX != startX)
            slope = (endY - startY) / (endX - startX);
        else
            slope = Double.POSITIVE_INFINITY;
    }

    /**
     * Calculates the next x coordinate of the walk
     *
     * @param timeLeft the time used with the velocity to move along the line
     * @return the next x coordinate
     */
    private double calculateNextX(int timeLeft) {
        // Moves velocity*timeLeft along the line. The x part is distance/sqrt(slope²+1); for
        // example, velocity 2, 5 s and slope 0 give startX + 10.
        if (slope != Double.POSITIVE_INFINITY)
            return startX + (velocity * timeLeft) / (Math.sqrt((slope * slope) + 1));
        return startX;
    }

    /**
     * Calculates the next y coordinate of the walk
     *
     * @param timeLeft the time used with the velocity to move along the line
     * @return the next y coordinate
     */
    private double calculateNextY(int timeLeft) {
        if (slope != Double.POSITIVE_INFINITY)
            return startY + slope * (calculateNextX(timeLeft) - startX);
        // On a vertical line only y advances, by velocity*timeLeft.
        return startY + velocity * timeLeft;
    }


    protected int getCollectionCounter() {
        // Reading the counter after a stop also resets it to 0.
        if (collectionStatus.equals("stop"))
            collectionCounter = 0;
        return collectionCounter;
    }

    protected void startCommenting() {
        isCommentingModeOn = true;
    }

    protected void stopCommenting() {
        isCommentingModeOn = false;
    }

    protected void setCommentingLocation(LatLng commentLocation) {
        commentedLocation = commentLocation;
    }

    protected void setComment(String commentMessage) {
        comment = commentMessage;
    }

    protected void setCommentTime(Date commentDate) {
        commentTime = commentDate;
    }

    /**
     * API intended to set custom app name and version
     * @param appName - Name of host application
     * @param appVersion - version appVersion
     */
    public void setAppInformation(String appName, String appVersion){
        this.appName = appName;
        this.appVersion = appVersion;
    }

    private String getAppName(){
        // A null or empty custom name falls back to the value collected from the context; the same
        // holds for the version.
        return TextUtils.isEmpty(appName) ? MistInfoCollector.getAppName(context) : appName;
    }

    private String getAppVersion(){
        return TextUtils.isEmpty(appVersion) ? MistInfoCollector.getAppVersion(context) : appVersion;
    }


    // API intended to set custom log level
    private void setLogLevel(int uLogLevel){
        MSTCentralManager.logLevel = uLogLevel;
        userLogLevel = uLogLevel;
    }

    /**
     * API intended to get client information
     * @return client info in string with the Mist ID
     */
    public String getDeviceInformation(){
        // Without client information only the Mist ID is shown.
        return clientInformation == null ? "Mist ID: " + getMistUUID() : "Name: " + clientInformation +"\nMist ID: " + getMistUUID();
    }


    // Provide beacon scanned results to host application instantiating the central manager
    private void provideBeaconInfoForDebug(JSONArray beaconsInfoArray) {
        try {
            // Copied through its string form so adding RSSICount changes only the copy and never
            // the caller's beaconsInfoArray.
            JSONArray infoForDebug = new JSONArray(beaconsInfoArray.toString());
            for (int index = 0; index < beaconsInfoArray.length(); index++) {
                // RSSICount is the length of each entry's RSSIs array; an entry without RSSIs
                // throws, and then no beacon info reaches the listener for that call.
                infoForDebug.getJSONObject(index).put("RSSICount", infoForDebug.getJSONObject(index).getJSONArray("RSSIs").length());
            }
            if (mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onBeaconsSent(infoForDebug);
                if (DEBUG)
                    MistLog.d(tag, "Beacon Info for host application: " + infoForDebug.toString());
            }
        } catch (JSONException e) {
            if (ERROR)
                MistLog.e(tag, "JSON error while creating JsonArray of beacon info for debug. " + e.getMessage());
        }
    }

    // Provide Ple and Intercept to host application instantiating the central manager
    private void providePleAndInterceptForDebug(JSONObject pleAndIntercept){
        try{
            if(pleAndIntercept!=null && mstCentralManagerDebugListener!=null){
                // getInt throws if Ple or Intercept is missing; the error is logged and the
                // listener is not called.
                int ple = pleAndIntercept.getInt("Ple");
                int intercept = pleAndIntercept.getInt("Intercept");
                mstCentralManagerDebugListener.onPleAndInterceptUpdate(ple, intercept);
                if (DEBUG)
                    MistLog.d(tag, "Ple and Intercept Info for host application ple: "+ple + " intercept: "+intercept);
            }
        }
        catch (JSONException e){
            if (ERROR)
                MistLog.e(tag, "JSON error while extracting Ple and Intercept for debug. " + e.getMessage());
        }
    }

    // Provide send rate for publishing Rssi to host application instantiating the central manager
    private void provideSendRateForDebug(long sendRate){
        if(mstCentralManagerDebugListener!=null){
            mstCentralManagerDebugListener.onSendRateUpdate(sendRate);
            if (DEBUG)
                MistLog.d(tag, "Send rate Info for host application, send rate in milliseconds :"+sendRate);
        }
    }

    @Override
    public void onRestartScan(long scanRate) {
        if(mstCentralManagerDebugListener!=null){
            mstCentralManagerDebugListener.onRestartScanRateUpdate(scanRate);
            if(DEBUG)
                MistLog.d(tag,"Restart scan rate Info for host application, restart scan rate in milliseconds :"+scanRate);
        }
    }

    // Provide latency for subscribing calculations for host application instantiating the central manager
    private void provideRequestInTimeInt(long requestInTimeInt){
        try{
            if(mstCentralManagerDebugListener!=null){
                mstCentralManagerDebugListener.onRequestInTimeInt(requestInTimeInt);
                if (DEBUG)
                    MistLog.d(tag, "Latency of current packet for host application, in milliseconds :"+requestInTimeInt);
            }

            // provide historic data
            String key = String.format(Locale.ROOT, "%.1f", requestInTimeInt/1000.0f);
            if(Float.parseFloat(key) > 2.0){
                // Float.toString(2.0f) is "2.0", the same form %.1f produces, so capped values
                // share one bucket with exact 2.0 s readings.
                key = Float.toString(2.0f);
            }

            Integer count = requestInTimeIntsHistoric.get(key);
            if (count == null || count == 0) //for first time initialization of count to 1
                count = 1;
            else
                count += 1;

            requestInTimeIntsHistoric.put(key, count);
            if(mstCentralManagerDebugListener!=null) {
                // The listener receives the live map, which later calls keep changing.
                mstCentralManagerDebugListener.onRequestInTimeIntHistoric(requestInTimeIntsHistoric);
                if (DEBUG)
                    MistLog.d(tag, "Historic Latency of packets grouped together for host application :"+requestInTimeIntsHistoric.toString());
            }
        }
        catch (Exception e){
            if (ERROR)
                MistLog.e(tag, "Exception while preparing latency info for debug. " + e.getMessage());
        }
    }

    public void isWriteDRResult(boolean isWriteDRResult){
        isWriteDRResultEnabled = isWriteDRResult;
    }

    private void startPrepareLocationDataTask() {
        // The thread is created only once and reused until stopPrepareLocationDataTask clears it.
        if (prepareDataHandlerThread == null) {
            prepareDataHandlerThread = new HandlerThread("prepareDataHandlerThread");
            prepareDataHandlerThread.start();
        }

        // The task is posted only when the handler is created, so repeated calls never queue
        // prepareDataTask twice.
        if(prepareDataHandler == null) {
            prepareDataHandler = new Handler(prepareDataHandlerThread.getLooper());
            prepareDataHandler.post(prepareDataTask);
        }
    }

    void stopPrepareLocationDataTask() {
        if (prepareDataHandler != null) {
            // Pending posts of the task are dropped before the handler reference is cleared, so
            // nothing more is queued on the thread that is about to quit.
            prepareDataHandler.removeCallbacks(prepareDataTask);
            prepareDataHandler = null;
        }

        if (prepareDataHandlerThread != null) {
            // quitSafely lets messages already due run before the looper stops.
            prepareDataHandlerThread.quitSafely();
            prepareDataHandlerThread = null;
        }
    }

    /**
     * Start to range to Beacons nearby defined by its UUID
     * @param region beacon region in which ranging needs to be done
     * @param rangeNotifier the range notifier call back will be called
     */
    public void startRangingBeaconsInRegion(MSTBeaconRegion region, MistRangeNotifier rangeNotifier) {
        if (mistVirtualBeaconManager != null) {
            mistVirtualBeaconManager.startRangingBeaconsInRegion(region, rangeNotifier);
        }
    }

    /**
     * Stop to range to Beacons nearby defined by its UUID
     * @param region beacon region in which ranging needs to be stopped.
     * @param rangeNotifier the range notifier registered to be removed.
     */
    public void stopRangingBeaconsInRegion(MSTBeaconRegion region, MistRangeNotifier rangeNotifier) {
        if (mistVirtualBeaconManager != null) {
            mistVirtualBeaconManager.stopRangingBeaconsInRegion(region, rangeNotifier);
        }
    }

    @Override
    public void setRangeBeacons(List<MSTBeacon> beaconList, MSTBeaconRegion range) {
        // Nothing is notified when there is no virtual beacon manager or no registered notifiers.
        Set <MistRangeNotifier> mistRangeNotifiers = mistVirtualBeaconManager != null ? mistVirtualBeaconManager.getRangingNotifiers() : null;
        if (mistVirtualBeaconManager != null && mistRangeNotifiers != null) {
            //Notify every registered range notifier
            for (MistRangeNotifier range_listener : mistRangeNotifiers) {
                range_listener.didRangeBeaconsInRegion(beaconList, range);
            }
        }
    }

    /**
     * Set compass offset
     * @param offset - required offset in °
     */
    public void setCompassOffset(int offset){
        compassOffset = offset;
    }

    /**
     * Enables use of the offset
     * @param enabled boolean flag
     */
    public void setUseOffset(boolean enabled){
        useOffset = enabled;
    }
    /**
     * Sets the dDead flag
     * @param enabled boolean flag
     */
    public void setdDead(boolean enabled){
        dDead = enabled;
    }

    /**
     * Enables sending pressure values from the device
     * @param enabled boolean flag to send pressure values from Device
     */
    public void setSendPressure(boolean enabled){
        shouldSendPressure = enabled;
    }

    /**
     * Publish all beacons data
     * @param enable - boolean variable to enable/disable
     */
    public void enableSendingAllBeaconsData(boolean enable){
        // Keeps the beacon manager's flag in step with this one.
        isDataCollectionOn = enable;
        if(mistBeaconManager!=null)
            mistBeaconManager.isDataCollectionOn = enable;
    }

    public void sendDRInternalsAlways(boolean enable){
        shouldSendDRInternalsAlways = enable;
    }

    public enum SurveyType {
        NONE, BLE, WIFI, ASSETS
    }

    public void enableWifiSurvey(boolean enable){

            currentSurveyType=SurveyType.NONE;
    }

    public void useLE(boolean uselE) {
        LocalCloud.getInstance().setUseLE(uselE);
    }

    public void initializeDR() {
        LocalCloud.getInstance().initializeDR();
    }

    /**
     * Start packet logging to file with name as : packet_timestamp.txt
     */
    public void startPacketLogging(){
        // The previous log file is deleted before logging is turned back on.
        Utils.deleteFile("packet_timestamp.txt");
        setEnabledPacketLogging(true);
    }

    /**
     * Stop packet logging
     */
    public void stopPacketLogging(){
        setEnabledPacketLogging(false);
    }

    private void setEnabledPacketLogging(boolean status){
        // The flag is static, so it is shared by all instances; the websocket manager gets the
        // same state when it exists.
        enabledPacketLogging = status;
        if (webSocketManagerProducer != null)
            webSocketManagerProducer.setEnabledPacketLogging(status);
    }

    private boolean getEnabledPacketLogging(){
        return enabledPacketLogging;
    }

    public double getDrOffsetHeading() {
        return drOffsetHeading;
    }

    public double getDrClientHeading() {
        return drClientHeading;
    }

    public void setMistLocationAdvanceListener(MistLocationAdvanceListener mistLocationAdvanceListener){
        this.mistLocationAdvanceListener = mistLocationAdvanceListener;
    }

    /**
     * Enable rssi timestamp
     * @param enabled - Set to true for rssi timestamp otherwise false.
     */
    public void enableRSSITimestamp(boolean enabled){
        if(mistBeaconManager != null)
            mistBeaconManager.enableRSSITimestamp(enabled);
    }

    @Override
    public void didBluetoothStateChange(boolean enabled) {
    }

    @Override
    public void onReceivedTime(MistNVWebSocketClient client, String time) {
    }
}
