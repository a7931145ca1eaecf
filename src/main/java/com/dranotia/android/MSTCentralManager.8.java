package com.dranotia.android;
import android.util.Log;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.MessageObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Central Manager for the SDK. <br/>
 * It communicates with the beacon manager, the REST API manager and the Mist Systems cloud websocket.
 */
public class MSTCentralManager implements MistNVWebSocketListener, MistRestApiQueryResponseListener,
        MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistVirtualBeaconListener {

    private static final String TAG;
    public static boolean ERROR;
    public static boolean WARN;
    public static boolean INFO;
    public static boolean DEBUG;
    public static boolean VERBOSE;

    /**
     * Used for logging.
     */
    protected static String tag;

    private final String orgId;

    private int numMessageSentWithNoResponseCounter;

    /**
     * Listeners for the MSTCentralManager class. Endpoints for logs and notifications
     */
    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;

    private MistBeaconManager mistBeaconManager;
    private MistCommonManager mistCommonManager;
    private MistVirtualBeaconManager mistVirtualBeaconManager;
    private MistRestApiManager mistRestApiManager;


    /**
     * Mist Systems cloud Socket Manager that manages data delivery to Mist Systems cloud
     */
    private MistNVWebSocketManager webSocketManagerProducer;

    /**
     * This maps uuid to major to minors for beacons received in onBeaconsQuery.
     */
    private HashMap<String, HashMap<Integer, Integer[]>> vBLEList;

    /* A Queue to store messages while the SDK is not connected to Mist cloud */
    private volatile ArrayBlockingQueue<MessageObject> messageObjectBlockingQueue;
    /**
     * numOfSites is set once from the sites response, and numOfSitesRemaining counts the map
     * responses still expected.
     */
    private volatile AtomicInteger numOfSites;
    private volatile AtomicInteger numOfSitesRemaining;

    private String[] siteIdArray;
    private JSONArray mapCache;
    private ArrayList<String> mapIDCache;
    private String mapIdFromLEResult;

    /**
     * counter on the sequence number.
     */
    private volatile AtomicLong seqNum;

    /* a counter for websocket */
    private long webSocketCounter;
    /**
     * whether if the beacons are downloaded.
     */
    private boolean didGetBeacons;

    /**
     * Beacons that were heard by the SDK but not seen on the map received from the Mist Systems cloud.
     */
    private String beaconsNotOnMap;

    private boolean isFirstTime;

    /**
     * This starts true, so data is queued until the first onConnected.
     */
    private volatile boolean queueOnly = true;
    private volatile boolean isMapRequested;
    private volatile boolean isConnected;
    private volatile boolean isConnectionToWebSocketInitated;

    private long noBeaconsHeard;
    private long sendStart;

    /**
     * the application mode. (Foreground or background)
     */
    private AppMode appMode;
    private BackgroundState backgroundState;

    private boolean isConnectionUnderway;

    private int backgroundSendCounter;

    MistLoggingMetricsHub mistLoggingMetricsHub;

    private boolean isReconnect;


    /**
     * This method is invoked when the websocket connection is established.
     */
    @Override
    public void onConnected(final MistNVWebSocketClient webSocketClient) {
        Log.v(TAG, "WebSocket " + "onConnected");
        if(getEnabledPacketLogging()) {
            String timeStamp = Utils.getDateString();
            String message = "Websocket onConnected";
            Utils.saveLogInFile("packet_timestamp.txt", timeStamp + "\t" + message,
                    "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
        }
        isConnectionUnderway = false;
        if (DEBUG) {
            MistLog.d(tag, "Connected to Mist Systems");
        }
        System.out.println("SDK To Mist Cloud Connection Check: Connected");
        if (mstCentralManagerListener != null) {
            mstCentralManagerListener.receivedLogMessageForCode("Connected", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnected);
        }
        if (null != mstCentralManagerIndoorOnlyListener) {
            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Connected", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnected);
        }
        isConnected = true;
        Log.d(TAG, "DebugLog: WebSocket onConnected");
        /* send the messages that were queued while not connected */
        if (messageObjectBlockingQueue != null && messageObjectBlockingQueue.size() > 0) {

            // queueOnly stays true while the backlog is drained and is cleared only after the loop
            // has emptied the queue.
            queueOnly = true;


            while (messageObjectBlockingQueue.size() > 0) {
                JSONObject cachedJSON = popFromNoInternetCache();
                JSONObject messageJSON = addFlagToRequestsInCache(cachedJSON);
                // A null result skips both the send and the sequence increment for that entry.
                if (null == messageJSON)
                    continue;
                // If "TimeMs" is missing or not a number, the message is still sent, with a time
                // of 0.
                long messageTime = 0;
                try {
                    messageTime = messageJSON.getLong("TimeMs");
                } catch (JSONException e) {
                    if (ERROR) {
                        MistLog.e(tag, "JSON Exception " + e.getMessage());
                    }
                }
                String messageDate = Utils.getDateString();
                try {
                    messageJSON.put("DateSent", messageDate);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Backlog entries take the sequence number and webSocketCounter from before the
                // reset below, so numbering continues from the previous connection. Only after the
                // drain does seqNum go back to 1 and the counter advance. Example: with seqNum at
                // 7 and three queued messages, they go out as 7, 8 and 9, and seqNum is then set
                // to 1.
                webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(messageJSON), seqNum.get(), webSocketCounter, true, messageTime, messageJSON.optString("Date"));
                /* increment sequence number by one */
                seqNum.incrementAndGet();
            }
            queueOnly = false;
            if (messageObjectBlockingQueue == null) {
                messageObjectBlockingQueue = new ArrayBlockingQueue<>(60);
            }
        } else {
            queueOnly = false;
        }

        // In background mode, each connection restarts the send cycle with zeroed counters.
        if (appMode == AppMode.BACKGROUND) {
            backgroundState = BackgroundState.Sending;
            backgroundSendCounter = 0;
            sendStart = 0;
        }
        numMessageSentWithNoResponseCounter = 0;
        // Sequence numbers restart at 1 for every connection.
        seqNum = new AtomicLong(1);
        noBeaconsHeard = 0;
        webSocketCounter++;
        // isFirstTime is the inverse of isReconnect, which onDisconnected sets to true.
        isFirstTime = !isReconnect;
        isConnectionToWebSocketInitated = false;
    }

    @Override
    public void onDisconnected(final MistNVWebSocketClient webSocketClient, final int code, final String reason) {
        Log.e(TAG, "WebSocket " + " onDisconnected " + code + " :" + reason);
        if (null != webSocketManagerProducer) {
            webSocketManagerProducer.disconnect();
            Log.d(TAG, "DebugLog: onDisconnected() WebSocket Disconnected");
        }
        isConnected = false;
        isConnectionToWebSocketInitated = false;
        if(getEnabledPacketLogging()) {
            String timeStamp = Utils.getDateString();
            String message = "Websocket onDisconnected " + reason;
            Utils.saveLogInFile("packet_timestamp.txt", timeStamp + "\t" + message,
                    "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
        }
        isConnectionUnderway = false;
        // queueOnly goes back to true here, and onConnected clears it after draining the queue.
        queueOnly = true;
        if (DEBUG) {
            MistLog.d(tag, "Disconnected from Mist Systems " + reason + " Code" + code);
        }
        // Codes 999 and 998 both mean a failed ping, and 998 is logged under the "Mist Health
        // Check" tag. Any other code is only a warning.
        switch (code) {
            case 999:
                if (ERROR) {
                    MistLog.e(tag, "Ping to the websocket failed");
                }
                break;
            case 998:
                if (ERROR) {
                    MistLog.e("Mist Health Check", "Ping to the websocket failed");
                }
                break;
            default:
                if (WARN) {
                    MistLog.w(tag, "Disconnected from Mist Systems " + reason + " Code" + code);
                }
                break;
        }

        // From here on, onConnected treats the next connection as a reconnect and leaves
        // isFirstTime false.
        isReconnect = true;

        MistLog.i(tag, "Disconnected from Mist cloud");
        if (mstCentralManagerListener != null)
            mstCentralManagerListener.receivedLogMessageForCode("Disconnected", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDisconnected);
        if (mstCentralManagerIndoorOnlyListener != null)
            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Disconnected", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDisconnected);

    }

    /**
     * This method is invoked when the websocket reports an error.
     *
     * @param ex the exception that was thrown.
     */
    @Override
    public void onError(final Exception ex) {
        // Unlike onDisconnected, this does not call disconnect, set isReconnect or notify
        // listeners. It only clears the connection flags and returns to queueOnly.
        Log.e(TAG, "WebSocket " + " onError");
        isConnected = false;
        isConnectionToWebSocketInitated = false;
        if(getEnabledPacketLogging()) {
            String timeStamp = Utils.getDateString();
            String message = "Websocket onError " + ex.getMessage();
            Utils.saveLogInFile("packet_timestamp.txt", timeStamp + "\t" + message,
                    "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
        }
        queueOnly = true;

        isConnectionUnderway = false;

        final String stackTrace = MistExceptionUtils.exceptionStackTraceToString(ex);
        MistLog.d(tag, "onError: stacktrace = '" + stackTrace + "'");

        ex.printStackTrace();
    }

    /**
     * Logs a message received from the websocket server.
     *
     * @param message message received from the websocket server
     */
    @Override
    public void onMessage(MistNVWebSocketClient conn, final String message) {
        if (VERBOSE) {
            MistLog.v(tag, "Received: " + message);
        }
    }

    /**
     * This method is invoked when the websocket receives a location response from Mist Systems cloud.
     *
     * @param conn           the websocket client
     * @param message        message received from the server
     * @param numLocRequests number of location requests.
     */
    @Override
    public void onLocationResponse(MistNVWebSocketClient conn, final String message, int numLocRequests) {
        Log.v(TAG, "WebSocket " + " onLocationResponse");
        if (message.contains("ReplyPath")) {
            // A negative count means there is no request counter to update, so the reply is only
            // logged.
            if (numLocRequests > -1) {
                if (null != mistCommonManager) {
                    mistCommonManager.setReceivedResponse(numLocRequests, System.currentTimeMillis(), message);
                }
            }
            if (DEBUG) {
                MistLog.d(tag, "receivedReplyPath from onMessage: " + message);
            }
        }

        if (null != mstCentralManagerDebugListener) {
            try {
                JSONObject responseJSONObj = new JSONObject(message);
                // The "Empty" flag is passed on unchanged. A message that is not JSON, or that has
                // no boolean "Empty", skips the callback.
                boolean requestAccepted = responseJSONObj.getBoolean("Empty");
                mstCentralManagerDebugListener.wifiLocationResponse(requestAccepted);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNotificationMessage(MistNVWebSocketClient conn, final String message) {
        JSONObject notification = NotificationCommon.getNotification(message);
        if (null != notification) {
            if (DEBUG) {
                MistLog.d(tag, "Notification " + notification.toString());
            }
            if (null != mstCentralManagerListener) {
                mstCentralManagerListener.onNotificationReceived(new Date(), notification.toString());
            }
            if (null != mstCentralManagerIndoorOnlyListener) {
                mstCentralManagerIndoorOnlyListener.onNotificationReceived(new Date(), notification.toString());
            }
            if (null != mistVirtualBeaconManager) {
                // The virtual beacon manager receives the raw message, not the extracted
                // notification.
                mistVirtualBeaconManager.didReceiveClientMsg(message);
            }
        } else {
            if (DEBUG) {
                MistLog.d(tag, "Not Notification " + message);
            }
        }
    }

    @Override
    public void onConnectionStatus(MistNVWebSocketClient conn, String connStatus) {
        if (INFO) {
            MistLog.i("Mist Info", "Status: " + connStatus);
        }
        if (DEBUG) {
            MistLog.d(tag, "Status: " + connStatus);
        }
    }

    @Override
    public void onSitesQuery(JSONArray sitesArray) {
        String sitePrint = "Received sites from API: " + (sitesArray != null ? sitesArray.toString() : "");
        if (INFO) {
            MistLog.i(tag, sitePrint);
        }
        if (null != mstCentralManagerListener) {
            mstCentralManagerListener.receivedLogMessageForCode("Received sites from API", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerListener.receivedVerboseLogMessage(sitePrint);
        }
        if (null != mstCentralManagerIndoorOnlyListener) {
            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Received sites from API", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage(sitePrint);
        }
        String id;
        siteIdArray = new String[sitesArray.length()];
        for (int i = 0; i < sitesArray.length(); i++) {
            try {
                // JSONObject.get throws for a missing key, so a site without "id" leaves a null
                // slot. That slot is still sent to the beacon and map queries.
                id = sitesArray.getJSONObject(i).get("id") != null ? sitesArray.getJSONObject(i).get("id").toString() : "";
                siteIdArray[i] = id;
            } catch (JSONException e) {
                if (ERROR) {
                    MistLog.e(tag, "JSON Extraction error in Sites REST Query. " + e.getMessage());
                }
            }

        }
        mistRestApiManager.sendBeaconsQuery(siteIdArray);

        String downloadBeaconSite = "Downloading beacons for sites: " + Arrays.toString(siteIdArray);
        if (INFO) {
            MistLog.i(tag, downloadBeaconSite);
        }
        if (null != mstCentralManagerListener) {
            mstCentralManagerListener.receivedLogMessageForCode(downloadBeaconSite, MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerListener.receivedVerboseLogMessage(downloadBeaconSite);
        }
        if (null != mstCentralManagerIndoorOnlyListener) {
            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode(downloadBeaconSite, MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage(downloadBeaconSite);
        }
        mapIdFromLEResult = null;
        // The previous map ID from a location result is dropped before new maps are requested.
        isMapRequested = true;
        mistRestApiManager.sendMapsQuery(siteIdArray);
        // The counters are set only when numOfSites is zero or less, so a later sites response
        // does not change them, and numOfSites must already be non-null. numOfSitesRemaining gets
        // one count per site and onMapQuery takes one per response. For example, 3 sites need 3
        // map responses before didReceivedAllMaps fires.
        synchronized (this) {
            if (numOfSites.get() <= 0) {
                numOfSites.addAndGet(siteIdArray.length);
                numOfSitesRemaining = new AtomicInteger(numOfSites.get());
            }
        }
    }

    @Override
    public void onBeaconsQuery(ArrayList<JSONArray> beaconArrayList) {
        if (DEBUG) {
            MistLog.d(tag, "onBeaconsQuery: " + beaconArrayList);
        }
        if (INFO) {
            MistLog.i(tag, "Received org beacons info");
        }
        if (null != mstCentralManagerListener) {
            mstCentralManagerListener.receivedLogMessageForCode("Received org beacons info", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerListener.receivedVerboseLogMessage("Received org beacons info");
        }
        if (null != mstCentralManagerIndoorOnlyListener) {
            mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Received org beacons info", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
            mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage("Received org beacons info");
        }
        // The list is created once and kept, so beacons from earlier responses stay in it, and the
        // whole accumulated list is handed to the beacon manager.
        if (vBLEList == null) {
            vBLEList = new HashMap<>();
        }

        /* filtering */
        MistFilterManager.procuredBeacon(beaconArrayList, orgId);
        // didGetBeacons is set once filtering has run, even if every entry later fails to parse.
        didGetBeacons = true;
        String uuid = null;
        Integer major = null;
        JSONArray minors;

        for (JSONArray beaconArray : beaconArrayList) {
            LocalCloud.getInstance().storeSiteDevices(beaconArray);
            for (int j = 0; j < beaconArray.length(); j++) {

                try {
                    JSONObject beaconJSON = beaconArray.getJSONObject(j);
                    String type = (String) beaconJSON.get("type");
                    // get throws for a missing "type", "uuid" or "major", so such a beacon is
                    // skipped by the catch while the rest of its array is still read.
                    if (beaconJSON.get("uuid") != null) {
                        uuid = beaconJSON.get("uuid").toString();
                    } else {
                        uuid = "";
                    }
                    if (beaconJSON.get("major") != null) {
                        major = Integer.parseInt(beaconJSON.get("major").toString());
                    } else {
                        major = null;
                    }
                    minors = beaconJSON.has("minors") ? (JSONArray) beaconJSON.get("minors") : null;

                    if (beaconsNotOnMap == null) {
                        beaconsNotOnMap = "";
                    }

                    Integer[] minorArray;
                    if (minors != null) {
                        minorArray = new Integer[minors.length()];
                    } else {
                        minorArray = new Integer[0];
                    }
                    // vBLEList maps uuid to major to minors. For a known uuid and major, the
                    // minors are merged without duplicates, existing ones first: {1, 2} plus [2,
                    // 3] gives {1, 2, 3}. A new uuid or major stores the minors as given, and a
                    // missing "minors" key stores an empty array.
                    if (vBLEList.containsKey(uuid)) {
                        HashMap<Integer, Integer[]> vBLEObj = vBLEList.get(uuid);
                        if (null != vBLEObj && vBLEObj.containsKey(major)) {
                            ArrayList<Integer> additionMinors = new ArrayList<>(Arrays.asList(vBLEObj.get(major)));
                            for (int i = 0; i < (minors != null ? minors.length() : 0); i++) {
                                Integer minor = minors.getInt(i);
                                if (!additionMinors.contains(minor)) {
                                    additionMinors.add(minor);
                                }
                            }
                            vBLEObj.put(major, (Integer[]) additionMinors.toArray(new Integer[additionMinors.size()]));
                        } else {
                            for (int i = 0; i < minorArray.length; i++) {
                                minorArray[i] = minors.getInt(i);
                            }
                            vBLEObj.put(major, minorArray);
                        }
                        vBLEList.put(uuid, vBLEObj);
                    } else {
                        for (int i = 0; i < minorArray.length; i++) {
                            minorArray[i] = minors.getInt(i);
                        }
                        HashMap<Integer, Integer[]> mapVBLE = new HashMap<Integer, Integer[]>();
                        mapVBLE.put(major, minorArray);
                        vBLEList.put(uuid, mapVBLE);
                    }
                } catch (JSONException e) {
                    if (ERROR) {
                        MistLog.e(tag, "JSON Extraction error in Beacons REST Query. " + e.getMessage());
                    }
                }
            }
        }
        if (INFO) {
            MistLog.i(tag, "onBeaconListUpdated: vbles = " + vBLEList.toString());
        }
        if (null != mistBeaconManager) {
            mistBeaconManager.setVBLEList(vBLEList);
        }
        // Only a non-empty string is reported and counted.
        if (beaconsNotOnMap != null && beaconsNotOnMap.length() > 0) {
            mistLoggingMetricsHub.reportLogMessage(beaconsNotOnMap, MistOriginator.CENTRAL_MANAGER, MistLogType.BEACON_NOT_ON_MAP);
            mistLoggingMetricsHub.increaseMetrics(MistOriginator.CENTRAL_MANAGER, MistLogType.BEACON_NOT_ON_MAP);
        }
    }

    @Override
    public void onMapQuery(JSONArray mapArray) {
        // This takes one decrement per map response. At zero or below, the debug listener gets the
        // whole merged cache.
        numOfSitesRemaining.decrementAndGet();
        if (DEBUG) {
            MistLog.d(tag, "onMapQuery: " + mapArray);
        }
        updateMapCache(mapArray);
        if (numOfSitesRemaining.get() <= 0 && null != mstCentralManagerDebugListener)
            mstCentralManagerDebugListener.didReceivedAllMaps(mapCache, new Date());

        extractMapIDList();
        getMapDetailsFromCache();
    }

    private void extractMapIDList() {
        if (null == mapIDCache) {
            mapIDCache = new ArrayList<>();
        }
        for (int i = 0; i < mapCache.length(); i++) {
            try {
                String id = "";
                JSONObject obj = mapCache.getJSONObject(i);
                // Uppercase "ID" is read before "id". A map with neither adds nothing and is
                // logged with an empty ID.
                if (obj.has("ID")) {
                    id = obj.getString("ID");
                    mapIDCache.add(id);
                } else if (obj.has("id")) {
                    id = obj.getString("id");
                    mapIDCache.add(id);
                }
                if (VERBOSE)
                    MistLog.v(tag, String.format(Locale.US, "Adding map ID %s to Map ID list", id));
            } catch (JSONException e) {
                if (ERROR) {
                    MistLog.e(tag, "JSONException in onMapQuery");
                }
            }
        }
    }

    private void updateMapCache(JSONArray mapArray) {
        if (null == mapCache) {
            if (DEBUG)
                MistLog.v(tag, "Map cache is null");
            // The first response array itself becomes the cache, so later put and remove calls
            // change that array.
            mapCache = mapArray;
            if (DEBUG) {
                MistLog.v(tag, String.format(Locale.US, "Map cache is %s", mapCache.toString()));
            }
        } else {
            if (DEBUG)
                MistLog.v(tag, String.format(Locale.US, "Map cache is %s", mapCache.toString()));
            // A JSONException stops the merge of the rest of this response.
            try {
                for (int i = 0; i < mapArray.length(); i++) {
                    JSONObject obj = (JSONObject) mapArray.get(i);
                    boolean add = false;
                    // Maps are matched on "id", ignoring case. A match is removed and the new
                    // version appended at the end, so order in the cache changes. A map without
                    // "id" on either side is always appended.
                    for (int j = 0; j < mapCache.length(); j++) {
                        JSONObject cachedObj = (JSONObject) mapCache.get(j);
                        if (cachedObj.has("id") && obj.has("id")) {
                            if (cachedObj.getString("id").equalsIgnoreCase(obj.getString("id"))) {
                                mapCache.remove(j);
                                mapCache.put(obj);
                                if (VERBOSE)
                                    MistLog.v(tag, String.format(Locale.US, "Map Cache: Updating map for ID %s", obj.getString("id")));
                                add = true;
                            }
                        }
                    }
                    if (!add) {
                        mapCache.put(obj);
                        if (VERBOSE)
                            MistLog.v(tag, String.format(Locale.US, "Map Cache: Adding map for ID %s", obj.getString("id")));
                    }
                }
            } catch (JSONException e) {
                if (ERROR) {
                    MistLog.e(tag, "JSONException in map caching");
                }
            }
        }
    }

}
