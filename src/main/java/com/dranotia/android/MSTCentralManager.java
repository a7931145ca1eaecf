/*
 * Streams beacon, sensor and dead-reckoning data as JSON packets to the cloud and turns the
 * replies into map and lat/long locations for the host app's listeners. A prepare-data loop builds
 * each packet, adds LocalCloud dead-reckoning estimates, and stores it as the pending
 * messageObject and in a bounded retry queue; a send loop every 950 ms checks connectivity,
 * reconnects and sends the pending packet. REST and websocket callbacks fill the site, beacon and
 * map caches, latency fields and lock-guarded sensor buffers that the next packet reads and
 * resets. start() must precede sending; stop() and setAppMode tear down or cycle the loops.
 */
package com.dranotia.android;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.AppModeParams;
import com.dranotia.android.model.MessageObject;
import com.dranotia.android.model.SiteSearchRequest;
import com.dranotia.android.util.MapImageDownloader;
import com.dranotia.android_framework.R;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Central Manager for the SDK. <br/>
 * It communicates with the beacon manager, the REST API manager and the Mist Systems cloud websocket.
 *
 * This receives REST, socket, beacon and sensor callbacks and forwards the results to the central,
 * indoor-only and debug listeners. Each listener is checked for null before use.
 *
 * @see com.dranotia.android.MistSensorManagerListener
 * @see com.dranotia.android.MistCommonManagerListener
 * @see com.dranotia.android.MistBeaconManagerListener
 */
public class MSTCentralManager implements MistNVWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistVirtualBeaconListener {

    /**
     * WIFI and ASSETS change the packet's topic and key. NONE and BLE are sent as built.
     * These are the kinds of RF survey recording. onRFDiagStartResponse compares the requested
     * type against the shape of the server reply.
     */
    public enum SurveyType {
        NONE,
        BLE,
        WIFI,
        ASSETS
    }

    private static final String APP_KEY_CUSTOM_MAC = "custom_mac";
    /**
     * Fallback rest length in minutes for setBackgroundParams when a non-positive value is given,
     * and the starting value of restDurationInBackgroundInMins. backgroundRunnableTask ends a rest
     * once this many minutes, times 60,000 ms, have passed since restStart.
     */
    private static final double BACKGROUND_REST_DURATION = 10.0;
    /**
     * Fallback send length in minutes. Background sending counts one packet per send call, so the
     * window closes after minutes × 60 sends: 1.0 gives 60 sends, at roughly one per send-loop
     * tick.
     */
    private static final double BACKGROUND_SEND_DURATION = 1.0;
    private static final int CACHE_USAGE_COUNTER = 10;
    private static final String DATA_COLLECTION_ACCURACY = "accuracy";
    private static final int DEAD_RECKONING_THRESHOLD = 2;
    private static final String FILENAME = "walkabout_test_results";
    private static final int FILTER_VALUE = 5;
    /**
     * Milliseconds of lost network that checkInternetConnection tolerates before it disconnects a
     * connected websocket. With the network lost at t = 0, a check at 2,000 ms leaves the socket
     * open, and the first check at or after 3,000 ms closes it.
     */
    private static final int INTERNET_DOWN_TOLERANCE = 3000;
    private static final String MAC_HOST_NAME = "http://apinfo.example";
    private static final String MIST_CLIENT_MAC_STORAGE_KEY = "client_mac";
    /**
     * Capacity of messageObjectBlockingQueue. addToNoInternetCache removes the oldest entry before
     * adding once 60 are held, so the queue keeps the newest 60 packets.
     */
    private static final int NO_INTERNET_CACHE_MAX_SIZE = 60;
    /**
     * receiveLocationData counts consecutive null replies in noResponseIdleTimeCounter and sets it
     * back to 0 when it reaches this value, so the counter does not stay at 8.
     */
    private static final int NO_RESPONSE_IDLE_TIME = 8;
    private static final int NUM_OF_SIGNIFICANT_DIGITS = 3;
    private static final int OS_LOCATION_THRESHOLD = 10;
    private static final String PREFERENCE_NAME_MAIN = "com.dranotia.mist";
    private static final int PRUNE_LIMIT = 100;
    private static final String RECORDING_COMPLETED = "COMPLETED";
    private static final String RECORDING_IN_PROGRESS = "IN_PROGRESS";
    private static final String RECORDING_STATUS = "RecordingStatus";
    /**
     * Period of both the send loop and the prepare-data loop; each task reposts itself with this
     * delay before doing its work.
     */
    private static final int SEND_INTERVAL = 950; //milliseconds
    /**
     * sendMethod adds one per connected tick; when the count reaches 28,800, that tick resets it
     * to 0 and does not call send(). At the 950 ms tick rate this is about 7.6 hours of ticks.
     */
    private static final int SEND_REST_REQUEST = 28800; // 8 hours worth seconds
    private static final String TAGFORGO = "GoLogApp";
    private static final String WAYPOINT_NODE_NAME = "WaypointName";
    private static final int WEBSOCKET_NON_RESPONSIVE_TOLERANCE = 1000;
    /**
     * Static, so one switch covers every instance. startPacketLogging and stopPacketLogging set
     * it, and while it is true the send loop, the websocket callbacks and the dead-reckoning step
     * append timestamped lines to the packet log file.
     */
    private static volatile boolean enabledPacketLogging;
    private static final String kAppModifiedLocationTopic = "ondemand-location-zone";
    /**
     * Static MAC shared by all instances. fetchMacAddress fills it from the "client_mac"
     * preference or a device lookup, startRFDiagRecording overwrites it, and WIFI or ASSETS survey
     * packets use it as HashKey and Device UniqueID.
     */
    private static String macAddr;
    /**
     * Static handle to the "mist" preferences file, reassigned by every constructor.
     * basicDeviceInfo, fetchMacAddress and startRFDiagRecording read "client_mac" from it, so it
     * must be set before any of them runs.
     */
    private static SharedPreferences sharedPref;
    /**
     * Offset from the elapsed-realtime clock to wall-clock time in nanoseconds, fixed when the
     * class loads: the millisecond difference times 1,000,000. If the wall clock reads 1,000,000
     * ms while elapsedRealtime reads 400,000 ms, the offset is 600,000 ms, or 600,000,000,000 ns;
     * adding it to an elapsed-realtime nanosecond stamp gives wall-clock nanoseconds.
     */
    public static final long ToUtcNanos = (System.currentTimeMillis() - SystemClock.elapsedRealtime())*(1000*1000);

    /**
     * Verbosity level, read only when ERROR to VERBOSE are computed. With the default 1 only ERROR
     * is true; a level of 5 turns all five flags on.
     */
    private static int logLevel = 1;
    private static final String TAG = MSTCentralManager.class.getSimpleName();
    private static int userLogLevel = 1;
    /**
     * Static. getMarkerJSONObject sets it when a marker reports RecordingStatus COMPLETED, and the
     * next dead-reckoning reply with DRInternals consumes it to send StateLite and clear it.
     */
    private static boolean isRecordingCompleted = false;
    /**
     * Static. startRFDiagRecording sets it, and the dead-reckoning step clears it when it attaches
     * the first DRInternals with the full State during a recording.
     */
    private static volatile boolean isFirstDRInternalData = true;
    /**
     * A response latency above this many milliseconds makes receiveLocationData tag the location
     * as MISTLAGGY instead of MIST.
     */
    protected static double NETWORK_LATENCY_THRESHOLD_MS = 1000; // 1 sec
    protected static int NULL_MAP_THRESHOLD = 8;
    protected static int TCP_SOCKET_RESTART_THRESHOLD = 5;
    /* enable the error log */
    public static boolean ERROR = logLevel > 0;
    /**
     * Like ERROR above, each flag is true when logLevel exceeds its rank, so the flags form a
     * ladder: level 3 turns on ERROR, WARN and INFO but not DEBUG or VERBOSE. They are computed
     * once here and again only by updateDebug.
     */
    public static boolean WARN = logLevel > 1;
    public static boolean INFO = logLevel > 2;
    public static boolean DEBUG = logLevel > 3;
    public static boolean VERBOSE = logLevel > 4;
    // Log
    /**
     * Used for logging.
     */
    protected static String tag = "MSTCentralManager";
    /**
     * Static send gate. preparePacketToSend sets it from the beacon data, and sendMethod passes it
     * to send(), which drops the pending packet when it is false.
     */
    private static volatile boolean shouldSend = false;

    private boolean hasEndDwell;
    private String endDwellTime;
    private boolean hasStartDwell;
    private String startDwellTime;
    private AppModeParams appModeParams;
    private LatLng appModifiedLocationLatLong;
    private String appName;
    private String appVersion;
    private String assetsTopic;
    private ScheduledExecutorService backgroundScheduledExecutorService;
    private ScheduledFuture backgroundScheduledFuture;
    private JSONObject clientInformation;
    private String clientName;
    // Variables used for sending comments
    private int commentCounter;
    private Date commentTime;
    private LatLng commentedLocation;
    // Compass offset
    private int compassOffset = 0;
    /**
     * When reconnectConnection last called connectToMist; within 1,000 ms of it, a further
     * reconnect call only logs instead of starting another attempt.
     */
    private volatile long connectionInitiationTime;
    /**
     * Time of the packet being built, set by preparePacketToSend and formatted into Date by
     * basicInformation. It stays null until the first packet, and getSensorDataToSend sends an
     * empty LinearAcc while it is null.
     */
    private Date currentDateTime;
    private long currentTimeInMilliseconds;
    /**
     * Sent as DDead in every location packet; setDeadReckoningDisabled sets it.
     */
    private boolean deadReckoningDisabled;
    private String dateMarkerVisited;
    /**
     * UTC ISO-8601 formatter created on the first preparePacketToSend. Both basicInformation
     * variants format with it, so they need that first packet to have been prepared.
     */
    private SimpleDateFormat df;
    private boolean didAppModifiedLocationXY;
    /**
     * Heading of the snapped device estimate from the last dead-reckoning reply; drOffsetHeading
     * below is the Raw heading of its Offset part.
     */
    private double drClientHeading;
    /**
     * Client part of the last dead-reckoning LocationEstimates, with Raw and Snapped members;
     * leDotEstimate below holds the Backend part. Both stay null until a reply carries
     * LocationEstimates.
     */
    private JSONObject drDotEstimate;
    private double drOffsetHeading;
    private boolean enableDebugLogging = false;
    private Date endTime;
    private String hostUri;
    /**
     * True from start() until reconnectConnection starts an attempt or terminateLocationUpdates
     * runs. setAppMode's foreground branch acts only while it is false.
     */
    private boolean isAppStarted;
    private boolean isCommentingModeOn;
    /**
     * Volatile connection state: true from onConnected, and false from onDisconnected, onError,
     * and checkInternetConnection once the outage tolerance passes. The send paths check it but do
     * not change it.
     */
    private volatile boolean isConnected;
    private boolean isConnectionUnderway;
    /**
     * Copied into the beacon manager; while it is on, the walk comment goes into markers.
     */
    private boolean isDataCollectionOn;
    private boolean isLocationCollectionOn;
    private boolean isSending;
    private boolean isSiteSurveyEnabled;
    /**
     * When on, receiveLocationData averages the last five x and y values before converting them.
     */
    private boolean isSmoothingOn;
    /**
     * True from startRFDiagRecording until stopRFDiagRecording. It decides whether DRInternals
     * carry a full State, a StateLite or nothing.
     */
    private volatile boolean isStartRfRecordingInitiated;
    // Internet date
    private Date lastInternetDown;
    /**
     * Last x and y from a location reply, reported in each packet's Debug object as LastX and
     * LastY.
     */
    private double lastX;
    private double lastY;
    private JSONObject leDotEstimate;
    private Process logcatProcess;
    private String logTopic;
    /**
     * Map objects from the maps REST query, merged by id in updateMapCache. While it is null,
     * changeMapIfRequired requests maps instead of reading details.
     */
    private JSONArray mapCache;
    /* Number of times map has changed */
    private long mapChangeCounter;
    // map IDs
    private ArrayList<String> mapIDCache;
    private LatLng mapOrigin;
    private JSONObject marvisData;
    private MarvisManager marvisManager;
    private MistBeaconManager mistBeaconManager;
    private MistCommonManager mistCommonManager;
    private MistLocationAdvanceListener mistLocationAdvanceListener;
    private MistLocationManager mistLocationManager;
    /**
     * Created in ressurectUpdates when location is enabled. updateBatteryLevel, sendMetrics,
     * sendLogs and receiveLocationData use it directly, so they expect start() to have run.
     */
    MistLoggingMetricsHub mistLoggingMetricsHub;
    private MSTOrgCredentialsManager mistOrgCredentialsManager;
    private MistRestApiManager mistRestApiManager;
    private MistSensorManager mistSensorManager;
    private MistVirtualBeaconManager mistVirtualBeaconManager;
    // Mist map object - holds map details
    private MSTMap mstMap;
    /* Debug Info */
    private long noBeaconsHeard = 0;
    private long noInternet = 0;
    private int noResponseIdleTimeCounter = 0;
    /**
     * Sends since the last location reply. receiveLocationData and onConnected reset it, and the
     * debug listener sees it after each send.
     */
    private int numMessageSentWithNoResponseCounter;
    private volatile Handler prepareDataHandler = null;
    private volatile HandlerThread prepareDataHandlerThread = null;
    private MSTPoint relativeLocation = null;
    private int requestCounter;
    /**
     * Latency histogram for the debug listener. The key is the latency in seconds with one
     * decimal, capped at "2.0"; the value is how many replies fell in that bucket.
     */
    private HashMap<String, Integer> requestInTimeIntsHistoric;
    private int responseCounter;
    protected String responseString;
    private long restStart;
    // Instance variables that get set for RF recording
    private String rfRecordingId;
    /**
     * Marvis sends run on their own handler thread, so they do not queue behind location sends.
     */
    private volatile Handler sendMarvisMethodHandler;
    private volatile HandlerThread sendMarvisMethodHandlerThread;
    private volatile Handler sendMethodHandler;
    // Handlers
    private volatile HandlerThread sendMethodHandlerThread;
    /**
     * Time of the first send in the current background sending window. 0 means the window has not
     * sent yet, which also keeps preparePacketToSend from ending it.
     */
    private long sendStart;
    /**
     * When true and no RF recording is running, every dead-reckoning reply with DRInternals
     * attaches its Hash and full State.
     */
    private volatile boolean shouldSendDRInternalsAlways;
    private boolean shouldSendMetricsNow;
    private boolean shouldSwitchToOSLocation = false;
    /**
     * Site ids from the last sites query. They drive the beacon and map queries and the map
     * request in changeMapIfRequired.
     */
    private String[] siteIdArray;
    private double slope;
    private Date startTime;
    private int startX;
    private int startY;
    protected String testString;
    private String topic;
    /**
     * Totals since construction, reported as TotalReqs and TotalRsps. sendInformation counts a
     * request whenever it passes the queueOnly check; receiveLocationData counts accepted replies.
     */
    private long totalRequests;
    private long totalResponses;
    private boolean useOffset = false;
    /**
     * Beacon list from onBeaconsQuery: uuid to major to the distinct minors seen. It is handed to
     * the beacon manager now and whenever initiateManagers starts one.
     */
    private HashMap<String, HashMap<Integer, Integer[]>> vBLEList;
    // Variables used for sending data such as vbeacon spots
    private Date vbeaconSpotDate;
    //Variables to calculate user velocity
    private double velocity = 0.0;
    private String walkToolTopic;
    private String waypointName;
    /* a counter for websocket */
    private long webSocketCounter;
    /**
     * Mist Systems cloud Socket Manager that manages data delivery to Mist Systems cloud
     */
    private MistNVWebSocketManager webSocketManagerProducer;
    /**
     * Set per environment by initWebSocket; survey packets go to these topics.
     */
    private String wifiTopic;
    /**
     * Last up to five raw x values for smoothing, with yPrevious holding y. Both are dropped when
     * smoothing is off, so turning it back on starts a new average.
     */
    private ArrayList<Double> xPrevious;
    private ArrayList<Double> yPrevious;
    //Listener
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    // Beacon Cache
    private int beaconSlidingWindow = 1;
    private boolean shouldSendRawRSSIs = true;
    /**
     * Listeners for the MSTCentralManager class. Endpoints for logs and notifications
     */
    private MSTCentralManagerListener mstCentralManagerListener;
    /**
     * While true, sendInformation builds but does not send the packet and relies on the copy
     * prepareData put into the retry queue. It starts true, is set true on disconnect and error,
     * and is set false once onConnected has replayed the queue.
     */
    private volatile boolean queueOnly = true;
    private final String DATA_COLLECTION_START = "start";
    private final String DATA_COLLECTION_STOP = "stop";
    private final String DATA_COLLECTION_NONE = "none";
    private volatile BatteryUsage batteryUsage = BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY;
    /**
     * Time of the last send() started by sendMethod, or -1 before the first. sendMethod requires
     * 850 ms since it, so two ticks that bunch up cannot send twice within that span.
     */
    private long timeSent = -1;
    /**
     * Beacons that were heard by the SDK but not seen on the map received from the Mist Systems cloud.
     */
    private String beaconsNotOnMap = null;
    private final String client_mac = "";
    private JSONArray updatedHeading = null;
    // pressure values collected since the last read
    private JSONArray updatedPressure = null;
    private JSONArray updatedGyroscope = null;
    private JSONArray updatedRawAcceleration = null;
    private JSONArray updatedGravity = null;
    private JSONArray updatedMagneticField = null;
    private JSONArray updatedUncalibratedGyroscope = null;
    private final JSONArray updatedGeomagneticRotationVector = null;
    private final JSONArray updatedRotationVector = null;
    private JSONArray updatedGameRotationVector = null;
    private boolean shouldUpdateAppAboutHeadingAccuracy = false;
    // Sensor data
    private JSONArray updatedLinearAcceleration = null;
    private JSONArray updatedMagneticHeading = null;
    private volatile boolean isInternetConnection = false;
    private volatile boolean isConnectionToWebSocketInitated = false;
    // For handling the map request
    private volatile boolean isMapRequested = false;
    private boolean isStoreSiteMapListToLocalCloudCalled = false;
    /**
     * Set by setBackgroundParams and setAppMode; setAppMode's background branch reads its
     * parameters directly.
     */
    private boolean shouldWorkInBackground = false;
    private final boolean isInBackground = false;
    /**
     * Window lengths in minutes. The send window is counted in sends, minutes × 60.
     */
    private double sendDurationInBackgroundInMins = BACKGROUND_SEND_DURATION;
    private double restDurationInBackgroundInMins = BACKGROUND_REST_DURATION;
    /**
     * the application mode. (Foreground or background)
     */
    private AppMode appMode = AppMode.FOREGROUND;
    /**
     * Background cycle: Sending while the window is open, Resting after it closes, Transition
     * while restarting, and Unknown outside background mode.
     */
    private BackgroundState backgroundState = BackgroundState.Unknown;
    /**
     * Set on each move to background; the next foreground call restarts updates only when it is
     * set.
     */
    private boolean didJustMoveBackToForeground = false;
    //Sensor Cache
    private int sensorScanningRate = -1;
    /**
     * Sends in the current background window; reset to 0 in foreground.
     */
    private int backgroundSendCounter = 0;
    /**
     * Raised when a sending window closes so the first rest tick stops location. It is cleared by
     * that tick and by stopBackground.
     */
    private boolean shouldStopAndDisconnect = false;
    /**
     * Guards the sensor buffers, the app-modified location, beam trimming, and manager start and
     * stop. It is reentrant, so a method that holds it may call another that takes it again on the
     * same thread.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * The latest prepared packet. prepareData replaces it and sendInformation swaps it for an
     * empty object, so each prepared packet is sent at most once from here.
     */
    private JSONObject messageObject = new JSONObject();
    /* A Queue to store messages while the SDK is not connected to Mist cloud */
    private volatile ArrayBlockingQueue<MessageObject> messageObjectBlockingQueue = new ArrayBlockingQueue<MessageObject>(NO_INTERNET_CACHE_MAX_SIZE);
    private int sentCount = 0;
    /**
     * Counts connected send-loop ticks toward SEND_REST_REQUEST.
     */
    private int counterSinceLastRestRequest = 0;
    /**
     * whether if the beacons are downloaded.
     */
    private boolean didGetBeacons = false;
    // SEQ number for messages
    private volatile AtomicLong seqNum = new AtomicLong(1);
    private final boolean shouldEnableDebugInfo = true;
    /**
     * Set by the first disconnect and not cleared afterwards. onConnected sets isFirstTime to its
     * negation, so first-time setup in sendMethod follows the first connection only.
     */
    private boolean isReconnect = false;
    private boolean shouldSendLocationResponseAlways = true;
    private boolean isLastKnownLocationResponsePossible = false;
    private final long lastSeqNumber = 0;
    private final double lastEpRequestMagneticHeading = 0.0;
    private final double lastOffset = 0.0;
    private final double lastSpeed = 0.0;
    private final double lastTimeDeadReckoningEstimateCalculated = 0.0;
    /**
     * Its first letter selects host and topics in initWebSocket, which reads it only while no
     * websocket manager exists. Changing it after start() does not move an existing connection.
     */
    private String environment = "P";
    /**
     * The -1 values in this group mean nothing is pending. Callbacks store the latest latency,
     * sequence, websocket and request counts, and getLatencyDataToSend attaches each one to the
     * next packet and resets it to -1.
     */
    private long responseLatency = -1;
    private double backendLatency = -1.0;
    private long responseSeqNum = -1;
    private long unansweredRequests = -1;
    private long timedOutRequests = -1;
    private long responseWebsocketCounter = -1;
    private String comment = "";
    /**
     * -1 means no destination. The marker then reports Motion 0, while a set endX and endY give
     * Motion 1 and reset walkSecondsCounter.
     */
    private int endX = -1;
    private int endY = -1;
    // Static x and y, set to the start position
    private int staticX = 0;
    private int staticY = 0;
    private boolean didSpotVbeacon = false;
    private int walkSecondsCounter = 0;
    private final boolean hasStartedWriting = false;
    /**
     * Walk-collection state. "start", "accuracy" and "stop" add a Marker to packets, and
     * getTestDataToSendIfApplicable moves "stop" to "none" after one packet.
     */
    private String collectionStatus = DATA_COLLECTION_NONE;
    // Variables used for walk data collection
    private int collectionCounter = 0;
    private String walkComment = "";
    private final boolean isFileContentsForWalkAlreadySent = true;
    private boolean shouldSendPressure = true;
    private boolean dwellingState = false;
    private String timeStamp = "";
    /**
     * -1 is the value reported as ModifiedEstimate_App when the app has set no location since the
     * last packet.
     */
    private double appModifiedLocationX = -1;
    private double appModifiedLocationY = -1;
    private boolean isWriteDRResultEnabled = false;
    private final boolean isSnapToPathForDREnabled = false;
    /**
     * WIFI or ASSETS reroute outgoing packets to their own topic, with the MAC as key.
     * startRFDiagRecording sets it and stopRFDiagRecording returns it to NONE.
     */
    Enum currentSurveyType = SurveyType.NONE;
    /**
     * numOfSites is set from the first sites reply only. numOfSitesRemaining counts down one per
     * map reply, and the debug listener hears didReceivedAllMaps once it reaches zero or below.
     */
    private volatile AtomicInteger numOfSites = new AtomicInteger(0);
    private volatile AtomicInteger numOfSitesRemaining = new AtomicInteger(0);
    /**
     * Marvis intervals in milliseconds. The send interval is read on each repost of the Marvis
     * task; the two test intervals go to the Marvis manager.
     */
    private int marvisSendInterval = 30000;
    private int marvisPassiveTestInterval = 1000;
    private int marvisActiveTestInterval = 30000;
    /**
     * These three public fields are read when managers start. The size limit is handed to a new
     * Marvis manager, while marvisEnabled and locationEnabled choose which loops and managers
     * start() and stop() handle.
     */
    public long maxSavedResultsSizeInKB = 1024;
    public boolean marvisEnabled = true;
    // used to indicate if location should be provided
    public boolean locationEnabled = true;

    /**
     * Reposts itself before calling sendMethod, so a thrown exception is only logged and the next
     * run still comes 950 ms later. The loop ends when removeCallbacks runs or sendMethodHandler
     * becomes null.
     */
    private final Runnable sendMethodTask = new Runnable() {
        @Override
        public void run() {
            if (sendMethodHandler != null) {
                sendMethodHandler.postDelayed(this, SEND_INTERVAL);
                try {

                    sendMethod();

                } catch (Exception e) {
                    Log.e(TAG, "Exception in sendMethod stacktrace is " + Arrays.toString(e.getStackTrace()));
                }
            }
        }
    };

    /**
     * Same pattern as the send task, on its own thread. The delay is read from marvisSendInterval
     * at each repost, so a new interval applies from the next run.
     */
    private final Runnable sendMarvisMethodTask = new Runnable() {
        @Override
        public void run() {
            if (sendMarvisMethodHandler != null) {
                sendMarvisMethodHandler.postDelayed(this, marvisSendInterval);
                try {

                    sendMarvis();

                } catch (Exception e) {
                    Log.e(TAG, "Exception in sendMarvisMethod stacktrace is " + Arrays.toString(e.getStackTrace()));
                }
            }
        }
    };

    /**
     * Reposts before preparing, so one slow or failing run does not stop the loop; prepareData
     * catches its own exceptions. stopPrepareLocationDataTask removes it and nulls the handler.
     */
    private final Runnable prepareDataTask = new Runnable() {
        @Override
        public void run() {
            if (prepareDataHandler != null) {
                prepareDataHandler.postDelayed(this, SEND_INTERVAL);
                prepareData();
            }
        }
    };

    // While resting in background: stops location on rest entry, resumes updates once the rest duration is over
    private final Runnable backgroundRunnableTask = new Runnable() {
        @Override
        public void run() {
            // Only the Resting state is handled; other states leave this tick idle.
            if (backgroundState == BackgroundState.Resting) {
                // The send path raises shouldStopAndDisconnect when a sending window closes. The
                // first tick of a rest therefore stops the location managers and the send loop,
                // and later ticks only wait.
                if (shouldStopAndDisconnect) {
                    if (VERBOSE)
                        MistLog.v(tag, "Just entering rest. Need to terminate managers");
                    shouldStopAndDisconnect = false;
                    Log.d(TAG, "DebugLog: Terminate Location Updates -- Resting");
                    stopLocationForBackground();
                } else {
                    if (VERBOSE)
                        MistLog.v(tag, "Continuing to rest");
                    // Example: with a 10-minute rest the limit is 600,000 ms after restStart.
                    // Since the task runs once a minute, resuming happens on the first tick after
                    // that.
                    if (System.currentTimeMillis() - restStart > restDurationInBackgroundInMins * 60.0 * 1000.0) {
                        if (VERBOSE)
                            MistLog.v(tag, "Rest duration is over");
                        // Transition marks the gap until onConnected, which sets Sending again
                        // while the app is in background; ressurectUpdates restarts the socket,
                        // the managers and the send loop.
                        backgroundState = BackgroundState.Transition;
                        ressurectUpdates();
                    }
                }
            }
        }
    };

    private final String orgId;
    private final String orgSecret;
    private String orgNamespace;
    Context context;
    private final String defaultAPHUUID;
    /**
     * The map id that getMapDetailsFromCache looks for. changeMapIfRequired sets it from
     * LocalCloud's beacon lookup, and onSitesQuery, terminateLocationUpdates and stop clear it.
     */
    private String mapIdFromLEResult;
    private final String sdkName;
    private final String mistUUID;
    private String sdkVersion;
    /**
     * True until sendMethod's first connected tick. onConnected sets it again on the first
     * connection only, because isReconnect stays false until a disconnect.
     */
    private boolean isFirstTime;

    /**
     * Stores the org credentials and resolves the SDK name, Mist UUID and SDK version.
     *
     */
    public MSTCentralManager(Context context, String orgId, String orgSecret) {

        // orgNamespace is derived below only when the dash-free org id exceeds 20 characters. A
        // 36-character UUID with four dashes gives 32 characters, of which the first 20 are kept;
        // shorter ids leave orgNamespace null.
        this.orgId = orgId;
        this.orgSecret = orgSecret;
        // Namespace is the first 20 characters of the org id without dashes
        if (!TextUtils.isEmpty(orgId) && orgId.replaceAll("-","").length() > 20)
            orgNamespace = orgId.replaceAll("-","").substring(0,20);

        this.context = context;

        if (VERBOSE)  MistLog.d(tag, "batteryUsage: "+ getBatteryUsage() );

        // The org id doubles as the default UUID handed to a new beacon manager.
        defaultAPHUUID = orgId;
        // Fallback name used when the package version can't be read; otherwise the version name is
        // appended.
        String name = "Production-SDK-v4.0.1.-App-";
        mapIdFromLEResult = "";
        try {
            name = "Production-SDK-v4.0.1.-App-" + this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (ERROR)
                MistLog.e(tag, "NameNotFoundException while getting version. " + e.getMessage());
        }
        sdkName = name;
        // Stable client id used as HashKey, MistID and Device UniqueID in packets.
        mistUUID = MistIDGenerator.getMistUUID(context.getApplicationContext());
        try {
            // SDK version from a string resource, with a fixed fallback if the lookup throws.
            sdkVersion = context.getApplicationContext().getString(R.string.mist_sdk_version);
        } catch (Exception e) {
            if (ERROR)
                MistLog.e(tag, "Error in fetching SDK version " + e.getMessage());
            sdkVersion = "1.5.12";
        }
        isFirstTime = true;

        if (DEBUG) {
            MistLog.d(tag, String.format(Locale.US, "*** MIST ID = %s ***", mistUUID));
            MistLog.d(tag, String.format(Locale.US, "*** ORG ID = %s ***", this.orgId));
        }

        initializeLatencyDebugData();
        // The static preference handle is replaced on each construction, so all instances read the
        // same file.
        sharedPref = context.getSharedPreferences("mist", Context.MODE_PRIVATE);
    }

    /**
     * A window of 1 or more selects the beacon-manager constructor that takes the window and the
     * raw-RSSI flag; values below 1 use that manager's defaults. Both only matter before start()
     * creates the beacon manager; afterwards use updateSlidingWindowSize and
     * updateSendRawRssisStatus.
     */
    public MSTCentralManager(Context context, String orgId, String orgSecret, int beaconSlidingWindow, boolean shouldSendRawRSSIs) {
        this(context, orgId, orgSecret);
        this.beaconSlidingWindow = beaconSlidingWindow;
        this.shouldSendRawRSSIs = shouldSendRawRSSIs;
    }

    @Deprecated
    public MSTCentralManager(Application application, String orgId, String orgSecret, MSTCentralManagerListener mstCentralManagerListener) {
        // Each deprecated constructor chains down to the three-argument one first and then sets
        // its listeners, so the base setup happens before these fields are assigned.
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

    /**
     * Read each time the Marvis task reposts, so the change applies after the current wait. Unlike
     * the test intervals, it is not forwarded to the Marvis manager.
     */
    public void setMarvisSendInterval(int marvisSendInterval) {
        this.marvisSendInterval = marvisSendInterval;
    }


    /**
     * Forwarded at once to an existing Marvis manager, and also passed to start() in
     * initiateManagers.
     */
    public void setMarvisPassiveTestInterval(int marvisPassiveTestInterval) {
        this.marvisPassiveTestInterval = marvisPassiveTestInterval;
        if (marvisManager != null)
            marvisManager.setPassiveTestInterval(marvisPassiveTestInterval);
    }

    public void setMarvisActiveTestInterval(int marvisActiveTestInterval) {
        this.marvisActiveTestInterval = marvisActiveTestInterval;
        if (marvisManager != null)
            marvisManager.setActiveTestInterval(marvisActiveTestInterval);
    }

    public void setMarvisMaxSavedResultsSizeInKB(long maxSavedResultsSizeInKB) {
        this.maxSavedResultsSizeInKB = maxSavedResultsSizeInKB;
        if (marvisManager != null)
            marvisManager.setMaxSavedResultsSizeInKB(maxSavedResultsSizeInKB);
    }

    /**
     * Checked when managers start and stop, so calling it before start() keeps the Marvis manager
     * and its send loop from starting.
     */
    public void disableMarvis(){
        this.marvisEnabled = false;
    }

    /**
     * With location off, start() skips the prepare-data loop, and ressurectUpdates skips the send
     * loop, the metrics hub and the location managers.
     */
    public void disableLocation(){
        this.locationEnabled = false;
    }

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

    /**
     * The metrics hub exists only after start() with location enabled.
     */
    public void updateBatteryLevel(double newBatteryLevel) {
        mistLoggingMetricsHub.updateBatteryLevel(newBatteryLevel);
    }

    /**
     * No effect before start() creates the beacon manager; the constructor arguments cover that
     * case.
     */
    public void updateSlidingWindowSize(int slidingWindow) {
        if (mistBeaconManager != null)
            mistBeaconManager.updateSlidingWindowSize(slidingWindow);
    }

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

    public void setSmoothing(boolean isSmoothingOn) {
        this.isSmoothingOn = isSmoothingOn;
    }

    private String getMistUUID() {
        return mistUUID;
    }

    /**
     * Null when no map is loaded or the map had no latlng_tl origin; the lat/long conversions then
     * return 0.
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

    /**
     * Runs only when the hub reports that metrics are due. The topic argument is only
     * null-checked; the outgoing Topic comes from logTopic with "logs" replaced by "stats", so
     * mobile-logs-production becomes mobile-stats-production. The passed object is changed in
     * place, and the hub's counter resets even when topic is null.
     */
    private void sendMetrics(JSONObject jsonObject, String topic) {
        if (mistLoggingMetricsHub.shouldSendMetrics()) {
            if (topic != null) {
                try {
                    jsonObject.put("Topic", logTopic.replace("logs","stats"));
                    // AppID is added only when both name and version are known and the name is not
                    // "Unknown".
                    if (getAppName() != null && getAppVersion() != null && !getAppName().equalsIgnoreCase("Unknown"))
                        jsonObject.put("AppID", getAppName().concat(" ").concat(getAppVersion()));

                    // Baseline marks the first metrics packet: shouldSendMetricsNow is copied from
                    // the new hub and cleared after this send.
                    if (shouldSendMetricsNow) {
                        jsonObject.put("Baseline", true);
                    }
                    if (MSTCentralManager.DEBUG)
                        MistLog.d(tag, "Sending metrics " + jsonObject + " to " + logTopic.replace("logs","stats"));
                    webSocketManagerProducer.sendMetrics(jsonObject);
                    if (MSTCentralManager.DEBUG)
                        MistLog.d(tag, "Sending Metric " + jsonObject);
                    shouldSendMetricsNow = false;
                    mistLoggingMetricsHub.shouldSendMetricsNow = false;
                } catch (JSONException jsonException) {
                    if (MSTCentralManager.ERROR)
                        MistLog.e(tag, "JSONException sendMetrics. " + jsonException.getMessage());
                }
            }
            mistLoggingMetricsHub.metricsCounter = 0;
        }
    }

    /**
     * Sends the hub's pending log message once. shouldLoggingOccur is cleared afterwards even when
     * topic is null, and the beacon-not-on-map text is dropped with it.
     */
    private void sendLogs(JSONObject jsonObject, String topic) {
        if (mistLoggingMetricsHub.shouldLoggingOccur) {
            if (topic != null) {
                try {
                    jsonObject.put("Topic", logTopic);
                    if (getAppName() != null && getAppVersion() != null && !getAppName().equalsIgnoreCase("Unknown"))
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
            mistLoggingMetricsHub.shouldLoggingOccur = false;
            beaconsNotOnMap = null;
        }
    }

    /**
     * Only reports the count of sent packets without a reply to the debug listener;
     * receiveLocationData and onConnected reset that count.
     */
    private void checkIfCorrectiveActionNeedsToBeTaken() {
        if (mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onMessageSentWithNoResponseCountUpdated(numMessageSentWithNoResponseCounter);
        }
    }

    /**
     * Keeps the location for the next packet, which getAppModifiedLocationToSend attaches once and
     * then clears. When connected with a loaded map, it also sends the location at once on the
     * ondemand-location-zone topic. A NullPointerException, as before the first packet has been
     * prepared, is logged, and the stored value stays for the next packet.
     */
    public void sendAppModifiedLocation(LatLng modifiedLocation) {
        try {
            lock.lock();
            appModifiedLocationLatLong = modifiedLocation;
            JSONObject deviceInfo = basicDeviceInfo();
            if (isConnected) {
                if (mstMap != null && mstMap.mapId != null && appModifiedLocationLatLong != null) {
                    try {
                        JSONObject appModifiedLocation = basicInformation(deviceInfo);
                        // Derives the topic from the packet topic, so mobile-client-production
                        // becomes ondemand-location-zone-production.
                        appModifiedLocation.put("Topic", topic.replace("mobile-client", "ondemand-location-zone"));
                        appModifiedLocation.put("Type", "BLE");
                        appModifiedLocation.put("MapName", mstMap.mapId);
                        appModifiedLocation.put("Latitude", modifiedLocation.latitude);
                        appModifiedLocation.put("Longitude", modifiedLocation.longitude);
                        JSONObject estimate = new JSONObject();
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
     * Runs without the lock. Setting didAppModifiedLocationXY makes the next packet carry these
     * map coordinates once as ModifiedEstimate_App, unless a pending lat/long takes precedence.
     * Coordinates go out as given, with no conversion, and basicInformation needs a packet to have
     * been prepared first.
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
     * Builds one location packet. Order matters: the date fields are set before basicInformation
     * formats them, and getLinearAcceleration and getMagneticHeading refill the buffers that
     * getSensorDataToSend then reads. The beacon section sets the static shouldSend gate and may
     * switch a background sending window to resting. Any exception, such as basicInformation
     * reaching an unloaded map, leaves a partly filled object that is still returned.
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
                if (df == null) {
                    df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
                    TimeZone tz = TimeZone.getTimeZone("UTC");
                    df.setTimeZone(tz);
                }
                Date newDateTime = new Date();
                // Gap since the previous packet, for the debug listener: 0 for the first packet,
                // otherwise about the 950 ms loop period.
                long sendRateInMillis = 0;
                if (currentDateTime != null) {
                    sendRateInMillis = (newDateTime.getTime() - currentDateTime.getTime());
                }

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
                        // Example: with a 1-minute send duration, resting starts once 120,000 ms
                        // (the window plus one minute) have passed since the first background
                        // send.
                        if (sendStart > 0 && System.currentTimeMillis() - sendStart > (sendDurationInBackgroundInMins * 60 + 60) * 1000) {
                            backgroundState = BackgroundState.Resting;
                            restStart = System.currentTimeMillis();
                            shouldStopAndDisconnect = true;
                        }
                    }
                    // noBeaconsHeard counts consecutive empty or missing beacon arrays. Up to 20
                    // empty arrays are still sent; from the 21st, the packet carries an empty
                    // Beacon array and shouldSend is false until a non-empty array resets the
                    // count. A null array stops sending at once.
                    if (beaconInfo != null) {
                        if (beaconInfo.length() > 0) {
                            noBeaconsHeard = 0;
                        } else {
                            noBeaconsHeard++;
                        }
                        if (noBeaconsHeard <= 20) {
                            onlyTopBeams(beaconInfo);
                            shouldSend = true;
                            jsonObject.put("Beacon", beaconInfo);
                            if (mistBeaconManager != null) {
                                beaconTypes = mistBeaconManager.getBeaconTypesInformation();
                                beaconFrames = mistBeaconManager.getBeaconFrameInformation();
                            }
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
                            beaconInfo = new JSONArray();
                            jsonObject.put("Beacon", beaconInfo);
                        }
                        // The debug copy gets an RSSICount per beacon, so the packet itself is
                        // untouched.
                        provideBeaconInfoForDebug(beaconInfo);
                    } else {
                        shouldSend = false;
                        noBeaconsHeard++;
                        jsonObject.put("Beacon", new JSONArray());
                    }
                } else {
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
        // ArrayBlockingQueue.add throws IllegalStateException when the queue is full, so the
        // oldest entry is removed first. At 60 entries the next add evicts one and keeps the size
        // at 60.
        if (messageObjectBlockingQueue.size() >= NO_INTERNET_CACHE_MAX_SIZE) {
            popFromNoInternetCache();
            messageObjectBlockingQueue.add(messageObject);
        } else {
            messageObjectBlockingQueue.add(messageObject);
        }
    }

    /**
     * Returns null on an empty queue. It is synchronized with the other queue methods, so a drain
     * and an add don't interleave.
     */
    private synchronized JSONObject popFromNoInternetCache() {
        if (messageObjectBlockingQueue != null && messageObjectBlockingQueue.size() > 0) {
            MessageObject messageObject = messageObjectBlockingQueue.remove();
            if (messageObject != null) {
                return messageObject.getJsonObject();
            }
        }
        return null;
    }

    /**
     * Marks a replayed packet with isRetry. A null input gives null, which onConnected skips.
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
     * isSending is set here and cleared by sendInformation right after it takes the pending
     * packet; sendMethod skips its send while it is true.
     */
    private synchronized void send(boolean shouldSendPacket) {
        isSending = true;
        JSONObject deviceInfo = basicDeviceInfo();
        sendInformation(shouldSendPacket, deviceInfo);
    }

    /**
     * Sends the packet to LocalCloud and copies selected parts of the reply back into the same
     * packet, updating drDotEstimate, leDotEstimate, the two headings and relativeLocation. The
     * loaded map's locationDotSource picks the estimate used as relativeLocation: DRRaw, LERaw,
     * LESnapped, or by default the snapped device estimate. A JSONException, such as a missing
     * Offset or Snapped object, ends the copying but keeps fields already added.
     */
    private void calculateDeadReckoningEstimatesAndAppendResults(JSONObject jsonObject) {
        /** get Mist dead reckoning results */
        try {
            /** fetch the dead reckoning estimates from Local Cloud */
            JSONObject respMsgObj = LocalCloud.getInstance().getDrEstimates(jsonObject);
            // Optional on-device copy of each reply, appended as one line to a file.
            if (isWriteDRResultEnabled) {
                saveFile("dr_response_recording.txt", respMsgObj);
            }
            Log.i(TAG, respMsgObj != null ? respMsgObj.toString() : "respMsgObj is null");
            if (respMsgObj != null && respMsgObj.has("Sequence")) {
                jsonObject.put("Sequence", respMsgObj.getJSONObject("Sequence"));
            }

            // The string check excludes JSONObject.NULL, which passes has() but prints as "null".
            if (respMsgObj != null && respMsgObj.has("LocationEstimates") &&
                    respMsgObj.opt("LocationEstimates") != null &&
                    !respMsgObj.opt("LocationEstimates").toString().equalsIgnoreCase("null")) {
                MistLog.i("GoLogApp", "Go response");
                MistLog.i("GoLogApp", respMsgObj.getJSONObject("LocationEstimates").toString());
                if (getEnabledPacketLogging()) {
                    String logEntry = respMsgObj.getJSONObject("LocationEstimates").toString();
                    Utils.saveLogInFile(Utils.PACKET_TIMESTAMP_FILENAME,
                            Utils.getDateString() + "\t" + "DR Response " + logEntry,
                            Utils.TIMESTAMP_HEADER);
                }
                jsonObject.put("LocationEstimates", respMsgObj.getJSONObject("LocationEstimates"));
                drDotEstimate = respMsgObj.getJSONObject("LocationEstimates").getJSONObject("Client");
                leDotEstimate = respMsgObj.getJSONObject("LocationEstimates").getJSONObject("Backend");
                drClientHeading = drDotEstimate.getJSONObject("Snapped").optDouble("Heading");
                drOffsetHeading = respMsgObj.getJSONObject("LocationEstimates").getJSONObject("Offset").getJSONObject("Raw").optDouble("Heading");
                // Motion comes from LocalCloud rather than from the reply, and is stored on
                // whichever point was chosen.
                boolean isThereMotion = LocalCloud.getInstance().detectMotion();
                if (mstMap != null) {
                    switch (mstMap.locationDotSource) {
                        case DRRaw:
                            relativeLocation = getMstPointFromDRJson(drDotEstimate.optJSONObject("Raw"), true);
                            break;
                        case LERaw:
                            relativeLocation = getMstPointFromDRJson(leDotEstimate.optJSONObject("Raw"), false);
                            break;
                        case LESnapped:
                            relativeLocation = getMstPointFromDRJson(leDotEstimate.optJSONObject("Snapped"), false);
                            break;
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
            // Empty Hash, State or StateLite strings become "Empty". The first reply after
            // startRFDiagRecording sends the full State; the reply after a COMPLETED marker sends
            // StateLite and clears that flag; other replies during a recording send StateLite.
            // Outside a recording nothing is added unless sendDRInternalsAlways is on, which sends
            // the full State. A missing key throws before anything is attached.
            if (respMsgObj != null && respMsgObj.has("DRInternals")) {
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

    /**
     * Appends the JSON as one line to fileName in a Mist folder on external storage, creating the
     * folder and file as needed. Failures are logged, not thrown. If the folder step throws,
     * filePath stays empty and the file is opened as File.separator plus fileName.
     */
    private void saveFile(final String fileName, final JSONObject jsonObject) {
        String filePath = "";
        try {
            File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mist/");
            if (!folder.exists()) {
                folder.mkdirs();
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

            // true opens the file in append mode, so each call adds a line rather than replacing
            // the file.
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
        lock.lock();

        try {
            // A pending lat/long takes precedence over X/Y and is cleared after one packet; an X/Y
            // is likewise sent once.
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
                // With nothing pending, the packet still carries ModifiedEstimate_App, with X and
                // Y of -1.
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

    /**
     * Trims the beacon array in place to its first 100 entries by removing from the end, so the
     * order the beacon manager gives decides which entries are kept; 103 entries lose the last
     * three. The lock is taken only when the array has 100 or more entries.
     */
    private void onlyTopBeams(JSONArray jsonBeamArray) {
        final int MAX_BEAMS = 100;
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
     * Replaces the Debug object that basicInformation added earlier in preparePacketToSend, adding
     * NoInternet, Connection and Battery to the same counters.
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
            jsonObjectDebug.put("MapID", "");
        }
        jsonObjectDebug.put("Connection", MistInfoCollector.getConnectionType(context));
        jsonObjectDebug.put("Battery", MistInfoCollector.getBatteryLevel(context));

        if (jsonObjectMain != null) {
            jsonObjectMain.put("Debug", jsonObjectDebug);
        }
    }

    /**
     * Builds the Device object. clientName stays "Anonymous" until onClientInformation supplies a
     * name, and MAC prefers the stored "client_mac" preference over the static macAddr. On an
     * exception, the partly filled object is returned.
     */
    private JSONObject basicDeviceInfo() {
        JSONObject infoObject = null;
        try {
            infoObject = new JSONObject();
            infoObject.put("UniqueID", mistUUID);
            if (clientName == null) {
                clientName = "Anonymous";
            }
            infoObject.put("Name", clientName);
            infoObject.put("Model", MistInfoCollector.getModelInfo());
            infoObject.put("OS", MistInfoCollector.getOSInfo());
            infoObject.put("Version", MistInfoCollector.getVersion());
            // fetchMacAddress runs only while the static value is unset, so the device lookup
            // repeats until it yields a non-empty value.
            if (MSTCentralManager.macAddr == null || MSTCentralManager.macAddr.equals("")) {
                fetchMacAddress();
            }
            // MAC comes from the stored preference, or else from the static macAddr, which
            // fetchMacAddress may have filled from the device lookup.
            String mac = sharedPref.getString("client_mac", "");
            infoObject.put("MAC", TextUtils.isEmpty(mac) ? macAddr : mac);
        } catch (JSONException e) {
            if (ERROR) {
                MistLog.e(tag, "JSONException getting basic device information");
            }
        } catch (Exception e) {
            MistLog.e(tag, "Exception in basicDeviceInfo() : " + e.getMessage());
        }

        return infoObject;
    }

    /**
     * Tries the stored preference first, then a device lookup; the result lands in the static
     * field shared by every instance.
     */
    private void fetchMacAddress() {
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
     * Variant for app-modified location messages: a new object whose TestID carries the
     * "-beacon-restart-fix-mark-v2" suffix and which has no SiteID, OrgId, MapId or
     * InfoFromClientPresent. It needs df and currentDateTime from an earlier preparePacketToSend.
     * Each call also reports request and response totals to the debug listener.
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
        jsonObject.put("SeqNum", seqNum);
        jsonObject.put("WebsocketNum", webSocketCounter);
        jsonObject.put("TotalReqs", totalRequests);
        jsonObject.put("TotalRsps", totalResponses);
        // The ∆ is requests minus responses: 120 requests and 117 responses print 3.
        System.out.println("Socket: TotalReqs: " + totalRequests + " TotalRsps: " + totalResponses
                + " \u2206: " + (totalRequests - totalResponses));
        if (mstCentralManagerDebugListener != null) {
            mstCentralManagerDebugListener.onLocationPacketStatsUpdated(totalRequests, totalResponses, date);
        }

        jsonObject.put("CompassOffset", compassOffset);
        jsonObject.put("UseOffset", useOffset);
        jsonObject.put("DDead", deadReckoningDisabled);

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
     * In-place variant used for location packets, with the "-production" TestID and with SiteID,
     * OrgId and MapId taken from mstMap. Before a map is loaded, the SiteID line throws
     * NullPointerException and leaves the fields above it set.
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
        jsonObject.put("DDead", deadReckoningDisabled);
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

    /**
     * In background, reports the sends left in the window: a 1-minute window after 15 sends gives
     * RemSendCount 45. In foreground the counter is cleared instead, so a later background window
     * starts from zero.
     */
    private void backgroundInformation(JSONObject jsonObject) throws JSONException {
        if (appMode == AppMode.BACKGROUND) {

            JSONObject background = new JSONObject();
            background.put("RemSendCount",
                    (sendDurationInBackgroundInMins * 60) - backgroundSendCounter);
            background.put("RestInfo", "");
            background.put("SendIntMins", sendDurationInBackgroundInMins);
            background.put("RestIntMins", restDurationInBackgroundInMins);

            jsonObject.put("Background", background);
        } else {
            if (backgroundSendCounter > 0) {
                backgroundSendCounter = 0;
            }
        }
    }

    /**
     * Takes the pending message, sends it over the web socket when allowed and then
     * reports the metrics and logs.
     *
     * @param shouldSendPacket whether the pending packet is to be sent
     * @param deviceInfo       device information attached to the packet
     */
    private void sendInformation(boolean shouldSendPacket, JSONObject
            deviceInfo) {

        JSONObject temporaryJSON = new JSONObject();
        // Get the Message Object.

        try {
            // Use synchronized so that multiple threads don't access this.
            synchronized (lock) {
                // The swap runs on the lock object's own monitor, which is independent of
                // lock.lock(). It hands over the current packet and leaves an empty one for the
                // next prepareData.
                temporaryJSON = messageObject;
                messageObject = new JSONObject();
            }

        } catch (ConcurrentModificationException ex) {
            if (ERROR)
                MistLog.e(tag, "ConcurrentModificationException");
            temporaryJSON = null;
            shouldSendPacket = false;
        }
        isSending = false;

        if (shouldSendPacket) {

            try {
                // Logs only; isFirstTime is cleared by sendMethod after its first-time setup.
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
                    // The first background send starts the window timer that preparePacketToSend
                    // checks.
                    if (appMode == AppMode.BACKGROUND) {
                        // Increment the background send counter
                        backgroundSendCounter++;

                        if (backgroundSendCounter == 1) {
                            // Note the current time
                            sendStart = System.currentTimeMillis();
                        }
                    }

                    if (temporaryJSON != null) {
                        // While queueOnly is true, the packet is not sent here; its copy in the
                        // retry queue goes out when onConnected replays the queue.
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
                                // Without a survey type the packet goes as a plain location
                                // packet. A failure in this block is only logged, and the
                                // counters advance only once the packet has gone out.
                                if (SurveyType.WIFI.equals(currentSurveyType)) {
                                    // Survey packets swap the device id and HashKey for the MAC,
                                    // drop Beacon and go to their survey topic. deviceInfo is the
                                    // object built by send(), so the metrics and logs later in
                                    // this call also carry the MAC as UniqueID.
                                    deviceInfo.put("UniqueID", macAddr);
                                    temporaryJSON.put("Topic", wifiTopic);
                                    temporaryJSON.put("HashKey", macAddr);
                                    temporaryJSON.remove("Beacon");
                                    temporaryJSON.put("Device", deviceInfo);
                                    temporaryJSON.put("DateSent",
                                            date);
                                    webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(temporaryJSON),
                                            seqNum.get(), webSocketCounter, dateInfo);

                                } else if (SurveyType.ASSETS.equals(currentSurveyType)) {
                                    deviceInfo.put("UniqueID", macAddr);
                                    temporaryJSON.put("Topic", assetsTopic);
                                    temporaryJSON.put("HashKey", macAddr);
                                    temporaryJSON.remove("Beacon");
                                    temporaryJSON.put("Device", deviceInfo);
                                    temporaryJSON.put("DateSent",
                                            date);
                                    webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(temporaryJSON),
                                            seqNum.get(), webSocketCounter, dateInfo);
                                } else {
                                    webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(temporaryJSON),
                                            seqNum.get(), webSocketCounter, dateInfo);
                                }

                                // Incremented only after the websocket manager accepted the call;
                                // receiveLocationData resets the no-response count on each reply.
                                numMessageSentWithNoResponseCounter++;

                                requestCounter++;
                            } catch (Exception exception) {
                                Log.e(TAG, "Exception in sendInformation : " + exception.getMessage());
                            }
                        }
                    }

                    // The send loop reached the network this tick, so the outage seconds reported
                    // in Debug restart from zero.
                    noInternet = 0;
                } else if (backgroundState == BackgroundState.Sending
                        && backgroundSendCounter >= sendDurationInBackgroundInMins * 60) {
                    // The background sending window is over, start resting
                    backgroundState = BackgroundState.Resting;
                    restStart = System.currentTimeMillis();
                    shouldStopAndDisconnect = true;
                }

                // Now check if corrective action needs to be taken due to no
                // connection
                checkIfCorrectiveActionNeedsToBeTaken();

                // increment the sequence number
                seqNum.incrementAndGet();
                if (DEBUG) {
                    MistLog.d(tag, String.format(Locale.US, "Sending packet %s with seq number %d and websocket counter %d", temporaryJSON != null ? temporaryJSON.toString() : null, seqNum.get(), webSocketCounter));
                }
                // seqNum has already advanced whether or not anything was handed to the websocket,
                // and sentCount counts this call. The drop paths reset sentCount to 0, which
                // sendMethod logs as "No Packet".
                sentCount++;
                String date = new Date().toString();
                // The date string is passed as the topic argument, which sendMetrics and sendLogs
                // only null-check; both set Topic from logTopic on deviceInfo.
                sendMetrics(deviceInfo, date);

                sendLogs(deviceInfo, date);
            } catch (ConcurrentModificationException ex) {
                if (WARN)
                    MistLog.w(tag, String.format(Locale.US, "Dropping the packet with seq number %d and websocket counter %d", seqNum.get(), webSocketCounter));
                sentCount = 0;
                if (shouldSendLocationResponseAlways && shouldSwitchToOSLocation) {
                    Location location = mistLocationManager.getCurrentLocation();
                    Date date = new Date();
                    if (location != null) {
                        if (INFO)
                            MistLog.i(tag, "onLocationUpdated: lat = " + location.getLatitude() + ", lng = " + location.getLongitude());
                        if (mstCentralManagerListener != null) {
                            mstCentralManagerListener.onLocationUpdated(new LatLng(location.getLatitude(), location.getLongitude()), null, SourceType.OS, date);
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            // Reached when shouldSend is false, that is, when no beacons were collected or the
            // no-beacon limit was passed.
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

        JSONArray beacons = null;

        try {


            // If the beacon manager is not null
            if (mistBeaconManager != null) {

                // Check if there are any beacons in the beacon manager then
                // enter otherwise leave.
                beacons = mistBeaconManager.getBeaconInformation();

                if (beacons != null && beacons.length() > 0) {
                    JSONObject beaconPacket = new JSONObject();
                    beaconPacket.put("Beacon", beacons);
                    MistLog.w(tag, "H% : temp beacon is : " + beacons.toString());
                    // LocalCloud maps the currently heard beacons to a map id; null or blank means
                    // no match, and nothing changes.
                    String mapId = LocalCloud.getInstance().getMapId(beaconPacket);

                    if (mapId == null || mapId.trim().length() == 0) {
                        // do nothing
                    } else if (mstMap != null && mapId.equals(this.mapIdFromLEResult) && mstMap.mapId.equals(mapId)) {
                        // do nothing, if it is same as the recently parsed map id.
                    } else {
                        // If the map cache is null, then get the data from REST API
                        if (mapCache == null && siteIdArray != null) {

                            // Without a map cache, the maps are requested once per site list, and
                            // isMapRequested clears when getMapDetailsFromCache finds the map.
                            // When no site list is known yet either, the branch below records the
                            // id and getMapDetailsFromCache returns at once on the null cache.
                            if (!isMapRequested) {
                                isMapRequested = true;
                                mistRestApiManager.sendMapsQuery(siteIdArray);
                            }
                        } else {

                            // Remember the new map id and read its details from the map cache
                            this.mapIdFromLEResult = mapId;
                            // The counter goes into Debug as MapChange.
                            getMapDetailsFromCache();
                            // Update the map change counter.
                            mapChangeCounter++;
                        }

                    }
                }
            }
        } catch (Exception ex) {
            MistLog.e(tag, ex.getMessage());
        }
    }

    /**
     * Stores the maps of the current site in the local cloud, only once.
     */
    private void storeSiteMapListToLocalCloud() {
        // The flag is set only here and is not cleared in this class, so only the first site that
        // yields a list is stored. A null list (no site id) leaves the flag unset, so a later call
        // can try again.
        try {
            JSONArray siteMapCache = getListOfAllMapsBelongsToSameSite(mstMap.getSiteId());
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
        // Maps without site_id are skipped; a site with no maps gives an empty, non-null array.
        JSONArray result = new JSONArray();
        if (siteId == null || "".equals(siteId)) {
            return null;
        }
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
        // Adds the marker, vbeacon and comment fields for walk testing. "start", "accuracy" and
        // "stop" each add a Marker, and "stop" turns into "none" after one packet, so the
        // completion is reported once. A NullPointerException, such as commenting mode without a
        // comment time, is logged and leaves the packet without the later fields.
        try {
            JSONObject marker = null, notes = null;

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

            // Commenting mode adds the same Notes to five packets, with the counter at 0 through
            // 4. The sixth call sends none, resets the counter and turns the mode off.
            if (isCommentingModeOn && json != null) {

                // Append the comment to 5 packets, then turn commenting mode off.
                if (commentCounter < 5) {
                    notes = new JSONObject();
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
        // Reads the marker state and has side effects. The start and end dwell flags are cleared,
        // so SDP and EDP appear in one marker only; a set destination resets walkSecondsCounter;
        // and a "stop" marker with a recording id sets isRecordingCompleted for the dead-reckoning
        // step. Since the caller changes "stop" to "none" after this call, a stop marker says
        // "collection is completed" with RecordingStatus COMPLETED.
        JSONObject main = new JSONObject();

        if (collectionStatus.equals("stop") || collectionStatus.equals("none")) {
            main.put("Collection", "collection is completed");
        } else {
            main.put("Collection", "collection is in progress");
        }
        if (DEBUG)
            MistLog.d(tag, "Collection is in progress");

        main.put("Date", dateMarkerVisited);

        JSONObject actual = new JSONObject();
        actual.put("X", startX);
        actual.put("Y", startY);
        main.put("Actual", actual);

        JSONObject destination = new JSONObject();
        destination.put("X", endX);
        destination.put("Y", endY);
        main.put("Dest", destination);

        JSONObject staticObject = new JSONObject();
        staticObject.put("X", staticX);
        staticObject.put("Y", staticY);
        main.put("Current", staticObject);

        main.put("StaticX", staticX);
        main.put("StaticY", staticY);
        main.put("dwell", dwellingState);
        main.put("timestamp", timeStamp);
        main.put("StartDwell",
                this.startDwellTime);
        main.put("SDP", this.hasStartDwell);
        main.put("EndDwell", this.endDwellTime);
        main.put("EDP", this.hasEndDwell);
        // Reset the SDP and EDP and start and end dwell indicators to default values
        this.hasStartDwell = false;
        this.startDwellTime = "";
        this.hasEndDwell = false;
        this.endDwellTime = "";

        if (endX != -1 && endY != -1) {
            main.put("Motion", 1);
            walkSecondsCounter = 0;
        } else {
            main.put("Motion", 0);
        }

        // setMarkerInformation with a recording id fills it; the six-argument overload empties it,
        // which leaves these keys out.
        if (!TextUtils.isEmpty(rfRecordingId)) {
            main.put("RecordingId", rfRecordingId);
            main.put("WaypointName", waypointName);
            if (collectionStatus.equalsIgnoreCase("start")) {
                main.put("RecordingStatus", "IN_PROGRESS");
            } else if (collectionStatus.equalsIgnoreCase("stop")) {
                main.put("RecordingStatus", "COMPLETED");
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
            // Math.round(v × 1000) / 1000 keeps three decimals: 1000 pixels at 3 pixels per meter
            // gives 333.333, and 500 at 20 gives 25.0. Nothing is added until a loaded map has a
            // positive ppm.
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
        // Each value is attached to one packet after its callback and then reset to -1, so a
        // packet only reports what arrived since the previous one.
        System.out.println("Socket: RTT: " + responseLatency + " CloudRTT: " + backendLatency);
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
        // Nothing sensor-related is added while sensor collection is off. Each helper below swaps
        // its buffer for a new one under the lock, so samples arriving during the build go into
        // the next packet; LinearAcc instead holds the array getLinearAcceleration fetched for
        // this packet. A NullPointerException stops the remaining keys.
        try {
            if (mistSensorManager == null || !mistSensorManager.isSensorCollectionOn()) {
                return;
            }

            JSONArray linearAccelerationArray = null;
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
        // getMagneticHeading filled this buffer earlier in the same packet build.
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

            // The flag is cleared after one notice. shouldIntimateAppAboutHeadingAccuracy raises
            // it again on the next low-accuracy heading, so the notice repeats per packet while
            // accuracy stays low.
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
        // Swapping the buffer under the lock means callbacks after the swap append to the new
        // array, so no sample is both sent and kept. getMagneticField and getGravity follow the
        // same pattern.
        JSONArray rawAccelerationArray = null;

        try {
            lock.lock();
            rawAccelerationArray = updatedRawAcceleration;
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

    /**
     * Takes the pressure values collected since the last call and:
     *
     * 1. Make a copy of the values
     * 2. Provides an average of those values
     * 3. Send the pressure value for which the client is registered
     */
    private void getAltitudeInformation(JSONObject json) throws JSONException {
        // Example: readings of 1012.0 and 1014.0 average 1013.0. After the first call the buffer
        // is an empty array rather than null, so later packets with no new readings notify
        // listeners with 0.0. With pressure sending off, MilliBars is 0.0 while listeners still
        // get the average.
        double averagePressure = 0.0;
        JSONArray pressureArray;
        try {
            lock.lock();
            pressureArray =updatedPressure;
            updatedPressure = new JSONArray();
        } finally {
            lock.unlock();
        }

        if (pressureArray != null) {
            double dTotal = 0.0;
            for(int index=0;index<pressureArray.length();index++){
                dTotal = dTotal+pressureArray.getDouble(index);
            }
            if(pressureArray.length()>0){
                averagePressure = dTotal/pressureArray.length();
            }

            if(mstCentralManagerListener!=null)
         mstCentralManagerListener.onPressureUpdated(averagePressure,new Date());

            if(this.mstCentralManagerIndoorOnlyListener!=null)
                mstCentralManagerIndoorOnlyListener.onPressureUpdated(averagePressure,new Date());
        }

        json.put("MilliBars", (this.shouldSendPressure?averagePressure:0.0));
    }

    /**
     * Puts the game rotation vector values collected since the last call into the given object.
     */
    private void getGameRotationVector(JSONObject json) throws JSONException {
        // Unlike the other helpers, this one also puts the array into the packet under the lock.
        JSONArray jsonArray;
        try {
            lock.lock();
            jsonArray = updatedGameRotationVector;
            updatedGameRotationVector= new JSONArray();
            if(jsonArray==null){
                jsonArray= new JSONArray();
            }
            json.put("Quaternion", jsonArray);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Puts the gyroscope values collected since the last call into the given object.
     */
    private void getGyroscope(JSONObject json) throws JSONException {
        // The uncalibrated gyroscope buffer is emptied here too, without being added to the
        // packet, so it cannot grow across packets.
        JSONArray jsonArray;
        try {
            lock.lock();
            jsonArray = updatedGyroscope;
            updatedGyroscope= new JSONArray();

            if(jsonArray==null){
                jsonArray= new JSONArray();
            }
            json.put("Gyroscope", jsonArray);
            updatedUncalibratedGyroscope = new JSONArray();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Converts a y offset in meters, growing southward, to latitude: origin latitude minus y /
     * 6378137 × 180/π, rounded to five decimals. For example, y = 111.32 m is 0.001°, so an origin
     * of 37.0 gives 36.999. Without an origin the result is 0.
     */
    private double convertedLatitude(double latitude) {
        double convertedLatitude;
        if (getMapOrigin() != null) {
            convertedLatitude = Math.round((getMapOrigin().latitude - (latitude / 6378137.0) * (180 / Math.PI)) * 100000d) / 100000d;
        } else {
            convertedLatitude =0;
        }
        return convertedLatitude;
    }

    /**
     * Longitude adds x / 6378137 × 180/π divided by cos(origin latitude), since a degree of
     * longitude shrinks with latitude: x = 111.32 m at 60° is 0.001 / 0.5 = 0.002°. Without an
     * origin the result is 0.
     */
    private double convertedLongitude(double longitude) {
        double convertedLongitude;
        if (getMapOrigin() != null) {
            convertedLongitude = Math.round((getMapOrigin().longitude + (longitude / 6378137.0) * (180 / Math.PI) / Math.cos(Math.toRadians(getMapOrigin().latitude))) * 100000d) / 100000d;
        } else {
            convertedLongitude = 0;
        }
        return convertedLongitude;
    }

    /**
     * Handles one reply string from the websocket, or null when none came. A reply missing
     * ReplyPath, XFloat, YFloat or MapName returns without telling listeners; a parse error is
     * logged and counted in the metrics hub. Otherwise x and y, optionally smoothed over five
     * replies, become lat/long around the map origin and go to the central listener with a source
     * type set from responseLatency. A null reply reports the OS location instead.
     */
    private void receiveLocationData(String jsonString) {

        if (jsonString != null) {
            if (VERBOSE) MistLog.v(tag, String.format(Locale.US, "Received location response: %s", jsonString));

            // Clear the counter for failed location response
            numMessageSentWithNoResponseCounter = 0;

            isLastKnownLocationResponsePossible = true;

            JSONObject jsonObjectResponse;

            if (VERBOSE) MistLog.v(tag, String.format(Locale.US, "Received %s as location response", jsonString));

            noResponseIdleTimeCounter = 0;
            // a reply that fails to parse reports no location
            double x = 0.0;
            double y = 0.0;
            boolean motion = false;
            String timestamp=null;
            try {
                jsonObjectResponse = new JSONObject(jsonString);
                // LocalCloud gets every parseable reply, before the key check, together with the
                // latest latency.
                LocalCloud.getInstance().storeEpResponse(jsonObjectResponse, responseLatency);

                // Replies lacking any of the four keys return here without touching the totals or
                // listeners; the no-response count has already been reset above.
                if (jsonObjectResponse.has("ReplyPath") && jsonObjectResponse.has("XFloat") &&
                        jsonObjectResponse.has("YFloat") && jsonObjectResponse.has("MapName")) {

                    providePleAndInterceptForDebug(jsonObjectResponse);


                    if (DEBUG) MistLog.d(tag, String.format(Locale.US, "Converted location response to JSON as %s", jsonObjectResponse.toString()));
                    jsonObjectResponse.getString("ReplyPath");

                    String responseId = jsonObjectResponse.has("UniqueID") ? jsonObjectResponse.getString("UniqueID") : null;
                    timestamp = jsonObjectResponse.has("Timestamp") ? jsonObjectResponse.getString("Timestamp") : null;
                    x = jsonObjectResponse.getDouble("XFloat");
                    y = jsonObjectResponse.getDouble("YFloat");
                    Log.d(TAG, "DebugLog: Update X: " + x + "  Y: " + y + " receiveLocationData()");

                    String mapName = jsonObjectResponse.getString("MapName");

                    if (VERBOSE) {
                        MistLog.v(tag, String.format(Locale.US, "Location response: id %s, timestamp %s, x %f, y %f map %s", responseId, timestamp, x, y, mapName));
                    }


                    // These go into the Debug object of later packets as LastX and LastY.
                    lastX = x;
                    lastY = y;

                    // A missing or non-boolean Motion throws after lastX and lastY are already
                    // set, so those keep their new values while no location is reported.
                    motion = jsonObjectResponse.getBoolean("Motion");
                    JSONObject backendInfo;
                    if (jsonObjectResponse.has("InfoFromTerminator")) {
                        backendInfo = jsonObjectResponse.getJSONObject("InfoFromTerminator");
                        // Latency_ms from the server side becomes CloudLatency on the next packet.
                        if (backendInfo.has("Latency_ms")) {
                            backendLatency = backendInfo.getDouble("Latency_ms");
                        }

                    }

                    if (DEBUG) MistLog.d(tag, "receiveLocationData: " + jsonObjectResponse);

                } else {
                    return;
                }

            } catch (JSONException e) {
                if (ERROR)
                    MistLog.e(tag, "JSON Extraction error while parsing location response. " + e.getMessage());
                mistLoggingMetricsHub.reportLogMessage("Issue parsing the location response: " + jsonString, MistOriginator.CENTRAL_MANAGER, MistLogType.ISSUE_PARSING_JSON);
                mistLoggingMetricsHub.increaseMetrics(MistOriginator.CENTRAL_MANAGER, MistLogType.ISSUE_PARSING_JSON);
                return;
            }

            // Smoothing off drops both histories, so switching it on later starts a new five-value
            // average.
            if (!isSmoothingOn) {
                if (xPrevious!=null) {
                    xPrevious = null;
                }
                if (yPrevious!=null) {
                    yPrevious = null;
                }
                if(DEBUG) MistLog.d(tag, "Smoothing Off");
                responseString = "X " + x + " Y " + y;
            } else {
                if(DEBUG) MistLog.d(tag, "Smoothing On");
                x = averageX((x));
                y = averageY((y));
                // Rounding to two decimals applies to responseString only; the lat/long uses the
                // unrounded average.
                responseString = "X " + (Math.round(x * 100.0) / 100.0) + " Y " + (Math.round(y * 100.0) / 100.0);
                if (DEBUG) MistLog.d(tag, "Response " + responseString);
            }

            MSTMap[] maps;
            if (mstMap != null)
                maps = new MSTMap[]{mstMap};
            else
                maps = null;
            Date responseDate = new Date();
            // Counts only replies that passed the key and parse checks; basicInformation reports
            // it as TotalRsps.
            totalResponses++;
            double latitude;
            double longitude;

            latitude = convertedLatitude(y);
            longitude = convertedLongitude(x);

            if (VERBOSE)
                MistLog.d(tag, String.format(Locale.US, "Converted latitude=%f, longitude=%f", latitude, longitude));

            LatLng latLng;
            // Exactly 0 in either coordinate, which is what the conversions return without a map
            // origin, is reported as a null LatLng.
            if (latitude != 0d && longitude != 0d) {
                MistLog.i(tag, "MSTCentralManager: setting the lat long");
                latLng = new LatLng(latitude, longitude);

            }
            else {
                if (WARN)
                    MistLog.w(tag, "MSTCentralManager: setting the lat long to null");
                latLng = null;

            }
            if (INFO)
                MistLog.i(tag, "Receiving location with map");

            String message;
            if(latLng == null) {
                message = "onLocationUpdated: location = NULL";
            } else {
                message = "onLocationUpdated: lat = " + latLng.latitude + ", lng = " + latLng.longitude;
            }
            if (INFO)
                MistLog.i(tag, message);

            // Example: 1,500 ms is MISTLAGGY, 0 is MISTUNKNOWNLAG, and -1, meaning no latency
            // recorded, stays MIST.
            SourceType sourceType = SourceType.MIST;
            if (responseLatency > NETWORK_LATENCY_THRESHOLD_MS) {
                sourceType = SourceType.MISTLAGGY;
            } else if (responseLatency == 0) {
                sourceType = SourceType.MISTUNKNOWNLAG;
            }

            if (mstCentralManagerListener != null) {
                mstCentralManagerListener.receivedLogMessageForCode("Receiving location with map", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeReceivedLE);

                mstCentralManagerListener.receivedVerboseLogMessage("Receiving location with map");

                mstCentralManagerListener.onLocationUpdated(latLng, maps, sourceType, responseDate);
            }

            if (mstCentralManagerIndoorOnlyListener != null) {
                mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Receiving location with map", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeReceivedLE);
                mstCentralManagerIndoorOnlyListener.receivedVerboseLogMessage("Receiving location with map");
            }

            String msg = "BLUEDOT: Using LE (x=" + x + ", y=" + y + ", hasMotion=" + (motion ? "1" : "0") + ", latency=" + responseLatency + ", Type=" + 0 + ")";

            System.out.println(msg);
            if (VERBOSE) MistLog.v(tag, msg);
            if (latLng != null) {
                if (VERBOSE) MistLog.v(tag, "Location: " + timestamp + " Lat = " + latLng.latitude + "; Long = " + latLng.longitude);
                else if (VERBOSE) MistLog.v(tag, "Relative Location:" + timestamp + " X = " + relativeLocation.x + " Y = " + relativeLocation.y);
            }

        } else {
            // Null reply: the OS location goes to the central listener only, not to the
            // indoor-only one.
            noResponseIdleTimeCounter++;

            mistLoggingMetricsHub.reportLogMessage("No location response received from cloud. Switching to OS location", MistOriginator.CENTRAL_MANAGER, MistLogType.NO_MIST_LOCATION);
            Location location = this.mistLocationManager.getCurrentLocation();
            Date locationDate = new Date();

            if (location != null && INFO)
                MistLog.i(tag, "onLocationUpdated: lat = " + location.getLatitude() + ", lng = " + location.getLongitude());



            if(mstCentralManagerListener != null) {
                mstCentralManagerListener.onLocationUpdated(location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : null, null, SourceType.OS, locationDate);
            }

            if (noResponseIdleTimeCounter == NO_RESPONSE_IDLE_TIME) {
                noResponseIdleTimeCounter = 0;
            }
        }
    }

    /**
     * Inverse of convertedLongitude, rounded to whole meters: 0.002° east of an origin at 60° is
     * 0.002 × 0.5 × 6378137 / 57.2958 ≈ 111.3, giving 111. Returns 0.0 without an origin.
     */
    private double getXWithMapOrigin(LatLng mapOrigin, LatLng position) {
        double x;
        if (mapOrigin != null) {
            x = Math.round((position.longitude - mapOrigin.longitude) * Math.cos(Math.toRadians(mapOrigin.latitude)) * 6378137.0 / (180 / Math.PI));
        } else {
            x = 0.0;
        }
        return x;
    }

    /**
     * Positive when the position is south of the origin, matching convertedLatitude; 0.001° south
     * gives 111.
     */
    private double getYWithMapOrigin(LatLng mapOrigin, LatLng position) {
        double y;
        if (mapOrigin != null) {
            y = Math.round((mapOrigin.latitude - position.latitude) * 6378137.0 / (180 / Math.PI));
        } else {
            y = 0.0;
        }
        return y;
    }

    /**
     * Moving average of the last five x values: 1, 2, 3, 4 and 5 average 3; a following 10 drops
     * the 1 and averages 2, 3, 4, 5 and 10 to 4.8. averageY works the same way.
     */
    private double averageX(double x) {
        double avX= 0;
      if(   xPrevious==null) {
          xPrevious = new ArrayList<>();
      }
        if (xPrevious.size()<5) {
            xPrevious.add(x);
        } else if(xPrevious.size()==5){
            xPrevious.remove(0);
            xPrevious.add(x);
        }
        for (int index=0; index< xPrevious.size(); index++) {
            avX += (xPrevious.get(index));
        }

        avX = avX/xPrevious.size();
        return avX;
    }

    private double averageY(double y) {
        double avY = 0;
        if(   yPrevious==null) {
            yPrevious = new ArrayList<>();
        }
        if (yPrevious.size()<5) {
            yPrevious.add(y);
        } else if(yPrevious.size()==5){
            yPrevious.remove(0);
            yPrevious.add(y);
        }
        for (int index=0; index< yPrevious.size(); index++) {
            avY += (yPrevious.get(index));
        }

        avY = avY/yPrevious.size();
        return avY;
    }

    private void enableRemoteLogging(String label) {
        MistLog.enableRemoteLogging(this.context, label);
    }

    private void disableRemoteLogging() {
        MistLog.disableRemoteLogging();
    }

    private void enableDebugLogging() {
        this.enableDebugLogging = true;
    }

    /**
     * Stops the logcat capture started by errorLogging and deletes its file.
     */
    private void disableDebugLogging() {
        this.enableDebugLogging = false;
        if (logcatProcess != null)
            logcatProcess.destroy();

        final File logFile = new File(Environment.getExternalStorageDirectory() + "/logfile.log");
        if (logFile.exists()) {
            logFile.delete();
        }
    }

    /**
     * Starts logcat writing to logfile.log at the external storage root, replacing any earlier
     * file. The Process is kept so disableDebugLogging can end it.
     */
    protected void errorLogging() {
        try {
            final File logFile = new File(Environment.getExternalStorageDirectory() + "/logfile.log");
            if (logFile.exists()) {
                logFile.delete();
            }
            logFile.createNewFile();

            String cmd = "logcat -f " + logFile.getAbsolutePath();

            logcatProcess = Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {

            if (ERROR) MistLog.e(tag, "IOException in error logging. " + e.getMessage());
        }
    }

    /**
     * Both methods forward to the REST manager, which initiateManagers creates when start() runs
     * with location enabled.
     */
    public void saveClientInformation(String jsonSettings) {
        mistRestApiManager.saveClientInformation(jsonSettings);
    }

    public void getClientInformation() {
        mistRestApiManager.sendClientInformationQuery();
    }

    /**
     * Clears a leftover retry queue. On API 21 or later it then starts the socket, managers and
     * loops through ressurectUpdates and, with location on, the prepare-data loop; older versions
     * only get an error report. Dead-reckoning setup in LocalCloud and the MAC lookup run in both
     * cases.
     */
    public synchronized void start() {
        // a non-empty queue is replaced by a fresh one
        if (messageObjectBlockingQueue != null && messageObjectBlockingQueue.size() > 0) {
            messageObjectBlockingQueue = new ArrayBlockingQueue<>(NO_INTERNET_CACHE_MAX_SIZE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (INFO)
                MistLog.i(tag, "OS version is at or higher than level 21. Mist Location will function as expected");
            isLastKnownLocationResponsePossible = false;
            isAppStarted = true;
            ressurectUpdates();
            if (locationEnabled) {
                startPrepareLocationDataTask();
            }
        } else {
            MistLog.a(tag, "OS version is lower than Level 20. Mist location will not function as expected");
            if (mstCentralManagerListener != null) {
                mstCentralManagerListener.onMistErrorReceived("OS version is lower than Level 21. Mist location will not function as expected", new Date());
            }
            if (mstCentralManagerIndoorOnlyListener != null) {
                mstCentralManagerIndoorOnlyListener.onMistErrorReceived("OS version is lower than Level 21. Mist location will not function as expected", new Date());
            }
        }
        try {
            LocalCloud.getInstance().initializeDR();
        } catch (Exception e) {
            Log.e(TAG, "LocalCloud  initializeDR() method call " + e.getMessage());
        }
        fetchMacAddress();
    }

    /**
     * Shared by start(), the return to foreground and the end of a background rest. It creates the
     * websocket manager once, starts or restarts the managers and reposts the send loop. A pending
     * enableDebugLogging request is used here and cleared, and the metrics hub is created once and
     * keeps its state across calls.
     */
    private void ressurectUpdates() {
        try {
            lock.lock();
            if (DEBUG) MistLog.d(tag, "ressurectUpdates()");
            if (enableDebugLogging) {
                errorLogging();
            }
            initWebSocket();
            initiateManagers();
            enableDebugLogging = false;
            shouldSendLocationResponseAlways = true;
            if (VERBOSE) MistLog.v(sdkName, "Mist Manager Start");
            if (DEBUG) MistLog.d(tag, "Connecting to");
            if (DEBUG) MistLog.d(tag, hostUri);
            if (DEBUG) MistLog.d(tag, topic);
            if (locationEnabled) {
                if (mistLoggingMetricsHub == null) {
                    mistLoggingMetricsHub = new MistLoggingMetricsHub();
                    shouldSendMetricsNow = mistLoggingMetricsHub.shouldSendMetricsNow;
                }
                isLocationCollectionOn = false;
                startServicesAndUpdate();
            }
            // The Marvis loop is started only when its thread or handler is missing, so a running
            // loop is not posted twice.
            if (marvisEnabled && (sendMarvisMethodHandlerThread == null || sendMarvisMethodHandler == null)) {
                startMarvisSendLoop();
            }
        } catch (Exception e) {
            if (ERROR) MistLog.e(tag, "Exception in  ressurectUpdates" + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Starts Marvis and the location managers as enabled. The beacon manager is reused: an
     * existing one is stopped and given the current battery usage before start(), while a new one
     * uses the sliding-window constructor when beaconSlidingWindow is at least 1. The REST,
     * location, sensor and virtual-beacon managers are created once and kept.
     */
    private synchronized void initiateManagers() {
        try {
            lock.lock();
            Log.d(TAG , "MarvisSDK: mstCentralManager.initiateManagers()");
            if(marvisEnabled) {


                // checkInternetConnection runs first because it sets isInternetConnection, which
                // reconnectConnection requires. With location on, the send loop does the
                // connecting instead.
                if(checkInternetConnection() && !isConnected &&  !locationEnabled) {
                    reconnectConnection();
                    Log.d(TAG , "MarvisSDK: Attempting to connect on initiate Marvis Manager ");
                }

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
                    mistRestApiManager = new MistRestApiManager(webSocketManagerProducer, this);
                    mistRestApiManager.setRestListener();
                }

                if(mistBeaconManager == null){
                    if (beaconSlidingWindow >= 1) {
                        mistBeaconManager = new MistBeaconManager(this, context, sdkName, sdkName, this,
                                getBatteryUsage(), beaconSlidingWindow, shouldSendRawRSSIs);
                    } else {
                        mistBeaconManager = new MistBeaconManager(this, context, sdkName, sdkName, this,
                                getBatteryUsage());
                    }
                    mistBeaconManager.defaultAPHUUID = defaultAPHUUID;
                } else {
                    mistBeaconManager.stop();
                    mistBeaconManager.setBatteryUsage(getBatteryUsage());
                }
                mistBeaconManager.start();
                // The beacon manager takes the collection flag and the beacon list here because a
                // new one may have replaced the old one after stopAllLocationManagers.
                mistBeaconManager.isDataCollectionOn = this.isDataCollectionOn;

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

    private void startMistSensorManager()
    {
        if (mistSensorManager == null) {
            // A positive scanning rate selects the constructor that takes it; otherwise the sensor
            // manager's default applies.
            if (sensorScanningRate > 0) {
                mistSensorManager = new MistSensorManager(this, context, sdkName, this, sensorScanningRate);
            } else {
                mistSensorManager = new MistSensorManager(this, context, sdkName, this);
            }
            mistSensorManager.start();
        }
    }

    /**
     * Runs its setup only while no websocket manager exists. The environment matches by first
     * letter: P, S, D, K, E and M ignore case, while G and g are told apart. An unmatched value
     * keeps the production host and topics set first, and D, K or an unmatched value leave
     * wifiTopic and assetsTopic unset. walkToolTopic needs an exact one-letter value, so "Prod"
     * sets the host but no walk topic.
     */
    private void initWebSocket() {
        try {
            lock.lock();
            if(mistCommonManager == null){
                mistCommonManager = new MistCommonManager(this);
            }
            //Creating instances of Websocket
            if (webSocketManagerProducer == null) {
                hostUri = "wss://ws-p.example:443/ws";
                topic = "mobile-client-production";
                logTopic = "mobile-logs-production";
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
     * Picks the Marvis topic from the first letter. D, K and other letters give an empty string,
     * and an empty environment throws StringIndexOutOfBoundsException.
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
            // The first Marvis send comes after one full interval, not at once.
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
            // The first send comes 950 ms after start. terminateLocationUpdates removes the
            // callback but keeps the thread and handler, so a restart only needs this post.
            sendMethodHandler.postDelayed(sendMethodTask, SEND_INTERVAL);
        } catch (Exception e) {
            if (ERROR)
                MistLog.e(tag, "Exception in  startServicesAndUpdate" + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

    /**
     * Replaces rather than appends: each packet's LinearAcc is whatever the sensor manager holds
     * at this moment, or an empty array.
     */
    private void getLinearAcceleration()
    {
        try
        {
            if(mistSensorManager!=null && mistSensorManager.isSensorCollectionOn() && currentDateTime!=null)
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

    /**
     * Moves headings collected by updateHeadingArray into updatedMagneticHeading under the lock,
     * so getCompassInformation sends each heading once. It must run before getSensorDataToSend.
     */
    private void getMagneticHeading() {
        try {
            lock.lock();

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
     * One prepare tick. Listeners receive the raw beacon array, possibly null. The map check runs
     * after the packet is built, so a map switch shows up in the next packet's SiteID and MapId.
     * The finished packet is copied twice through its string form: one copy, with its Date for
     * handle matching, goes into the retry queue, and the other becomes the pending messageObject,
     * so later edits to one do not reach the other.
     */
    private void prepareData() {
        try {
            JSONArray tempBeaconInfo = null;

            Log.v(TAG, "prepareData START");
            if (mistBeaconManager != null) {
                tempBeaconInfo = mistBeaconManager.getBeaconInformation();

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
     * Pulls the latest Marvis result every tick. With a network, it sends when connected; if not
     * connected it calls reconnectConnection, but isConnected changes only in callbacks such as
     * onConnected, so the immediate recheck sees the old state unless a callback ran in between,
     * and the result is then saved through saveResults. Without a network, the result is saved and
     * the outage time reported.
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

                        if (isConnected) {
                            sendMarvisData();
                        } else {
                            // Could not establish a connection. Save Marvis data
                            Log.d(TAG , "MarvisSDK: Saving Marvis Data (Has internet connection but no connection to Mist)");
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
                Log.d(TAG , "MarvisSDK: Saving Marvis Data (No internet connection)");
                if(marvisManager.saveResults(marvisData.toString()))
                {
                    marvisData = null;
                }
            }


            // SDK not connected to a network
            isConnectionToWebSocketInitated = false;
            Log.d(tag, "MarvisSDK: Connection to websocket is " + (isConnected ? "Up" : "Down"));

            if(lastInternetDown == null)
                lastInternetDown = new Date();

            if(mstCentralManagerDebugListener != null) {
                    Date tmpDate = new Date();

                    // The integer division happens before the value becomes a double, so 2,500 ms
                    // gives 2.0.
                    double count = (tmpDate.getTime() - lastInternetDown.getTime()) / 1000;
                    mstCentralManagerDebugListener.onNoInternetCountUpdated(count);
                }

        }
    }

    /**
     * Sends the current result plus any saved results as PastResults. The saved results are
     * deleted only after a send without an exception. It reuses the current seqNum without
     * advancing it.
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
            JSONObject previousResults = marvisManager.getSavedResults();
            if(previousResults != null)
            {
                result.put("PastResults", previousResults);
            }
            result.put("MarvisDataTimestamp", Utils.getDateString());
            String jsonString = result.toString();

            Log.d(TAG, "MarvisSDK: SEND Marvis Data");
            Log.d(TAG , "MarvisSDK: Sending JSON: " + jsonString );
            webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(result), seqNum.get(), webSocketCounter, Utils.getDateString());
            marvisData = null;
            if(previousResults != null)
            {
                marvisManager.deleteSavedResults();
            }
        } catch (Exception e) {
            StackTraceElement[] stackTraceElements = e.getStackTrace();
            Log.e(TAG, "Exception in sendMarvis stacktrace is " + stackTraceElements);
            // A result that was not sent is saved for a later try, as when there is no connection.
            if (marvisData != null && marvisManager.saveResults(marvisData.toString()))
                marvisData = null;
        }
    }

    /**
     * One send-loop tick. With a network and an open socket, it records the outage length, starts
     * a site search when beacons with Eddystone UIDs are seen, runs first-time setup, and sends
     * the pending packet at most once per 850 ms. With a network but no socket, it calls
     * reconnectConnection; without a network, it records when the outage began.
     */
    private void sendMethod() {
        if (getEnabledPacketLogging()) {
            Utils.saveLogInFile(Utils.PACKET_TIMESTAMP_FILENAME, Utils.getDateString() + "\tsendMethod Entry", Utils.TIMESTAMP_HEADER);
        }
        Log.v(TAG, "sendMethod");

        if (checkInternetConnection()) {

            if (getEnabledPacketLogging()) {
                Utils.saveLogInFile(Utils.PACKET_TIMESTAMP_FILENAME, Utils.getDateString() + "\tsendMethod checkInternetConnection true", Utils.TIMESTAMP_HEADER);
            }

            if (isConnected) {
                if (getEnabledPacketLogging()) {
                    Utils.saveLogInFile(Utils.PACKET_TIMESTAMP_FILENAME, Utils.getDateString() + "\tsendMethod isConnected true", Utils.TIMESTAMP_HEADER);
                }
                MistLog.i(tag, "Attempting to send packet..  ");

                if (lastInternetDown != null) {
                    // Whole seconds: 4,999 ms of outage gives 4.
                    noInternet = (new Date().getTime() - lastInternetDown.getTime()) / 1000;
                    MistLog.i(tag, "No internet for " + noInternet);
                    lastInternetDown = null;
                }

                // query sites once beacons have been detected
                SiteSearchRequest beaconRequest = mistBeaconManager.getAllBeaconForSiteSearch();
                // Each connected tick that sees at least one Eddystone UID issues a site search.
                if ((beaconRequest != null) &&
                        !beaconRequest.getEddystoneUids().isEmpty()
                ) {
                    mistRestApiManager.sendSitesSearchQuery(mistBeaconManager.getAllBeaconForSiteSearch());
                    if (INFO) MistLog.i(tag, "Downloading sites");
                    if (mstCentralManagerListener != null)
                        mstCentralManagerListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    if (mstCentralManagerIndoorOnlyListener != null)
                        mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                }

                // First-time setup runs on the first connected tick after the first connection. It
                // starts or creates the OS location manager, starts the sensor manager and queries
                // the client information.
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

                if (counterSinceLastRestRequest >= SEND_REST_REQUEST) {
                    if (INFO) MistLog.i(tag, "Downloading sites");
                    if (mstCentralManagerListener != null)
                        mstCentralManagerListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    if (mstCentralManagerIndoorOnlyListener != null)
                        mstCentralManagerIndoorOnlyListener.receivedLogMessageForCode("Downloading sites", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeDownloadingMetaData);
                    counterSinceLastRestRequest = 0;
                } else {
                    counterSinceLastRestRequest = counterSinceLastRestRequest + 1;

                    // Example: a send at t = 0 blocks sends until t = 850 ms, so a tick at 800 ms
                    // is skipped and one at 950 ms goes ahead.
                    if (!isSending && (timeSent == -1 || (System.currentTimeMillis() - timeSent >= 850))) {
                        timeSent = System.currentTimeMillis();
                        // collectionCounter counts the sends made while a collection is in
                        // progress.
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
                    Utils.saveLogInFile(Utils.PACKET_TIMESTAMP_FILENAME, Utils.getDateString() + "\tsendMethod isConnected false", Utils.TIMESTAMP_HEADER);
                }
                MistLog.i(tag, "Attempting to reconnect ");
                if (INFO) MistLog.i("Mist Info", "Internet Connection is back");
            }
            if (mstCentralManagerDebugListener != null)
                mstCentralManagerDebugListener.onNoInternetCountUpdated(0);
        } else {
            if (getEnabledPacketLogging()) {
                Utils.saveLogInFile(Utils.PACKET_TIMESTAMP_FILENAME, Utils.getDateString() + "\tsendMethod checkInternetConnection false", Utils.TIMESTAMP_HEADER);
            }
            MistLog.i(tag, "No internet");
            isConnectionToWebSocketInitated = false;
            if (DEBUG)
                MistLog.d(tag, "Connection to websocket is " + ((isConnected) ? "Up" : "Down"));
            if (WARN) MistLog.w(tag, "No Internet Connection");
            if (lastInternetDown == null) {
                lastInternetDown = new Date();
            }

            if (mstCentralManagerDebugListener != null) {
                // This local value shadows the noInternet field, which keeps its previous value
                // until the connected path updates it.
                double noInternet = (new Date().getTime() - lastInternetDown.getTime()) / 1000;
                mstCentralManagerDebugListener.onNoInternetCountUpdated(noInternet);
            }
        }
    }

    // Publishes the relative location and the dead-reckoning / location-engine estimates to the listeners
    private void publishCurrentDeadReckoningEstimates() {
        // relativeLocation keeps the last value chosen by the dead-reckoning step, so listeners
        // get the previous point when no new estimate arrived.
        if (mstCentralManagerListener != null) {
            MSTMap[] maps = new MSTMap[]{mstMap};
            mstCentralManagerListener.onRelativeLocationUpdated(relativeLocation, maps, new Date());
        }
        if (mstCentralManagerIndoorOnlyListener != null) {
            MSTMap[] maps = new MSTMap[]{mstMap};
            mstCentralManagerIndoorOnlyListener.onRelativeLocationUpdated(relativeLocation, maps, new Date());
        }
        // drDotEstimate and leDotEstimate are null until the first reply with LocationEstimates;
        // before that, this block throws and prepareData logs it.
        if (mistLocationAdvanceListener != null) {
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
     * Reads X, Y, Speed and Heading as strings and turns the heading by 90°, so 300 becomes 30. A
     * missing Speed or Heading makes parseDouble throw, giving a point with just the x and y read
     * so far; a null object gives (0, 0). The flag chooses Device for dead-reckoning points and
     * Cloud for location-engine points.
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
        // Three cases. It starts a new attempt when online, not connected and with none pending;
        // it only logs while a pending attempt is under 1,000 ms old; otherwise it clears the
        // pending flag so the next call may try again. Example: an attempt at t = 0 that has not
        // connected is left alone at 500 ms, cleared at 1,200 ms and retried at the following
        // call. Without a network, the flag is cleared.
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
            // Clearing isAppStarted lets setAppMode's foreground branch restart updates later.
            isAppStarted = false;
        } else if (isInternetConnection && isConnectionToWebSocketInitated && (System.currentTimeMillis() - connectionInitiationTime) <= 1000) {
            if (INFO) MistLog.i("Mist Info", "Reconnection to websocket initiated already");
        } else {
            isConnectionToWebSocketInitated = false;
        }
    }

    /**
     * Stops the send loop's callbacks but keeps its thread and handler for a later
     * ressurectUpdates. The socket is closed only when location is on and Marvis is off, because
     * sendMarvisData uses the same socket.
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
     * The OS location manager is stopped only if sendMethod's first-time path marked collection
     * on. The beacon and sensor managers are stopped, destroyed and dropped, so initiateManagers
     * builds new ones.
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
     * Full shutdown: the location managers and both loops stop, the threads quit, and the map
     * state is cleared so the next start() requests maps again. The nested lock() calls in the
     * helpers run on the same thread and succeed because the lock is reentrant.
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
                    // quitSafely needs API 18; on older versions the thread reference is only
                    // dropped.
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
        // isConnectedOrConnecting counts a network that is still connecting as online.
        isInternetConnection = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();
        if (!isInternetConnection) {
            if (lastInternetDown == null) {
                lastInternetDown = new Date();
            }
            // The disconnect happens once per outage, because it also sets isConnected false.
            // lastInternetDown is left for sendMethod to clear once the socket is up again.
            if ((System.currentTimeMillis() - lastInternetDown.getTime()) >= INTERNET_DOWN_TOLERANCE && isConnected) {
                webSocketManagerProducer.disconnect();
                Log.d(TAG, "DebugLog: WebSocket Disconnected");
                isConnected = false;
                if (getEnabledPacketLogging()) {
                    Utils.saveLogInFile(Utils.PACKET_TIMESTAMP_FILENAME, Utils.getDateString() + "\tcheckInternetConnection reached internet tolerance", Utils.TIMESTAMP_HEADER);
                }
            }
        }
        Log.v(TAG, "isInternetConnection:" + isInternetConnection);
        return isInternetConnection;
    }

    /**
     * This method is invoked when the websocket connection is established.
     */
    @Override
    public void onConnected(final MistNVWebSocketClient webSocketClient) {
        // On each connection the retry queue is replayed, sequence numbering restarts at 1, the
        // websocket counter advances, and a background app begins a new sending window.
        Log.v(TAG, "WebSocket " + "onConnected");
        if(getEnabledPacketLogging()) {
            String timeStamp = Utils.getDateString();
            String message = "Websocket onConnected";
            Utils.saveLogInFile(Utils.PACKET_TIMESTAMP_FILENAME, timeStamp + "\t" + message,
                    Utils.TIMESTAMP_HEADER);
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
        // isConnected is set before the replay, so send paths see the socket as open while
        // queueOnly still holds them back.
        isConnected = true;
        Log.d(TAG, "DebugLog: WebSocket onConnected");
        /* send the messages that were queued while not connected */
        if (messageObjectBlockingQueue != null && messageObjectBlockingQueue.size() > 0) {

            // queueOnly stays true during the replay, so a concurrent sendInformation does not
            // slip a new packet between the replayed ones.
            queueOnly = true;


            // Each cached packet goes out with isRetry, a new DateSent and its original TimeMs,
            // continuing the sequence numbers. seqNum is reset to 1 after the loop, so the next
            // live packets reuse those numbers.
            while (messageObjectBlockingQueue.size() > 0) {
                JSONObject cachedJSON = popFromNoInternetCache();
                JSONObject messageJSON = addFlagToRequestsInCache(cachedJSON);
                if (null == messageJSON)
                    continue;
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
                webSocketManagerProducer.sendCompressedData(MistCompression.getCompressedStream(messageJSON), seqNum.get(), webSocketCounter, true, messageTime, messageJSON.optString("Date"));
                /* increment sequence number by one */
                seqNum.incrementAndGet();
            }
            queueOnly = false;
            if (messageObjectBlockingQueue == null) {
                messageObjectBlockingQueue = new ArrayBlockingQueue<>(NO_INTERNET_CACHE_MAX_SIZE);
            }
        } else {
            queueOnly = false;
        }

        if (appMode == AppMode.BACKGROUND) {
            backgroundState = BackgroundState.Sending;
            backgroundSendCounter = 0;
            sendStart = 0;
        }
        numMessageSentWithNoResponseCounter = 0;
        seqNum = new AtomicLong(1);
        noBeaconsHeard = 0;
        webSocketCounter++;
        // isFirstTime is true only on the first connection, since isReconnect turns true at the
        // first disconnect.
        isFirstTime = !isReconnect;
        isConnectionToWebSocketInitated = false;
    }

    /**
     * Marks the socket closed, sets queueOnly so packets wait in the retry queue, and sets
     * isReconnect so later connections skip first-time setup. Codes 999 and 998 both mean a failed
     * ping and are logged under different tags; other codes log a warning.
     */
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
            Utils.saveLogInFile(Utils.PACKET_TIMESTAMP_FILENAME, timeStamp + "\t" + message,
                    Utils.TIMESTAMP_HEADER);
        }
        isConnectionUnderway = false;
        queueOnly = true;
        if (DEBUG) {
            MistLog.d(tag, "Disconnected from Mist Systems " + reason + " Code" + code);
        }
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
        // Like a disconnect, it clears the connected and pending flags and sets queueOnly, but it
        // does not close the manager or touch isReconnect.
        Log.e(TAG, "WebSocket " + " onError");
        isConnected = false;
        isConnectionToWebSocketInitated = false;
        if(getEnabledPacketLogging()) {
            String timeStamp = Utils.getDateString();
            String message = "Websocket onError " + ex.getMessage();
            Utils.saveLogInFile(Utils.PACKET_TIMESTAMP_FILENAME, timeStamp + "\t" + message,
                    Utils.TIMESTAMP_HEADER);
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
        // Only messages containing ReplyPath are passed to the common manager, with the arrival
        // time and request count. The debug listener needs a boolean Empty field; without it, the
        // JSONException is printed and the listener is not called.
        Log.v(TAG, "WebSocket " + " onLocationResponse");
        if (message.contains("ReplyPath")) {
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
                boolean requestAccepted = responseJSONObj.getBoolean("Empty");
                mstCentralManagerDebugListener.wifiLocationResponse(requestAccepted);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onNotificationMessage(MistNVWebSocketClient conn, final String message) {
        // Messages that NotificationCommon recognizes go to both listeners and, in their original
        // form, to the virtual beacon manager.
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

    /**
     * Stores the site ids and requests beacons and maps for them. mapIdFromLEResult is cleared so
     * the map is chosen again once the maps arrive.
     */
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
        // An entry whose id can't be read leaves null in its slot, which is still passed to the
        // queries.
        siteIdArray = new String[sitesArray.length()];
        for (int i = 0; i < sitesArray.length(); i++) {
            try {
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
        isMapRequested = true;
        mistRestApiManager.sendMapsQuery(siteIdArray);
        // numOfSites is set from the first reply only; numOfSitesRemaining starts at that count
        // for onMapQuery.
        synchronized (this) {
            if (numOfSites.get() <= 0) {
                numOfSites.addAndGet(siteIdArray.length);
                numOfSitesRemaining = new AtomicInteger(numOfSites.get());
            }
        }
    }

    /**
     * Builds vBLEList per uuid and major, merging minors without duplicates: major 1 holding [3,
     * 5] and an entry with [5, 7] become [3, 5, 7]. Each site's array also goes to LocalCloud. An
     * entry missing type, uuid or major throws and is skipped.
     */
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
        if (vBLEList == null) {
            vBLEList = new HashMap<>();
        }

        /* filtering */
        MistFilterManager.procuredBeacon(beaconArrayList, orgId);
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
                            vBLEObj.put(major, additionMinors.toArray(new Integer[additionMinors.size()]));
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
        if (beaconsNotOnMap != null && beaconsNotOnMap.length() > 0) {
            mistLoggingMetricsHub.reportLogMessage(beaconsNotOnMap, MistOriginator.CENTRAL_MANAGER, MistLogType.BEACON_NOT_ON_MAP);
            mistLoggingMetricsHub.increaseMetrics(MistOriginator.CENTRAL_MANAGER, MistLogType.BEACON_NOT_ON_MAP);
        }
    }

    /**
     * Counts down once per map reply. The debug listener hears didReceivedAllMaps once all sites
     * counted in onSitesQuery have answered, and then the current map is looked up again.
     */
    @Override
    public void onMapQuery(JSONArray mapArray) {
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

    /**
     * Appends all cached ids on each call without clearing the list, so an id is added once per
     * call.
     */
    private void extractMapIDList() {
        if (null == mapIDCache) {
            mapIDCache = new ArrayList<>();
        }
        for (int i = 0; i < mapCache.length(); i++) {
            try {
                String id = "";
                JSONObject map = mapCache.getJSONObject(i);
                if (map.has("ID")) {
                    id = map.getString("ID");
                    mapIDCache.add(id);
                } else if (map.has("id")) {
                    id = map.getString("id");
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

    /**
     * The first reply becomes the cache itself. Later, a map whose id matches a cached one
     * case-insensitively replaces it at the end of the array; other maps are appended.
     */
    private void updateMapCache(JSONArray mapArray) {
        if (null == mapCache) {
            if (DEBUG)
                MistLog.v(tag, "Map cache is null");
            mapCache = mapArray;
            if (DEBUG) {
                MistLog.v(tag, String.format(Locale.US, "Map cache is %s", mapCache.toString()));
            }
        } else {
            if (DEBUG)
                MistLog.v(tag, String.format(Locale.US, "Map cache is %s", mapCache.toString()));
            try {
                for (int i = 0; i < mapArray.length(); i++) {
                    JSONObject map = (JSONObject) mapArray.get(i);
                    boolean add = false;
                    for (int j = 0; j < mapCache.length(); j++) {
                        JSONObject cachedMap = (JSONObject) mapCache.get(j);
                        if (cachedMap.has("id") && map.has("id")) {
                            if (cachedMap.getString("id").equalsIgnoreCase(map.getString("id"))) {
                                mapCache.remove(j);
                                mapCache.put(map);
                                if (VERBOSE)
                                    MistLog.v(tag, String.format(Locale.US, "Map Cache: Updating map for ID %s", map.getString("id")));
                                add = true;
                            }
                        }
                    }
                    if (!add) {
                        mapCache.put(map);
                        if (VERBOSE)
                            MistLog.v(tag, String.format(Locale.US, "Map Cache: Adding map for ID %s", map.getString("id")));
                    }
                }
            } catch (JSONException e) {
                if (ERROR) {
                    MistLog.e(tag, "JSONException in map caching");
                }
            }
        }
    }

    /**
     * Gets the previously loaded map details from the map cache
     */
    private void getMapDetailsFromCache()
    {
        // Nothing to do before any map reply has arrived.
        if(mapCache==null)
            return;

        // Go through the map cache list
        for(int l=0; l<mapCache.length();l++)
        {
            // Get the map with the corresponding id
            JSONObject map = null;

            try
            {
                map = mapCache.getJSONObject(l);

                if(MSTCentralManager.VERBOSE)
                    MistLog.v(MSTCentralManager.tag, String.format(Locale.US,"Found id %s and map object %s",map.getString("id"),map));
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
                // Only the entry whose id equals mapIdFromLEResult is loaded. A new MSTMap is
                // built each time, so listeners receive a fresh object.
                if(map.getString("id").equals(mapIdFromLEResult))
                {
                    isMapRequested = false;
                    mstMap= new MSTMap();
                    JSONObject origin = null;

                    try{
	                    if(MSTCentralManager.VERBOSE)
	                        MistLog.v(MSTCentralManager.tag, String.format(Locale.US,"Found the map %s in the cache",mapIdFromLEResult));
	
	                    mstMap.mapId=map.getString("id");
	                    mstMap.mapName=map.getString("name");
	
	                    // Check if the map has origin info or not
	                    try
	                    {
	                         origin = map.getJSONObject("latlng_tl");
	                    }
	                    catch (JSONException e)
	                    {
	                        if(ERROR)
	                            MistLog.e(MSTCentralManager.tag, "No geolocation based origin was found. " + e.getMessage());
	                    }
	
	                    if(origin!=null)
	                    {
	                            // Pull out the lat lng
	                            mstMap.mapOrigin = new LatLng(origin.getDouble("lat"),origin.getDouble("lng"));
	                    }
	                    else
	                    {
	                        mstMap.mapOrigin = null;
	                    }
	                    // Google maps carry only an origin; image maps load a saved bitmap by map
	                    // id and read size, scale, origin, paths and site.
	                    if(map.getString("type").equals("google"))
	                    {
	                        mstMap.mapType=MapType.GOOGLE;
	
	                        if(DEBUG)
	                            MistLog.v(MSTCentralManager.tag, String.format(Locale.US,"Map is %s type, origin %s","GOOGLE",mstMap.getMapOrigin()));
	                    }
	                    else
	                    {
	                        mstMap.mapType=MapType.IMAGE;
	                        mstMap.mapImageURL=map.getString("url");
                            mstMap.map= MapImageDownloader.loadBitmap(context, mstMap.mapId);
                            // Not saved yet: fetch it once, saved under the map id for the next load.
                            if (mstMap.map == null)
                                new MapImageDownloader(context, mstMap.mapImageURL, mstMap.mapId).executeTask();

	                        if(map.has("height_m")){
	                            mstMap.mapHeight=map.getDouble("height_m");
	                        }
	                        if (map.has("width_m")) {
	                            mstMap.mapWidth = map.getDouble("width_m");
	                        }
	                        if (map.has("ppm")) {
		                            mstMap.mapScale =  map.getDouble("ppm");
		                            // mapScale keeps the raw ppm while ppm is raised to at least
		                            // 1: 0.5 gives mapScale 0.5 and ppm 1.
		                            mstMap.ppm=Math.max(map.getDouble("ppm"),1);
		                     }
	                        if(map.has("origin_x")){
	                            mstMap.originX=map.getDouble("origin_x");
	                        }
	                        if(map.has("origin_y")){
	                            mstMap.originY=map.getDouble("origin_y");
	                        }
	
	                        if(map.has("wayfinding_path") && map.opt("wayfinding_path")!=null &&!map.opt("wayfinding_path").toString().equalsIgnoreCase("null")) {
	                            mstMap.wayfindingPath = map.getJSONObject("wayfinding_path").toString();
	                        }
	
	                        // A single path object is wrapped in a one-element array, so
	                        // siteSurveyPath is an array string in both cases.
	                        if(map.has("sitesurvey_path") && map.opt("sitesurvey_path")!=null && !map.opt("sitesurvey_path").toString().equalsIgnoreCase("null")) {
	                            if (map.optJSONObject("sitesurvey_path") != null) {
	                                JSONArray path = new JSONArray();
	                                path.put(map.optJSONObject("sitesurvey_path").toString());
	                                mstMap.siteSurveyPath = path.toString();
	                            }
	                            else if (map.optJSONArray("sitesurvey_path") != null) {
	                                mstMap.siteSurveyPath = map.optJSONArray("sitesurvey_path").toString();
	                            }
	                        }
	                        if(map.has("site_id"))
	                        {
	                            mstMap.siteId=map.getString("site_id");
	                        }
	                        if(map.has("wayfinding") && map.opt("wayfinding")!=null && !map.opt("wayfinding").toString().equalsIgnoreCase("null")){

	                            JSONObject wayfinding=map.getJSONObject("wayfinding");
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
	                        try{
		                        // An unknown name makes valueOf throw; the error is logged and the
		                        // default source stays.
		                        if (map.has("locationDotSource")) {
		                            String val = map.getString("locationDotSource");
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
	
	                    // The site's maps go to LocalCloud on the first map found.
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
	                        
	                        // Listeners get the new map first, then the relative location, which
	                        // may still be the last point computed before the switch.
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

                    // The virtual beacon query runs even if parsing threw part way.
                    mistRestApiManager.sendVirtualBeaconsQuery(mapIdFromLEResult);
                }
                else
                {
                    if(MSTCentralManager.DEBUG)
                        MistLog.d(MSTCentralManager.tag, String.format(Locale.US,"Found %s in the map cache instead of %s",map.getString("id"),mapIdFromLEResult));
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

    /**
     * Keeps only virtual beacons whose map_id matches the current map case-insensitively. An entry
     * missing major, minor, power, uuid, x, y, message or url throws and is skipped; the uuid is
     * lowercased before parsing.
     */
    @Override
    public void onVirtualBeaconQuery(JSONArray virtualBeaconQueryResult) {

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
                    if(vb.getString("map_id").equalsIgnoreCase(mstMap.mapId)){
                        MSTVirtualBeacon mstVB = new MSTVirtualBeacon();

                        mstVB.vbid = vb.optString("id");
                        mstVB.name = vb.optString("name");
                        mstVB.major = vb.getInt("major");
                        mstVB.map = mstMap;
                        mstVB.minor = vb.getInt("minor");
                        mstVB.power = vb.getString("power");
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

    /**
     * Accepts the reply only when its shape fits the requested survey type, then requires its
     * map_id to match the current map. A non-empty id reports success to the debug listener and
     * calls LocalCloud.initializeDR; that call runs only when a debug listener is set.
     */
    @Override
    public void onRFDiagStartResponse(JSONObject rfDiagStartQueryResult, Enum sType)
    {
        if(rfDiagStartQueryResult != null && ((RESTCommon.isRFWifiDiagResponse(rfDiagStartQueryResult) && sType.equals(SurveyType.WIFI)) ||	// If WiFi Recording was asked
        		(RESTCommon.isRFDiagResponse(rfDiagStartQueryResult) && sType.equals(SurveyType.BLE))) ||	// if BLE Recording was Asked
        		(RESTCommon.isRFAssetResponse(rfDiagStartQueryResult) && sType.equals(SurveyType.ASSETS))) { // if Asset
            String rfDiagStartOutput = rfDiagStartQueryResult.toString();

            if(MSTCentralManager.VERBOSE)
                MistLog.v(MSTCentralManager.tag, rfDiagStartOutput);
            
            try{
                if(rfDiagStartQueryResult.has("map_id") && rfDiagStartQueryResult.getString("map_id").equalsIgnoreCase(mstMap.mapId)){
                    String recording_id = rfDiagStartQueryResult.optString("id");
                    if(recording_id!=null && recording_id.length()>0){
                        if(mstCentralManagerDebugListener!=null){
                            mstCentralManagerDebugListener.onStartRFRecordingResponse(recording_id, true, "");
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
                if(rfDiagStartQueryResult == null){
                    mstCentralManagerDebugListener.onStartRFRecordingResponse("",false,"Unexpected JSON Response");
                }
                else{
                    mstCentralManagerDebugListener.onStartRFRecordingResponse("",false,"Missing one or more required key in the response.");
                }
            }
        }
    }

    private void updateDebug() {
        ERROR = logLevel > 0;
        WARN = logLevel > 1;
        INFO = logLevel > 2;
        DEBUG = logLevel > 3;
        VERBOSE = logLevel > 4;
    }

    /**
     * One guard covers null, a map mismatch and a reply shape that doesn't fit the survey type. A
     * valid reply also needs a non-empty id and an integer duration; a missing duration throws and
     * is reported as an unexpected response with 0.
     */
    @Override
    public void onRFDiagStopResponse(JSONObject rfDiagStopQueryResult, Enum eSurveyType) {
        try {
            int duration = 0;
            // The null and map id checks hold for every survey type
            if (!(rfDiagStopQueryResult != null && rfDiagStopQueryResult.has("map_id") && rfDiagStopQueryResult.getString("map_id").equalsIgnoreCase(mstMap.mapId)
                    && (RESTCommon.isRFWifiDiagResponse(rfDiagStopQueryResult) && eSurveyType.equals(SurveyType.WIFI)
                    || RESTCommon.isRFDiagResponse(rfDiagStopQueryResult) && eSurveyType.equals(SurveyType.BLE)
                    || RESTCommon.isRFAssetResponse(rfDiagStopQueryResult) && eSurveyType.equals(SurveyType.ASSETS)))) {
                //It's not a valid Stop Response.
                if (mstCentralManagerDebugListener != null) {
                    mstCentralManagerDebugListener.onStopRFRecordingResponse(false,"Unexpected JSON Response", duration);
                }
                return;
            }

            if (VERBOSE) {
                MistLog.v(tag, "Received RFDiag Stop response:" + rfDiagStopQueryResult.toString());
            }

            String recordingId = rfDiagStopQueryResult.optString("id");
            if (recordingId == null || recordingId.length() <= 0) {
                //It's not a valid Stop Response.
                if (mstCentralManagerDebugListener != null) {
                    mstCentralManagerDebugListener.onStopRFRecordingResponse(false,"Empty Recording ID", duration);
                }
                return;
            }

            duration = rfDiagStopQueryResult.getInt("duration");
            if (mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onStopRFRecordingResponse(true, "", duration);
            }
        } catch (JSONException e) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(tag, "JSON Extraction error in RFDiag Stop REST Query. " + e.getMessage());
            }
            if (mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onStopRFRecordingResponse(false,"Unexpected JSON Response", 0);
            }
        }
    }

    /**
     * Sets the Client information
     *
     * @param packet JSONObject received from the server
     */
    @Override
    public void onClientInformation(JSONObject packet) {
        // The name becomes clientName, sent as Device Name in later packets; packets without a
        // name are ignored.
        try {
            if (packet != null && packet.has("name")) {
                clientInformation = packet;
                this.clientName = clientInformation.getString("name");

                if (MSTCentralManager.VERBOSE) {
                    MistLog.v(tag, "onClientInformationUpdated: Client information was updated to be " + packet.getString("name"));
                }

                if (mstCentralManagerListener != null) {
                    mstCentralManagerListener.onClientInformationUpdated(this.clientName);
                }

                if (mstCentralManagerIndoorOnlyListener != null) {
                    mstCentralManagerIndoorOnlyListener.onClientInformationUpdated(this.clientName);
                }
            }
        } catch (JSONException e) {
            if (ERROR) {
                MistLog.e(tag, "JSONException in onClientInformation. " + e.getMessage());
            }
        }
    }

    /**
     * mistLocationManager exists between initiateManagers and stopAllLocationManagers.
     */
    public LatLng getCurrentOSLocation() {
        Location location = mistLocationManager.getCurrentLocation();
        if (location != null) {
            return new LatLng(location.getLatitude(), location.getLongitude());
        }
        return null;
    }

    @Override
    public void onZoneStatsUpdated(JSONObject packet) {
        if (VERBOSE) {
            MistLog.v(tag, "onZoneStatsUpdated: Zone Stats Updated: " +packet);
        }
    }

    /**
     * @param shouldRunInBackground
     * @param sendDuration
     * @param restDuration
     * @method setBackgroundParams() This sets the user's preference of Background Sending.
     * Non-positive durations fall back to 1 minute of sending and 10 minutes of rest.
     */
    @Deprecated
    public void setBackgroundParams(boolean shouldRunInBackground, double sendDuration, double restDuration) {
        shouldWorkInBackground = shouldRunInBackground;
        if (shouldRunInBackground) {
            sendDurationInBackgroundInMins = (sendDuration > 0) ? sendDuration : BACKGROUND_SEND_DURATION;
            restDurationInBackgroundInMins = (restDuration > 0) ? restDuration : BACKGROUND_REST_DURATION;
        }
    }

    /**
     * @param frequency
     * @method Sets the sensor scanning rate and restarts the sensor manager if it is running.
     */
    public void setSensorScanningRate(int frequency) {
        // Stored for the next sensor manager; an existing one gets the new rate and restarts.
        sensorScanningRate = frequency;
        if (mistSensorManager != null) {
            mistSensorManager.setScanDuration(frequency);
            mistSensorManager.restart();
        }
    }

    public AppModeParams getAppModeParams() {
        return appModeParams;
    }

    /**
     * Unlike setBackgroundParams, non-positive durations become 0 here. A 0 send duration ends
     * each window at once, since a count below 0 × 60 is impossible; a 0 rest ends on the next
     * minute tick. The foreground branch acts only after a background phase and while isAppStarted
     * is false.
     */
    public void setAppMode(AppModeParams modeParams) {
        this.appModeParams = modeParams;

    	setBatteryUsage(modeParams.getBatteryUsage());

    	shouldWorkInBackground = modeParams.isShouldWorkInBackground();
        sendDurationInBackgroundInMins = (modeParams.getSendDuration() > 0) ? modeParams.getSendDuration() : 0;
        restDurationInBackgroundInMins = (modeParams.getRestDuration() > 0) ? modeParams.getRestDuration() : 0;
        appMode = modeParams.getAppMode();
        switch (modeParams.getAppMode()) {
            case FOREGROUND:
                if (!isAppStarted) {
                    if(didJustMoveBackToForeground) {
                        stopBackground();

                        Log.d(TAG, "DebugLog: Terminate Location Updates -- Moving to foreground");

                        stopLocationForBackground();

                        ressurectUpdates();
                        didJustMoveBackToForeground = false;
                    }
                }
                break;
            case BACKGROUND:
                didJustMoveBackToForeground = true;
                // Background without background work stops the location managers and the send
                // loop; Marvis keeps running.
                if (modeParams.isShouldWorkInBackground()) {
                    startBackground();

                } else {
                    //Turn off background updates
                    Log.d(TAG, "DebugLog: Terminate Location Updates -- Moving to background");
                    stopLocationForBackground();
                }
                break;
        }
    }

    /**
     * If already connected, sending starts at once; otherwise Transition waits for onConnected to
     * set Sending.
     */
    private void startBackground() {
        if (isConnected && checkInternetConnection()) {
            backgroundState = BackgroundState.Sending;
            backgroundSendCounter = 0;
            sendStart = 0;
        } else {
            backgroundState = BackgroundState.Transition;
        	//we may not be connected...
        	ressurectUpdates();
        }

        // Each call creates a new executor and shuts down the one before it. The task runs at once
        // and then every minute at a fixed rate.
        if (backgroundScheduledExecutorService != null)
            backgroundScheduledExecutorService.shutdownNow();
        // A pool of four threads runs the single repeating task.
        backgroundScheduledExecutorService = Executors.newScheduledThreadPool(4);
        backgroundScheduledFuture = backgroundScheduledExecutorService.scheduleAtFixedRate(backgroundRunnableTask, 0, 1, TimeUnit.MINUTES);
    }

    /**
     * Cancels with interruption and clears all window state, so the next background phase starts
     * fresh.
     */
    private void stopBackground() {
        shouldStopAndDisconnect = false;
        backgroundSendCounter = 0;
        sendStart = 0;
        backgroundState = BackgroundState.Unknown;
        if (backgroundScheduledFuture != null) {
            backgroundScheduledFuture.cancel(true);
        }
        if (backgroundScheduledExecutorService != null)
            backgroundScheduledExecutorService.shutdownNow();
        backgroundScheduledFuture = null;
        backgroundScheduledExecutorService = null;
    }

    /**
     * The latency fields are set before receiveLocationData, so the reply's source type uses this
     * latency; the histogram is updated afterwards.
     */
    @Override
	public void didUpdateLatency(long responseLatency, long responseSeqNum, long responseIntNum, String locationResponse) {
		this.responseLatency = responseLatency;
		this.responseWebsocketCounter = responseIntNum;
		this.responseSeqNum = responseSeqNum;
	    receiveLocationData(locationResponse);
		provideRequestInTimeInt(responseLatency);
	}

	@Override
	public void didUpdateOverallUnansweredRequestsCount(long unansweredCount) {
		this.unansweredRequests = unansweredCount;

        if (MSTCentralManager.DEBUG) {
            MistLog.d(tag, String.format(Locale.US, "%s Outstanding requests count: %d", new Date().toString(), unansweredCount));
        }
        MSTCentralManagerDebugListener debugListener = mstCentralManagerDebugListener;
        if (debugListener != null) {
            debugListener.onUnansweredCountUpdated(unansweredCount, new Date());
        }
	}

	@Override
    public void didUpdateTimedOutRequests(long timeOutCount) {
        this.timedOutRequests = timeOutCount;
        if (MSTCentralManager.DEBUG) {
            MistLog.d(tag, String.format(Locale.US, "%s Timed out requests count: %d", new Date().toString(), timeOutCount));
        }

        MSTCentralManagerDebugListener debugListener = mstCentralManagerDebugListener;
        if (debugListener != null) {
            debugListener.onTimedOutRequestCountUpdated(timeOutCount, new Date());
        }
	}

	/**
	 * Tags each queued packet whose Date equals the request time (case-insensitive) with the
	 * handle; several packets with the same millisecond Date get the same handle.
	 */
	@Override
	public synchronized void onHandleForRequest(int reqHandle, String reqTime) {
		
		for (MessageObject message : messageObjectBlockingQueue) {
            String date = message.getDateString();
            if(reqTime.equalsIgnoreCase(date)) {
                message.setHandle(reqHandle);
            }
        }
		
	}

	/**
	 * For each queued packet carrying the answered handle, removes every queued packet with a
	 * smaller TimeMs: TimeMs values of 1000, 2000 and 3000 with 2000 answered leave 2000 and 3000.
	 * ArrayBlockingQueue iterators are weakly consistent, so removing during the outer loop does
	 * not throw ConcurrentModificationException. Packets without TimeMs are skipped with a log
	 * line.
	 */
	@Override
	public synchronized void onHandleForResponse(int respHandle) {
		
		 for (MessageObject answered: messageObjectBlockingQueue){
			 if (respHandle == answered.getHandle()){
				 //remove packets older than the answered one
				 MessageObject queued = null;
				 for(Iterator<MessageObject> iterator = messageObjectBlockingQueue.iterator(); iterator.hasNext();) {
					 queued = iterator.next();
					 try {
						long queuedTimeMs = queued.getJsonObject().getLong("TimeMs");
						long answeredTimeMs = answered.getJsonObject().getLong("TimeMs");
						if(queuedTimeMs < answeredTimeMs) {
							iterator.remove();
						}
					} catch (Exception e) {
						Log.e(TAG, "Error while removing packet from queue" + e.getMessage());
					}
				 }				 
				 
			 }		
		 }		 
	}

	/**
	 * Accuracy is checked before the heading is buffered, so the next packet's compass notice
	 * reflects this reading.
	 */
	@Override
	public void didUpdateHeading(double magneticHeading, int accuracy, float[] valueXYZ) {
		shouldIntimateAppAboutHeadingAccuracy(accuracy);
		updateHeadingArray(magneticHeading, accuracy, valueXYZ);
		MSTCentralManagerDebugListener debugListener = mstCentralManagerDebugListener;
		if(debugListener != null) {
			debugListener.didUpdateHeading(magneticHeading, accuracy, valueXYZ);
		}
	}

	/**
	 * Adds Orientation to the packet from the display rotation; without a WindowManager the
	 * rotation stays 0 and ROTATION_0 is sent.
	 */
	private void getDisplayOrientation(JSONObject headingJsonObj) throws JSONException {
		int orientation = 0;
		Display displayObj;
		WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
		if(windowManager != null){
			displayObj = windowManager.getDefaultDisplay();
			orientation = displayObj.getRotation();
		}
		switch(orientation){
			case Surface.ROTATION_0:
				headingJsonObj.put("Orientation", "ROTATION_0");
				break;
			case Surface.ROTATION_180:
				headingJsonObj.put("Orientation", "ROTATION_180");
				break;
			case Surface.ROTATION_270:
				headingJsonObj.put("Orientation", "ROTATION_270");
				break;
			case Surface.ROTATION_90:
				headingJsonObj.put("Orientation", "ROTATION_90");
				break;
			default:
				headingJsonObj.put("Orientation", "");
				break;			
		}	
	}

	/**
	 * A missing or wrong-length reading still appends an empty object. The time is divided by 1000
	 * to give seconds, so 12,345 becomes 12.345. The buffer is created outside the lock but
	 * appended to under it.
	 */
	@Override
	public void didUpdateGyroscope(float[] values, double timestamp) {		
		if(updatedGyroscope == null) {
			updatedGyroscope = new JSONArray();
		}
		JSONObject gyroscopeObject = new JSONObject();
		if(values != null && values.length == 3) {
			try{
				gyroscopeObject.put("X", values[0]);
				gyroscopeObject.put("Y", values[1]);
				gyroscopeObject.put("Z", values[2]);
				gyroscopeObject.put("Time", timestamp / 1000.0);  //send in seconds
			} catch(JSONException jsonEx) {
				if(ERROR) {
					MistLog.e(tag, "JSONException in didUpdateGyroscope");
				}
			}
		}
		try{
			lock.lock();
			updatedGyroscope.put(gyroscopeObject);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void didUpdateRawAcceleration(float[] values, double timestamp) {
		if(updatedRawAcceleration == null) {
			updatedRawAcceleration = new JSONArray();
		}
		JSONObject rawAccelerationObject = new JSONObject();
		if(values != null && values.length == 3) {
			try {
				rawAccelerationObject.put("X", values[0]);
				rawAccelerationObject.put("Y", values[1]);
				rawAccelerationObject.put("Z", values[2]);
				rawAccelerationObject.put("Time", timestamp / 1000.0);  //send in seconds
			} catch(JSONException jsonEx) {
				if(ERROR) {
					MistLog.e(tag, "JSONException in didUpdateRawAcceleration");
				}
			}
		}
		try{
			lock.lock();
			updatedRawAcceleration.put(rawAccelerationObject);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void didUpdateMagneticField(float[] values, double timestamp) {
		if(updatedMagneticField == null) {
			updatedMagneticField = new JSONArray();
		}
		JSONObject mFieldObject = new JSONObject();
		if(values != null && values.length == 3) {
			try {
				mFieldObject.put("X", values[0]);
				mFieldObject.put("Y", values[1]);
				mFieldObject.put("Z", values[2]);
				mFieldObject.put("Time", timestamp / 1000.0); //send in seconds
			} catch(JSONException jsonEx) {
				if(ERROR) {
					MistLog.e(tag, "JSONException in didUpdateMagneticField");
				}
			}
		}
		try{
			lock.lock();
			updatedMagneticField.put(mFieldObject);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public void didUpdateGravity(float[] values, double timestamp) {
		if(updatedGravity == null) {
			updatedGravity = new JSONArray();
		}
		JSONObject gravityObject = new JSONObject();
		if(values != null && values.length == 3) {
			try {
				gravityObject.put("X", values[0]);
				gravityObject.put("Y", values[1]);
				gravityObject.put("Z", values[2]);
				gravityObject.put("Time", timestamp / 1000.0);	//send in seconds
			} catch(JSONException jsonEx) {
				if(ERROR) {
					MistLog.e(tag, "JSONException in didUpdateGravity");
				}
			}
		}
		try{
			lock.lock();
			updatedGravity.put(gravityObject);
		} finally {
			lock.unlock();
		}		
	}

	/**
	 * Expects four values, X, Y, Z and W; other lengths append an empty object.
	 */
	@Override
	public void didUpdateGameRotationVector(float[] values, double timestamp) {
		if(updatedGameRotationVector == null) {
			updatedGameRotationVector = new JSONArray();
		}
		JSONObject rotationObject = new JSONObject();
		if(values != null && values.length == 4) {
			double timeInSeconds = timestamp / 1000.0;  //send in seconds
			try {
				rotationObject.put("Time", timeInSeconds);
				rotationObject.put("X", values[0]);
				rotationObject.put("Y", values[1]);
				rotationObject.put("Z", values[2]);
				rotationObject.put("W", values[3]);
			} catch(JSONException jsonEx) {
				if(ERROR) {
					MistLog.e(tag, "JSONException in didUpdateGameRotationVector");
				}
			}
		}
		try{
			lock.lock();
			updatedGameRotationVector.put(rotationObject);
		} finally {
			lock.unlock();
		}	
	}

	/**
	 * Accepts three or more values and keeps the first three.
	 */
	@Override
	public void didUpdateUncalibratedGyroscope(float[] values, double timestamp) {
		if(updatedUncalibratedGyroscope == null) {
			updatedUncalibratedGyroscope = new JSONArray();
		}
		JSONObject uncalibratedGyroscopeObject = new JSONObject();
		if(values != null && values.length >= 3) {
			try {
				uncalibratedGyroscopeObject.put("X", values[0]);
				uncalibratedGyroscopeObject.put("Y", values[1]);
				uncalibratedGyroscopeObject.put("Z", values[2]);
				uncalibratedGyroscopeObject.put("Time", timestamp / 1000.0); //send in seconds
			} catch(JSONException jsonEx) {
				if(ERROR) {
					MistLog.e(tag, "JSONException in didUpdateGyroscope");
				}
			}
		}
		try{
			lock.lock();
			updatedUncalibratedGyroscope.put(uncalibratedGyroscopeObject);
		} finally {
			lock.unlock();
		}		
	}

	/**
	 * Uses wall-clock seconds, not a sensor timestamp, and fills missing components with 0.
	 */
	private void updateHeadingArray(double magneticHeading, int accuracy, float[] valueXYZ) {
		if(updatedHeading == null) {
			updatedHeading = new JSONArray();
		}
		JSONObject headingObject = new JSONObject();
		try{
			headingObject.put("magnetic", magneticHeading);
			headingObject.put("accuracy", accuracy);

			headingObject.put("GeoX", (valueXYZ != null && valueXYZ.length >= 1) ? valueXYZ[0] : 0);
			headingObject.put("GeoY", (valueXYZ != null && valueXYZ.length >= 2) ? valueXYZ[1] : 0);
			headingObject.put("GeoZ", (valueXYZ != null && valueXYZ.length >= 3) ? valueXYZ[2] : 0);
			headingObject.put("Time", System.currentTimeMillis() / 1000.0);	//send in seconds
			
			try{
				lock.lock();
				updatedHeading.put(headingObject);
			} finally {
				lock.unlock();
			}			
						
		} catch(Exception e) {
			if(ERROR) {
				MistLog.e(tag, "Exception in adding heading information");
			}
		}		
	}

	/**
	 * Only the pressure is kept; the altitude is dropped.
	 */
	@Override
	public void didUpdateAltitude(float altitude, float pressure) {
		updateAltitude(altitude, pressure);
	}

	private void updateAltitude(double altitude, double pressure) {
		try {
			// The null check and creation of the pressure array both happen under the lock.
			lock.lock();
			if(updatedPressure == null) {
				updatedPressure = new JSONArray();
			}
			try {			
				// The array holds bare pressures (hPa, sent as MilliBars), not objects. org.json's put(double)
				// throws JSONException for NaN or infinite values, which is then logged and
				// dropped.
				updatedPressure.put(pressure);
			} catch (JSONException e) {
				if(ERROR) {
					MistLog.e(tag, "JSONException in adding altitude information");
				}
			}
		} finally {
			lock.unlock();
		}				
	}

	/**
	 * Raises the flag when accuracy falls below SENSOR_STATUS_ACCURACY_MEDIUM, that is LOW or
	 * UNRELIABLE, and lowers it at MEDIUM or HIGH. getCompassInformation also lowers it after one
	 * notice.
	 */
	private void shouldIntimateAppAboutHeadingAccuracy(int accuracy) {
		if(shouldUpdateAppAboutHeadingAccuracy == false) {
			if(accuracy < SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
				shouldUpdateAppAboutHeadingAccuracy = true;
			}
		} else {
			if(accuracy >= SensorManager.SENSOR_STATUS_ACCURACY_MEDIUM) {
				shouldUpdateAppAboutHeadingAccuracy = false;
			}
		}
	}

	private String getDateString() {	
		Date date = new Date();
		// "SSS" gives milliseconds as three digits, so 123 ms is formatted as "123". The time is
		// in UTC with a literal 'Z'.
		String format = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		SimpleDateFormat dateFormatUTC = new SimpleDateFormat(format, Locale.US);
		dateFormatUTC.setTimeZone(timeZone);
		return dateFormatUTC.format(date);
	}

	/**
	 * Same UTC clock, in a name-friendly form without colons or milliseconds.
	 */
	private String getDateStringForRFRecording() {	
						
		Date date = new Date();
		String format = "yyyy-MM-dd_HH-mm-ss";
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		SimpleDateFormat dateFormatUTC = new SimpleDateFormat(format, Locale.US);
		dateFormatUTC.setTimeZone(timeZone);
		return dateFormatUTC.format(date);
	}

    /**
     * The next marker reports these dwell flags and then clears them.
     */
    public void setDwell(boolean isDwelling, String time) {

        dwellingState=isDwelling;
        timeStamp=time;
        // Exactly one of hasStartDwell and hasEndDwell is true after each call. The time for the
        // other one is cleared to an empty string.
        if(dwellingState==true){
            hasStartDwell=true;
            startDwellTime=time;
            hasEndDwell=false;
            endDwellTime="";
        }else{
            hasEndDwell=true;
            endDwellTime=time;
            hasStartDwell=false;
            startDwellTime="";
        }

    }

    private void sendDataCollectionData(JSONObject rfDiagRecordingJson) {
        JSONObject dataCollectionJson = new JSONObject();
        try {
            JSONObject markerJSON = new JSONObject();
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
                messageObject.put("Vbeacon", "Spotted a vbeacon at " + vbeaconSpotDate.toString());
                didSpotVbeacon = false;
                vbeaconSpotDate = null;
            }

            // Attach the comment while commenting mode is on, up to five times
            if (isCommentingModeOn) {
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
     * Sets the start and destination for a walking marker; the recording id and waypoint name are
     * emptied.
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

    /**
     * Marks a static point: endX and endY of -1 mean no destination, so markers report Motion 0.
     */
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
        setMarkerInformation(date, startX, startY);
        rfRecordingId = id;
    }

    public void setMarkerInformation(String date, int startX, int startY, String id, String name) {
        setMarkerInformation(date, startX, startY, id);
        waypointName = name;
    }

    /**
     * Acts only when connected. It resets the recording flags so the next dead-reckoning reply
     * sends the full State, sets the survey type that reroutes packets, and replaces the static
     * MAC with the given one or the stored preference.
     */
    public void startRFDiagRecording(String recordingName, String mapId, String deviceId, String deviceName, Enum surveyType, String macAddress) {
        if (isConnected) {
            isRecordingCompleted = false;
            isFirstDRInternalData = true;
            isStartRfRecordingInitiated=true;
            // "%1s" with a single argument yields the UTC date string unchanged.
            String name = String.format("%1s", getDateStringForRFRecording());
            this.currentSurveyType=surveyType;
            macAddr = TextUtils.isEmpty(macAddress) ? sharedPref.getString("client_mac", "") : macAddress;
            mistRestApiManager.startRFDiagRecording(name, mapId, deviceId, surveyType,  macAddr);
        } else {
            if (mstCentralManagerDebugListener != null) {
                mstCentralManagerDebugListener.onStartRFRecordingResponse("", false, "Websocket is not connected");
            }
        }
    }

    /**
     * The survey type returns to NONE right away, before the server replies, so packets use the
     * plain topic from the next send.
     */
    public void stopRFDiagRecording(String mapId, String deviceId, Enum type) {
        if(isConnected) {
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
        // "start" and "accuracy" restart the collection counter; a null status throws.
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
            long milliseconds = endTime.getTime() - startTime.getTime();
            return milliseconds / 1000;
        }
        return 0;
    }

    /**
     * Calculates slope of the line tho the destination
     */
    private void calculateSlope() {
        if (endX != startX)
            slope = (double) (endY - startY) / (endX - startX);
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
        // Moves velocity*timeLeft along the line towards the destination. The x part is
        // distance/sqrt(slope²+1); for example, velocity 2, 5 s and slope 0 give startX + 10 when
        // the destination lies to the right.
        if (slope != Double.POSITIVE_INFINITY)
            return startX + Math.signum(endX - startX) * (velocity * timeLeft) / (Math.sqrt((slope * slope) + 1));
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
        // On a vertical line only y moves, by velocity*timeLeft towards the destination.
        return startY + Math.signum(endY - startY) * velocity * timeLeft;
    }

    /**
     * Reads as 0 once the collection is stopped.
     */
    protected int getCollectionCounter() {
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

    /**
     * An empty value falls back to the app's own package information.
     */
    private String getAppName(){
        return TextUtils.isEmpty(appName) ? MistInfoCollector.getAppName(context) : appName;
    }

    private String getAppVersion(){
        return TextUtils.isEmpty(appVersion) ? MistInfoCollector.getAppVersion(context) : appVersion;
    }

    // API intended to set custom log level
    private void setLogLevel(int uLogLevel){
        // Changes the level but not ERROR to VERBOSE; those are recomputed only in updateDebug.
        MSTCentralManager.logLevel = uLogLevel;
        userLogLevel = uLogLevel;
    }

    /**
     * API intended to get client information
     * @return client info in string with the Mist ID
     */
    public String getDeviceInformation(){
        // The whole client information object is printed after Name.
        return clientInformation == null ? "Mist ID: " + getMistUUID() : "Name: " + clientInformation +"\nMist ID: " + getMistUUID();
    }

    // Provide beacon scanned results to host application instantiating the central manager
    private void provideBeaconInfoForDebug(JSONArray beaconsInfoArray) {
        // Works on a string copy, so RSSICount reaches only the debug listener and not the packet.
        // A beacon without an RSSIs array throws, and the whole debug report is skipped. The copy
        // is built even when no listener is set.
        try {
            JSONArray infoForDebug = new JSONArray(beaconsInfoArray.toString());
            for (int index = 0; index < beaconsInfoArray.length(); index++) {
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
        // Buckets latency by seconds with one decimal: 1,234 ms goes to "1.2", and 2,600 ms gives
        // "2.6", which is above 2 and so is counted under "2.0".
        try{
            if(mstCentralManagerDebugListener!=null){
                mstCentralManagerDebugListener.onRequestInTimeInt(requestInTimeInt);
                if (DEBUG)
                    MistLog.d(tag, "Latency of current packet for host application, in milliseconds :"+requestInTimeInt);
            }

            // provide historic data
            String key = String.format(Locale.ROOT, "%.1f", requestInTimeInt/1000.0f);
            if(Float.parseFloat(key) > 2.0){
                key = Float.toString(2.0f);
            }

            Integer count = requestInTimeIntsHistoric.get(key);
            if (count == null || count == 0) //for first time initialization of count to 1
                count = 1;
            else
                count += 1;

            requestInTimeIntsHistoric.put(key, count);
            if(mstCentralManagerDebugListener!=null) {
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

    /**
     * The first run is posted at once, then every 950 ms. The post happens only when the handler
     * is new, so repeated start() calls do not double the loop.
     */
    private void startPrepareLocationDataTask() {
        if (prepareDataHandlerThread == null) {
            prepareDataHandlerThread = new HandlerThread("prepareDataHandlerThread");
            prepareDataHandlerThread.start();
        }

        if(prepareDataHandler == null) {
            prepareDataHandler = new Handler(prepareDataHandlerThread.getLooper());
            prepareDataHandler.post(prepareDataTask);
        }
    }

    /**
     * quitSafely lets messages already due finish before the thread ends.
     */
    void stopPrepareLocationDataTask() {
        if (prepareDataHandler != null) {
            prepareDataHandler.removeCallbacks(prepareDataTask);
            prepareDataHandler = null;
        }

        if (prepareDataHandlerThread != null) {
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
        // No effect before initiateManagers creates the virtual beacon manager.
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

    /**
     * Fans the ranged beacons out to every notifier registered with the virtual beacon manager.
     */
    @Override
    public void setRangeBeacons(List<MSTBeacon> beaconList, MSTBeaconRegion range) {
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
        // Sent in every packet as CompassOffset; UseOffset and DDead below travel the same way.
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
     * Sets whether dead reckoning is disabled
     * @param disabled boolean flag
     */
    public void setDeadReckoningDisabled(boolean disabled){
        deadReckoningDisabled = disabled;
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
        // Also applied to the beacon manager when one exists; initiateManagers copies it into a
        // new one.
        isDataCollectionOn = enable;
        if(mistBeaconManager!=null)
            mistBeaconManager.isDataCollectionOn = enable;
    }

    public void sendDRInternalsAlways(boolean enable){
        shouldSendDRInternalsAlways = enable;
    }

    public void enableWifiSurvey(boolean enable){

            currentSurveyType=SurveyType.NONE;
    }

    public void useLE(boolean useLE) {
        LocalCloud.getInstance().setUseLE(useLE);
    }

    public void initializeDR() {
        LocalCloud.getInstance().initializeDR();
    }

    /**
     * Start packet logging to file with name as : packet_timestamp.txt
     */
    public void startPacketLogging(){
        // Deletes the previous log file first. The flag also reaches an existing websocket
        // manager.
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
        enabledPacketLogging = status;
        if (webSocketManagerProducer != null)
            webSocketManagerProducer.setEnabledPacketLogging(status);
    }

    private boolean getEnabledPacketLogging(){
        return enabledPacketLogging;
    }

    /**
     * The two headings come from the last dead-reckoning reply and are 0.0 before one arrives.
     */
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
        // No effect before start() creates the beacon manager.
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
