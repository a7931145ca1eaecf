package com.dranotia.android;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.MessageObject;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSTCentralManager implements MistNVWebSocketListener,  MistRestApiQueryResponseListener, MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistVirtualBeaconListener {

    // Log
    protected static String tag;
    public static boolean ERROR;

    private static final String TAG;

    Context context;
    private String hostUri;
    private String topic;
    private JSONObject marvisData;
    private MistNVWebSocketManager webSocketManagerProducer;

    private String logTopic;
    private String walkToolTopic;
    private String wifiTopic;
    private String assetsTopic;
    private String orgNamespace;

    public long maxSavedResultsSizeInKB;

    public boolean marvisEnabled;
    public boolean locationEnabled;

    private final String orgId;
    private final String orgSecret;
    private String environment;

    private final String defaultAPHUUID;

    private final String sdkName;
    private long webSocketCounter;

    private boolean isDataCollectionOn;
    private MistBeaconManager mistBeaconManager;

    private MistLocationManager mistLocationManager;
    private MistSensorManager mistSensorManager;
    private MistRestApiManager mistRestApiManager;
    private MistVirtualBeaconManager mistVirtualBeaconManager;
    private MistCommonManager mistCommonManager;
    private int marvisPassiveTestInterval;
    private int marvisActiveTestInterval;
    private int marvisSendInterval;

    // SEQ number for messages
    private volatile AtomicLong seqNum;

    // Beacon Cache
    private int beaconSlidingWindow;
    private boolean shouldSendRawRSSIs;

    //Sensor Cache
    private int sensorScanningRate;

    // Handlers
    private volatile HandlerThread sendMethodHandlerThread;
    private volatile Handler sendMethodHandler;

    private volatile HandlerThread sendMarvisMethodHandlerThread;
    private volatile Handler sendMarvisMethodHandler;


    // Sensor data
    private JSONArray updatedLinearAcceleration;
    private JSONArray updatedHeading;
    private JSONArray updatedMagneticHeading;
    private Date currentDateTime;

    // Internet date
    private Date lastInternetDown;

    private volatile boolean isConnected;
    private volatile boolean isConnectionToWebSocketInitated;

    private final Lock lock;


    private HashMap<String, HashMap<Integer, Integer[]>> vBLEList;

    //Listener
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    private JSONObject messageObject;
    private MarvisManager marvisManager;

    private final Runnable sendMethodTask;

    private final Runnable sendMarvisMethodTask;

    /**
     * Takes both the object monitor and the shared lock; the lock is what the send loops and the
     * sensor and heading readers also take, and it is always released in the finally block.
     */
    private synchronized void initiateManagers() {
        try {
            lock.lock();
            Log.d(TAG , "MarvisSDK: mstCentralManager.initiateManagers()");
            if(marvisEnabled) {


                // A reconnect is attempted here only when location is off.
                if(checkInternetConnection() && !isConnected &&  !locationEnabled) {
                    reconnectConnection();
                    Log.d(TAG , "MarvisSDK: Attempting to connect on initiate Marvis Manager ");
                }

                // The Marvis manager comes from a shared instance and is fetched once; start is
                // still called on every pass with the current intervals.
                if(marvisManager == null)
                {
                    marvisManager = MarvisManager.getInstance(context);
                    marvisManager.setMaxSavedResultsSizeInKB(maxSavedResultsSizeInKB);
                }

                if(marvisManager != null)
                {
                    marvisManager.start(marvisPassiveTestInterval, marvisActiveTestInterval, maxSavedResultsSizeInKB);
                }
                Log.d(TAG , "MarvisSDK: Marvis Manager initiated and Started (only if not yet)");
            }
            if(locationEnabled) {
                if(mistRestApiManager == null){
                    // Gets whatever websocket producer exists at this moment; it is created only
                    // once, so a producer built later is never handed to it.
                    mistRestApiManager = new MistRestApiManager(webSocketManagerProducer, this);
                    mistRestApiManager.setRestListener();
                }

                if(mistBeaconManager == null){
                    // A window of 1 or more uses the sliding-window constructor; 0 or less falls
                    // back to the default one.
                    if (beaconSlidingWindow >= 1) {
                        mistBeaconManager = new MistBeaconManager(this, context, sdkName, sdkName, this,
                                getBatteryUsage(), beaconSlidingWindow, shouldSendRawRSSIs);
                    } else {
                        mistBeaconManager = new MistBeaconManager(this, context, sdkName, sdkName, this,
                                getBatteryUsage());
                    }
                    mistBeaconManager.defaultAPHUUID = defaultAPHUUID;
                } else {
                    // An existing beacon manager is stopped and given the current battery usage
                    // before the shared start call below.
                    mistBeaconManager.stop();
                    mistBeaconManager.setBatteryUsage(getBatteryUsage());
                }
                mistBeaconManager.start();
                // Set after start, so the flag follows this manager's current value on every pass.
                mistBeaconManager.isDataCollectionOn = this.isDataCollectionOn;

                // Pushed only when non-empty, so an empty or null list leaves the beacon manager's
                // previous list in place.
                if(vBLEList != null && vBLEList.size() > 0)
                    mistBeaconManager.setVBLEList(vBLEList);

                if(mistLocationManager == null) {
                    mistLocationManager = new MistLocationManager(this, context, sdkName);
                }

                if(mistSensorManager == null) {
                    startMistSensorManager();
                }
                if(mistVirtualBeaconManager == null) {
                    mistVirtualBeaconManager = new MistVirtualBeaconManager(this);
                }

                Log.d(TAG , "DebugLog: Location Managers initiated and Started");
            }
        } catch (Exception e) {
            if (ERROR) MistLog.e(tag, "Exception in  initiateManagers" + e.getMessage());
        } finally {
            lock.unlock();
        }

    }

    /**
     * Creates and starts the sensor manager at most once; a rate of 0 or less uses the default
     * constructor.
     */
    private void startMistSensorManager()
    {
        if (mistSensorManager == null) {
            if (sensorScanningRate > 0) {
                mistSensorManager = new MistSensorManager(this, context, sdkName, this, sensorScanningRate);
            } else {
                mistSensorManager = new MistSensorManager(this, context, sdkName, this);
            }
            mistSensorManager.start();
        }
    }

    /**
     * Picks the host and topics once; while the producer exists, later environment changes have no
     * effect. A null environment throws here, which is logged, and the producer stays null.
     */
    private void initWebSocket() {
        try {
            lock.lock();
            if(mistCommonManager == null){
                mistCommonManager = new MistCommonManager(this);
            }
            //Creating instances of Websocket
            if (webSocketManagerProducer == null) {
                // Defaults first, so an environment matching no branch still gets a host and
                // topics; wifiTopic and assetsTopic get no default.
                hostUri = "wss://ws-p.example:443/ws";
                topic = "mobile-client-production";
                logTopic = "mobile-logs-production";
                // Branches are tested in this order. The single-letter compare ignores case, but
                // the prefix check does not, so "s" matches here while "sx" matches nothing.
                if(environment.equalsIgnoreCase("P")|| environment.startsWith("P")){
                    hostUri = "wss://ws-p.example:443/ws";
                    topic = "mobile-client-production";
                    logTopic = "mobile-logs-production";
                    wifiTopic = "mobile-wifi-client-production";
                    assetsTopic = "mobile-asset-client-production";
                }else if(environment.equalsIgnoreCase("S") || environment.startsWith("S")) {
                    hostUri = "wss://ws-s.example:443/ws";
                    topic = "mobile-client-staging";
                    logTopic = "mobile-logs-staging";
                    wifiTopic = "mobile-wifi-client-staging";
                    assetsTopic = "mobile-asset-client-staging";
                } else if(environment.equals("G") || environment.startsWith("G")) {
                    hostUri = "wss://ws-g.example/ws";
                    topic = "mobile-client-production";
                    logTopic = "mobile-logs-production";
                    wifiTopic = "mobile-wifi-client-production";
                    assetsTopic = "mobile-asset-client-production";
                } else if(environment.equals("g") || environment.startsWith("g")) {
                    hostUri = "wss://ws-g2.example/ws";
                    topic = "mobile-client-staging";
                    logTopic = "mobile-logs-staging";
                    wifiTopic = "mobile-wifi-client-staging";
                    assetsTopic = "mobile-asset-client-staging";
                } else if(environment.equalsIgnoreCase("D") || environment.startsWith("D")) {
                    hostUri = "wss://ws-d.example:443/ws";
                    topic = "mobile-client-dev";
                    logTopic = "mobile-logs-dev";
				}else if(environment.equalsIgnoreCase("K")|| environment.startsWith("K")){
					hostUri = "wss://ws-k.example:443/ws";
					topic = "mobile-client-kalam";
					logTopic = "mobile-logs-kalam";
                } else if(environment.equalsIgnoreCase("E")|| environment.startsWith("E")) {
                    hostUri = "wss://ws-e.example:443/ws";
                    topic = "mobile-client-eu";
                    logTopic = "mobile-logs-eu";
                    wifiTopic = "mobile-wifi-client-eu";
                    assetsTopic = "mobile-asset-client-eu";
                } else if(environment.equalsIgnoreCase("M")|| environment.startsWith("M")) {
                    hostUri = "wss://ws-m.example/ws";
                    topic = "mobile-client-use1prod2";
                    logTopic = "mobile-logs-production";
                    wifiTopic = "mobile-wifi-client-use1prod2";
                    assetsTopic = "mobile-asset-client-use1prod2";
                }

                // Only an exact single-letter environment sets walkToolTopic; a longer value such
                // as "Px" leaves it unchanged.
                if(environment.equalsIgnoreCase("P")) {
                    walkToolTopic = "mobile-walk-about-production";
                } else if(environment.equalsIgnoreCase("S")) {
                    walkToolTopic = "mobile-walk-about-staging";
                } else if(environment.equals("G")) {
                    walkToolTopic = "mobile-walk-about-production";
                } else if(environment.equals("g")) {
                    walkToolTopic = "mobile-walk-about-staging";
                } else if(environment.equalsIgnoreCase("D")) {
                    walkToolTopic = "mobile-walk-about-dev";
                } else if(environment.equalsIgnoreCase("K")) {
                    walkToolTopic = "mobile-walk-about-kalam";
                } else if(environment.equalsIgnoreCase("E")) {
                    walkToolTopic = "mobile-walk-about-eu";
                } else if(environment.equalsIgnoreCase("M")) {
                    walkToolTopic = "mobile-walk-about-production";
                }

                webSocketManagerProducer = new MistNVWebSocketManager(context , this, orgId, orgSecret, hostUri, mistCommonManager);
            }

        } catch (Exception e) {
            if (ERROR) MistLog.e(tag, "Exception in  initWebSocket" + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Uses only the first character, compared with case. "g" shares the staging topic with "S";
     * any other letter gives an empty topic.
     */
    private String getMarvisTopic() {
        String marvisTopic = "";
        switch (Character.toString(environment.charAt(0))) {
            case "S":
            case "g":
                marvisTopic = "mobile-client-marvis-staging";
                break;
            case "P":
            case "G":
                marvisTopic = "mobile-client-marvis-production";
                break;

            case "E":
                marvisTopic = "mobile-client-marvis-eu";
                break;

            case "M":
                marvisTopic = "mobile-client-marvis-use1prod2";
                break;

        }
        return marvisTopic;
    }

    /**
     * The thread and handler are created once and reused. Each call posts one more delayed run, so
     * two calls queue two runs.
     */
    private void startMarvisSendLoop() {
        try
        {
            lock.lock();
            if (sendMarvisMethodHandlerThread == null)
            {
                sendMarvisMethodHandlerThread = new HandlerThread("sendMarvisMethodHandlerThread");
                sendMarvisMethodHandlerThread.start();
            }
            if (sendMarvisMethodHandler == null)
            {
                sendMarvisMethodHandler = new Handler(sendMarvisMethodHandlerThread.getLooper());
            }
            // postDelayed takes milliseconds, so marvisSendInterval is in ms.
            sendMarvisMethodHandler.postDelayed(sendMarvisMethodTask, marvisSendInterval);
        }
        catch (Exception e)
        {
            Log.e(TAG, "Starting Marvis Send loop failed.");
        }
        finally
        {
            lock.unlock();
        }
    }

    /**
     * Start services and Update values.
     */
    private void startServicesAndUpdate() {
        try {
            lock.lock();
            if (sendMethodHandlerThread == null) {
                sendMethodHandlerThread = new HandlerThread("sendMethodHandlerThread");
                sendMethodHandlerThread.start();
            }
            if (sendMethodHandler == null) {
                sendMethodHandler = new Handler(sendMethodHandlerThread.getLooper());
            }
            // First run of the send task after 950 ms.
            sendMethodHandler.postDelayed(sendMethodTask, 950);
        } catch (Exception e) {
            if (ERROR)
                MistLog.e(tag, "Exception in  startServicesAndUpdate" + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads only while collection is on and currentDateTime is set; otherwise the last value is
     * kept. A null result becomes an empty array, so readers never get null.
     */
    private void getLinearAcceleration()
    {
        try
        {
            if(mistSensorManager!=null && mistSensorManager.isSensorCollectionOn() && currentDateTime!=null && mistSensorManager!=null)
            {
                try {
                    lock.lock();
                    updatedLinearAcceleration = mistSensorManager.getSensorInformation();
                    if (updatedLinearAcceleration == null) {
                        updatedLinearAcceleration = new JSONArray();
                    }
                } finally {
                    // Must use finally block
                    lock.unlock();
                }
            }
        }
        catch (NullPointerException e)
        {
            if (ERROR)MistLog.e(tag, "NPE error while getting sensor data to send " + e.getMessage());
        }
    }

    private void getMagneticHeading() {
        try {
            lock.lock();
            updatedMagneticHeading = new JSONArray();

            // Takes the collected headings and starts a new buffer under the same lock, so samples
            // added afterwards go to the next batch.
            updatedMagneticHeading = updatedHeading;
            updatedHeading = new JSONArray();

            if (updatedMagneticHeading == null)
                updatedMagneticHeading = new JSONArray();

        } finally {
            // Must use finally block
            lock.unlock();
        }
    }

    /**
     * Order matters: the packet is built from the beacon snapshot, dead-reckoning results are
     * appended to it, and only then is it cached and stored.
     */
    private void prepareData() {
        try {
            JSONArray tempBeaconInfo = null;

            Log.v(TAG, "prepareData START");
            if (mistBeaconManager != null) {
                tempBeaconInfo = mistBeaconManager.getBeaconInformation();

                // Both listeners get the same snapshot, which may be null.
                if(mstCentralManagerIndoorOnlyListener!=null){
                    mstCentralManagerIndoorOnlyListener.onBeaconDetected(tempBeaconInfo, new Date());
                }

                if(mstCentralManagerListener!=null){
                    mstCentralManagerListener.onBeaconDetected(tempBeaconInfo, new Date());
                }
            }

            Log.v(TAG, "prepareData tempBeaconInfo ");
            JSONObject messageObject = preparePacketToSend(tempBeaconInfo);
            Log.v(TAG, "prepareData preparePacketToSend ");

            changeMapIfRequired();

            Log.v(TAG, "prepareData changeMapIfRequired ");

            calculateDeadReckoningEstimatesAndAppendResults(messageObject);

            Log.v(TAG, "prepareData calculateDeadReckoningEstimates ");

            publishCurrentDeadReckoningEstimates();

            Log.v(TAG, "prepareData END");
            // The cache and the field each get a copy made through toString, so changes to one do
            // not show in the other.
            addToNoInternetCache(new MessageObject((new JSONObject(messageObject.toString())), messageObject.optString("Date")));
            this.messageObject = new JSONObject(messageObject.toString());

        }catch (Exception e){
            Log.e(TAG, "Exception in prepareData" + e.getMessage());
        }
    }

    String getOrgNamespace()
    {
        return orgNamespace;
    }


    /**
     * marvisManager must already be set; it is used without a null check.
     */
    private void sendMarvis() {

        marvisData = marvisManager.getMarvisData();
        if(checkInternetConnection()) {

            try {

                Log.d(TAG, "MarvisSDK: checkInternetConnection true (date: " + Utils.getDateString() + " )");

                // Send Marvis data
                if(marvisData != null )
                {
                    if (isConnected) {
                        Log.d(TAG, "MarvisSDK: isConnected true ");
                        sendMarvisData();
                    } else {
                        // Try reconnecting
                        reconnectConnection();
                        Log.d(TAG, "MarvisSDK: Attempting to reconnect ");

                        // isConnected is checked again after the reconnect attempt; if it is still
                        // false the data is saved.
                        if (isConnected) {
                            sendMarvisData();
                        } else {
                            // Could not establish a connection. Save Marvis data
                            Log.d(TAG , "MarvisSDK: Saving Marvis Data (Has internet connection but no connection to Mist)");
                            // Cleared only when saving succeeds; if saving fails the data stays in
                            // the field.
                            if(marvisManager.saveResults(marvisData.toString()))
                            {
                                marvisData = null;
                            }
                        }
                    }
                }


            } catch (Exception e) {
                StackTraceElement[] stackTraceElements = e.getStackTrace();
                Log.e(TAG, "Exception in sendMarvis stacktrace is " + stackTraceElements);
            }

        } else {

            if(marvisData != null )
            {
                marvisData.toString();
                Log.d(TAG , "MarvisSDK: Saving Marvis Data (No internet connection)");
                if(marvisManager.saveResults(marvisData.toString()))
                {
                    marvisData = null;
                }
            }


            // SDK not connected to a network
            isConnectionToWebSocketInitated = false;
            // Logs under tag, not TAG.
            Log.d(tag, "MarvisSDK: Connection to websocket is " + (isConnected ? "Up" : "Down"));

            // Set only on the first offline pass, so the count below is measured from the first
            // seen outage.
            if(lastInternetDown == null)
                lastInternetDown = new Date();

            if(mstCentralManagerDebugListener != null) {
                    Date tmpDate = new Date();

                    // Integer division, so the count is whole seconds: 2500 ms gives 2.0.
                    double count = (tmpDate.getTime() - lastInternetDown.getTime()) / 1000;
                    mstCentralManagerDebugListener.onNoInternetCountUpdated(count);
                }

        }
    }

    /**
     * Builds one message with the current result and any saved past results, then sends it
     * compressed.
     */
    private void sendMarvisData()
    {
        try
        {
            JSONObject result = new JSONObject();
            result.put("Topic", getMarvisTopic());
            result.put("HashKey", getMistUUID());
            result.put("Type", "Device, OS and Wifi+cellular connection information");
            result.put("Result", marvisData);
            // Saved results are attached only when some exist.
            JSONObject previousResults = marvisManager.getSavedResults();
            if(previousResults != null)
            {
                result.put("PastResults", previousResults);
            }
            result.put("MarvisDataTimestamp", Utils.getDateString());
            String jsonString = result.toString();

            Log.d(TAG, "MarvisSDK: SEND Marvis Data");
            Log.d(TAG , "MarvisSDK: Sending JSON: " + jsonString );
            // The sequence number is read here and not incremented.
            webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(result), seqNum.get(), webSocketCounter, Utils.getDateString());
            marvisData = null;
            if(previousResults != null)
            {
                // Saved results are deleted only after the send returns without throwing, so a
                // failed send keeps them for a later try.
                marvisManager.deleteSavedResults();
            }
        } catch (Exception e) {
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            Log.e(TAG, "Exception in sendMarvis stacktrace is " + stackTraceElements);
        }
    }

}
