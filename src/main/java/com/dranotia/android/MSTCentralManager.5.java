package com.dranotia.android;
import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.MessageObject;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MSTCentralManager implements MistNVWebSocketListener, MistRestApiQueryResponseListener,
        MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener,
        MistVirtualBeaconListener {

    private static final String TAG;
    MistLoggingMetricsHub mistLoggingMetricsHub;
    Context context;

    protected static String tag;
    public static boolean ERROR;
    public static boolean WARN;
    public static boolean INFO;
    public static boolean DEBUG;
    public static boolean VERBOSE;
    public boolean locationEnabled; // used to indicate if location should be provided
    public boolean marvisEnabled;
    protected String responseString;
    private final String sdkName;

    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;

    private boolean isAppStarted;
    private boolean enableDebugLogging;
    private boolean isLocationCollectionOn;

    private boolean shouldSendLocationResponseAlways,shouldSendPressure;

    private String topic;


    // Mist map object - holds map details
    private MSTMap mstMap;

    private MSTPoint relativeLocation;

    private String hostUri;

    private MistLocationManager mistLocationManager;

    private boolean isLastKnownLocationResponsePossible;
    private MistRestApiManager mistRestApiManager;
    private double backendLatency;

    private final Lock lock;

    private volatile Handler sendMarvisMethodHandler;
    private volatile HandlerThread sendMarvisMethodHandlerThread;
    private volatile ArrayBlockingQueue<MessageObject> messageObjectBlockingQueue;

    private ArrayList<Double> xPrevious;
    private ArrayList<Double> yPrevious;

    // altitude values collected since the last read
    private JSONArray updatedAltitude;
    private JSONArray updatedUncalibratedGyroscope;

    private JSONArray updatedGameRotationVector;
    private JSONArray updatedGyroscope;
    private boolean isSmoothingOn;
    private long responseLatency;

    /**
     * Takes the altitude values collected since the last call and:
     *
     * 1. Make a copy of the values
     * 2. Provides an average of those values
     * 3. Send the pressure value for which the client is registered
     */

    private void getAltitudeInformation(JSONObject json) throws JSONException {
        double dAverageAltitude = 0.0;
        JSONArray jsonArrayAltitude;
        try {
            // The array is swapped for an empty one under the lock so collectors keep adding to a
            // fresh array while the average is computed outside the lock.
            lock.lock();
            jsonArrayAltitude =updatedAltitude;
            updatedAltitude = new JSONArray();
        } finally {
            lock.unlock();
        }

        // A null batch skips the listener calls, but MilliBars is still written.
        if (jsonArrayAltitude != null) {
            double dTotal = 0.0;
            for(int index=0;index<jsonArrayAltitude.length();index++){
                dTotal = dTotal+jsonArrayAltitude.getDouble(index);
            }
            // An empty batch averages to 0.0, and the listeners are still told 0.0.
            if(jsonArrayAltitude.length()>0){
                dAverageAltitude = dTotal/jsonArrayAltitude.length();
            }

            if(mstCentralManagerListener!=null)
         mstCentralManagerListener.onPressureUpdated(dAverageAltitude,new Date());

            if(this.mstCentralManagerIndoorOnlyListener!=null)
                mstCentralManagerIndoorOnlyListener.onPressureUpdated(dAverageAltitude,new Date());
        }

        // MilliBars is always present; it is 0.0 unless pressure sending is on. For 1000.0 and
        // 1002.0 it is 1001.0.
        json.put("MilliBars", (this.shouldSendPressure?dAverageAltitude:0.0));
    }

    /**
     * Puts the game rotation vector values collected since the last call into the given object.
     */
    private void getGameRotationVector(JSONObject json) throws JSONException {
        JSONArray jsonArray;
        try {
            lock.lock();
            jsonArray = updatedGameRotationVector;
            updatedGameRotationVector= new JSONArray();
            // A null array becomes an empty one, so the Quaternion key is always present.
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
        JSONArray jsonArray;
        try {
            lock.lock();
            jsonArray = updatedGyroscope;
            updatedGyroscope= new JSONArray();

            if(jsonArray==null){
                jsonArray= new JSONArray();
            }
            json.put("Gyroscope", jsonArray);
            // Collected uncalibrated gyroscope values are discarded here as well, under the same
            // lock.
            updatedUncalibratedGyroscope = new JSONArray();
        } finally {
            lock.unlock();
        }
    }
    private double convertedLatitude(double latitude) {
        double convertedLatitude;
        if (getMapOrigin() != null) {
            // Converts a y offset in metres to a latitude using the earth radius 6378137 m, about
            // 111319.49 m per degree, rounded to five decimals. With an origin latitude of 37.0, y
            // = 111.32 gives 36.999; a positive y moves south. Without a map origin the result is
            // 0.
            convertedLatitude = Math.round((getMapOrigin().latitude - (latitude / 6378137.0) * (180 / Math.PI)) * 100000d) / 100000d;
        } else {
            convertedLatitude =0;
        }
        return convertedLatitude;
    }

    private double convertedLongitude(double longitude) {
        double convertedLongitude;
        if (getMapOrigin() != null) {
            // Scales x the same way and also divides by Math.cos of the origin latitude before
            // rounding to five decimals. Without a map origin the result is 0.
            convertedLongitude = Math.round((getMapOrigin().longitude + (longitude / 6378137.0) * (180 / Math.PI) / Math.cos(getMapOrigin().latitude)) * 100000d) / 100000d;
        } else {
            convertedLongitude = 0;
        }
        return convertedLongitude;
    }

    private double lastX, lastY;
    private long totalResponses;
    private boolean shouldSendMetricsNow;
    private int numMessageSentWithNoResponseCounter;
    private int noResponseIdleTimeCounter;

    private void receiveLocationData(String jsonString) {

        if (jsonString != null) {
            if (VERBOSE) MistLog.v(tag, String.format(Locale.US, "Received location response: %s", jsonString));

            // Clear the counter for failed location response
            numMessageSentWithNoResponseCounter = 0;

            isLastKnownLocationResponsePossible = true;

            JSONObject jsonObjectResponse;

            if (VERBOSE) MistLog.v(tag, String.format(Locale.US, "Received %s as location response", jsonString));

            noResponseIdleTimeCounter = 0;
            // values parsed before a parsing error are kept
            double x = 0.0;
            double y = 0.0;
            boolean motion = false;
            String timestamp=null;
            try {
                jsonObjectResponse = new JSONObject(jsonString);
                // Every response that parses as JSON is stored with the latency, before the
                // required fields are checked.
                LocalCloud.getInstance().storeEpResponse(jsonObjectResponse, responseLatency);

                // If any of these four keys is missing, x and y stay 0.0 and the method still goes
                // on to smooth and report them.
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


                    lastX = x;
                    lastY = y;

                    // A missing or non-boolean Motion throws after x, y, lastX and lastY are
                    // already set, so those keep their new values.
                    motion = jsonObjectResponse.getBoolean("Motion");
                    JSONObject backendInfo;
                    if (jsonObjectResponse.has("InfoFromTerminator")) {
                        backendInfo = jsonObjectResponse.getJSONObject("InfoFromTerminator");
                        if (backendInfo.has("Latency_ms")) {
                            backendLatency = backendInfo.getDouble("Latency_ms");
                        }

                    }

                    if (DEBUG) MistLog.d(tag, "receiveLocationData: " + jsonObjectResponse);

                }

            } catch (JSONException e) {
                if (ERROR)
                    MistLog.e(tag, "JSON Extraction error while parsing location response. " + e.getMessage());
                mistLoggingMetricsHub.reportLogMessage("Issue parsing the location response: " + jsonString, MistOriginator.CENTRAL_MANAGER, MistLogType.ISSUE_PARSING_JSON);
                mistLoggingMetricsHub.increaseMetrics(MistOriginator.CENTRAL_MANAGER, MistLogType.ISSUE_PARSING_JSON);
            }

            if (!isSmoothingOn) {
                // Dropping the history means turning smoothing back on starts a fresh five-value
                // window.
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
                // Only the text is rounded to two decimals; the unrounded averages go on to the
                // latitude and longitude conversion.
                responseString = "X " + (Math.round(x * 100.0) / 100.0) + " Y " + (Math.round(y * 100.0) / 100.0);
                if (DEBUG) MistLog.d(tag, "Response " + responseString);
            }

            MSTMap[] maps;
            if (mstMap != null)
                maps = new MSTMap[]{mstMap};
            else
                maps = null;
            Date responseDate = new Date();
            totalResponses++;
            double latitude;
            double longitude;

            latitude = convertedLatitude(y);
            longitude = convertedLongitude(x);

            if (VERBOSE)
                MistLog.d(tag, String.format(Locale.US, "Converted latitude=%f, longitude=%f", latitude, longitude));

            LatLng latLng;
            // A coordinate of exactly 0, which includes the no-origin case, yields a null location
            // for the listener rather than a point.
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

            SourceType minewSourceType = SourceType.MIST;
            // The source type depends only on responseLatency: above 1000 it is laggy, exactly 0
            // is unknown, anything else is a plain MIST type.
            if (responseLatency > 1000) {
                minewSourceType = SourceType.MISTLAGGY;
            } else if (responseLatency == 0) {
                minewSourceType = SourceType.MISTUNKNOWNLAG;
            }

            if (mstCentralManagerListener != null) {
                mstCentralManagerListener.receivedLogMessageForCode("Receiving location with map", MSTCentralManagerStatusCode.MSTCentralManagerStatusCodeReceivedLE);

                mstCentralManagerListener.receivedVerboseLogMessage("Receiving location with map");

                mstCentralManagerListener.onLocationUpdated(latLng, maps, minewSourceType, responseDate);
            }

            // The indoor-only listener gets the log messages but no location callback.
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
            // A null string means no cloud response; the OS location is reported to the main
            // listener only, with no maps.
            noResponseIdleTimeCounter++;

            mistLoggingMetricsHub.reportLogMessage("No location response received from cloud. Switching to OS location", MistOriginator.CENTRAL_MANAGER, MistLogType.NO_MIST_LOCATION);
            Location location = this.mistLocationManager.getCurrentLocation();
            Date locationDate = new Date();

            if (location != null && INFO)
                MistLog.i(tag, "onLocationUpdated: lat = " + location.getLatitude() + ", lng = " + location.getLongitude());



            if(mstCentralManagerListener != null) {
                mstCentralManagerListener.onLocationUpdated(location != null ? new LatLng(location.getLatitude(), location.getLongitude()) : null, null, SourceType.OS, locationDate);
            }

            // The idle counter runs from 1 to 8 and then wraps back to 0.
            if (noResponseIdleTimeCounter == 8) {
                noResponseIdleTimeCounter = 0;
            }
        }
    }

    /**
     * Inverse of convertedLongitude, rounded to whole metres. Returns 0.0 without an origin.
     */
    private double getXWithMapOrigin(LatLng mapOrigin, LatLng postion) {
        double x;
        if (mapOrigin != null) {
            x = Math.round((postion.longitude - mapOrigin.longitude) * Math.cos(mapOrigin.latitude) * 6378137.0 / (180 / Math.PI));
        } else {
            x = 0.0;
        }
        return x;
    }

    private double getYWithMapOrigin(LatLng mapOrigin, LatLng postion) {
        double y;
        if (mapOrigin != null) {
            // Inverse of convertedLatitude, rounded to whole metres. With origin 37.0 and a
            // position at 36.999, y is 111.
            y = Math.round((mapOrigin.latitude - postion.latitude) * 6378137.0 / (180 / Math.PI));
        } else {
            y = 0.0;
        }
        return y;
    }


    /**
     * Moving average over at most the last five x values. The first call returns x itself; after
     * 1, 2, 3, 4, 5, adding 6 drops 1 and returns 4.0. The list only grows here, so its size never
     * exceeds five.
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

    private void disableDebugLogging() {
        this.enableDebugLogging = false;

        // Removes the same file that errorLogging fills.
        final File logFile = new File(Environment.getExternalStorageDirectory() + "/logfile.log");
        if (logFile.exists()) {
            logFile.delete();
        }
    }

    protected void errorLogging() {
        try {
            // Deletes any earlier log file and creates an empty one before logcat starts writing
            // into it.
            final File logFile = new File(Environment.getExternalStorageDirectory() + "/logfile.log");
            if (logFile.exists()) {
                logFile.delete();
            }
            logFile.createNewFile();

            String cmd = "logcat -f " + logFile.getAbsolutePath();

            Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {

            if (ERROR) MistLog.e(tag, "IOException in error logging. " + e.getMessage());
        }
    }

    public void saveClientInformation(String jsonSettings) {
        mistRestApiManager.saveClientInformation(jsonSettings);
    }

    public void getClientInformation() {
        mistRestApiManager.sendClientInformationQuery();
    }

    /**
     * Synchronized so two concurrent start calls cannot both replace the queue and set up the
     * managers.
     */
    public synchronized void start() {
        // a non-empty queue is replaced by a fresh one
        if (messageObjectBlockingQueue != null && messageObjectBlockingQueue.size() > 0) {
            messageObjectBlockingQueue = new ArrayBlockingQueue<>(60);
        }
        // Location setup runs only on API level 21 or higher; below that the listeners get an
        // error and nothing is started.
        if (Build.VERSION.SDK_INT >= 21) {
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
        // A failure here is only logged, so fetchMacAddress still runs.
        try {
            LocalCloud.getInstance().initializeDR();
        } catch (Exception e) {
            Log.e(TAG, "LocalCloud  initializeDR() method call " + e.getMessage());
        }
        fetchMacAddress();
    }

    private void ressurectUpdates() {
        try {
            // The whole setup runs under the same lock the sensor readers use, so they wait until
            // the managers are created.
            lock.lock();
            if (DEBUG) MistLog.d(tag, "ressurectUpdates()");
            if (enableDebugLogging) {
                errorLogging();
            }
            initWebSocket();
            initiateManagers();
            // Reset after errorLogging so logcat capture starts at most once per
            // enableDebugLogging call.
            enableDebugLogging = false;
            shouldSendLocationResponseAlways = true;
            if (VERBOSE) MistLog.v(sdkName, "Mist Manager Start");
            if (DEBUG) MistLog.d(tag, "Connecting to");
            if (DEBUG) MistLog.d(tag, hostUri);
            if (DEBUG) MistLog.d(tag, topic);
            if (locationEnabled) {
                // The metrics hub is created only once, and shouldSendMetricsNow is copied from it
                // only at creation.
                if (mistLoggingMetricsHub == null) {
                    mistLoggingMetricsHub = new MistLoggingMetricsHub();
                    shouldSendMetricsNow = mistLoggingMetricsHub.shouldSendMetricsNow;
                }
                isLocationCollectionOn = false;
                startServicesAndUpdate();
            }
            // The send loop is started only when its thread or handler is missing, so repeated
            // starts do not create a second loop.
            if (marvisEnabled && (sendMarvisMethodHandlerThread == null || sendMarvisMethodHandler == null)) {
                startMarvisSendLoop();
            }
        } catch (Exception e) {
            if (ERROR) MistLog.e(tag, "Exception in  ressurectUpdates" + e.getMessage());
        } finally {
            lock.unlock();
        }
    }

}
