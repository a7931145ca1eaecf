/*
 * Buffers BLE beacon sightings from the scanner and turns them into filtered batches sorted by
 * signal strength. onBleAdvertisement builds a JSON record through getBeaconJsonObject and passes
 * it to putBeaconInformation, which appends it to allBeaconInformation and inserts a marker record
 * into LocalCloud. getBeaconInformation prunes that buffer to the sliding window and keeps records
 * above RSSI_THRESHOLD. Those records must also match the vBLE list, unless no list is set or data
 * collection is on. It then collates repeat sightings into RSSI lists and returns entries sorted
 * by average RSSI, strongest first. A ReentrantLock guards the shared buffers, several methods are
 * also synchronized on the instance, and start must run before sightings are read back;
 * getBeaconTypesInformation and getBeaconFrameInformation each return and reset what accumulated
 * since their last call.
 */
package com.dranotia.android;

import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import com.dranotia.android.adapter.go.LocalCloud;
import com.dranotia.android.logging.MistLog;
import com.dranotia.android.model.SiteSearchRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class MistBeaconManager.
 */
class MistBeaconManager
{	
	/**
	 * Log tag taken from the runtime class name, used by the MistLog calls; the static TAG
	 * constant is used only by the android.util.Log calls in getAllBeaconInformation.
	 */
	private final String tag = this.getClass().getName();
	
	/** The Constant TAG. */
	public static final String TAG = "MistBeaconManager";
	
	/** Marvis RSSIs list **/
	public static final int MAX_NUM_RSSI_VALUES_PER_BEAM = 5;
	
	/** The Constant AVE_RSSI_KEY. */
	private static final String AVE_RSSI_KEY = "AveRSSI";    

	private String regionName;   
    protected String defaultAPHUUID;

    /** The vBLE list. */
	private HashMap<String, HashMap<Integer, Integer[]>> vBLEList;

	/** The beacon types. */
	private String beaconTypes = "";
	
	/** The beacon frames. */
	private HashSet<String> beaconFrames = new HashSet<String>();

	/** The beacon information. */
	private JSONArray beaconInformation;  
	
	/** The mist beacon scanner. */
	private MistBeaconScanner mistBeaconScanner;
	
	/** The centralManager. */
	private MSTCentralManager mstCentralManager;
	
	/** The context. */
	private Context context;
	
	/** The mist beacon manager listener. */
	private MistBeaconManagerListener mistBeaconManagerListener;
	
	/** The is beacon collection on. */
	private boolean isBeaconCollectionOn;

	/** The is data collection on. */
	protected boolean isDataCollectionOn; 
	
	/** The battery usage. */
	private BatteryUsage batteryUsage;

	/** The beacon metrics. */
	private MistBeaconMetrics beaconMetrics;

    /** The Constant RSSI_THRESHOLD. */
    //Beam filter
    public static final int RSSI_THRESHOLD = -105;

    /** The Constant EST_MANUFACTURER_ID. */
    protected static final int EST_MANUFACTURER_ID = 76;

    /** The Constant MIST_MANUFACTURER_ID. */
    protected static final int MIST_MANUFACTURER_ID = 280;
    
    /** The Constant EDDYSTONE_SERVICE_UUID. */
    public static final ParcelUuid EDDYSTONE_SERVICE_UUID = ParcelUuid.fromString("0000FEAA-0000-1000-8000-00805F9B34FB");
    
    /**
     * Guards allBeaconInformation, beaconInformation, beaconTypes and beaconFrames. It must be
     * reentrant because getBeaconInformation holds it while segregateBeaconInformation calls
     * pruneBeaconsOutsideSlidingWindow, which locks again, and restart holds it across stop and
     * start.
     */
    private final Lock lock = new ReentrantLock(); 
    
    /**
     * When true, getCollatedBeaconInformation emits one entry per sighting with a UTC date string
     * instead of merging sightings of the same beacon; set through enableRSSITimestamp.
     */
    private boolean isEnabled = false;
    
    /**
     * Fetched lazily from the central manager the first time segregateBeaconInformation meets a
     * beacon missing from the vBLE list, and used there to count and report such beacons.
     */
    private MistLoggingMetricsHub mistLoggingMetricsHub;
    
    /**
     * Window length in seconds; pruneBeaconsOutsideSlidingWindow keeps a record only if its age in
     * nanoseconds is at most slidingWindow times 1,000,000,000.
     */
    private int slidingWindow;
    
    /**
     * When false, removeAverageRssi replaces each entry's RSSIs list with a single rounded
     * average.
     */
    private boolean shouldSendRawRSSIs;
    
    /**
     * Raw buffer of every record passed to putBeaconInformation; each segregate pass replaces it
     * with its pruned copy, so records that fall out of the window are gone for good.
     */
    private JSONArray allBeaconInformation;
    
    /**
     * Holds "UUID…,Major…,Minor…" strings for beacons heard but absent from the vBLE list; entries
     * are added once each and the list is emptied only by destroy.
     */
    protected ArrayList<String> unrecognizedBeaconList;
    
    /**
     * Set true when a new unrecognized entry is added and false when a known one is seen again, so
     * the value left by the last unrecognized record of a pass decides whether
     * segregateBeaconInformation reports at its end.
     */
    private boolean isTimeToSendLog;
    
    private boolean writingData;
    
    /**
     * Filled during segregateBeaconInformation with one MSTBeacon for each accepted record whose
     * UUID string parses.
     */
    private ArrayList<MSTBeacon> mstBeaconArrayList = new ArrayList<MSTBeacon>();
    
    /**
     * Returns a deep copy made by serializing and reparsing under the lock, so callers can iterate
     * it while new sightings keep arriving. Any failure, including running out of memory on a
     * large buffer or a NullPointerException when the buffer is null before start or after
     * destroy, yields an empty array.
     */
    public JSONArray getAllBeaconInformation() {
    	JSONArray beaconInfo = null;
    	try {
    		lock.lock();
    		beaconInfo = new JSONArray(allBeaconInformation.toString());
        } catch (JSONException e) {
			Log.d(TAG, "MarvisSDK: getAllBeaconInformation() JSONException: " + e.getMessage());
			e.printStackTrace();
			beaconInfo = new JSONArray();
		} catch (OutOfMemoryError e) {
			Log.d(TAG, "MarvisSDK: getAllBeaconInformation() OutOfMemoryError: " + e.getMessage());
			e.printStackTrace();
			beaconInfo = new JSONArray();
		} catch (Exception e) {
			Log.d(TAG, "MarvisSDK: getAllBeaconInformation() Exeption: " + e.getMessage());
			e.printStackTrace();
			beaconInfo = new JSONArray();
		} finally {
			lock.unlock();
		}
    	
    	return beaconInfo;
	}
    
    /**
     * Builds a site search request from the copy of the raw buffer. It adds each namespace and
     * instance pair whose namespace equals the organisation namespace, ignoring case, and whose
     * joined key is absent from the filter map. Records without Namespace or Instance read as
     * empty strings through optString.
     */
    public SiteSearchRequest getAllBeaconForSiteSearch() {
    	SiteSearchRequest siteSearchRequest = new SiteSearchRequest();
    	
    	try {
			JSONArray beaconInformation = getAllBeaconInformation();
			for (int i = 0; i < beaconInformation.length(); i++) {
				JSONObject beacon = beaconInformation.getJSONObject(i);
				String namespace = beacon.optString("Namespace");
				String instance = beacon.optString("Instance");
				// The key is the plain concatenation with no separator: namespace "abc" and
				// instance "def" give "abcdef".
				String filterKey = namespace.concat(instance);
				if (namespace.equalsIgnoreCase(mstCentralManager.getOrgNamespace()) && !MistFilterManager.getFilterHashMap().containsKey(filterKey)) {
					siteSearchRequest.setEddystoneUids(namespace, instance);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return siteSearchRequest;
    }
    
    /**
     * Instantiates a new mist beacon manager.
     *
     * @param mstCentralManager the central manager
     * @param context the context
     * @param regionName the region name
     * @param defaultAPHUUID the default aphuuid
     * @param mistBeaconManagerListener the mist beacon manager listener
     * @param batteryUsage the battery usage
     */
    protected MistBeaconManager(MSTCentralManager mstCentralManager, Context context, String regionName, String defaultAPHUUID,
    							MistBeaconManagerListener mistBeaconManagerListener, BatteryUsage batteryUsage) 
    {
        // Uses a one-second sliding window and sends raw RSSI lists. The two buffers stay null
        // until start creates them.
        this.mstCentralManager = mstCentralManager;
        this.context = context;
        this.regionName = regionName;
        this.mistBeaconManagerListener = mistBeaconManagerListener;
        this.batteryUsage = batteryUsage;
        this.beaconMetrics = new MistBeaconMetrics();
        this.slidingWindow = 1;
        this.shouldSendRawRSSIs = true;
    }
    
    protected MistBeaconManager(MSTCentralManager mstCentralManager, Context context, String regionName, String defaultAPHUUID,
			MistBeaconManagerListener mistBeaconManagerListener, BatteryUsage batteryUsage, 
			int slidingWindowSize, boolean sendRawRSSIs) 
	{
		// Same as the other constructor, but the caller picks the window length and whether raw
		// RSSI lists are sent.
		this.mstCentralManager = mstCentralManager;
		this.context = context;
		this.regionName = regionName;
		this.mistBeaconManagerListener = mistBeaconManagerListener;
		this.batteryUsage = batteryUsage;
		this.beaconMetrics = new MistBeaconMetrics();
		this.slidingWindow = slidingWindowSize;
		this.shouldSendRawRSSIs = sendRawRSSIs;
	}

    /**
     * Checks if is beacon collection on.
     *
     * @return true, if is beacon collection on
     */
    public boolean isBeaconCollectionOn() 
    {
        return isBeaconCollectionOn;
    }

    /**
     * Gets the battery usage.
     *
     * @return the battery usage
     */
    protected BatteryUsage getBatteryUsage() 
    {
        return this.batteryUsage;
    }

    /**
     * Sets the battery usage.
     *
     * @param batteryUsage the new battery usage
     */
    protected void setBatteryUsage(BatteryUsage batteryUsage) 
    {
        this.batteryUsage = batteryUsage;
    }    
        
    /**
     * Sets the vBLE list.
     *
     * @param vBLEList the vBLE list
     */
    protected void setVBLEList(HashMap<String, HashMap<Integer, Integer[]>> vBLEList) 
    {
        // Stores the map by reference as UUID to major to array of minors. While it is null,
        // segregateBeaconInformation accepts every record above the RSSI threshold.
        this.vBLEList = vBLEList;
    }

    /**
     * Gets the beacon information.
     *
     * @return the beacon information
     */
    protected synchronized JSONArray getBeaconInformation() 
    {
    	// Produces one batch: segregate the raw buffer into beaconInformation, collate it per
    	// beacon, update metrics, then attach, sort by and strip the average RSSI. The start time
    	// feeds the elapsed-time debug log in the finally block.
    	long start = new Date().getTime();
    	
		if(MSTCentralManager.DEBUG)                                    
			MistLog.d(getClass().getName(), "getBeaconInformation");        

    	try{
    		lock.lock();
    		// Segregation rebuilds beaconInformation from the pruned raw buffer, so it must finish
    		// before the batch is taken below.
    		segregateBeaconInformation();    		  
    	} finally {
    		lock.unlock();
    	}    	

    	mstBeaconArrayList = new ArrayList<MSTBeacon>();
    	
    	try
        {
			lock.lock(); 
			
	    	// The batch is detached and the field emptied. Raw records still inside the window
	    	// stay in allBeaconInformation and are segregated again on the next call, so one
	    	// sighting can appear in consecutive batches.
	    	JSONArray beaconInfo = beaconInformation; 
	    	beaconInformation = new JSONArray();                                   
            JSONArray newBeaconInformation = getCollatedBeaconInformation(beaconInfo);                
               
            // Metrics see the collated entries before averages are added or sorting happens.
            beaconMetrics.update(newBeaconInformation);
            
            if(newBeaconInformation == null)
        		return null;
            
            // sortedListOfBeams adds AveRSSI to each entry and orders by it; removeAverageRssi
            // then drops that helper key so it never reaches the caller.
            return removeAverageRssi(sortedListOfBeams(newBeaconInformation));        	
        } finally {
            lock.unlock();
            
            // Computed in finally so the elapsed time is logged on every exit path.
            long end = new Date().getTime();        
            long elapsed = end - start;
            if(MSTCentralManager.DEBUG)                                    
    			MistLog.d(tag, "*** GET BEACON: elapsed = " + elapsed + " ms");
        }
    }   
    
    /**
     * Removes the average rssi.
     *
     * @param beaconInfo the beacon info
     * @return the jSON array
     */
    private synchronized JSONArray removeAverageRssi(JSONArray beaconInfo)
    {   
        // Returns null only for null input. An entry lacking AveRSSI throws JSONException and is
        // left out of the result. With raw RSSIs off, [-60, -63] averages -61.5 and Math.round
        // gives -61, because it rounds halves toward positive infinity.
        if(beaconInfo != null)
        {
            JSONArray newBeaconInfo = new JSONArray();
            for(int i=0; i<beaconInfo.length(); i++)
            {
                try 
                {
                    JSONObject beacon = beaconInfo.getJSONObject(i);
                    double averageRSSI = beacon.getDouble(AVE_RSSI_KEY);
                    
                    if (!shouldSendRawRSSIs) {
						beacon.remove("RSSIs");
						JSONArray rssis = new JSONArray();
						rssis.put((int)Math.round(averageRSSI));
						beacon.put("RSSIs", rssis);
					}
                    
                    beacon.remove(AVE_RSSI_KEY);
                    newBeaconInfo.put(beacon);
                } 
                catch (JSONException e) {
                	if(MSTCentralManager.ERROR)
        				MistLog.e(tag, "JSONException in removeAverageRssi " + e.getMessage());
                }             
            }
            return newBeaconInfo;
        }
        return null;
    }    
    
    /**
     * Sorted list of beams.
     *
     * @param collatedBeaconInformation the collated beacon information
     * @return the jSON array
     */
    private JSONArray sortedListOfBeams(JSONArray collatedBeaconInformation)
    {
        // Adds each entry's average RSSI under AveRSSI, changing the input objects in place. An
        // entry without an RSSIs array, or with a non-integer value in it, is dropped by the
        // catch.
        if(collatedBeaconInformation != null)
        {
            JSONArray newBeaconInfo = new JSONArray();
            for(int i=0; i<collatedBeaconInformation.length(); i++)
            {
                try 
                {
                    JSONObject beacon = collatedBeaconInformation.getJSONObject(i);
                    JSONArray rssiList = beacon.getJSONArray("RSSIs");                
                    beacon.put(AVE_RSSI_KEY, averageRSSI(rssiList));
                    newBeaconInfo.put(beacon);
                } 
                catch (JSONException e) {
                	if(MSTCentralManager.ERROR)
        				MistLog.e(tag, "JSONException in sortedListOfBeams " + e.getMessage());             	
                } 
            }
            newBeaconInfo = sortJSONArray(newBeaconInfo);
            return newBeaconInfo;
        }         
        return null;
    }   
    
    /**
     * Sort json array.
     *
     * @param jsonArray the json array
     * @return the jSON array
     */
    private JSONArray sortJSONArray(JSONArray jsonArray)
    {
        // Copies the objects into a list, sorts it with a descending comparator and copies it back
        // into a new array. Collections.sort is stable, so entries with equal averages keep their
        // collated order.
        JSONArray sortedJsonArray = new JSONArray();
        ArrayList<JSONObject> jsonValues = new ArrayList<JSONObject>();
        
        try{             	
            for(int i=0;i<jsonArray.length();i++) {
	           jsonValues.add(jsonArray.getJSONObject(i));
	        }           	
        
            try{            	
            	// Collections.sort can throw IllegalArgumentException for a comparator that breaks
            	// its contract; it is logged and the list keeps whatever order it then holds.
            	Collections.sort(jsonValues, new Comparator<JSONObject>() {   
	                @Override
	                public int compare(JSONObject a, JSONObject b) {             	
	                     double valA = 0.0;
	                     double valB = 0.0;
	                      
	                     try {	                        	 
	                    	valA = a.getDouble(AVE_RSSI_KEY);	 
	                    	valB = b.getDouble(AVE_RSSI_KEY);
	                     } 
	                     catch (JSONException e) {
	                    	 if(MSTCentralManager.ERROR)
	 	        				MistLog.e(tag, "JSONException in Comparator compare method and the information is " + e.getMessage());                          
	                     }             	                   
	                     // Higher average RSSI sorts first: a at -55 comes before b at -70, and
	                     // a at -60.5 before b at -61.
	                     return Double.compare(valB, valA);
	                }                
	            });
            }
            catch(IllegalArgumentException e) {
       	         if(MSTCentralManager.ERROR)
    	        	 MistLog.e(tag, "IllegalArgumentException in sorting JSONArray method and the information is " + e.getMessage());       	    
            }       	 

        } 
        catch (JSONException e) {
	       if(MSTCentralManager.ERROR)
	    	 MistLog.e(tag, "JSONException in sorting JSONArray method and the information is " + e.getMessage());
        }         
        
        for (int i = 0; i < jsonArray.length(); i++) {
           sortedJsonArray.put(jsonValues.get(i));
        }
        
        return sortedJsonArray;    
    }    
    
   /**
 * Average rssi.
 *
 * @param rssiList the rssi list
 * @return the double
 * @throws JSONException the jSON exception
 */
private double averageRSSI(JSONArray rssiList) throws JSONException
    {
        // Arithmetic mean of the integer RSSIs: [-60, -70, -65] gives -65.0. An empty array
        // divides 0.0 by 0 and returns NaN. A null list returns -10000, which sorts after any real
        // reading.
        if(rssiList != null)
        {
            double totalRSSI = 0;
            for(int i=0; i<rssiList.length(); i++)
            {
                totalRSSI += rssiList.getInt(i);
            }
            return (totalRSSI / rssiList.length());
        }
        else
        {
            return -10000;
        }
    }
    
    /**
     * Enable rssi timestamp.
     *
     * @param isEnabled the is enabled
     */
    public void enableRSSITimestamp(boolean isEnabled)
    {
    	// Takes effect on the next getCollatedBeaconInformation call, where it switches between
    	// merging and per-sighting entries.
    	this.isEnabled = isEnabled;
    }

    /**
     * Gets the collated beacon information.
     *
     * @param beaconInfo the beacon info
     * @return the collated beacon information
     */
    private JSONArray getCollatedBeaconInformation(JSONArray beaconInfo) 
    {
    	// Merges records with the same UUID, Major and Minor (compared ignoring case) into one
    	// entry when timestamps are off. A merged entry is removed and re-appended, so output
    	// order follows each beacon's latest sighting. For example, A at -60, B at -70, then A at
    	// -62 gives [B{-70}, A{-60,-62}]. Only UUID, Major, Minor, RSSIs, Frame and, in timestamp
    	// mode, Date reach the output.
    	JSONArray newInfo = new JSONArray();
        
        for (int i = 0; i < beaconInfo.length(); i++) {
			try {
				JSONObject beaconObj = beaconInfo.getJSONObject(i);
				// A record missing any of these four string keys, or RSSI, throws and is skipped
				// by the catch below.
				String uuid = beaconObj.getString("UUID");
				String major = beaconObj.getString("Major");
				String minor = beaconObj.getString("Minor");
				String frame = beaconObj.getString("Frame");

				if (!isEnabled) {
					int list_position = getIndexIfBeaconPresentInArray(newInfo,
							uuid, major, minor);
					if (list_position > -1) {
						JSONObject entry = newInfo.getJSONObject(list_position);
						JSONArray rssiList = entry.getJSONArray("RSSIs");

						// Keeps at most MAX_NUM_RSSI_VALUES_PER_BEAM readings: with five held, the
						// oldest is dropped before the sixth is appended.
						if (rssiList.length() >= MAX_NUM_RSSI_VALUES_PER_BEAM) {
							rssiList.remove(0);
						}

						int rssi = beaconObj.getInt("RSSI");

						rssiList.put(rssi);

						// The old entry is removed and rebuilt at the end with the grown RSSI list
						// and the latest Frame.
						newInfo.remove(list_position);

						JSONObject new_beacon = new JSONObject();

						new_beacon.put("UUID", uuid);
						new_beacon.put("Major", major);
						new_beacon.put("Minor", minor);
						new_beacon.put("RSSIs", rssiList);
						new_beacon.put("Frame", frame);

						newInfo.put(new_beacon);
					} else {
						JSONObject new_beacon = new JSONObject();

						new_beacon.put("UUID", uuid);
						new_beacon.put("Major", major);
						new_beacon.put("Minor", minor);

						JSONArray rssis = new JSONArray();
						rssis.put(beaconObj.getInt("RSSI"));

						new_beacon.put("RSSIs", rssis);
						new_beacon.put("Frame", frame);

						newInfo.put(new_beacon);
					}
				} else {
					// The Date string is the time of collation, not the sighting's own Time value.
					Date date = new Date();
					TimeZone utc = TimeZone.getTimeZone("UTC");
					// Three S letters give the milliseconds as three digits, so 45 ms prints
					// as .045.
					SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
					// Formatting in UTC makes the literal 'Z' suffix accurate.
					dateFormat.setTimeZone(utc);

					JSONObject new_beacon = new JSONObject();

					new_beacon.put("UUID", uuid);
					new_beacon.put("Major", major);
					new_beacon.put("Minor", minor);
					JSONArray rssis = new JSONArray();
					rssis.put(beaconObj.getInt("RSSI"));
					new_beacon.put("RSSIs", rssis);
					new_beacon.put("Date", dateFormat.format(date));
					new_beacon.put("Frame", frame);
					newInfo.put(new_beacon);
				}
			} catch (JSONException e) {
				if (MSTCentralManager.ERROR) {
					MistLog.e(tag, "JSONException in getting collated beacon information");
				}
			}
		}
        if(MSTCentralManager.DEBUG)                               
        {
           MistLog.d(getClass().getName(), "getCollatedBeaconInformation");
           MistLog.d(getClass().getName(), "newBeaconInformation: " + newInfo);
        } 
        return newInfo;    	
    }  
    
    /**
     * Read by pruneBeaconsOutsideSlidingWindow, so the new size applies from the next segregate
     * pass.
     */
    protected void updateSlidingWindowSize(int size) {
		this.slidingWindow = size;
	}

	/**
	 * Read by removeAverageRssi on the next getBeaconInformation call.
	 */
	protected void updateSendRawRssisStatus(boolean shouldSend) {
		this.shouldSendRawRSSIs = shouldSend;
	}
    
    /**
     * Returns the buffered records whose Time, shifted by MSTCentralManager.ToUtcNanos (the same
     * offset putBeaconInformation adds for LocalCloud), lies within the window of the current
     * time. Milliseconds are scaled by one million to nanoseconds. With a one-second window, a
     * record 0.4 s old is kept and one 1.2 s old is dropped. Records without Time are dropped, and
     * a time ahead of now gives a negative age and is kept.
     */
    private JSONArray pruneBeaconsOutsideSlidingWindow() {
		JSONArray prunedBeaconInfo = new JSONArray();
		long currentTimeNS = System.currentTimeMillis() * 1000000;

		try {
			lock.lock();
			if (this.allBeaconInformation != null) {
				for (int i=0; i<this.allBeaconInformation.length(); i++) {
					try {
						JSONObject beaconMap = this.allBeaconInformation.getJSONObject(i);
						if (beaconMap.has("Time") && ((currentTimeNS - (beaconMap.getLong("Time") + MSTCentralManager.ToUtcNanos)) <= (this.slidingWindow * 1000000000L))) {
							prunedBeaconInfo.put(beaconMap);
						}
					} catch (JSONException e) {
						if(MSTCentralManager.ERROR)
        	    			MistLog.e(tag, "JSONException in pruneBeaconsOutsideSlidingWindow" + e.getMessage());
					}		
				}
			}		
		} finally {
			lock.unlock();
		}

		return prunedBeaconInfo;
	}

    /**
     * Segregate beacon information.
     */
	private void segregateBeaconInformation() 
	{	
        // Runs under the lock taken in getBeaconInformation. It rebuilds beaconInformation from
        // the pruned buffer, applies the RSSI and vBLE filters, records types and MSTBeacon
        // objects for accepted records, and tracks unrecognized beacons for logging.
        if(MSTCentralManager.DEBUG)                           
        {
           MistLog.d(getClass().getName(), "segregateBeaconInformation " + this.allBeaconInformation);
        } 

        beaconInformation = new JSONArray();

        // The raw buffer is replaced here, not just filtered into a copy, so expired records stop
        // costing time on later passes.
        this.allBeaconInformation = pruneBeaconsOutsideSlidingWindow();
        
        for (int i = 0; i < this.allBeaconInformation.length(); i++) 
        {             
            long time;
            int major;        		
    		int minor;
    		int rssi;
            String type;
            JSONObject beaconObj;
            String proximityUUID;
            
			try {
				beaconObj = this.allBeaconInformation.getJSONObject(i);
				proximityUUID = beaconObj.getString("UUID");
				// Major and Minor are stored as decimal strings by getBeaconJsonObject, so they
				// are parsed back to ints for the vBLE lookup.
				major = Integer.parseInt(beaconObj.getString("Major"));                        
				minor = Integer.parseInt(beaconObj.getString("Minor"));                        
				rssi = beaconObj.getInt("RSSI");  
				time = beaconObj.getLong("Time"); 
				type = beaconObj.getString("Type");
			} catch (JSONException e) {
				if(MSTCentralManager.ERROR)
    	    		MistLog.e(tag, "JSONException in segregating beacon information" + e.getMessage());
				continue;
			}
			           
            // Strict comparison: an RSSI of -105 is rejected and -104 is kept.
            if(rssi > RSSI_THRESHOLD)  
            {                                  
                // Filtering by the vBLE list applies only when a list is set and data collection
                // is off; otherwise every record above the threshold is accepted in the else
                // branch.
                if(vBLEList != null && !isDataCollectionOn)
                {                	
    				if(checkUUIDMajorMinorTriplet(proximityUUID, major, minor))
    				{
                        beaconInformation.put(beaconObj); 
                        // beaconTypes is a ';'-ended list checked by substring, so each type is
                        // appended once; hearing iBeacon then EddystoneUID gives
                        // "iBeacon;EddystoneUID;".
                        if (type != null && !beaconTypes.contains(type)) {
							beaconTypes = beaconTypes.concat(type) .concat(";");
						}

                        MSTBeacon beacon = new MSTBeacon();

                        try {
							// An unparsable UUID throws IllegalArgumentException, which drops only
							// the MSTBeacon; the record is already in the batch.
							beacon.proximityUUID = UUID.fromString(proximityUUID.toLowerCase());
							beacon.major = major;
	                        beacon.minor = minor;
	                        beacon.rssi = rssi;
	                        beacon.ts = time;

	                        mstBeaconArrayList.add(beacon);
						} catch (IllegalArgumentException e) {
							if (MSTCentralManager.DEBUG) {
								if (MSTCentralManager.DEBUG) {                                	
						        	MistLog.d(tag, "Illegal UUID " + proximityUUID + ". Dropping");
						        }
							}
						}
    				}
    				else
                    {                                        
                        if(MSTCentralManager.DEBUG)                           
        	        	{                                    
        		            if(MSTCentralManager.DEBUG)                                
        		            	MistLog.d(tag, "Beacon UUID:" + " "  +proximityUUID+ ","  +major+ ","  +minor+ " was not found in the list" +". Dropping");                                
        	        	} 

        	        	if(unrecognizedBeaconList == null)
        	        		unrecognizedBeaconList = new ArrayList<String>();

                        // The hub must be fetched before increaseMetrics and reportLogMessage use
                        // it.
                        if(mistLoggingMetricsHub == null)
                            mistLoggingMetricsHub = mstCentralManager.mistLoggingMetricsHub;

						// For UUID u, major 1 and minor 2 the entry is "UUIDu,Major1,Minor2"; the
						// contains check keeps the list free of duplicates.
						String value = "UUID" + proximityUUID + ","  + "Major" + major + "," + "Minor" + minor;
        	        	if (unrecognizedBeaconList.size() == 0 || !unrecognizedBeaconList.contains(value)) {
							unrecognizedBeaconList.add(value);

							isTimeToSendLog = true;

							// Log metrics                                            
	                        mistLoggingMetricsHub.increaseMetrics(MistOriginator.BEACON_MANAGER, MistLogType.UNRECOGNIZED_BEACON_HEARD);                                

						} else {
							isTimeToSendLog = false;
						}
                    }                	            
                }
                else
                {
                	// At verbose level, logs why the vBLE filter was bypassed.
                	if(MSTCentralManager.VERBOSE)
            		{
            			String printMsg;
            			if(vBLEList == null)
            				printMsg = "Filter list is empty";	
            			else if(isDataCollectionOn)
            				printMsg = "Data collection is on";
            			else
            				printMsg = "SENDING ALL BEACONS FOR NO REASON";
            				
            			MistLog.v(this.getClass().getName(), printMsg);
            		}
                	                	
                    // This branch mirrors the matched branch above without the triplet check.
                    beaconInformation.put(beaconObj);

					if (type != null && !beaconTypes.contains(type)) {
						beaconTypes = beaconTypes.concat(type).concat(";");
					}
					MSTBeacon beacon = new MSTBeacon();
					try {
						beacon.proximityUUID = UUID.fromString(proximityUUID.toLowerCase());
						beacon.major = major;
						beacon.minor = minor;
						beacon.rssi = rssi;
						beacon.ts = time;
				
				        mstBeaconArrayList.add(beacon);
					} catch (IllegalArgumentException e) {
						if(MSTCentralManager.DEBUG) {
				        	MistLog.d(tag, "Illegal UUID " + proximityUUID + ". Dropping");
				        }
					}
                }                    
            }        
            else
            {
                // Low-RSSI records are dropped from this pass and are pruned from the buffer once
                // outside the window.
                if(MSTCentralManager.DEBUG)                                    
    				MistLog.d(tag, String.format(Locale.US, "Rejecting UUID %s, Major %d, Minor %d, RSSI %d on account of low RSSI value", proximityUUID, major, minor, rssi));
            }
        }

        // The report sends the whole accumulated list, each entry ended by ';', not only the newest.
        if (isTimeToSendLog) {
			if(unrecognizedBeaconList != null && unrecognizedBeaconList.size() > 0) 
	        {              
	        	String logMessage = "";
	
	        	for (String listValue : unrecognizedBeaconList) {
                	logMessage = logMessage.concat(listValue).concat(";");                 	
                }
	        	
	        	mistLoggingMetricsHub.reportLogMessage(logMessage, MistOriginator.BEACON_MANAGER, MistLogType.UNRECOGNIZED_BEACON_HEARD);
	        	
	        	// Reset so the same list is not reported again until a new unrecognized beacon
	        	// turns the flag back on.
	        	isTimeToSendLog =  false;
				
	        }
		}
    }    

    /**
     * Gets the beacon types information.
     *
     * @return the beacon types information
     */
    protected String getBeaconTypesInformation() 
    {
    	// Returns the types from records accepted since the previous call and resets the string,
    	// so each call reports only new activity.
    	try{
	    	lock.lock();
	    	String beaconTypesInfo = beaconTypes;
	    	beaconTypes = "";
	    	return beaconTypesInfo;	
    	}
    	finally{
    		lock.unlock();
    	}
        
    }
    
    /**
     * Gets the beacon frame information.
     *
     * @return the beacon frame information
     */
    protected synchronized JSONArray getBeaconFrameInformation() 
    {
    	// Drains the set of hex frames gathered by getBeaconJsonObject from every advertisement,
    	// including filtered ones, and replaces it with a fresh set. After destroy the set is null
    	// and an empty array is returned.
    	JSONArray beaconFrameArray = new JSONArray(); 
    	 
        try{      		 
        	lock.lock();
        	if(this.beaconFrames != null){
    	    	for (String frameInfo : (HashSet<String>)this.beaconFrames.clone()) {
    	    		beaconFrameArray.put(frameInfo);
    	        }
    	    	this.beaconFrames = new HashSet<String>();
        	} 	
        } finally{
        	lock.unlock();
        }      
          
    	return beaconFrameArray;     
    }    
    
    /**
     * Gets the index if beacon present in array.
     *
     * @param newBeaconInformation the new beacon information
     * @param uuid the uuid
     * @param major the major
     * @param minor the minor
     * @return the index if beacon present in array
     */
    private int getIndexIfBeaconPresentInArray(JSONArray newBeaconInformation, String uuid, 
    											 String major, String minor) 
    {
        // Search for beacon in newBeaconInformation
        for (int j = 0; j < newBeaconInformation.length(); j++) 
        {
            // Linear scan comparing UUID, Major and Minor ignoring case, returning the first index
            // that matches or -1; entries that cannot be read are skipped. Collating a batch
            // therefore costs time quadratic in its size.
            JSONObject entry = null;
			try {
				entry = newBeaconInformation.getJSONObject(j);
			} catch (JSONException e) {
				continue;
			}
            
            String uuid_match;
			try {
				uuid_match = entry.getString("UUID");
				if (uuid.equalsIgnoreCase(uuid_match)) 
	            {
	                //UUID Matches
	                String major_match = entry.getString("Major");
	                if (major.equalsIgnoreCase(major_match)) 
	                {
	                    //UUID and Major matches
	                    String minor_match = entry.getString("Minor");
	                    if (minor.equalsIgnoreCase(minor_match)) 
	                    {
	                        //UUID, Major and Minor matches
	                        return j; 
	                    }
	                }
	            }                
			} catch (JSONException e) {
				continue;
			}       
            
        }
        return -1;
    }
    
    
    /**
     * Check uuidmajor minor triplet.
     *
     * @param uuid the uuid
     * @param major the major
     * @param minor the minor
     * @return true, if successful
     */
    private synchronized boolean checkUUIDMajorMinorTriplet(String uuid, int major, int minor) 
    {
        // The list is read into a local once, so one check uses a single map even if setVBLEList
        // swaps it meanwhile. The UUID key lookup is case-sensitive, and getBeaconJsonObject
        // lowercases UUIDs, so map keys must be lowercase to match scanned records. A minor
        // matches when the autoboxed value equals an array element.
        HashMap<String, HashMap<Integer, Integer[]>> vBle = vBLEList;                
        
        if(MSTCentralManager.VERBOSE)
			MistLog.v(getClass().getName(),"Found uuid = " + uuid + 
        								" major = " + major + " minor = " + minor);
        
        if(vBle.keySet().contains(uuid))
        {
            // UUID is present            
            HashMap<Integer, Integer[]> majorList = vBle.get(uuid);
            if(majorList.keySet().contains(major))
            {
                // Major is present
                if(MSTCentralManager.DEBUG)                                    
                    MistLog.d(tag,"Major " +major+ " is present. Checking for minor " + minor);
                
                Integer minorList[] = majorList.get(major);
                if(Arrays.asList(minorList).contains(minor))
                {                                    
                    return true;
                }
                else
                {
                    return false;
                }
                
            }
            else
            {
                return false;
            }
            
        }
        else 
        {
        	if(MSTCentralManager.DEBUG)                                    
                MistLog.d(tag,"uuid = " + uuid + " major = " + major + " minor = " + minor + " is not present");
        }
        
        return false;
    }
    
    /**
     * Start.
     */
    protected synchronized void start()
    {            
        // Creates the buffers only when missing, so buffered data survives a restart. The scanner
        // is created once and then reused.
        if(beaconInformation == null)
            beaconInformation = new JSONArray();  
        
        if(allBeaconInformation == null) {
        	allBeaconInformation = new JSONArray();
        }

        if(mistBeaconScanner == null)
        {     
        	mistBeaconScanner = new MistBeaconScanner(this, getBatteryUsage(), context);
        }          
        
        mistBeaconScanner.start();                
        isBeaconCollectionOn = true;                                
    }    
    
    /**
     * Restart.
     */
    protected synchronized void restart()
    {
        try
        {
            // The lock is held across stop and start so no buffer access interleaves between them;
            // both calls re-enter the same monitor and lock.
            lock.lock();
            
            stop();
            start();
        } 
        finally 
        {
            lock.unlock();
        }
    }
    
    /**
     * Stop.
     */
    protected synchronized void stop()
    {        
        // Clear beacon information        
        beaconInformation = new JSONArray();        
        
        // Only the filtered batch is cleared; allBeaconInformation keeps its records, which are
        // then pruned by the sliding window.
        if(mistBeaconScanner != null)
        {
            mistBeaconScanner.stop();
        }                
        isBeaconCollectionOn = false;
    }
        
    /**
     * Destroy.
     */
    protected synchronized void destroy()
    {
    	// Stops and releases the scanner, then drops the listener, collaborators, filter and
    	// buffers. Listener callbacks become no-ops and getBeaconFrameInformation returns an empty
    	// array afterwards.
    	beaconInformation = null;        
    	
        if(mistBeaconScanner != null)
        {
            mistBeaconScanner.stop();
            mistBeaconScanner.destroy();
            mistBeaconScanner = null; 
        }
        
        mstCentralManager = null;
        context = null;
        regionName = null;
        mistBeaconManagerListener = null;
        batteryUsage = null;
        beaconMetrics = null;   
        
        if (vBLEList != null) {
			vBLEList.clear();
			vBLEList = null;
		}
        
        if (unrecognizedBeaconList != null) {
			unrecognizedBeaconList.clear();
			unrecognizedBeaconList = null;
		}
        
        if (mstBeaconArrayList != null) {
			mstBeaconArrayList.clear();
			mstBeaconArrayList = null;
		}
        
        mistLoggingMetricsHub = null;
        
        beaconInformation = null;
        allBeaconInformation = null;
        beaconFrames = null;      
    }
    
    /**
     * Gets the beacon json object.
     *
     * @param time the time
     * @param uuid the uuid
     * @param major the major
     * @param minor the minor
     * @param rssi the rssi
     * @param beaconType the beacon type
     * @param frame the frame
     * @return the beacon json object
     */
	private synchronized JSONObject getBeaconJsonObject(long time, String uuid, int major, 
                                            			  int minor, int rssi, String beaconType, 
                                            			  String frame, String namespace, String instance)
    {
    	// Time holds the scanner's timestamp and Date the wall-clock milliseconds when the record
    	// is built. Major and Minor are stored as decimal strings and the UUID in lowercase; the
    	// rest of this class relies on both formats.
    	JSONObject beaconObj = new JSONObject();
    	try{      		 
        	lock.lock();
        	long currentTime = System.currentTimeMillis();
        
        	beaconObj.put("Time", time);
        	beaconObj.put("Date", currentTime);
			beaconObj.put("UUID", uuid.toLowerCase());
        	beaconObj.put("RSSI", rssi);
            beaconObj.put("Major", Integer.toString(major));
            beaconObj.put("Minor", Integer.toString(minor));
            beaconObj.put("Type", beaconType);
            beaconObj.put("Frame", frame);
			beaconObj.put("Namespace", namespace);
			beaconObj.put("Instance", instance);
            
            // Frames go into a set, so a repeated identical advertisement is counted once per
            // drain.
            if (frame != null && beaconFrames != null){
        		beaconFrames.add(frame);
        	}            
			if(MSTCentralManager.DEBUG)
				MistLog.d(tag,"Time " + time+" Date "+currentTime+" UUID "+uuid+" RSSI "+rssi+" Major "+major+" Minor "+minor+"Type"+beaconType);    
        	
        } catch(JSONException e) 
        {
			if(MSTCentralManager.ERROR)
				MistLog.e(tag,"JSON Exception in getBeaconJsonObject");        	
        } finally{
        	lock.unlock();
        }   
        
        return beaconObj;      
    }
    
    /**
     * Mist beacon listening service on ble advertisement.
     *
     * @param mistBleAdvertisement the mist ble advertisement
     */
    protected void onBleAdvertisement(MistBleAdvertisement mistBleAdvertisement) 
	{
		String proximityUUID = mistBleAdvertisement.uuid;
		int major = mistBleAdvertisement.major;
		int minor = mistBleAdvertisement.minor;
		int rssi = mistBleAdvertisement.rssi;
		String beaconType = "";
		long ts = mistBleAdvertisement.ts;

		// Three beacon families map to the three type names; any other type keeps the empty
		// string.
		switch (mistBleAdvertisement.beaconType) {
			case IBEACON:
			case EST_IBEACON:
			case MIST_IBEACON:
				beaconType = "iBeacon";
				break;

			case ALTBEACON:
			case MIST_ALTBEACON:
				beaconType = "Altbeacon";
				break;

			case EDDYSTONE_UID:
			case MIST_EDDYSTONE_UID:
				beaconType = "EddystoneUID";
				break;
		}

		// The raw advertisement bytes are kept as hex for the frame report.
		String frame = MistBleParser.bytesToHex(mistBleAdvertisement.bytes);
		
		putBeaconInformation(getBeaconJsonObject(ts, proximityUUID, major, minor, rssi, beaconType, frame, mistBleAdvertisement.namespace, mistBleAdvertisement.instance));
	}
    
    /**
     * On restart scan.
     */
    protected void onRestartScan(long previousScanDuration)
    {            	    	
    	// Forwards to the listener when one is set; after destroy the listener is null and the
    	// call does nothing.
    	if(mistBeaconManagerListener != null)
    		mistBeaconManagerListener.onRestartScan(previousScanDuration);
    }   
       
    /**
     * Did bluetooth state change.
     *
     * @param isBluetoothON the is bluetooth on
     */
    void didBluetoothStateChange(boolean isBluetoothON)
    {    
    	// Forwarded the same way, so nothing happens after destroy.
    	if(mistBeaconManagerListener != null)
    		mistBeaconManagerListener.didBluetoothStateChange(isBluetoothON);
	}  
	
	/**
	 * Put beacon information in Main JSON Array of all scanned beacons.
	 * Arg: single JSON Object of the beacon found in scan.
	 */
	protected synchronized void putBeaconInformation(JSONObject beaconJsonObj) {

		// Appends to the raw buffer, creating it if needed, so sightings arriving before start are
		// kept. It then inserts a marker record into LocalCloud with the offset-adjusted Time and
		// integer Major and Minor. If building the marker throws, the sighting stays buffered but
		// no LocalCloud record is made.
		try {

			lock.lock();

			if (allBeaconInformation != null) {
				allBeaconInformation.put(beaconJsonObj);	
			} else {
				allBeaconInformation = new JSONArray();
				allBeaconInformation.put(beaconJsonObj);				
			}

			JSONObject markerBeaconLog = new JSONObject();
			markerBeaconLog.put("Time", beaconJsonObj.getLong("Time") + MSTCentralManager.ToUtcNanos);
			markerBeaconLog.put("Accuracy", 0);
			markerBeaconLog.put("Type", "BLEBEACON");
			markerBeaconLog.put("UUID", beaconJsonObj.getString("UUID"));
			markerBeaconLog.put("Major", Integer.parseInt(beaconJsonObj.getString("Major")));
			markerBeaconLog.put("Minor", Integer.parseInt(beaconJsonObj.getString("Minor")));
			markerBeaconLog.put("RSSI", beaconJsonObj.getInt("RSSI"));

			LocalCloud.getInstance().insert(markerBeaconLog);

		} catch (JSONException e) {
			if (MSTCentralManager.ERROR) {
				MistLog.e(tag, "JSONException in making record from beacon information");
			}
		} finally {
			lock.unlock();
		}
	}

}
