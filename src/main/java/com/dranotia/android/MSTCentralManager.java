package com.dranotia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.AppModeParams;
import com.dranotia.android.model.MessageObject;
import com.dranotia.android_framework.R;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main class for backend implementation of different callbacks of MistListener and also where Mist framework shall be instantiated
 *
 */
public class MSTCentralManager implements MistNVWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistVirtualBeaconListener {

    public enum SurveyType {
        NONE,
        BLE,
        WIFI,
        ASSETS
    }

    private static final String APP_KEY_CUSTOM_MAC = "custom_mac";
    private static final double BACKGROUND_REST_DURATION = 10.0;
    private static final double BACKGROUND_SEND_DURATION = 1.0;
    private static final int CACHE_USAGE_COUNTER = 10;
    private static final String DATA_COLLECTION_ACCURACY = "accuracy";
    private static final int DEAD_RECKONING_THRESHOLD = 2;
    private static final String FILENAME = "walkabout_test_results";
    private static final int FILTER_VALUE = 5;
    private static final int INTERNET_DOWN_TOLERANCE = 3000;
    private static final String MAC_HOST_NAME = "http://apinfo.example";
    private static final String MIST_CLIENT_MAC_STORAGE_KEY = "client_mac";
    private static final int NO_INTERNET_CACHE_MAX_SIZE = 60;
    private static final int NO_RESPONSE_IDLE_TIME = 8;
    private static final int NUM_OF_SIGNIFICANT_DIGITS = 3;
    private static final int OS_LOCATION_THRESHOLD = 10;
    private static final String PREFERENCE_NAME_MAIN = "com.dranotia.mist";
    private static final int PRUNE_LIMIT = 100;
    private static final String RECORDING_COMPLETED = "COMPLETED";
    private static final String RECORDING_IN_PROGRESS = "IN_PROGRESS";
    private static final String RECORDING_STATUS = "RecordingStatus";
    private static final int SEND_INTERVAL = 950; //milliseconds
    private static final int SEND_REST_REQUEST = 28800; // 8 hours worth seconds
    private static final String TAGFORGO = "GoLogApp";
    private static final String WAYPOINT_NODE_NAME = "WaypointName";
    /**
     * Values in this group without a unit comment have no unit shown in this code.
     */
    private static final int WEBSOCKET_NON_RESPONSIVE_TOLERANCE = 1000;
    private static volatile boolean enabledPacketLogging;
    private static final String kAppModifiedLocationTopic = "ondemand-location-zone";
    private static String macAddr;
    private static SharedPreferences sharedPref;
    /**
     * Offset from the elapsed-realtime clock to wall-clock time, in nanoseconds, fixed once when
     * the class loads. Adding it to an elapsed-realtime reading in nanoseconds gives UTC
     * nanoseconds. Later wall-clock changes are not reflected. Example: currentTimeMillis
     * 1,000,000 and elapsedRealtime 400,000 give 600,000 ms, which is 600,000,000,000 ns. The long
     * product stays far below overflow for present-day millisecond values.
     */
    public static final long ToUtcNanos = (System.currentTimeMillis() - SystemClock.elapsedRealtime())*(1000*1000);

    private static int logLevel = 1;
    private static final String TAG = MSTCentralManager.class.getSimpleName();
    private static int userLogLevel = 1;
    private static boolean isRecordingCompleted = false;
    private static volatile boolean isFirstDRInternalData = true;
    /**
     * Threshold in milliseconds.
     */
    protected static double NETWORK_LATENCY_THRESHOLD_MS = 1000; // 1 sec
    protected static int NULL_MAP_THRESHOLD = 8;
    protected static int TCP_SOCKET_RESTART_THRESHOLD = 5;
    /**
     * These flags are evaluated once from logLevel when the class loads, so changing logLevel
     * afterwards does not change them. With logLevel 1 only ERROR is true.
     */
    public static boolean ERROR = logLevel > 0;
    public static boolean WARN = logLevel > 1;
    public static boolean INFO = logLevel > 2;
    public static boolean DEBUG = logLevel > 3;
    public static boolean VERBOSE = logLevel > 4;
    protected static String tag = "MSTCentralManager";
    private static volatile boolean shouldSend = false;

    private boolean EDP;
    private String EndDwell;
    private boolean SDP;
    private String StartDwell;
    private AppModeParams appModeParams;
    private LatLng appModifiedLocationLatLong;
    private String appName;
    private String appVersion;
    private String assetsTopic;
    private ScheduledExecutorService backgroundScheduledExecutorService;
    private ScheduledFuture backgroundScheduledFuture;
    private JSONObject clientInformation;
    private String clientName;
    private int commentCounter;
    private Date commentTime;
    private LatLng commentedLocation;
    // Compass offset
    private int compassOffset = 0;
    private volatile long connectionInitiationTime;
    private Date currentDateTime;
    private long currentTimeInMilliseconds;
    private boolean dDead;
    private String dateMarkerVisited;
    private SimpleDateFormat df;
    private boolean didAppModifiedLocationXY;
    private double drClientHeading;
    private JSONObject drDotEstimate;
    private double drOffsetHeading;
    private boolean enableDebugLogging = false;
    private Date endTime;
    private String hostUri;
    private boolean isAppStarted;
    private boolean isCommentingModeOn;
    private volatile boolean isConnected;
    private boolean isConnectionUnderway;
    private boolean isDataCollectionOn;
    private boolean isLocationCollectionOn;
    private boolean isSending;
    private boolean isSiteSurveyEnabled;
    private boolean isSmoothingOn;
    private volatile boolean isStartRfRecordingInitiated;
    private Date lastInternetDown;
    private double lastX;
    private double lastY;
    private JSONObject leDotEstimate;
    private String logTopic;
    private JSONArray mapCache;
    private long mapChangeCounter;
    private ArrayList<String> mapIDCache;
    private LatLng mapOrigin;
    private JSONObject marvisData;
    private MarvisManager marvisManager;
    private MistBeaconManager mistBeaconManager;
    private MistCommonManager mistCommonManager;
    private MistLocationAdvanceListener mistLocationAdvanceListener;
    private MistLocationManager mistLocationManager;
    MistLoggingMetricsHub mistLoggingMetricsHub;
    private MSTOrgCredentialsManager mistOrgCredentialsManager;
    private MistRestApiManager mistRestApiManager;
    private MistSensorManager mistSensorManager;
    private MistVirtualBeaconManager mistVirtualBeaconManager;
    private MSTMap mstMap;
    private long noBeaconsHeard = 0;
    private long noInternet = 0;
    private int noResponseIdleTimeCounter = 0;
    private int numMessageSentWithNoResponseCounter;
    /**
     * Handlers and threads are volatile because the tasks read them from their own handler
     * threads. Nulling a handler is what stops its loop.
     */
    private volatile Handler prepareDataHandler = null;
    private volatile HandlerThread prepareDataHandlerThread = null;
    private MSTPoint relativeLocation = null;
    private int requestCounter;
    private HashMap<String, Integer> requestInTimeIntsHistoric;
    private int responseCounter;
    protected String responseString;
    private long restStart;
    private String rfRecordingId;
    private volatile Handler sendMarvisMethodHandler;
    private volatile HandlerThread sendMarvisMethodHandlerThread;
    private volatile Handler sendMethodHandler;
    private volatile HandlerThread sendMethodHandlerThread;
    private long sendStart;
    private volatile boolean shouldSendDRInternalsAlways;
    private boolean shouldSendMetricsNow;
    private boolean shouldSwitchToOSLocation = false;
    private String[] siteIdArray;
    private double slope;
    private Date startTime;
    private int startX;
    private int startY;
    protected String testString;
    private String topic;
    private long totalRequests;
    private long totalResponses;
    private boolean useOffset = false;
    private HashMap<String, HashMap<Integer, Integer[]>> vBLEList;
    private Date vbeaconSpotDate;
    private double velocity = 0.0;
    private String walkToolTopic;
    private String waypointName;
    private long webSocketCounter;
    private MistNVWebSocketManager webSocketManagerProducer;
    private String wifiTopic;
    private ArrayList<Double> xPrevious;
    private ArrayList<Double> yPrevious;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    private int beaconSlidingWindow = 1;
    private boolean shouldSendRawRSSIs = true;
    private MSTCentralManagerListener mstCentralManagerListener;
    private volatile boolean queueOnly = true;
    private final String DATA_COLLECTION_START = "start";
    private final String DATA_COLLECTION_STOP = "stop";
    private final String DATA_COLLECTION_NONE = "none";
    private volatile BatteryUsage batteryUsage = BatteryUsage.HIGH_BATTERY_USAGE_HIGH_ACCURACY;
    private long timeSent = -1;
    private String beaconsNotOnMap = null;
    private final String client_mac = "";
    private JSONArray updatedHeading = null;
    private JSONArray updatedAltitude = null;
    private JSONArray updatedGyroscope = null;
    private JSONArray updatedRawAcceleration = null;
    private JSONArray updatedGravity = null;
    private JSONArray updatedMagneticField = null;
    private JSONArray updatedUncalibratedGyroscope = null;
    private final JSONArray updatedGeomagneticRotationVector = null;
    private final JSONArray updatedRotationVector = null;
    private JSONArray updatedGameRotationVector = null;
    private boolean shouldUpdateAppAboutHeadingAccuracy = false;
    private JSONArray updatedLinearAcceleration = null;
    private JSONArray updatedMagneticHeading = null;
    private volatile boolean isInternetConnection = false;
    private volatile boolean isConnectionToWebSocketInitated = false;
    private volatile boolean isMapRequested = false;
    private boolean isStoreSiteMapListToLocalCloudCalled = false;
    private boolean shouldWorkInBackground = false;
    private final boolean isInBackground = false;
    private double sendDurationInBackgroundInMins = BACKGROUND_SEND_DURATION;
    /**
     * Both durations are in minutes and start at the 1.0 send and 10.0 rest defaults.
     */
    private double restDurationInBackgroundInMins = BACKGROUND_REST_DURATION;
    private AppMode appMode = AppMode.FOREGROUND;
    private BackgroundState backgroundState = BackgroundState.Unknown;
    private boolean didJustMoveBackToForeground = false;
    private int sensorScanningRate = -1;
    private int backgroundSendCounter = 0;
    private boolean shouldStopAndDisconnect = false;
    private final Lock lock = new ReentrantLock();
    private JSONObject messageObject = new JSONObject();
    /**
     * Fixed capacity of 60 messages.
     */
    private volatile ArrayBlockingQueue<MessageObject> messageObjectBlockingQueue = new ArrayBlockingQueue<MessageObject>(60);
    private int sentCount = 0;
    private int counterSinceLastRestRequest = 0;
    private boolean didGetBeacons = false;
    /**
     * Sequence numbers start at 1.
     */
    private volatile AtomicLong seqNum = new AtomicLong(1);
    private final boolean shouldEnableDebugInfo = true;
    private boolean isReconnect = false;
    private boolean shouldSendLocationResponseAlways = true;
    private boolean isLastKnownLocationResponsePossible = false;
    private final long lastSeqNumber = 0;
    private final double lastEpRequestMagneticHeading = 0.0;
    private final double lastOffset = 0.0;
    private final double lastSpeed = 0.0;
    private final double lastTimeDeadReckoningEstimateCalculated = 0.0;
    private String environment = "P";
    private long responseLatency = -1;
    private double backendLatency = -1.0;
    private long responseSeqNum = -1;
    private long unansweredRequests = -1;
    private long timedOutRequests = -1;
    private long responseWebsocketCounter = -1;
    private String comment = "";
    private int endX = -1;
    private int endY = -1;
    private int staticX = 0;
    private int staticY = 0;
    private boolean didSpotVbeacon = false;
    private int walkSecondsCounter = 0;
    private final boolean hasStartedWriting = false;
    private String collectionStatus = DATA_COLLECTION_NONE;
    private int collectionCounter = 0;
    private String walkComment = "";
    private final boolean isFileContentsForWalkAlreadySent = true;
    private boolean shouldSendPressure = true;
    private boolean dwellingState = false;
    private String timeStamp = "";
    private double appModifiedLocationX = -1;
    private double appModifiedLocationY = -1;
    private boolean isWriteDRResultEnabled = false;
    private final boolean isSnapToPathForDREnabled = false;
    Enum currentSurveyType = SurveyType.NONE;
    private volatile AtomicInteger numOfSites = new AtomicInteger(0);
    private volatile AtomicInteger numOfSitesRemaining = new AtomicInteger(0);
    private int marvisSendInterval = 30000;
    private int marvisPassiveTestInterval = 1000;
    private int marvisActiveTestInterval = 30000;
    public long maxSavedResultsSizeInKB = 1024;
    public boolean marvisEnabled = true;
    public boolean locationEnabled = true;

    /**
     * Posts the next run before calling sendMethod, so an exception from sendMethod cannot break
     * the loop. The next run is due about SEND_INTERVAL after this one starts. Setting
     * sendMethodHandler to null ends the loop at the next tick.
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
     * The interval is read on every reschedule, so a new marvisSendInterval takes effect from the
     * next cycle. Exceptions are logged and the loop continues.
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
     * Same self-rescheduling pattern as the send task. Exceptions from prepareData are not caught
     * here and propagate to the handler thread.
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
            // Does nothing unless the state is Resting.
            if (backgroundState == BackgroundState.Resting) {
                // shouldStopAndDisconnect is a one-shot flag. It is cleared before stopping
                // location, so the following ticks count rest time instead of stopping again.
                if (shouldStopAndDisconnect) {
                    if (VERBOSE)
                        MistLog.v(tag, "Just entering rest. Need to terminate managers");
                    shouldStopAndDisconnect = false;
                    Log.d(TAG, "DebugLog: Terminate Location Updates -- Resting");
                    stopLocationForBackground();
                } else {
                    if (VERBOSE)
                        MistLog.v(tag, "Continuing to rest");
                    // Rest length is in minutes, converted to milliseconds. Example: 10.0 minutes
                    // gives 600,000 ms measured from restStart.
                    if (System.currentTimeMillis() - restStart > restDurationInBackgroundInMins * 60.0 * 1000.0) {
                        if (VERBOSE)
                            MistLog.v(tag, "Rest duration is over");
                        // The state leaves Resting before updates are restarted, so later ticks of
                        // this task do nothing.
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
    private String mapIdFromLEResult;
    private final String sdkName;
    private final String mistUUID;
    private String sdkVersion;
    private boolean isFirstTime;

    /**
     * Stores the org credentials and resolves the SDK name, Mist UUID and SDK version.
     *
     */
    public MSTCentralManager(Context context, String orgId, String orgSecret) {

        this.orgId = orgId;
        this.orgSecret = orgSecret;
        // Namespace is the first 20 characters of the org id without dashes
        if (!TextUtils.isEmpty(orgId) && orgId.replaceAll("-","").length() > 20)
            orgNamespace = orgId.replaceAll("-","").substring(0,20);

        this.context = context;

        if (VERBOSE)  MistLog.d(tag, "batteryUsage: "+ getBatteryUsage() );

        // The org id doubles as the default UUID.
        defaultAPHUUID = orgId;
        String name = "Production-SDK-v4.0.1.-App-";
        mapIdFromLEResult = "";
        // If the package is not found, the name keeps only the fixed prefix with no app version.
        try {
            name = "Production-SDK-v4.0.1.-App-" + this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            if (ERROR)
                MistLog.e(tag, "NameNotFoundException while getting version. " + e.getMessage());
        }
        sdkName = name;
        mistUUID = MistIDGenerator.getMistUUID(context.getApplicationContext());
        // Falls back to "1.5.12" if reading the version resource throws.
        try {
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
        // sharedPref is static, so the most recently constructed instance sets it for all
        // instances. Mode 0 is a private preferences file. Code earlier in the constructor runs
        // before it is assigned.
        sharedPref = context.getSharedPreferences("mist", 0);
    }

    /**
     * Stored only. It is not forwarded to marvisManager, and sendMarvisMethodTask picks it up on
     * its next reschedule.
     */
    public void setMarvisSendInterval(int marvisSendInterval) {
        this.marvisSendInterval = marvisSendInterval;
    }


    /**
     * The value is kept even when marvisManager does not exist yet, and it is forwarded only to a
     * manager that already exists.
     */
    public void setMarvisPassiveTestInterval(int marvisPassiveTestInterval) {
        this.marvisPassiveTestInterval = marvisPassiveTestInterval;
        if (marvisManager != null)
            marvisManager.setPassiveTestInterval(marvisPassiveTestInterval);
    }

    /**
     * The value is kept even when marvisManager does not exist yet, and it is forwarded only to a
     * manager that already exists.
     */
    public void setMarvisActiveTestInterval(int marvisActiveTestInterval) {
        this.marvisActiveTestInterval = marvisActiveTestInterval;
        if (marvisManager != null)
            marvisManager.setActiveTestInterval(marvisActiveTestInterval);
    }

    /**
     * The value is kept even when marvisManager does not exist yet, and it is forwarded only to a
     * manager that already exists.
     */
    public void setMarvisMaxSavedResultsSizeInKB(long maxSavedResultsSizeInKB) {
        this.maxSavedResultsSizeInKB = maxSavedResultsSizeInKB;
        if (marvisManager != null)
            marvisManager.setMaxSavedResultsSizeInKB(maxSavedResultsSizeInKB);
    }
}
