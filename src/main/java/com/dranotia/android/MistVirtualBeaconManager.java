/*
 * Turns virtual-beacon notifications from server messages into beacon readings and reports them
 * per region about once a second. didReceiveVirtualBeaconInformation fills a cache from vbID to
 * beacon definition. didReceiveClientMsg parses each notification, resolves UUID, major and minor
 * through that cache, and appends the beacon to a pending list. Adding a region starts a
 * HandlerThread whose task snapshots regions and pending beacons, filters them per region, sorts
 * by RSSI, hands each list to the listener, clears the pending list and reposts itself. Removing
 * the last region stops that thread; region list, pending list and cache are guarded by the
 * instance lock.
 */
package com.dranotia.android;

import android.os.Handler;
import android.os.HandlerThread;

import com.dranotia.android.logging.MistLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

class MistVirtualBeaconManager {

    public static final String TAG = "MistVirtualBeaconManager";
    /**
     * Copy-on-write, so callers of getRangingNotifiers can iterate it while other threads add or
     * remove notifiers.
     */
    private final Set<MistRangeNotifier> mistRangeNotifiers = new CopyOnWriteArraySet<>();
    /**
     * Created lazily and guarded by this; add does not check for duplicates, so a region added
     * twice appears twice and each removal drops one equal entry.
     */
    private List<MSTBeaconRegion> beaconRegionArray;
    /**
     * Beacons received since the last ranging tick; null rather than empty after each tick clears
     * it.
     */
    private List<MSTBeacon> vbeaconToNotifyApp;
    /**
     * Keyed by vbID; a later definition with the same ID replaces the earlier one.
     */
    private HashMap<String, MSTVirtualBeacon> virtualBeaconCache;
    private final MistVirtualBeaconListener mistVirtualBeaconListener;
    /**
     * True between start and stop; it only decides whether startRangingBeaconsInRegion needs to
     * launch the ranging thread.
     */
    private boolean isAlreadyStarted;
    private Handler startHandler;
    private HandlerThread startHandlerThread;
    MistVirtualBeaconManager(MistVirtualBeaconListener listener) {
        mistVirtualBeaconListener = listener;
        isAlreadyStarted = false;
    }

    /**
     * The region is added before start so the first posted tick already sees it; a null notifier
     * is allowed and simply not stored.
     */
    void startRangingBeaconsInRegion(MSTBeaconRegion mstBeaconRegion, MistRangeNotifier mistRangeNotifier) {
        addBeaconRegion(mstBeaconRegion);
        if (mistRangeNotifier != null) {
            synchronized (mistRangeNotifiers) {
                mistRangeNotifiers.add(mistRangeNotifier);
            }
        }
        if (!isAlreadyStarted) {
            start();
        }

        MistLog.v(TAG, String.format(Locale.ENGLISH, "Adding beacon region %s, %d, %d, %s", mstBeaconRegion.proximityUUID, mstBeaconRegion.major, mstBeaconRegion.minor, mstBeaconRegion.identifier));
    }

    /**
     * Ranging stops only once no regions remain; the notifier is removed even if other regions
     * were registered with it.
     */
    void stopRangingBeaconsInRegion(MSTBeaconRegion mstBeaconRegion, MistRangeNotifier mistRangeNotifier) {
        removeBeaconRegion(mstBeaconRegion);
        synchronized (mistRangeNotifiers) {
            mistRangeNotifiers.remove(mistRangeNotifier);
        }
        if (beaconRegionArray == null || beaconRegionArray.size() == 0) {
            stop();
        }

        MistLog.v(TAG, String.format(Locale.ENGLISH, "Removing beacon region %s, %d, %d, %s", mstBeaconRegion.proximityUUID, mstBeaconRegion.major, mstBeaconRegion.minor, mstBeaconRegion.identifier));

    }

    /**
     * Any previous handler and thread are torn down first so only one ranging loop runs, then a
     * fresh thread is created and the task is posted to run at once; both branches end the same
     * way.
     */
    private void start() {
        isAlreadyStarted = true;
        //Stop any existing notifications
        if (startHandlerThread != null) {
            if (startHandler != null) {
                startHandler.removeCallbacks(startRangingTask); //remove current runnable if any
                startHandler = null;
            }
            // quitSafely lets messages already due run and then ends the old looper, so the old
            // task cannot keep reposting itself.
            startHandlerThread.quitSafely();
            // re-create the handler thread and handler
            startHandlerThread = new HandlerThread("VBManagerHandlerThread");
            startHandlerThread.start();
            startHandler = new Handler(startHandlerThread.getLooper());

            startHandler.post(startRangingTask); // re-start the ranging task
        } else
            {
            if(startHandler != null){
                startHandler.removeCallbacks(startRangingTask);
                startHandler = null;
            }


            startHandlerThread = new HandlerThread("VBManagerHandlerThread");
            startHandlerThread.start();
            startHandler = new Handler(startHandlerThread.getLooper());
            startHandler.post(startRangingTask); // re-start the ranging task
        }
    }

    /**
     * Nulling startHandler is what ends the loop: the running task reads the field before
     * reposting and stops when it is null.
     */
    private void stop() {
        isAlreadyStarted = false;
        if (startHandler != null) {
            startHandler.removeCallbacks(startRangingTask); //remove current runnable if any
            startHandler = null;
            if (startHandlerThread != null) {
                startHandlerThread.quitSafely();
                startHandlerThread = null;
            }
        }
    }

    /**
     * One tick: filter beacons for every registered region, report each region's list, clear
     * pending beacons, and schedule the next tick 1000 ms later on the same handler.
     */
    private final Runnable startRangingTask = new Runnable() {
        @Override
        public void run() {

            HashMap<MSTBeaconRegion, List<MSTBeacon>> regionsToBeacons = getFilteredVirtualBeaconList();

            if (regionsToBeacons != null && regionsToBeacons.size() > 0) {
                ArrayList<MSTBeaconRegion> beaconRegions = new ArrayList<>(regionsToBeacons.keySet());
                for (MSTBeaconRegion beaconRegion : beaconRegions) {

                    List<MSTBeacon> mstBeaconList = regionsToBeacons.get(beaconRegion);
                    if (mstBeaconList != null && mstBeaconList.size() > 0) {
                        MistLog.v(TAG, String.format("unsorted array is %s", Arrays.toString(mstBeaconList.toArray())));
                        // Sorts strongest signal first; for example RSSIs -70, -50, -60 become
                        // -50, -60, -70.
                        Collections.sort(mstBeaconList, new Comparator<MSTBeacon>() {
                            @Override
                            public int compare(final MSTBeacon object1, final MSTBeacon object2) {
                                return object1.rssi > object2.rssi ? -1 : (object1.rssi < object2.rssi) ? 1 : 0;
                            }
                        });
                        MistLog.v(TAG, String.format("sorted array is %s", Arrays.toString(mstBeaconList.toArray())));
                    } else {
                        MistLog.v(TAG, "beacon array is nil");
                    }
                    // The list is never null here, since each region gets a new list, so a region
                    // with no matching beacons is reported with an empty list.
                    mistVirtualBeaconListener.setRangeBeacons(mstBeaconList, beaconRegion);
                }
            }
            // Clearing after reporting means each notification is reported in at most one tick.
            deleteElementsInBeaconArray();
            // Read once: stop() may null startHandler on another thread between the check and the post.
            Handler handler = startHandler;
            if (handler != null) {
                handler.postDelayed(startRangingTask, 1000);
            }
        }
    };

    /**
     * Returns an empty map, never null, when no regions are registered.
     */
    private HashMap<MSTBeaconRegion, List<MSTBeacon>> getFilteredVirtualBeaconList() {
        HashMap<MSTBeaconRegion, List<MSTBeacon>> regionsToBeacons = new HashMap<>();
        List<MSTBeaconRegion> beaconRegionList = getBeaconRegionArray();
        if (beaconRegionList != null && beaconRegionList.size() > 0) {
            for (MSTBeaconRegion beaconRegion : beaconRegionList) {
                regionsToBeacons.put(beaconRegion, getFilteredVirtualBeaconListForBeaconRegion(beaconRegion));
            }
        }
        return regionsToBeacons;
    }

    /**
     * Returns a copy so callers iterate without holding the lock; null if no region was ever
     * added.
     */
    private List<MSTBeaconRegion> getBeaconRegionArray() {
        synchronized (this) {
            if(beaconRegionArray != null)
            {
                return new ArrayList<>(beaconRegionArray);
            }
        }
        return null;
    }

    /**
     * A region lacking a proximity UUID or an identifier is logged and yields an empty list rather
     * than an error.
     */
    private List<MSTBeacon> getFilteredVirtualBeaconListForBeaconRegion(MSTBeaconRegion beaconRegion) {
        List<MSTBeacon> beaconList = new ArrayList<>();
        if (beaconRegion != null) {
            List<MSTBeacon> beaconArray = getBeaconArray();
            boolean isBeaconRegionValid = beaconRegion.proximityUUID != null && beaconRegion.identifier != null;
            if (isBeaconRegionValid) {
                MistLog.v(TAG, String.format("Beacon region %s is valid", beaconRegion.toString()));
                if (beaconArray != null && beaconArray.size() > 0) {
                    for (MSTBeacon vBeacon : beaconArray) {
                        if (doesBeaconBelongToRegion(vBeacon, beaconRegion)) {
                            beaconList.add(vBeacon);
                        } else {
                            MistLog.v(TAG, String.format("Dropping %s", vBeacon.toString()));
                        }
                    }
                }
            } else {
                MistLog.w(TAG, String.format("Beacon region %s is invalid", beaconRegion.toString()));
            }

        }
        return beaconList;
    }

    private void deleteElementsInBeaconArray() {
        synchronized (this) {
           vbeaconToNotifyApp = null;
        }
    }

    /**
     * Copy taken under the lock, so later additions from didReceiveClientMsg do not affect an
     * iteration in progress.
     */
    private List<MSTBeacon> getBeaconArray()
    {
        synchronized (this)
        {
            if(vbeaconToNotifyApp != null)
            {
                return new ArrayList<>(vbeaconToNotifyApp);
            }
        }
        return null;
    }

    /**
     * Beacons whose vbID was not in the cache have a null UUID and are dropped here, though still
     * logged; this keeps the UUID compare in doesBeaconBelongToRegion from seeing a null beacon
     * UUID.
     */
    private void setBeaconArray(MSTBeacon beacon)
    {
        if(beacon != null) {
            if (beacon.proximityUUID != null) {
                synchronized (this) {
                    if (vbeaconToNotifyApp == null) {
                        vbeaconToNotifyApp = new ArrayList<>();
                    }
                    vbeaconToNotifyApp.add(beacon);
                }
            }
            MistLog.v(TAG, String.format("Adding beacon %s", beacon.toString()));
        }
    }

    /**
     * A region major or minor of -1 acts as a wildcard; for example a region with major 5 and
     * minor -1 matches a beacon with the same UUID and major 5, minor 9, but not one with major 6.
     */
    private boolean doesBeaconBelongToRegion(MSTBeacon vBeacon, MSTBeaconRegion forBeaconRegion) {
        if (vBeacon != null && forBeaconRegion != null) {

            boolean isMajorSet = forBeaconRegion.major != -1;
            boolean isMinorSet = forBeaconRegion.minor != -1;

            // Both UUIDs are non-null here because setBeaconArray skips null beacon UUIDs and
            // invalid regions are filtered out earlier.
            if (vBeacon.proximityUUID.compareTo(forBeaconRegion.proximityUUID) == 0) {
                MistLog.v(TAG, String.format("Beacon's proximity UUID %s is the same as the beacon region's proximity UUID %s", vBeacon.proximityUUID.toString(), forBeaconRegion.proximityUUID.toString()));
                if (!isMajorSet || vBeacon.major == forBeaconRegion.major) {
                    MistLog.v(TAG, String.format(Locale.ENGLISH, "Beacon region's major %d is set AND does match with the beacon's major %d", forBeaconRegion.major, vBeacon.major));
                    if (!isMinorSet || vBeacon.minor == forBeaconRegion.minor) {
                        MistLog.v(TAG, String.format(Locale.ENGLISH, "Beacon region's minor %d is set AND does match with the beacon's minor %d", forBeaconRegion.minor, vBeacon.minor));
                        return true;
                    } else {
                        MistLog.v(TAG, String.format(Locale.ENGLISH, "Beacon region's minor %d is %s OR doesn't match with the beacon's minor %d", forBeaconRegion.minor, isMinorSet ? "set" : "not set", vBeacon.minor));
                    }
                } else {
                    MistLog.v(TAG, String.format(Locale.ENGLISH, "Beacon region's major %d is %s OR doesn't match with the beacon's major %d", forBeaconRegion.major, isMajorSet ? "set" : "not set", vBeacon.major));
                }
            } else {
                MistLog.v(TAG, String.format("Beacon's proximity UUID %s is not the same as the beacon region's proximity UUID %s", vBeacon.proximityUUID.toString(), forBeaconRegion.proximityUUID.toString()));
            }
        }
        return false;
    }

    private void addBeaconRegion(MSTBeaconRegion beaconRegion)
    {
        // A null region is ignored, so startRangingBeaconsInRegion can still start the thread with
        // no region added.
        if(beaconRegion != null)
        {
            synchronized (this)
            {
                if(beaconRegionArray == null)
                {
                    beaconRegionArray = new ArrayList<>();
                }
                beaconRegionArray.add(beaconRegion);
            }
        }
    }

    private void removeBeaconRegion(MSTBeaconRegion beaconRegion)
    {
        if(beaconRegion != null)
        {
            synchronized (this)
            {
                if(beaconRegionArray != null)
                {
                    // List.remove uses equals and drops only the first matching region.
                    beaconRegionArray.remove(beaconRegion);
                }
            }
        }
    }

    /************************
     * Virtual Beacon Manager
     ************************/
    void didReceiveClientMsg(String response) {
        // Expects a JSON object whose "message" object carries "vbID"; messages without either are
        // ignored and parse errors are only logged.
        try {
            JSONObject jsonObject = new JSONObject(response);
            if (jsonObject.has("message")) {
                JSONObject data = jsonObject.getJSONObject("message");
                MistLog.v(TAG, String.format("Received vb notification %s", data.toString()));
                if (data.has("vbID")) {
                    setBeaconArray(getBeacon(data));
                }
            }

        } catch (JSONException e) {
            MistLog.e(TAG, "JSONException while parsing message" + e.getMessage());
        }
    }

    /**
     * Builds a beacon from the notification and the cached definition; accuracy is fixed at 0.0.
     * On a JSONException the partly filled beacon is still returned, for example without its
     * proximity when "proximity" is missing.
     */
    private MSTBeacon getBeacon(JSONObject jsonObject) {
        MSTBeacon beacon = new MSTBeacon();
        try {
            String vbID = jsonObject.getString("vbID");
            beacon.proximityUUID = getVirtualBeaconUUIDForVirtualBeaconID(vbID);
            beacon.major = getVirtualBeaconMajorForVirtualBeaconID(vbID);
            beacon.minor = getVirtualBeaconMinorForVirtualBeaconID(vbID);
            beacon.distance = getDistanceValueForVirtualBeaconNotification(jsonObject);
            beacon.rssi = getRSSIValueForVirtualBeaconNotification(jsonObject);
            beacon.accuracy = 0.0;
            beacon.proximity = getProximityForString(jsonObject.getString("proximity"));
            MistLog.v(TAG, String.format("Created a beacon %s", beacon.toString()));
        } catch (JSONException e) {
            MistLog.e(TAG, "JSONException while Creating MSTBeacon" + e.getMessage());
        }
        return beacon;
    }

    private UUID getVirtualBeaconUUIDForVirtualBeaconID(String vbID) {
        MSTVirtualBeacon virtualBeacon = getVirtualBeaconForID(vbID);
        if (virtualBeacon != null && virtualBeacon.getUUID() != null) {
            return virtualBeacon.getUUID();
        }

        return null;
    }

    /**
     * -1 marks an unknown vbID; such a beacon has a null UUID and is dropped before matching.
     */
    private int getVirtualBeaconMajorForVirtualBeaconID(String vbID) {
        MSTVirtualBeacon virtualBeacon = getVirtualBeaconForID(vbID);
        if (virtualBeacon != null) {
            return virtualBeacon.getMajor();
        }
        return -1;
    }

    private int getVirtualBeaconMinorForVirtualBeaconID(String vbID) {
        MSTVirtualBeacon virtualBeacon = getVirtualBeaconForID(vbID);
        if (virtualBeacon != null) {
            return virtualBeacon.getMinor();
        }
        return -1;
    }

    /**
     * Returns -1 when "distance" is absent or not numeric.
     */
    private double getDistanceValueForVirtualBeaconNotification(JSONObject jsonObject) {
        if (jsonObject != null && jsonObject.has("distance")) {
            try {
                return jsonObject.getDouble("distance");
            } catch (JSONException e) {
                MistLog.e(TAG, "JSONException while parsing distance" + e.getMessage());
            }
        }
        return -1;
    }

    /**
     * Tries the keys "RSSI", "rssi" and "Rssi" in that order; a fractional value is truncated
     * toward zero, so -67.8 becomes -67. Returns 1 when no key is present or the value is not
     * numeric.
     */
    private int getRSSIValueForVirtualBeaconNotification(JSONObject jsonObject) {
        try {
            if (jsonObject != null && jsonObject.has("RSSI")) {
                return (int) jsonObject.getDouble("RSSI");
            } else if (jsonObject != null && jsonObject.has("rssi")) {
                return (int) jsonObject.getDouble("rssi");
            } else if (jsonObject != null && jsonObject.has("Rssi")) {
                return (int) jsonObject.getDouble("Rssi");
            }
        } catch (JSONException e) {
            MistLog.e(TAG, "JSONException while parsing RSSI" + e.getMessage());
        }
        return 1;
    }

    /**
     * Parses the stored power text; returns -100 when it is missing or not an integer. Only the
     * log line in didReceiveVirtualBeaconInformation uses it.
     */
    private int getVirtualBeaconPowerForVirtualBeaconID(String vbID) {
        MSTVirtualBeacon virtualBeacon = getVirtualBeaconForID(vbID);
        if (virtualBeacon != null && virtualBeacon.getPower() != null) {
            try {
                return Integer.parseInt(virtualBeacon.getPower());
            } catch (NumberFormatException e) {
                MistLog.e(TAG, "NumberFormatException while parsing power"+ e.getMessage());
            }
        }
        return -100;
    }

    private String getVirtualBeaconNameForVirtualBeaconID(String vbID) {
        MSTVirtualBeacon virtualBeacon = getVirtualBeaconForID(vbID);
        if (virtualBeacon != null && virtualBeacon.getName() != null) {
            return virtualBeacon.getName();
        }
        return "";
    }

    /**
     * Case-insensitive match; any other text maps to ProximityUnknown.
     */
    private MSTBeacon.Proximity getProximityForString(String proximityString) {
        if (proximityString.equalsIgnoreCase("far")) {
            return MSTBeacon.Proximity.ProximityFar;
        } else if (proximityString.equalsIgnoreCase("immediate")) {
            return MSTBeacon.Proximity.ProximityImmediate;
        } else if (proximityString.equalsIgnoreCase("near")) {
            return MSTBeacon.Proximity.ProximityNear;
        }
        return MSTBeacon.Proximity.ProximityUnknown;
    }

    /**
     * Returns null for an unknown ID or when no definitions have arrived yet.
     */
    private MSTVirtualBeacon getVirtualBeaconForID(String id) {
        MSTVirtualBeacon virtualBeacon = null;
        if (virtualBeaconCache != null && virtualBeaconCache.containsKey(id)) {
            virtualBeacon = virtualBeaconCache.get(id);
            MistLog.v(TAG, String.format("Virtual beacon %s found in the cache", virtualBeacon.toString()));
        } else {
            MistLog.v(TAG, String.format("Virtual beacon ID %s was not found in the cache", id));
        }
        return virtualBeacon;
    }

    private void setVirtualBeacon(MSTVirtualBeacon virtualBeacon, String id) {
        synchronized (this) {
            if (virtualBeaconCache == null) {
                virtualBeaconCache = new HashMap<>();
                virtualBeaconCache.put(id, virtualBeacon);
            } else {
                virtualBeaconCache.put(id, virtualBeacon);
            }
        }
    }

    /**
     * Entries without a vbID are logged and skipped; the array itself must be non-null.
     */
    void didReceiveVirtualBeaconInformation(MSTVirtualBeacon[] virtualBeacons) {
        for (MSTVirtualBeacon vBeacon : virtualBeacons) {
            if (vBeacon.getVbid() != null) {
                String vbid = vBeacon.getVbid();
                setVirtualBeacon(vBeacon, vbid);
                MistLog.v(TAG, String.format(Locale.ENGLISH, "Adding %s with %s, %d, %d, %d", getVirtualBeaconNameForVirtualBeaconID(vbid), getVirtualBeaconUUIDForVirtualBeaconID(vbid), getVirtualBeaconMajorForVirtualBeaconID(vbid), getVirtualBeaconMinorForVirtualBeaconID(vbid), getVirtualBeaconPowerForVirtualBeaconID(vbid)));
            } else
                MistLog.v(TAG, String.format("Virtual beacon response %s doesn't have an ID. Discarding", vBeacon.toString()));
        }
    }

    /**
     * Returns the live set, not a copy, so changes made through it affect which notifiers are
     * kept.
     */
    Set<MistRangeNotifier> getRangingNotifiers() {
        return mistRangeNotifiers;
    }
}
