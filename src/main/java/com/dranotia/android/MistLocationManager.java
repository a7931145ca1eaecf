/*
 * Collects location fixes from Google Play services' fused location provider into a time-stamped
 * JSON history guarded by a reentrant lock. start builds a LocationRequest and a GoogleApiClient
 * and begins connecting. The asynchronous onConnected then registers this object for updates,
 * provided a location permission is held and updatesRequested is set. Each onLocationChanged keeps
 * the fix and appends an entry with Date, Latitude, Longitude and Altitude.
 * getLocationInformation(Date) prunes entries more than one second older than the given time and
 * returns copies without the Date key; stop unregisters, disconnects and empties the history.
 */
package com.dranotia.android;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.dranotia.android.logging.MistLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A manager class to get Google location information.
 */
class MistLocationManager implements LocationListener,
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Seconds of history kept before the end time passed to removeOldData.
     */
    private static final long HISTORY_FOR_SECS = 1;
    private static final long MILLISECONDS_PER_SECOND = 100;
    private static final long UPDATE_INTERVAL_IN_SECONDS = 5;
    /**
     * Evaluates to 500 with these constants (100 times 5) and is passed to setInterval, which
     * takes milliseconds; FASTEST_INTERVAL likewise evaluates to 100.
     */
    private static final long UPDATE_INTERVAL = MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    private static final long FASTEST_INTERVAL_IN_SECONDS = 1;
    private static final long FASTEST_INTERVAL = MILLISECONDS_PER_SECOND * FASTEST_INTERVAL_IN_SECONDS;
    /**
     * Set by start and cleared by stop; onConnected registers for updates only while it is true.
     */
    boolean updatesRequested;

    /**
     * Must be reentrant because getLocationInformation(Date) holds it while removeOldData and
     * removeElements call getLocationInformation() and setLocationInformation, which lock again on
     * the same thread.
     */
    private final Lock lock = new ReentrantLock();
    /**
     * Holds JSONObjects, each with a UTC Date string plus coordinates. Pruning replaces the whole
     * array instead of editing it in place.
     */
    private JSONArray locationInformation;
    GoogleApiClient googleAPIClient;
    LocationRequest locationRequest;
    private Location currentLocation;

    private String tag;
    private Context context;

    protected MistLocationManager(MSTCentralManager manager, Context context, String tag) {

        this.context = context;
        this.tag = getClass().getName();
    }


    /**
     * A null argument becomes a fresh empty array, so later put calls never meet a null array.
     */
    protected void setLocationInformation(JSONArray locationInformation) {
        try {
            lock.lock();

            if (locationInformation != null) {
                this.locationInformation = locationInformation;
            } else {
                this.locationInformation = new JSONArray();
            }

        } finally {
            lock.unlock();
        }
    }

    /**
     * Needs a non-null array, which start or setLocationInformation supply; it is reached from the
     * location callback through displayCurrentLocation.
     */
    protected void putLocationInformation(JSONObject locationInfo) {
        try {
            lock.lock();
            this.locationInformation.put(locationInfo);
        } finally {
            lock.unlock();
        }
    }

    //Removing the date fields from the json array of sensor data
    private JSONArray removeRedundantFields() {
        // Builds a new array from copies of each entry, leaving out any key equal to Date ignoring
        // case. Entries that can't be read, or that end up empty, are dropped; the stored history
        // isn't changed.
        JSONArray stringSensorData = new JSONArray();

        JSONArray jsonArray = getLocationInformation();
        //Parse jsonarray string
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject eachJsonObject = null;
            JSONObject removed = new JSONObject();
            try {
                eachJsonObject = jsonArray.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (eachJsonObject != null) {
                Iterator<String> keys = eachJsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (!key.equalsIgnoreCase("Date")) {
                        try {
                            removed.put(key, eachJsonObject.get(key));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (removed.length() > 0)
                stringSensorData.put(removed);
        }

        return stringSensorData;
    }

    /**
     * Prunes under the lock, then returns Date-free copies. The result keeps entries dated from
     * one second before dateEnd onward, plus any whose Date can't be parsed.
     */
    protected JSONArray getLocationInformation(Date dateEnd) {
        try {
            lock.lock();
            removeOldData(dateEnd);
            return removeRedundantFields();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the live array rather than a copy, so changes a caller makes to it alter the stored
     * history.
     */
    protected JSONArray getLocationInformation() {
        try {
            lock.lock();
            return this.locationInformation;
        } finally {
            lock.unlock();
        }

    }

    //Empty the data that is greater than 1 sec interval
    protected void removeOldData(Date dateEnd) {
        JSONArray historyJsonArray = getLocationInformation();
        // Sized one slot longer than the history and filled with -1, so a -1 always remains to
        // mark the end of the recorded indices, even when every entry is old.
        int[] elementsRemoved = new int[historyJsonArray.length() + 1];
        Arrays.fill(elementsRemoved, -1);
        int indexRemoved = 0;

        TimeZone zone = TimeZone.getTimeZone("UTC");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(zone);
        Calendar cal = Calendar.getInstance();
        cal.setTime(dateEnd);

        // The cut-off is dateEnd minus 1000 ms; e.g. dateEnd 10:00:05.500 marks entries dated
        // before 10:00:04.500.
        Date dateBefore = new Date(
                cal.getTimeInMillis() -
                        (HISTORY_FOR_SECS * 1000));

        //Check for date array and find values that are > 1 second
        for (int i = 0; i < historyJsonArray.length(); i++) {
            try {

                JSONObject eachObject = historyJsonArray.getJSONObject(i);
                if (eachObject.length() > 0) {
                    // Parses with the same UTC pattern that displayCurrentLocation writes. An
                    // entry whose Date is missing or unparsable throws, gets logged, and stays in
                    // the history.
                    Date historyDate = dateFormat.parse(eachObject.getString("Date"));

                    //Extract only objects that happened before HISTORY_FOR_SECS from dateEnd
                    if (historyDate.before(dateBefore)) {
                        elementsRemoved[indexRemoved] = i;
                        indexRemoved++;
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

        }

        removeElements(elementsRemoved);
    }

    private void removeElements(int[] elementsRemoved) {
        int removedCount = 0;
        JSONArray newJsonArray = new JSONArray();
        JSONArray historyJsonArray = getLocationInformation();

        // Counts the recorded indices by finding the first -1. E.g. [0, 2, -1, -1, -1] gives 2, so
        // entries 0 and 2 are dropped and entries 1 and 3 are kept in order.
        for (int k = 0; k < elementsRemoved.length; k++) {
            if (elementsRemoved[k] < 0) {
                removedCount = k;
                break;
            }
        }

        for (int j = 0; j < historyJsonArray.length(); j++) {
            boolean addObject = true;
            for (int k = 0; k < removedCount; k++) {
                if (j == elementsRemoved[k]) {
                    addObject = false;
                    break;
                }
            }

            if (addObject) {
                try {
                    newJsonArray.put(historyJsonArray.get(j));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // An empty result is stored as null, which setLocationInformation turns into a new empty
        // array.
        if (newJsonArray.length() > 0) {
            this.setLocationInformation(newJsonArray);
        }else{
            this.setLocationInformation(null);
        }

    }
    protected void start() {
        //Reinitialize the location information , if old location information is null.
        if (locationInformation == null) {
            locationInformation = new JSONArray();
        }

        if (MSTCentralManager.INFO && MSTCentralManager.WARN) {
            MistLog.w(tag, "Starting Location");
        }

        locationRequest = LocationRequest.create();
        // Balanced power is the default, and fine location permission raises it to high accuracy;
        // with only coarse permission it stays balanced.
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        if (ContextCompat.checkSelfPermission(context.getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        }

        locationRequest.setInterval(UPDATE_INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);

        googleAPIClient = new GoogleApiClient.Builder(context.getApplicationContext())
                .addApi(LocationServices.API).addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).build();

        // connect returns before the connection exists. Updates are requested later, in
        // onConnected, which checks updatesRequested, set on the next line.
        googleAPIClient.connect();
        updatesRequested = true;
    }

    protected void stop() {
        if (MSTCentralManager.WARN) {
            MistLog.w(tag, "Stopping Location");
        }

        // Any exception here, such as when updates were never registered, is logged and ignored so
        // that the rest of stop still runs.
        try{
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    googleAPIClient, this
            );
        }catch(Exception ex){
            if (MSTCentralManager.ERROR) {
                MistLog.e(tag, "Listener Already unregistered");
            }
        }
        updatesRequested = false;

        if(googleAPIClient!=null)
            googleAPIClient.disconnect();

        locationRequest = null;
        // Discards all collected history, so entries gathered before stop are never returned after
        // it.
        this.locationInformation = new JSONArray();

    }

    /**
     * Timestamps each entry with the current UTC time rather than the fix's own time, and rounds
     * altitude to a whole number, e.g. 12.6 becomes 13. If a JSON error occurs partway, the
     * partial entry is still appended.
     */
    private void displayCurrentLocation(Location location) {

        JSONObject locationInformationObject = new JSONObject();
        try {
            TimeZone zone = TimeZone.getTimeZone("UTC");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            dateFormat.setTimeZone(zone);
            locationInformationObject.put("Date", dateFormat.format(new Date()));
            locationInformationObject.put("Latitude", location.getLatitude());
            locationInformationObject.put("Longitude", location.getLongitude());
            locationInformationObject.put("Altitude", (int) Math.round(location.getAltitude()));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        putLocationInformation(locationInformationObject);
    }

    /**
     * Returns the most recent fix from onLocationChanged, or null until the first one arrives;
     * stop doesn't clear it.
     */
    protected Location getCurrentLocation() {
        return currentLocation;
    }

    @Override
    public void onLocationChanged(Location location) {
        currentLocation = location;
        displayCurrentLocation(location);
    }


    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (MSTCentralManager.ERROR) {
            MistLog.e(tag, "Connection failed " + result);
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        if (MSTCentralManager.INFO) {
            MistLog.i(tag, "Connected For Location");
        }
        // Needs a connected client and a pending request from start. Without either fine or coarse
        // permission it returns without registering, and nothing here retries.
        if (googleAPIClient != null && googleAPIClient.isConnected() && updatesRequested) {
            if (context == null) {
                return;
            }

            // Location updates need either fine or coarse location permission
            if ((PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_FINE_LOCATION))
                    && ((PackageManager.PERMISSION_GRANTED != ActivityCompat.checkSelfPermission(context,
                    Manifest.permission.ACCESS_COARSE_LOCATION)))) {
                return;
            }

            LocationServices.FusedLocationApi.requestLocationUpdates(
                    googleAPIClient, locationRequest, this
            );
        }

    }

    public void onDisconnected() {
        if (MSTCentralManager.WARN) {
            MistLog.w(tag, "Disconnected");
        }
    }
}
