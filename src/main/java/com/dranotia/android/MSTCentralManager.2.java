package com.dranotia.android;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.MessageObject;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager implements MistNVWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistVirtualBeaconListener {

    private LatLng mapOrigin;
    private LatLng appModifiedLocationLatLong;
    private double appModifiedLocationX;
    private double appModifiedLocationY;
    private boolean didAppModifiedLocationXY;

    private AppMode appMode;

    private MistBeaconManager mistBeaconManager;
    private MistNVWebSocketManager webSocketManagerProducer;
    private MSTMap mstMap;
    MistLoggingMetricsHub mistLoggingMetricsHub;


    private boolean shouldStopAndDisconnect;
    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    private int beaconSlidingWindow;
    private boolean shouldSendRawRSSIs;

    private final String orgId;
    private final String orgSecret;
    private final String mistUUID;
    /**
     * Static, so this flag is shared by every instance of the manager.
     */
    private static volatile boolean shouldSend;
    private volatile boolean isConnected;

    private long noBeaconsHeard;

    private Date currentDateTime;
    private long currentTimeInMilliseconds;
    private SimpleDateFormat df;

    private BackgroundState backgroundState;
    private double sendDurationInBackgroundInMins;

    private long sendStart;
    private long restStart;

    protected static String tag;
    private static final String TAG;
    public static boolean DEBUG;
    public static boolean ERROR;

    private String logTopic;
    private String topic;
    private String environment;
    public boolean marvisEnabled;
    public boolean locationEnabled;
    public void disableMarvis(){
        this.marvisEnabled = false;
    }
    public void disableLocation(){
        this.locationEnabled = false;
    }

    private int numMessageSentWithNoResponseCounter;


    private boolean shouldSendMetricsNow;

    private boolean isSending;

    /**
     * Required getters
     */
    public String getOrgId() {
        return orgId;
    }

    public String getOrgSecret() {
        return orgSecret;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    /**
     * Delegates to the three-argument constructor first, then overrides the sliding window and raw
     * RSSI settings it leaves.
     */
    public MSTCentralManager(Context context, String orgId, String orgSecret, int beaconSlidingWindow, boolean shouldSendRawRSSIs) {
        this(context, orgId, orgSecret);
        this.beaconSlidingWindow = beaconSlidingWindow;
        this.shouldSendRawRSSIs = shouldSendRawRSSIs;
    }


    @Deprecated
    public MSTCentralManager(Application application, String orgId, String orgSecret, MSTCentralManagerListener mstCentralManagerListener) {
        this(application, orgId, orgSecret);
        this.mstCentralManagerListener = mstCentralManagerListener;
    }

    @Deprecated
    public MSTCentralManager(Application application, String orgId, String orgSecret, MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener) {
        this(application, orgId, orgSecret);
        this.mstCentralManagerIndoorOnlyListener = mstCentralManagerIndoorOnlyListener;
    }

    @Deprecated
    public MSTCentralManager(Application application, String orgId, String orgSecret, MSTCentralManagerListener mstCentralManagerListener, MSTCentralManagerDebugListener mstCentralManagerDebugListener) {
        this(application, orgId, orgSecret, mstCentralManagerListener);
        this.mstCentralManagerDebugListener = mstCentralManagerDebugListener;
    }

    @Deprecated
    public MSTCentralManager(Application application, String orgId, String orgSecret, MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener, MSTCentralManagerDebugListener mstCentralManagerDebugListener) {
        this(application, orgId, orgSecret, mstCentralManagerIndoorOnlyListener);
        this.mstCentralManagerDebugListener = mstCentralManagerDebugListener;
    }

    @Deprecated
    public MSTCentralManager(Application application, String orgId, String orgSecret, MSTCentralManagerListener mstCentralManagerListener, MSTCentralManagerDebugListener mstCentralManagerDebugListener, int beaconSlidingWindow, boolean shouldSendRawRSSIs) {
        this(application, orgId, orgSecret, mstCentralManagerListener, mstCentralManagerDebugListener);
        this.beaconSlidingWindow = beaconSlidingWindow;
        this.shouldSendRawRSSIs = shouldSendRawRSSIs;
    }

    @Deprecated
    public MSTCentralManager(Application application, String orgId, String orgSecret, MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener, MSTCentralManagerDebugListener mstCentralManagerDebugListener, int beaconSlidingWindow, boolean shouldSendRawRSSIs) {
        this(application, orgId, orgSecret, mstCentralManagerIndoorOnlyListener, mstCentralManagerDebugListener);
        this.beaconSlidingWindow = beaconSlidingWindow;
        this.shouldSendRawRSSIs = shouldSendRawRSSIs;
    }

    private volatile BatteryUsage batteryUsage;

    private volatile ArrayBlockingQueue<MessageObject> messageObjectBlockingQueue;
    private final Lock lock;
    private HashMap<String, Integer> requestInTimeIntsHistoric;

    private String beaconsNotOnMap;

    @Deprecated
    public BatteryUsage getBatteryUsage() {
        return batteryUsage;
    }

    @Deprecated
    public void setBatteryUsage(BatteryUsage batteryUsage) {
        this.batteryUsage = batteryUsage;
    }

    private void initializeLatencyDebugData() {
        requestInTimeIntsHistoric = new HashMap<>();
    }

    public void updateBatteryLevel(double newBatteryLevel) {
        mistLoggingMetricsHub.updateBatteryLevel(newBatteryLevel);
    }

    /**
     * Has no effect until the beacon manager exists. The beaconSlidingWindow field is not updated
     * here.
     */
    public void updateSlidingWindowSize(int slidingWindow) {
        if (mistBeaconManager != null)
            mistBeaconManager.updateSlidingWindowSize(slidingWindow);
    }

    /**
     * Has no effect until the beacon manager exists. The shouldSendRawRSSIs field is not updated
     * here.
     */
    public void updateSendRawRssisStatus(boolean shouldSendRawRssis) {
        if (mistBeaconManager != null)
            mistBeaconManager.updateSendRawRssisStatus(shouldSendRawRssis);
    }

    public void setMSTCentralManagerListener(MSTCentralManagerListener mstCentralManagerListener) {
        this.mstCentralManagerListener = mstCentralManagerListener;
    }

    public void setMSTCentralManagerDebugListener(MSTCentralManagerDebugListener mstCentralManagerDebugListener) {
        this.mstCentralManagerDebugListener = mstCentralManagerDebugListener;
    }

    public void setMSTCentralManagerIndoorOnlyListener(MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener) {
        this.mstCentralManagerIndoorOnlyListener = mstCentralManagerIndoorOnlyListener;
    }

    private boolean isSmoothingOn;

    public void setSmoothing(boolean isSmoothingOn) {
        this.isSmoothingOn = isSmoothingOn;
    }

    private String getMistUUID() {
        return mistUUID;
    }

    /**
     * Null when there is no map or the map has no origin.
     */
    public LatLng getMapOrigin() {
        if (mstMap != null && mstMap.mapOrigin != null)
            return mstMap.mapOrigin;
        return null;
    }

    public MSTMap getMapDetails() {
        if (mstMap != null && MSTCentralManager.DEBUG)
            MistLog.d(tag, "Get Map Details " + mstMap.mapName);
        return mstMap;
    }

    private void sendMetrics(JSONObject jsonObject, String topic) {
        if (mistLoggingMetricsHub.shouldSendMetrics()) {
            if (topic != null) {
                try {
                    // The Topic field comes from logTopic with every "logs" replaced by "stats",
                    // for example "a/logs/b" becomes "a/stats/b". The topic argument only decides
                    // whether anything is sent.
                    jsonObject.put("Topic", logTopic.replace("logs","stats"));
                    if (getAppName() != null && getAppVersion() != null && getAppName().equalsIgnoreCase("Unknown"))
                        jsonObject.put("AppID", getAppName().concat(" ").concat(getAppVersion()));

                    if (shouldSendMetricsNow) {
                        jsonObject.put("Baseline", true);
                    }
                    if (MSTCentralManager.DEBUG)
                        MistLog.d(tag, "Sending metrics " + jsonObject + " to " + logTopic.replace("logs","stats"));
                    webSocketManagerProducer.sendMetrics(jsonObject);
                    if (MSTCentralManager.DEBUG)
                        MistLog.d(tag, "Sending Metric " + jsonObject);
                    // Both baseline flags are cleared only after a send. A JSONException above
                    // leaves them set for the next attempt.
                    shouldSendMetricsNow = false;
                    mistLoggingMetricsHub.shouldSendMetricsNow = false;
                } catch (JSONException jsonException) {
                    if (MSTCentralManager.ERROR)
                        MistLog.e(tag, "JSONException sendMetrics. " + jsonException.getMessage());
                }
            }
            // Reset whenever metrics were due, even if the topic was null or the JSON failed, so
            // the next send waits for a new count.
            mistLoggingMetricsHub.metricsCounter = 0;
        }
    }


    private void sendLogs(JSONObject jsonObject, String topic) {
        if (mistLoggingMetricsHub.shouldLoggingOccur) {
            if (topic != null) {
                try {
                    jsonObject.put("Topic", logTopic);
                    if (getAppName() != null && getAppVersion() != null && getAppName().equalsIgnoreCase("Unknown"))
                        jsonObject.put("AppID", getAppName().concat(" ").concat(getAppVersion()));
                    jsonObject.put("Message", mistLoggingMetricsHub.getLogMessage());
                    if (MSTCentralManager.DEBUG)
                        MistLog.d(tag, "Sending logs " + jsonObject + " to " + logTopic);
                    webSocketManagerProducer.sendLogs(jsonObject);
                    if (MSTCentralManager.DEBUG)
                        MistLog.d(tag, "Sending Logs " + jsonObject);
                } catch (JSONException jsonException) {
                    if (MSTCentralManager.ERROR)
                        MistLog.e(tag, "JSONException sendLogs. " + jsonException.getMessage());
                }
            }
            // Cleared even when nothing was sent, so each logging trigger is attempted once.
            mistLoggingMetricsHub.shouldLoggingOccur = false;
            beaconsNotOnMap = null;
        }
    }

    /**
     * Only reports the counter to the debug listener. Nothing happens when no debug listener is
     * set.
     */
    private void checkIfCorrectiveActionNeedsToBeTaken() {
        if (mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onMessageSentWithNoResponseCountUpdated(numMessageSentWithNoResponseCounter);
        }
    }


    public void sendAppModifiedLocation(LatLng modifiedLocation) {
        try {
            // Serializes updates to appModifiedLocationLatLong. The unlock in finally also runs
            // when the NullPointerException below is caught.
            lock.lock();
            // The location is stored before the connection check, so it is kept even when nothing
            // is sent.
            appModifiedLocationLatLong = modifiedLocation;
            JSONObject deviceInfo = basicDeviceInfo();
            if (isConnected) {
                if (mstMap != null && mstMap.mapId != null && appModifiedLocationLatLong != null) {
                    try {
                        JSONObject appModifiedLocation = basicInformation(deviceInfo);
                        // Turns the "mobile-client" part of the topic into
                        // "ondemand-location-zone". A null topic ends in the NullPointerException
                        // handler below.
                        appModifiedLocation.put("Topic", topic.replace("mobile-client", "ondemand-location-zone"));
                        appModifiedLocation.put("Type", "BLE");
                        appModifiedLocation.put("MapName", mstMap.mapId);
                        appModifiedLocation.put("Latitude", modifiedLocation.latitude);
                        appModifiedLocation.put("Longitude", modifiedLocation.longitude);
                        JSONObject estimate = new JSONObject();
                        // X and Y are computed against this manager's mapOrigin field, not
                        // mstMap.mapOrigin.
                        estimate.put("X", getXWithMapOrigin(mapOrigin, modifiedLocation));
                        estimate.put("Y", getYWithMapOrigin(mapOrigin, modifiedLocation));

                        appModifiedLocation.put("Estimate", estimate);

                        JSONObject estimateLatLong = new JSONObject();
                        estimateLatLong.put("Lat", modifiedLocation.latitude);
                        estimateLatLong.put("Long", modifiedLocation.longitude);

                        appModifiedLocation.put("EstimateLatLong", estimateLatLong);

                        if (mstCentralManagerListener != null) {
                            mstCentralManagerListener.receivedLogMessageForCode("Begin sending app modified location", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
                        }
                        if (mstCentralManagerIndoorOnlyListener != null) {
                            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Begin sending app modified location", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
                        }

                        webSocketManagerProducer.sendAppModifiedLocation(MistCompression.getCompressedStream(appModifiedLocation));
                    } catch (JSONException jsonException) {
                        if (MSTCentralManager.ERROR)
                            MistLog.e(tag, "JSON Extraction error while sending location request. " + jsonException.getMessage());
                    }
                } else {
                    if (MSTCentralManager.DEBUG)
                        MistLog.d(tag, "MSTMap is null or MSTMap object has a null id");
                }
            } else {
                if (MSTCentralManager.DEBUG)
                    MistLog.d(tag, "Connection is down");
            }
        } catch (NullPointerException npe) {
            if (MSTCentralManager.ERROR)
                MistLog.e(tag, "NPE in sendAppModifiedLocationLatLong when modifiedLocation = " + modifiedLocation + " and appModifiedLocationLatLong = " + appModifiedLocationLatLong);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Unlike the LatLng variant, this takes no lock and catches no NullPointerException. The XY
     * values and didAppModifiedLocationXY are set before the connection check, so they persist
     * even when nothing is sent.
     */
    public void sendAppModifiedLocationXY(double x, double y) {
        JSONObject deviceInfo = basicDeviceInfo();
        appModifiedLocationX = x;
        appModifiedLocationY = y;
        didAppModifiedLocationXY = true;
        if (isConnected) {
            if (mstMap != null && mstMap.mapId != null) {
                try {
                    JSONObject appModifiedLocation = basicInformation(deviceInfo);

                    appModifiedLocation.put("Topic", topic.replace("mobile-client", "ondemand-location-zone"));
                    appModifiedLocation.put("Type", "BLE");
                    appModifiedLocation.put("MapName", mstMap.mapId);
                    JSONObject estimate = new JSONObject();
                    estimate.put("X", appModifiedLocationX);
                    estimate.put("Y", appModifiedLocationY);

                    appModifiedLocation.put("Estimate", estimate);

                    if (mstCentralManagerListener != null) {
                        mstCentralManagerListener.receivedLogMessageForCode("Begin sending app modified location", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
                    }
                    if (mstCentralManagerIndoorOnlyListener != null) {
                        mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Begin sending app modified location", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeSentJSON);
                    }
                    webSocketManagerProducer.sendAppModifiedLocation(MistCompression.getCompressedStream(appModifiedLocation));

                } catch (JSONException jsonException) {
                    if (MSTCentralManager.ERROR)
                        MistLog.e(tag, "JSON Extraction error while sending location request. " + jsonException.getMessage());
                }
            } else {
                if (MSTCentralManager.DEBUG)
                    MistLog.d(tag, "MSTMap is null or MSTMap object has a null id");
            }
        } else {
            if (MSTCentralManager.DEBUG)
                MistLog.d(tag, "Connection is down");
        }
    }

    /**
     * Never returns null. If an exception occurs part-way, the fields added so far are still
     * returned.
     */
    private JSONObject preparePacketToSend(JSONArray beaconInfo) {
        JSONObject jsonObject = new JSONObject();
        try {
            JSONObject deviceInfo = basicDeviceInfo();
            if (MSTCentralManager.DEBUG) {
                MistLog.d(tag, "Sending data to Mist Cloud: UUID = " + getMistUUID());
            }
            String beaconTypes = null;
            JSONArray beaconFrames = null;
            try {
                // The formatter is built once and reused. It uses UTC and Locale.US, and 'Z' is a
                // literal character, not an offset pattern.
                if (df == null) {
                    df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'", Locale.US);
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    df.setTimeZone(tz);
                }
                Date newDateTime = new Date();
                long sendRateInMillis = 0;
                // The interval between consecutive packets, for example 1000 ms at a one-second
                // send rate. It is 0 on the first packet, because no previous timestamp exists
                // yet.
                if (currentDateTime != null) {
                    sendRateInMillis = (newDateTime.getTime() - currentDateTime.getTime());
                }

                // The previous timestamp is overwritten only after the interval has been taken
                // from it.
                currentDateTime = newDateTime;
                currentTimeInMilliseconds = System.currentTimeMillis();

                provideSendRateForDebug(sendRateInMillis);
                basicInformation(jsonObject, deviceInfo);
                backgroundInformation(jsonObject);
                checkIfDebugInfoToSend(jsonObject);
                getLinearAcceleration();
                getMagneticHeading();
                getSensorDataToSend(jsonObject);
                getMapDataToSend(jsonObject);
                getLatencyDataToSend(jsonObject);
                getAppModifiedLocationToSend(jsonObject);
                getTestDataToSendIfApplicable(jsonObject);

                if (mistBeaconManager != null && mistBeaconManager.isBeaconCollectionOn()) {
                    // In background, switch to resting once the sending period (plus one minute) has elapsed
                    if (appMode == AppMode.BACKGROUND && backgroundState == BackgroundState.Sending) {
                        // With a five-minute send duration the limit is (5 * 60 + 60) * 1000 =
                        // 360000 ms, six minutes after sendStart. A sendStart of zero or less
                        // never triggers the switch to Resting.
                        if (sendStart > 0 && System.currentTimeMillis() - sendStart > (sendDurationInBackgroundInMins * 60 + 60) * 1000) {
                            backgroundState = BackgroundState.Resting;
                            restStart = System.currentTimeMillis();
                            shouldStopAndDisconnect = true;
                        }
                    }
                    if (beaconInfo != null) {
                        if (beaconInfo.length() > 0) {
                            noBeaconsHeard = 0;
                        } else {
                            noBeaconsHeard++;
                        }
                        // Up to 20 consecutive empty scans still send, with an empty Beacon array
                        // and shouldSend true. From the 21st empty or null scan on, shouldSend is
                        // false. Any scan with at least one beacon resets the count to zero.
                        if (noBeaconsHeard <= 20) {
                            onlyTopBeams(beaconInfo);
                            shouldSend = true;
                            jsonObject.put("Beacon", beaconInfo);
                            if (mistBeaconManager != null) {
                                beaconTypes = mistBeaconManager.getBeaconTypesInformation();
                                beaconFrames = mistBeaconManager.getBeaconFrameInformation();
                            }
                            // BeaconType and BeaconFrame are always present on this path: an empty
                            // string or an empty array when the manager has nothing.
                            if (beaconTypes != null) {
                                jsonObject.put("BeaconType", beaconTypes);
                            } else {
                                jsonObject.put("BeaconType", "");
                            }
                            if (beaconFrames != null) {
                                jsonObject.put("BeaconFrame", beaconFrames);
                            } else {
                                jsonObject.put("BeaconFrame", new JSONArray());
                            }
                        } else {
                            shouldSend = false;
                            // Replaced with a fresh empty array so the debug callback below sees
                            // no beacons once the empty-scan limit is passed.
                            beaconInfo = new JSONArray();
                            jsonObject.put("Beacon", beaconInfo);
                        }
                        provideBeaconInfoForDebug(beaconInfo);
                    } else {
                        shouldSend = false;
                        // A null scan counts toward the empty-scan limit the same as an empty
                        // array, but it skips the debug callback.
                        noBeaconsHeard++;
                        jsonObject.put("Beacon", new JSONArray());
                    }
                } else {
                    // With no beacon manager, or collection off, the packet carries an empty
                    // Beacon array and the empty-scan counter stays unchanged.
                    shouldSend = false;
                    jsonObject.put("Beacon", new JSONArray());
                }
                // Restart beacon scanning after every 20 consecutive packets without beacons
                if (noBeaconsHeard > 0 && noBeaconsHeard % 20 == 0) {
                    if (mistBeaconManager != null)
                        mistBeaconManager.restart();
                }
            } catch (JSONException jsonException) {
                if (MSTCentralManager.ERROR)
                    MistLog.e(tag, "JSON Extraction error while sending location request. " + jsonException.getMessage());
            }
        } catch (Exception e) {
            MistLog.e(TAG,"Exception while preparing paccket for sending. "+e.getMessage());
        }
        return jsonObject;
    }


    // Drops the oldest cached message once the cache holds 60 messages
    private synchronized void addToNoInternetCache(MessageObject messageObject) {
        // The popped message is discarded, which keeps the cache at 60 entries at most.
        if (messageObjectBlockingQueue.size() >= 60) {
            popFromNoInternetCache();
            messageObjectBlockingQueue.add(messageObject);
        } else {
            messageObjectBlockingQueue.add(messageObject);
        }
    }


    private synchronized JSONObject popFromNoInternetCache() {
        // Returns null when the queue is absent or empty, so callers must handle null.
        if (messageObjectBlockingQueue != null && messageObjectBlockingQueue.size() > 0) {
            MessageObject messageObject = messageObjectBlockingQueue.remove();
            if (messageObject != null) {
                return messageObject.getJsonObject();
            }
        }
        return null;
    }

    /**
     * Marks the given object in place and returns the same object. A null input, or a
     * JSONException, gives null.
     */
    private synchronized JSONObject addFlagToRequestsInCache(JSONObject jsonObject) {
        try {
            if (jsonObject != null) {
                jsonObject.put("isRetry", true);
                return jsonObject;
            }
        } catch (JSONException jsonException) {
            if (MSTCentralManager.ERROR)
                MistLog.e(tag, "JSONException in addFlagToRequestsInCache");
        }
        return null;
    }

    /**
     * Sets isSending before building the packet. The method is synchronized on this instance
     * together with the cache methods, so a send never overlaps a cache change.
     */
    private synchronized void send(boolean isRetry) {
        isSending = true;
        JSONObject deviceInfo = basicDeviceInfo();
        sendInformation(isRetry, deviceInfo);
    }


}
