package com.dranotia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.SiteSearchRequest;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSTCentralManager implements MistNVWebSocketListener, MistRestApiQueryResponseListener,
        MistBeaconManagerListener, MistCommonManagerListener,
        MistSensorManagerListener,
        MistVirtualBeaconListener {
    public static boolean ERROR;
    public static boolean WARN;
    public static boolean INFO;
    public static boolean DEBUG;
    public static boolean VERBOSE;
    private static final String TAG;

    /**
     * Static, so the value is shared by every instance.
     */
    private static volatile boolean shouldSend;
    public boolean locationEnabled;
    public boolean marvisEnabled;
    private boolean isFirstTime;
    private MistLocationManager mistLocationManager;
    private MistBeaconManager mistBeaconManager;
    private MistRestApiManager mistRestApiManager;
    private MistNVWebSocketManager webSocketManagerProducer;
    private MistSensorManager mistSensorManager;
    private MarvisManager marvisManager;
    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTMap mstMap;
    private MSTPoint relativeLocation;
    private MistLocationAdvanceListener mistLocationAdvanceListener;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private Date lastInternetDown;
    private volatile boolean isInternetConnection;
    private volatile boolean isConnectionToWebSocketInitated;
    private volatile boolean isConnected;
    private volatile long connectionInitiationTime;
    private boolean isLocationCollectionOn;
    private boolean isSending;
    private int sentCount;
    private long noInternet;
    private String collectionStatus;
    private int collectionCounter;
    private long timeSent;
    private int counterSinceLastRestRequest;
    private final String sdkName;
    private JSONObject drDotEstimate;
    private JSONObject leDotEstimate;
    private boolean isAppStarted;
    protected static String tag;
    Context context;
    private JSONArray mapCache;
    private ArrayList<String> mapIDCache; // map IDs
    private String mapIdFromLEResult;
    private long mapChangeCounter;

    private volatile Handler sendMethodHandler;
    private volatile HandlerThread sendMethodHandlerThread;
    private volatile Handler sendMarvisMethodHandler;
    private volatile HandlerThread sendMarvisMethodHandlerThread;
    private final Runnable sendMethodTask;

    private final Lock lock;

    /**
     * One pass of the periodic send loop. It sends when online and connected, tries to reconnect
     * when online but disconnected, and tracks downtime when offline.
     */
    private void sendMethod() {
        if (getEnabledPacketLogging()) {
            Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\tsendMethod Entry", "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
        }
        Log.v(TAG, "sendMethod");

        if (checkInternetConnection()) {

            if (getEnabledPacketLogging()) {
                Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\tsendMethod checkInternetConnection true", "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
            }

            if (isConnected) {
                if (getEnabledPacketLogging()) {
                    Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\tsendMethod isConnected true", "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
                }
                MistLog.i(tag, "Attempting to send packet..  ");

                if (lastInternetDown != null) {
                    // Whole seconds of downtime; for example, down at 10,000 ms and back at 14,500
                    // ms gives 4. The stamp is cleared only once the socket is connected again.
                    noInternet = (new Date().getTime() - lastInternetDown.getTime()) / 1000;
                    MistLog.i(tag, "No internet for " + noInternet);
                    lastInternetDown = null;
                }

                // query sites once beacons have been detected
                SiteSearchRequest BeaconRequest = mistBeaconManager.getAllBeaconForSiteSearch();
                // The null check must come first, or isEmpty would throw when no beacons have been
                // seen.
                if ((BeaconRequest != null) &&
                        !BeaconRequest.getEddystoneUids().isEmpty()
                ) {
                    mistRestApiManager.sendSitesSearchQuery(mistBeaconManager.getAllBeaconForSiteSearch());
                    if (INFO) MistLog.i(tag, "Downloading sites");
                    if (mstCentralManagerListener != null)
                        mstCentralManagerListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    if (mstCentralManagerIndoorOnlyListener != null)
                        mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                }

                // Runs once per manager. Only the branch that starts an existing location manager
                // sets isLocationCollectionOn, and stopAllLocationManagers checks that flag before
                // stopping it.
                if (isFirstTime) {
                    if (INFO) MistLog.i("Mist Info", "Starting Mist beacon");
                    if (mistLocationManager != null) {
                        mistLocationManager.start();
                        isLocationCollectionOn = true;
                    } else
                        mistLocationManager = new MistLocationManager(this, context.getApplicationContext(), sdkName);

                    startMistSensorManager();
                    mistRestApiManager.sendClientInformationQuery();
                    isFirstTime = false;
                }

                // On the pass where this counter reaches 28800, only the status messages go out
                // and nothing is sent; the counter returns to 0, so one pass in every 28801
                // connected passes skips the send.
                if (counterSinceLastRestRequest >= 28800) {
                    if (INFO) MistLog.i(tag, "Downloading sites");
                    if (mstCentralManagerListener != null)
                        mstCentralManagerListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    if (mstCentralManagerIndoorOnlyListener != null)
                        mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    counterSinceLastRestRequest = 0;
                } else {
                    counterSinceLastRestRequest = counterSinceLastRestRequest + 1;

                    // Sends at most once per 850 ms, and never while a send is in progress; -1
                    // means nothing has been sent yet. For example, after a send at 1,000 ms, a
                    // pass at 1,800 ms is skipped and a pass at 1,850 ms sends.
                    if (!isSending && (timeSent == -1 || (System.currentTimeMillis() - timeSent >= 850))) {
                        timeSent = System.currentTimeMillis();
                        // collectionStatus must be non-null here. The counter counts sends only
                        // while collection is "start".
                        if (collectionStatus.equals("start"))
                            collectionCounter = collectionCounter + 1;
                        send(shouldSend);
                    }
                }

                if (sentCount == 0) {
                    if (WARN) MistLog.w("Websocket", "No Packet");
                }
            } else {
                // keep trying to reconnect
                reconnectConnection();
                if (getEnabledPacketLogging()) {
                    Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\tsendMethod isConnected false", "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
                }
                MistLog.i(tag, "Attempting to reconnect ");
                if (INFO) MistLog.i("Mist Info", "Internet Connection is back");
            }
            // The no-internet count is reset to 0 whenever the internet is up, whether or not the
            // socket is connected.
            if (mstCentralManagerDebugListener != null)
                mstCentralManagerDebugListener.onNoInternetCountUpdated(0);
        } else {
            if (getEnabledPacketLogging()) {
                Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\tsendMethod checkInternetConnection false", "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
            }
            MistLog.i(tag, "No internet");
            // Cleared so that a stale initiation does not block reconnectConnection once the
            // internet returns.
            isConnectionToWebSocketInitated = false;
            if (DEBUG)
                MistLog.d(tag, "Connection to websocket is " + ((isConnected) ? "Up" : "Down"));
            if (WARN) MistLog.w(tag, "No Internet Connection");
            // Keeps the earliest stamp; checkInternetConnection may already have set it during
            // this pass.
            if (lastInternetDown == null) {
                lastInternetDown = new Date();
            }

            if (mstCentralManagerDebugListener != null) {
                // The division is done in long before widening, so the count is whole seconds; for
                // example, 2,999 ms gives 2.0. This local shadows the noInternet field.
                double noInternet = (new Date().getTime() - lastInternetDown.getTime()) / 1000;
                mstCentralManagerDebugListener.onNoInternetCountUpdated(noInternet);
            }
        }
    }

    // Publishes the relative location and the dead-reckoning / location-engine estimates to the listeners
    private void publishCurrentDeadReckoningEstimates() {
        if (mstCentralManagerListener != null) {
            MSTMap[] maps = new MSTMap[]{mstMap};
            mstCentralManagerListener.onRelativeLocationUpdated(relativeLocation, maps, new Date());
        }
        if (mstCentralManagerIndoorOnlyListener != null) {
            MSTMap[] maps = new MSTMap[]{mstMap};
            mstCentralManagerIndoorOnlyListener.onRelativeLocationUpdated(relativeLocation, maps, new Date());
        }
        if (mistLocationAdvanceListener != null) {
            // Both estimates must be non-null while this listener is set. A missing Raw or Snapped
            // part yields null here, and the conversion then falls back to a plain point at 0,0.
            JSONObject dr_raw_estimate = drDotEstimate.optJSONObject("Raw");
            JSONObject dr_snapped_estimate = drDotEstimate.optJSONObject("Snapped");

            JSONObject le_raw_estimate = leDotEstimate.optJSONObject("Raw");
            JSONObject le_snapped_estimate = leDotEstimate.optJSONObject("Snapped");

            mistLocationAdvanceListener.onDRRelativeLocationUpdated(drDotEstimate, mstMap, new Date());
            mistLocationAdvanceListener.onDRRawLocationUpdated(getMstPointFromDRJson(dr_raw_estimate, true), mstMap, new Date());
            mistLocationAdvanceListener.onDRSnappedLocationUpdated(getMstPointFromDRJson(dr_snapped_estimate, true), mstMap, new Date());
            mistLocationAdvanceListener.onLERawLocationUpdated(getMstPointFromDRJson(le_raw_estimate, false), mstMap, new Date());
            mistLocationAdvanceListener.onLESnappedLocationUpdated(getMstPointFromDRJson(le_snapped_estimate, false), mstMap, new Date());
        }
    }

    /**
     * Dead-reckoning points are typed Device and location-engine points Cloud. The heading is
     * turned by 90 degrees modulo 360; for example, 300 gives 30, and -100 gives -10 because
     * Java's % keeps the sign. A null object or a missing or non-numeric field falls back to a
     * plain point holding whatever X and Y were parsed before the failure.
     */
    private MSTPoint getMstPointFromDRJson(JSONObject jsonObject, boolean isDeadReckoning) {
        MSTPoint mstPoint;
        MSTPointType mstPointType = isDeadReckoning ? MSTPointType.Device : MSTPointType.Cloud;
        double x = 0;
        double y = 0;
        try {
            x = Double.parseDouble(jsonObject.optString("X"));
            y = Double.parseDouble(jsonObject.optString("Y"));
            double speed = Double.parseDouble(jsonObject.optString("Speed"));
            double heading = Double.parseDouble(jsonObject.optString("Heading"));
            double finalHeading = (heading + 90) % 360;
            mstPoint = new MSTPoint(x, y, mstPointType, finalHeading, speed);
        } catch (Exception e) {
            Log.e(TAG, "Exception while creating MSTPpoint From DR object with message:"
                    + e.getMessage());
            mstPoint = new MSTPoint(x, y);
        }
        return mstPoint;
    }

    // Starts a new websocket connection unless one is up or was initiated within the last second
    private synchronized void reconnectConnection() {
        Log.d(TAG, "MarvisSDK: WebSocket reconnectConnection()  isInternetConnection: " + isInternetConnection + " | isConnectionToWebSocketInitated: " + isConnectionToWebSocketInitated + " | isConnected: " + isConnected + " ");
        if (isInternetConnection && !isConnectionToWebSocketInitated && !isConnected) {
            webSocketManagerProducer.connectToMist();
            Log.d(TAG, "MarvisSDK: WebSocket reconnectConnection connectToMist");
            connectionInitiationTime = System.currentTimeMillis();
            isConnectionToWebSocketInitated = true;
            if (INFO)
                MistLog.i(tag, "Attempting to reconnect to websocket if possible");
            if (mstCentralManagerListener != null)
                mstCentralManagerListener.receivedLogMessageForCode("Attempting to reconnect to websocket if possible", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnecting);
            if (mstCentralManagerIndoorOnlyListener != null)
                mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Connecting to web-socket", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeConnecting);
            isAppStarted = false;
        } else if (isInternetConnection && isConnectionToWebSocketInitated && (System.currentTimeMillis() - connectionInitiationTime) <= 1000) {
            if (INFO) MistLog.i("Mist Info", "Reconnection to websocket initiated already");
        } else {
            isConnectionToWebSocketInitated = false;
        }
    }

    /**
     * stop and stopLocationForBackground call this while already holding both the monitor and
     * lock, so lock must allow re-entry by the same thread.
     */
    private synchronized void terminateLocationUpdates() {
        try {
            lock.lock();
            Log.d(TAG, "MarvisSDK: terminateLocationUpdates()");
            if (VERBOSE) MistLog.v(sdkName, "Mist Manager Stop");
            this.mapIdFromLEResult = null;
            if (sendMethodHandler != null) {
                sendMethodHandler.removeCallbacks(sendMethodTask);
            }
            isAppStarted = false;
            // With Marvis enabled the websocket stays open; only a location-only setup disconnects
            // it here.
            if (!marvisEnabled && locationEnabled) {
                Log.d(TAG, "MarvisSDK: Disconnect WebSocket");
                if (webSocketManagerProducer != null)
                    webSocketManagerProducer.disconnect();
            }
        } catch (Exception e) {
            if (ERROR) MistLog.e(sdkName, "Exception while terminateLocationUpdates");
        } finally {
            lock.unlock();
        }
    }

    /**
     * Each manager is stopped before it is destroyed and then nulled, so repeated calls do nothing
     * further.
     */
    private synchronized void stopAllLocationManagers() {
        try {
            lock.lock();
            Log.d(TAG, "MarvisSDK: mstCentralManager.stopAllLocationManagers()");
            if (mistLocationManager != null && isLocationCollectionOn) {
                isLocationCollectionOn = false;
                mistLocationManager.stop();
                mistLocationManager = null;
            }

            if (mistBeaconManager != null) {
                mistBeaconManager.stop();
                mistBeaconManager.destroy();
                mistBeaconManager = null;
            }
            if (mistSensorManager != null) {
                mistSensorManager.stop();
                mistSensorManager.destroy();
                mistSensorManager = null;
            }
        } catch (Exception e) {
            if (ERROR) MistLog.e(sdkName, "Exception while stopAllLocationManagers");
        } finally {
            lock.unlock();
        }
    }

    /**
     * Does nothing when location is disabled. Unlike stop, it leaves the handler threads and map
     * caches in place.
     */
    private synchronized void stopLocationForBackground() {
        try {
            lock.lock();
            if (locationEnabled) {
                stopAllLocationManagers();
                terminateLocationUpdates();
            }
        } catch (Exception e) {
            if (ERROR) MistLog.e(tag, "Exception in  stopLocationForBackground" + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Managers are stopped and pending sends removed before the handler threads quit.
     */
    public synchronized void stop() {
        try {
            lock.lock();
            Log.d(TAG, "DebugLog: MSTCentralManager.stop()");
            stopAllLocationManagers();
            terminateLocationUpdates();

            stopPrepareLocationDataTask();
            MistFilterManager.clearData();
            if (locationEnabled) {
                if (sendMethodHandler != null) {
                    sendMethodHandler.removeCallbacks(sendMethodTask);
                    sendMethodHandler = null;
                }
                if (this.sendMethodHandlerThread != null) {
                    this.sendMethodHandlerThread.quitSafely();
                    this.sendMethodHandlerThread = null;
                }

                this.mapCache = null;
                this.mapIDCache = null;
                this.mapIdFromLEResult = null;
                this.mapChangeCounter = 0;
            }
            if (marvisEnabled) {
                if (sendMarvisMethodHandler != null) {
                    sendMarvisMethodHandler.removeCallbacks(sendMethodTask);
                    sendMarvisMethodHandler = null;
                }
                if (this.sendMarvisMethodHandlerThread != null) {
                    // quitSafely needs API 18; on older versions the thread is only dropped, not
                    // quit.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                        this.sendMarvisMethodHandlerThread.quitSafely();
                    this.sendMarvisMethodHandlerThread = null;
                }
                if (marvisManager != null) {
                    marvisManager.stop();
                }
            }
        } catch (Exception e) {
            if (ERROR) MistLog.e(tag, "Exception in  stop" + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    // Check the internet connection; drops the websocket once the connection has been down for 3 seconds
    public boolean checkInternetConnection() {
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = null;
        if (cm != null)
            activeNetwork = cm.getActiveNetworkInfo();
        isInternetConnection = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        if (!isInternetConnection) {
            if (lastInternetDown == null) {
                lastInternetDown = new Date();
            }
            if ((System.currentTimeMillis() - lastInternetDown.getTime()) >= 3000 && isConnected) {
                webSocketManagerProducer.disconnect();
                Log.d(TAG, "DebugLog: WebSocket Disconnected");
                isConnected = false;
                if (getEnabledPacketLogging()) {
                    Utils.saveLogInFile("packet_timestamp.txt", Utils.getDateString() + "\tcheckInternetConnection reached internet tolerance", "WebSocket Client Timestamp\t Message|MessageObject Timestamp\t Seq Number");
                }
            }
        }
        Log.v(TAG, "isInternetConnection:" + isInternetConnection);
        return isInternetConnection;
    }

}
