/*
 * Holds the single MSTCentralManager for the app and passes location, beacon, map, sensor and
 * recording requests to it. handleConnect builds the manager from stored preferences, applies the
 * environment and debug settings, then starts it. handleDisconnect stops it and clears the field
 * under a lock. Before handleConnect and after handleDisconnect the field is null, so the
 * forwarding methods do nothing and the map getters fall back to null or a placeholder text.
 * onCreate also initialises Toaster, creates a PreferenceHelper and starts a background logcat
 * process that writes two log tags to a timestamped file on external storage.
 */
package com.dranotia.mist;

import android.app.Activity;
import android.app.Application;
import android.os.Environment;

import com.google.android.gms.maps.model.LatLng;
import com.dranotia.android.BatteryUsage;
import com.dranotia.android.MSTBeaconRegion;
import com.dranotia.android.MSTCentralManager;
import com.dranotia.android.MSTCentralManagerDebugListener;
import com.dranotia.android.MSTCentralManagerListener;
import com.dranotia.android.MSTMap;
import com.dranotia.android.MistLocationAdvanceListener;
import com.dranotia.android.MistRangeNotifier;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.AppModeParams;
import com.dranotia.mist.helper.PreferenceHelper;
import com.dranotia.mist.helper.Toaster;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MainApplication extends Application {

    /**
     * Set back to 0 at the start of each handleConnect.
     */
    public int counter;
    public String label;
    /**
     * Created in onCreate and read by sendRssiTimeStamp; handleConnect reads its settings through
     * its own local instance instead.
     */
    public PreferenceHelper preferenceHelper;
    /**
     * Only handleDisconnect takes this lock, around stopping the manager and clearing the field;
     * no other method here acquires it.
     */
    private final Lock lock = new ReentrantLock();
    protected String hostUri;
    protected String topic;
    protected MSTCentralManager mstCentralManager;
    /**
     * Always true here, so every onCreate starts writing logcat output to a file.
     */
    private boolean enableWriteLogToFile = true;
    /**
     * Only written by setMainActivity; nothing in this class reads it.
     */
    private Activity mainActivity = null;
    private MSTCentralManagerListener mstCentralManagerListener;
    private MSTCentralManagerDebugListener mstCentralManagerDebugListener;
    private String venueId;
    private String venuePassword;

    private BatteryUsage batteryUsage;

    @Override
    public void onCreate() {
        super.onCreate();

        // initialized in app class
        Toaster.init(getApplicationContext());

        // Must exist before sendRssiTimeStamp runs, because that method skips its work while this
        // field is null.
        preferenceHelper = new PreferenceHelper(this);

        if (enableWriteLogToFile)
            writeLogsToFile();
    }

    /**
     * Makes sure the Mist folder exists on external storage, creates a log file named with the
     * current time, clears the logcat buffer, then starts a logcat process that appends the GoLog
     * and GoLogApp tags to that file.
     */
    private void writeLogsToFile() {
        String folderName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Mist/";
        File logDirectory = new File(folderName);
        String filepath = "";
        // In both branches filepath ends up as the absolute path of the folder, which later
        // becomes the parent of the log file.
        if (!logDirectory.exists()) {
            logDirectory.mkdirs();
            filepath = logDirectory.getAbsolutePath();
        } else {
            if (logDirectory.exists())
                filepath = logDirectory.getAbsolutePath();
        }


        // The timestamp goes down to the second, so each launch gets its own file name. The
        // default locale and time zone are used.
        final String TIME_FORMAT = "yyyy-MM-dd-HH-mm-ss";
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat(TIME_FORMAT);
        String date = simpleDateFormat.format(new Date());
        String filename = "logcat" + date + ".txt";
        File logcat = new File(filepath + File.separator + filename);
        if (!logcat.exists()) {
            try {
                // A failure here is only logged, and the method continues. logcat is still given
                // the path.
                logcat.createNewFile();
            } catch (Exception e) {
                MistLog.e("tag", "not able to create log file");
            }
        }

        try {
            // Clearing the buffer first keeps older entries out of the new file, so it only holds
            // output from this launch.
            Runtime.getRuntime().exec("logcat -c");
            // The -s filter allows only the GoLog and GoLogApp tags, at every priority, and -f
            // sends the output to the file. The process keeps running after this method returns,
            // and no handle to it is kept.
            Runtime.getRuntime().exec("logcat -s GoLog:* , GoLogApp:* -f " + logcat);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void setMainActivity(Activity activity) {
        this.mainActivity = activity;
    }

    /**
     * Must run before any forwarding method has an effect, because it is what creates the manager.
     * All configuration calls happen before start() so the manager begins with the chosen sensor
     * rate and beacon settings. Calling it again replaces the field without stopping the previous
     * manager.
     */
    public void handleConnect(String venueId, String venuePassword, String envType,
                              MSTCentralManagerListener mstCentralManagerListener,
                              MSTCentralManagerDebugListener mstCentralManagerDebugListener, String logLevel) {
        this.counter = 0;
        this.mstCentralManagerListener = mstCentralManagerListener;
        this.mstCentralManagerDebugListener = mstCentralManagerDebugListener;

        PreferenceHelper preferenceHelper = new PreferenceHelper(this);

        //obtain raw rssi setting and slidingWindowSize
        boolean isRawRSSI = preferenceHelper.getBooleanValue("send_raw_rssi", false);

        // Stays 1 if the stored text does not parse. For example, "abc" leads to the basic
        // constructor.
        int slidingWindowSize = 1;
        try {
            slidingWindowSize = Integer.parseInt(preferenceHelper.getStringValue("sliding_window_size", "1"));
        } catch (NumberFormatException nfe) {
            System.out.println("Could not parse " + nfe);
        }

        // Only a window larger than 1 uses the constructor that takes the window size and the
        // raw-RSSI flag. With 1, 0, a negative value or unparseable text, isRawRSSI is not passed
        // at all.
        if (slidingWindowSize > 1) {
            this.mstCentralManager = new MSTCentralManager(this, venueId, venuePassword, this.mstCentralManagerListener, this.mstCentralManagerDebugListener, slidingWindowSize, isRawRSSI);
        } else {
            this.mstCentralManager = new MSTCentralManager(this, venueId, venuePassword, this.mstCentralManagerListener, this.mstCentralManagerDebugListener);
        }

        this.mstCentralManager.setEnvironment(envType);

        // enabled debugging details
        if (preferenceHelper.getBooleanValue("enable_debugging", false)) {
            // set sensor selected rate
            mstCentralManager.setSensorScanningRate(preferenceHelper.getSensorSelectedIndex());

            // send all beacon data
            mstCentralManager.enableSendingAllBeaconsData(preferenceHelper.getBooleanValue("send_all_beacons", false));
        }
        // not in debugging mode
        else {
            // reset sensor selected rate
            preferenceHelper.saveIntValue("selected_sensor_rate_index", 2);
            // Outside debug mode the stored settings are reset to the same values applied below:
            // rate index 2, all-beacons off and RSSI timestamping off. Later reads of these
            // preferences then match what the manager was given.
            preferenceHelper.saveBooleanValue("sensor_rate_toggled", false);
            mstCentralManager.setSensorScanningRate(2);

            // send all beacon data
            preferenceHelper.saveBooleanValue("send_all_beacons", false);
            mstCentralManager.enableSendingAllBeaconsData(preferenceHelper.getBooleanValue("send_all_beacons", false));

            // disable rssi time stamping
            preferenceHelper.saveBooleanValue("rssi_timestamping", false);
            mstCentralManager.enableRSSITimestamp(false);
        }
        // Called last so every setting above is in place when scanning begins.
        mstCentralManager.start();
    }

    /**
     * After this, checkMstConnection returns false and every forwarding method becomes a no-op
     * until handleConnect runs again.
     */
    public void handleDisconnect() {
        try {
            lock.lock();
            if (mstCentralManager != null) {
                mstCentralManager.stop();
            }
            mstCentralManager = null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * Like the other forwarding methods below, this silently ignores the call when no manager
     * exists.
     */
    public void setAppMode(AppModeParams mode) {
        if (mstCentralManager != null) {
            mstCentralManager.setAppMode(mode);
        }
    }

    public void stopPacketLogging() {
        if (mstCentralManager != null) {
            mstCentralManager.stopPacketLogging();
        }
    }

    public void startPacketLogging() {
        if (mstCentralManager != null) {
            mstCentralManager.startPacketLogging();
        }
    }

    public void setMistLocationAdvanceListener(MistLocationAdvanceListener listener) {
        if (mstCentralManager != null) {
            mstCentralManager.setMistLocationAdvanceListener(listener);
        }
    }

    public void saveClientInformation(String clientInfo) {
        if (mstCentralManager != null) {
            mstCentralManager.saveClientInformation(clientInfo);
        }
    }

    // update slidingWindowSize
    public void updateSlidingWindowSizeInfo(String slidingWindowSize) {
        // A window of "3" is forwarded as 3. Text that does not parse falls back to 1 and is still
        // forwarded. "0" or "-2" are dropped by the check below.
        int windowSize = 1;
        try {
            windowSize = Integer.parseInt(slidingWindowSize);
        } catch (NumberFormatException nfe) {
            System.out.println("Could not parse " + nfe);
        }

        if (windowSize > 0) {
            if (mstCentralManager != null) {
                mstCentralManager.updateSlidingWindowSize(windowSize);
            }
        }
    }

    // update isRawRSSI status
    public void updateSendRawRssiInfo(boolean isRawRSSI) {
        if (mstCentralManager != null) {
            mstCentralManager.updateSendRawRssisStatus(isRawRSSI);
        }
    }

    /**
     * Uses the manager's own origin when it has one. Otherwise it offsets a fixed fallback
     * coordinate by the map's height and width and returns the north-east corner's latitude paired
     * with the fallback longitude. The result is null when no map is available, including when
     * there is no manager.
     */
    public LatLng getMapOrigin() {
        if (mstCentralManager != null && mstCentralManager.getMapOrigin() != null) {
            return mstCentralManager.getMapOrigin();
        } else {
            // This fixed coordinate is the fallback used only when the manager supplies no origin.
            LatLng mMapOrigin = new LatLng(37.295053, -122.033112);
            MSTMap mstMap = getMap();
            LatLng northeastCornerCoordinate = null;
            if (mstMap != null) {
                northeastCornerCoordinate = new LatLng(
                        northEastCornerLatitude(mMapOrigin, mstMap.getMapHeight()),
                        northEastCornerLongitude(mMapOrigin, mstMap.getMapWidth())
                );
            }
            if (northeastCornerCoordinate != null) {
                // Only the latitude is moved north by the map height. The longitude from the east
                // offset is computed but not used in the result.
                return new LatLng(northeastCornerCoordinate.latitude, mMapOrigin.longitude);
            } else {
                return null;
            }
        }
    }

    private MSTMap getMap() {
        return mstCentralManager != null ? mstCentralManager.getMapDetails() : null;
    }

    /**
     * Converts mapHeight, taken as an arc length in the same unit as the radius, into degrees and
     * adds it to the latitude. For example, a height of 100 adds 100 / 6378137 × 57.2958 ≈
     * 0.000898°. The result is 0.0 when latLng is null.
     */
    private double northEastCornerLatitude(LatLng latLng, double mapHeight) {
        double earthRadius = 6378137;
        double northEastCornerLatitude = 0.0d;
        if (latLng != null) {
            northEastCornerLatitude = latLng.latitude + (mapHeight / earthRadius) * (180 / Math.PI);
            // Rounds to five decimal places. For example, 37.2959508 becomes 37.29595.
            northEastCornerLatitude = Math.round(northEastCornerLatitude * 100000d) / 100000d;
        }
        return northEastCornerLatitude;
    }

    private double northEastCornerLongitude(LatLng latLng, double mapWidth) {
        double earthRadius = 6378137;
        double northEastCornerLongitude = 0.0d;
        if (latLng != null) {
            // Dividing by the cosine of the latitude widens the offset away from the equator,
            // since a degree of longitude covers less ground there. At 60° latitude cos is 0.5, so
            // the offset in degrees doubles.
            northEastCornerLongitude = latLng.longitude + (mapWidth / earthRadius) * (180 / Math.PI) / Math.cos(Math.toRadians(latLng.latitude));
            northEastCornerLongitude = Math.round(northEastCornerLongitude * 100000d) / 100000d;
        }
        return northEastCornerLongitude;

    }

    /**
     * Joins name, id, scale, origin and type with single spaces, or returns "Map not obtained"
     * when there is no map.
     */
    public String getMapDetails() {
        MSTMap mstMap = getMap();
        String str = "Map not obtained";
        if (mstMap != null) {
            str = mstMap.getMapName() + " " + mstMap.getMapId() + " " + mstMap.getMapScale() + " " +
                    mstMap.getMapOrigin() + " " + mstMap.getMapType();
        }
        return str;
    }

    public String getMapname() {
        String str = null;
        // getMap is called twice; each call asks the manager for the map again.
        if (getMap() != null) {
            str = getMap().getMapName();
        }
        return str;
    }


    /**
     * Only reports whether a manager object exists, set by handleConnect and cleared by
     * handleDisconnect. It does not query the manager.
     */
    public boolean checkMstConnection() {
        if (mstCentralManager != null) {
            return true;
        } else {
            return false;
        }
    }

    public void startRangingBeaconsInRegion(MSTBeaconRegion region, MistRangeNotifier notifier) {
        if (mstCentralManager != null) {
            mstCentralManager.startRangingBeaconsInRegion(region, notifier);
        }
    }

    public void stopRangingBeaconsInRegion(MSTBeaconRegion region, MistRangeNotifier notifier) {
        if (mstCentralManager != null) {
            mstCentralManager.stopRangingBeaconsInRegion(region, notifier);
        }
    }

    /**
     * Always returns an empty string.
     */
    public String getDeviceInformation() {
        return "";
    }

    public void isWriteDRResult(boolean writeDRResult) {
        if (mstCentralManager != null) {
            mstCentralManager.isWriteDRResult(writeDRResult);
        }
    }

    public void setSensorScanningRate(int selectedRateIndex) {
        if (mstCentralManager != null) {
            mstCentralManager.setSensorScanningRate(selectedRateIndex);
        }
    }

    public void useLE(boolean val) {
        if (mstCentralManager != null) {
            mstCentralManager.useLE(val);
        }
    }

    public void initializeDR() {
        if (mstCentralManager != null) {
            mstCentralManager.initializeDR();
        }
    }

    public void setCollectionStatus(String status) {
        if (mstCentralManager != null) {
            mstCentralManager.setCollectionStatus(status);
        }
    }

    public void setMarkerInformation(String identifier, int x, int y, String label, String informationType) {
        if (mstCentralManager != null) {
            mstCentralManager.setMarkerInformation(identifier, x, y, label, informationType);
        }
    }

    public void sendDwellingStatus(boolean isDwell, String token) {
        if (mstCentralManager != null) {
            mstCentralManager.setDwell(isDwell, token);
        }
    }

    public void sendRssiTimeStamp() {
        if (mstCentralManager != null && preferenceHelper != null) {
            // Forwards the stored rssi_timestamping flag, so the preference must be saved before
            // this is called.
            mstCentralManager.enableRSSITimestamp(preferenceHelper.getBooleanValue("rssi_timestamping"));
        }
    }

    public void startRFDiagRecording(String id, String token, String notes, String files, Enum recordMode, String version) {
        if (mstCentralManager != null) {
            mstCentralManager.startRFDiagRecording(id, token, notes, files, recordMode, version);
        }
    }

    public void stopRFDiagRecording(String orgId, String token, Enum recordMode) {
        if (mstCentralManager != null) {
            mstCentralManager.stopRFDiagRecording(orgId, token, recordMode);
        }
    }

    public void setUseOffset(boolean useOffset) {
        if (mstCentralManager != null) {
            mstCentralManager.setUseOffset(useOffset);
        }
    }

    public void setCompassOffset(String offset) {
        // Text that does not parse leaves 0. Because only positive offsets are forwarded, "abc",
        // "0" and negative values are all ignored, while "15" is sent as 15.
        int newOffSet = 0;
        try {
            newOffSet = Integer.parseInt(offset);
        } catch (NumberFormatException nfe) {
            System.out.println("Could not parse " + nfe);
        }

        if (newOffSet > 0) {
            if (mstCentralManager != null) {
                mstCentralManager.setCompassOffset(newOffSet);
            }
        }
    }

    public void setDeadReckoningDisabled(boolean disabled) {
        if (mstCentralManager != null) {
            mstCentralManager.setDeadReckoningDisabled(disabled);
        }
    }

    public void setSendPressure(boolean state) {
        if (mstCentralManager != null) {
            mstCentralManager.setSendPressure(state);
        }
    }

    public void enableSendingAllBeaconsData(boolean enabled) {
        if (mstCentralManager != null) {
            mstCentralManager.enableSendingAllBeaconsData(enabled);
        }
    }

    public void sendDRInternalsAlways(boolean enabled) {
        if (mstCentralManager != null) {
            mstCentralManager.sendDRInternalsAlways(enabled);
        }
    }

}
