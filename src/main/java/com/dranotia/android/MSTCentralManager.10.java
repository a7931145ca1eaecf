package com.dranotia.android;

import android.content.Context;
import android.hardware.SensorManager;
import android.location.Location;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.AppModeParams;
import com.dranotia.android.model.MessageObject;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Central coordinator that receives socket, REST, beacon, sensor and virtual beacon callbacks. It
 * buffers sensor readings in JSON arrays and forwards results to the registered listeners.
 */
public class MSTCentralManager implements MistNVWebSocketListener, MistRestApiQueryResponseListener, MistBeaconManagerListener, MistCommonManagerListener, MistSensorManagerListener, MistVirtualBeaconListener {

    public static boolean ERROR = false;
    public static boolean WARN = false;
    public static boolean INFO = false;
    public static boolean DEBUG = false;
    public static boolean VERBOSE = false;
    Context context;
    private static final String TAG;
    private String clientName;
    private JSONObject clientInformation;
    private MSTMap mstMap;
    private volatile boolean isConnected = false;
    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    private MSTCentralManagerIndoorOnlyListener mstCentralManagerIndoorOnlyListener;
    private static int logLevel;
    private boolean shouldWorkInBackground;
    private double sendDurationInBackgroundInMins;
    private double restDurationInBackgroundInMins;
    private boolean isAppStarted;
    private boolean didJustMoveBackToForeground;

	private AppModeParams appModeParams;
    private AppMode appMode;
    private BackgroundState backgroundState;
    private long sendStart;
    private boolean shouldStopAndDisconnect;
    private int backgroundSendCounter;

    private ScheduledExecutorService backgroundScheduledExecutorService;
    private ScheduledFuture backgroundScheduledFuture;

    private int sensorScanningRate;
    private MistLocationManager mistLocationManager;

	private MistSensorManager mistSensorManager;

	private long responseLatency;
    private long responseSeqNum;
    private long responseWebsocketCounter;
    private long unansweredRequests;
    private long timedOutRequests;



    private boolean SDP;
    private boolean EDP;
   
    private String StartDwell;
    private String EndDwell;
 
    private boolean dwellingState;

    private String timeStamp;
   

	private volatile ArrayBlockingQueue<MessageObject> messageObjectBlockingQueue;
    private JSONArray updatedGyroscope;
    private JSONArray updatedRawAcceleration;
    private JSONArray updatedGravity;
    private JSONArray updatedMagneticField;
    private JSONArray updatedUncalibratedGyroscope;
    private JSONArray updatedGameRotationVector;
    private JSONArray updatedHeading;
    private JSONArray updatedAltitude;
    private boolean shouldUpdateAppAboutHeadingAccuracy;

    protected static String tag;

    public enum SurveyType {
        NONE, BLE, WIFI, ASSETS
    }

    
    private final Runnable backgroundRunnableTask;
	private final Lock lock;


    private void updateDebug() {
        // Each level enables itself and every level below it. For example, logLevel 3 turns on
        // ERROR, WARN and INFO, and leaves DEBUG and VERBOSE off. A level of 0 or less turns all
        // of them off.
        ERROR = logLevel > 0;
        WARN = logLevel > 1;
        INFO = logLevel > 2;
        DEBUG = logLevel > 3;
        VERBOSE = logLevel > 4;
    }

    @Override
    public void onRFDiagStopResponse(JSONObject object, Enum eSurveyType) {
        try {
            int duration = 0;
            // The BLE check is evaluated on its own, without the null and map id checks
            if (!(object != null && object.has("map_id") && object.getString("map_id").equalsIgnoreCase(mstMap.mapId)
                    && RESTCommon.isRFWifiDiagResponse(object) && eSurveyType.equals(SurveyType.WIFI)
                    || RESTCommon.isRFDiagResponse(object) && eSurveyType.equals(SurveyType.BLE))) {
                //It's not a valid Stop Response.
                if (mstCentralManagerDebugListener != null) {
                    mstCentralManagerDebugListener.onStopRFRecordingResponse(false,"Unexpected JSON Response", duration);
                }
                return;
            }

            if (VERBOSE) {
                MistLog.v(tag, "Received RFDiag Stop response:" + object.toString());
            }

            String recordingId = object.optString("id");
            // optString returns an empty string for a missing "id", so this check also covers an
            // absent id.
            if (recordingId == null || recordingId.length() <= 0) {
                //It's not a valid Stop Response.
                if (mstCentralManagerDebugListener != null) {
                    mstCentralManagerDebugListener.onStopRFRecordingResponse(false,"Empty Recording ID", duration);
                }
                return;
            }

            // getInt throws if "duration" is missing or not numeric. The catch below then reports
            // failure with a duration of 0.
            duration = object.getInt("duration");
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
        try {
            // A packet with no "name" is ignored, and listeners are not notified.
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

    public LatLng getCurrentOSLocation() {
        // Returns null when the location manager has no current fix.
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
            // Only applied when background running is enabled. Otherwise, the previous durations
            // are kept.
            sendDurationInBackgroundInMins = (sendDuration > 0) ? sendDuration : 1;
            restDurationInBackgroundInMins = (restDuration > 0) ? restDuration : 10;
        }
    }

    /**
     * @param frequency
     * @method Sets the sensor scanning rate and restarts the sensor manager if it is running.
     */
    public void setSensorScanningRate(int frequency) {
        // The rate is stored even when no sensor manager exists yet. If one exists, it is
        // restarted so the new duration takes effect.
        sensorScanningRate = frequency;
        if (mistSensorManager != null) {
            mistSensorManager.setScanDuration(frequency);
            mistSensorManager.restart();
        }
    }

    public AppModeParams getAppModeParams() {
        return appModeParams;
    }

    public void setAppMode(AppModeParams modeParams) {
        this.appModeParams = modeParams;

    	setBatteryUsage(modeParams.getBatteryUsage());

    	shouldWorkInBackground = modeParams.isShouldWorkInBackground();
        // Unlike setBackgroundParams, a non-positive send or rest duration here becomes 0 rather
        // than 1 or 10 minutes.
        sendDurationInBackgroundInMins = (modeParams.getSendDuration() > 0) ? modeParams.getSendDuration() : 0;
        restDurationInBackgroundInMins = (modeParams.getRestDuration() > 0) ? modeParams.getRestDuration() : 0;
        appMode = modeParams.getAppMode();
        switch (modeParams.getAppMode()) {
            case FOREGROUND:
                // Foreground handling runs only when the app has not been marked started and a
                // BACKGROUND mode was seen earlier. The flag is cleared last, so repeated
                // FOREGROUND calls do nothing.
                if (!isAppStarted) {
                    if(didJustMoveBackToForeground) {
                        // The background timer is stopped before location updates are torn down
                        // and resumed, so a scheduled run cannot act after foreground updates
                        // begin.
                        stopBackground();

                        String log = "DebugLog: Terminate Location Updates -- Moving to foreground";
                        Log.d(TAG, log);

                        stopLocationForBackground();

                        ressurectUpdates();
                        didJustMoveBackToForeground = false;
                    }
                }
                break;
            case BACKGROUND:
                // Set on every background entry, so the next FOREGROUND call knows it has to
                // restore updates.
                didJustMoveBackToForeground = true;
                if (modeParams.isShouldWorkInBackground()) {
                    startBackground();

                } else {
                    //Turn off background updates
                    String log = "DebugLog: Terminate Location Updates -- Moving to background";
                    Log.d(TAG, log);
                    stopLocationForBackground();
                }
                break;
        }
    }
    private void startBackground() {
        // Sending starts immediately only with a live socket and internet. Otherwise the state is
        // Transition and updates are revived first.
        if (isConnected && checkInternetConnection()) {
            backgroundState = BackgroundState.Sending;
            backgroundSendCounter = 0;
            sendStart = 0;
        } else {
            backgroundState = BackgroundState.Transition;
        	//we may not be connected...
        	ressurectUpdates();
        }

        // Each call creates a new executor. The task runs at once and then every minute at a fixed
        // rate.
        backgroundScheduledExecutorService = Executors.newScheduledThreadPool(4);
        backgroundScheduledFuture = backgroundScheduledExecutorService.scheduleAtFixedRate(backgroundRunnableTask, 0, 1, TimeUnit.MINUTES);
    }

    private void stopBackground() {
        shouldStopAndDisconnect = false;
        backgroundSendCounter = 0;
        sendStart = 0;
        backgroundState = BackgroundState.Unknown;
        if (backgroundScheduledFuture != null) {
            // cancel(true) interrupts the task if it is running, so the runnable must tolerate
            // interruption.
            backgroundScheduledFuture.cancel(true);
        }
        backgroundScheduledFuture = null;
        backgroundScheduledExecutorService = null;
    }

    
    
    @Override
	public void didUpdateLatency(long responseLatency, long responseSeqNum, long responseIntNum, String Location) {
		this.responseLatency = responseLatency;
		this.responseWebsocketCounter = responseIntNum;
		this.responseSeqNum = responseSeqNum;
	    // The latency fields are stored before the location string is handed on, so anything
	    // reading them during that call sees the new values.
	    receiveLocationData(Location);
		provideRequestInTimeInt(responseLatency);
	}


	@Override
	public void didUpdateOverallUnansweredRequestsCount(long unansweredCount) {
		this.unansweredRequests = unansweredCount;

        if (MSTCentralManager.DEBUG) {
            MistLog.d(tag, String.format(Locale.US, "%s Outstanding requests count: %d", new Date().toString(), unansweredCount));
        }
        // The listener is read into a local once, so a concurrent change to the field between the
        // null check and the call cannot cause a NullPointerException.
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

	@Override
	public synchronized void onHandleForRequest(int reqHandle, String reqTime) {
		
		// The request time is matched case-insensitively against each entry's date string, and
		// every matching entry receives the handle, not only the first.
		for (MessageObject o : messageObjectBlockingQueue) {
            String date = o.getDateString();
            if(reqTime.equalsIgnoreCase(date)) {
                o.setHandle(reqHandle);
            }
        }
		
	}
	
	@Override
	public synchronized void onHandleForResponse(int respHandle) {
		
		 for (MessageObject m: messageObjectBlockingQueue){
			 // When an entry matches the answered handle, every queued entry with a smaller
			 // "TimeMs" is dropped, whatever its own handle. An entry without a readable "TimeMs"
			 // throws inside the try, is logged, and stays queued.
			 if (respHandle == m.getHandle()){
				 //remove packets older than the answered one
				 MessageObject o = null;
				 // ArrayBlockingQueue iterators are weakly consistent, so removing through this
				 // inner iterator while the outer loop is still walking the same queue does not
				 // throw ConcurrentModificationException.
				 for(Iterator<MessageObject> iterator = messageObjectBlockingQueue.iterator(); iterator.hasNext();) {
					 o = iterator.next();
					 try {
						long oTimeMs = o.getJsonObject().getLong("TimeMs");
						long mTimeMs = m.getJsonObject().getLong("TimeMs");
						if(oTimeMs < mTimeMs) {
							iterator.remove();
						}
					} catch (Exception e) {
						Log.e(TAG, "Error while removing packet from queue" + e.getMessage());
					}
				 }				 
				 
			 }		
		 }		 
	}

	@Override
	public void didUpdateHeading(double magneticHeading, int accuracy, float[] valueXYZ) {
		// The accuracy flag is updated before the reading is stored and before the debug listener
		// is called.
		shouldIntimateAppAboutHeadingAccuracy(accuracy);
		updateHeadingArray(magneticHeading, accuracy, valueXYZ);
		MSTCentralManagerDebugListener debugListener = mstCentralManagerDebugListener;
		if(debugListener != null) {
			debugListener.didUpdateHeading(magneticHeading, accuracy, valueXYZ);
		}
	}

	private void getDisplayOrientation(JSONObject headingJsonObj) throws JSONException {
		int orientation = 0;
		Display displayObj;
		// If no WindowManager is available, the orientation stays 0, which equals
		// Surface.ROTATION_0 and is reported as "ROTATION_0".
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
			// Any rotation value outside the four Surface constants is sent as an empty string.
			default:
				headingJsonObj.put("Orientation", "");
				break;			
		}	
	}
	
	@Override
	public void didUpdateGyroscope(float[] values, double timestamp) {		
		if(updatedGyroscope == null) {
			updatedGyroscope = new JSONArray();
		}
		JSONObject gyroscopeObject = new JSONObject();
		// A null array or one of the wrong length still appends an empty JSON object, so each
		// callback adds exactly one entry.
		if(values != null && values.length == 3) {
			try{
				gyroscopeObject.put("X", values[0]);
				gyroscopeObject.put("Y", values[1]);
				gyroscopeObject.put("Z", values[2]);
				// The timestamp is divided by 1000 to send seconds. For example, 1500 becomes 1.5.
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

	@Override
	public void didUpdateGameRotationVector(float[] values, double timestamp) {
		if(updatedGameRotationVector == null) {
			updatedGameRotationVector = new JSONArray();
		}
		JSONObject rotationObject = new JSONObject();
		// A rotation vector is accepted only with exactly four components. X, Y, Z and W come from
		// indexes 0 to 3.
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
	
	@Override
	public void didUpdateUncalibratedGyroscope(float[] values, double timestamp) {
		if(updatedUncalibratedGyroscope == null) {
			updatedUncalibratedGyroscope = new JSONArray();
		}
		JSONObject uncalibratedGyroscopeObject = new JSONObject();
		// Three or more values are accepted here, and only the first three are sent.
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
		
	private void updateHeadingArray(double magneticHeading, int accuracy, float[] valueXYZ) {
		if(updatedHeading == null) {
			updatedHeading = new JSONArray();
		}
		JSONObject headingObject = new JSONObject();
		try{
			headingObject.put("magnetic", magneticHeading);
			headingObject.put("accuracy", accuracy);

			// Missing or short vectors send 0 for the absent components instead of omitting the
			// key.
			headingObject.put("GeoX", (valueXYZ != null && valueXYZ.length >= 1) ? valueXYZ[0] : 0);
			headingObject.put("GeoY", (valueXYZ != null && valueXYZ.length >= 2) ? valueXYZ[1] : 0);
			headingObject.put("GeoZ", (valueXYZ != null && valueXYZ.length >= 3) ? valueXYZ[2] : 0);
			// Wall-clock milliseconds are converted to seconds. For example, 12345 ms becomes
			// 12.345.
			headingObject.put("Time", (double)(System.currentTimeMillis() / 1000.0));	//send in seconds
			
			try{
				// Appending happens under the shared lock, so it is serialized with the other
				// sensor arrays guarded by the same lock.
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

	@Override
	public void didUpdateAltitude(float altitude, float pressure) {
		updateAltitude(altitude, pressure);
	}
	
	private void updateAltitude(double altitude, double pressure) {
		try {
			// The null check and creation of the altitude array both happen under the lock.
			lock.lock();
			if(updatedAltitude == null) {
				updatedAltitude = new JSONArray();
			}
			JSONObject altitudeObject = new JSONObject();
			try {			
				// The array holds bare altitude numbers, not objects. org.json's put(double)
				// throws JSONException for NaN or infinite values, which is then logged and
				// dropped.
				updatedAltitude.put(altitude);
			} catch (JSONException e) {
				if(ERROR) {
					MistLog.e(tag, "JSONException in adding altitude information");
				}
			}
		} finally {
			lock.unlock();
		}				
	}
	
	private void shouldIntimateAppAboutHeadingAccuracy(int accuracy) {
		// Both branches use the same threshold, so after each call the flag is simply whether
		// accuracy is below SENSOR_STATUS_ACCURACY_MEDIUM.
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
		// "SSSS" pads milliseconds to four digits, so 123 ms is formatted as "0123". The time is
		// in UTC with a literal 'Z'.
		String format = "yyyy-MM-dd'T'HH:mm:ss.SSSS'Z'";
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		SimpleDateFormat dateFormatUTC = new SimpleDateFormat(format, Locale.US);
		dateFormatUTC.setTimeZone(timeZone);
		String dateInFormat = dateFormatUTC.format(date);
		return dateInFormat;
	}
	
	private String getDateStringForRFRecording() {	
						
		Date date = new Date();
		// Uses only digits, dashes and one underscore, with no colons or dots, in UTC.
		String format = "yyyy-MM-dd_HH-mm-ss";
		TimeZone timeZone = TimeZone.getTimeZone("UTC");
		SimpleDateFormat dateFormatUTC = new SimpleDateFormat(format, Locale.US);
		dateFormatUTC.setTimeZone(timeZone);
		String dateInFormat = dateFormatUTC.format(date);
		return dateInFormat;
	}

    public void setDwell(boolean isDwelling, String time) {

        dwellingState=isDwelling;
        timeStamp=time;
        // Exactly one of SDP and EDP is true after each call. The time for the other one is
        // cleared to an empty string.
        if(dwellingState==true){
            SDP=true;
            StartDwell=time;
            EDP=false;
            EndDwell="";
        }else{
            EDP=true;
            EndDwell=time;
            SDP=false;
            StartDwell="";
        }

    }
}
