/*
 * Runs one shared diagnostics collector on a single background HandlerThread: two
 * self-rescheduling runnables fill passiveSamples and marvisData, which getMarvisData drains,
 * while the saved-results methods manage one JSON-lines file through Utils. Shared state is
 * guarded by the instance lock; the tests gather their data outside it and take the lock only to
 * publish. Nothing is collected until start is called; stop cancels both loops and quits the
 * thread, after which start builds a new thread.
 */
package com.dranotia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Marvis diagnostics: device, OS and Wi-Fi/cellular connection information.
 * The passive test samples the current link (type, Wi-Fi signal and speed, cellular network) at
 * the passive interval. The active test, at the active interval, builds a result with device,
 * OS, app and network state (including whether the OS validated internet access) and the
 * passive samples taken since the previous result. getMarvisData hands each result out once.
 * Results that cannot be sent are kept as JSON lines in files/Mist/Marvis/ within
 * maxSavedResultsSizeInKB, the oldest dropped first.
 */
class MarvisManager {

    private static final String TAG = "MarvisManager";
    static final String SAVED_RESULTS_FILENAME = "marvis_results.txt";

    /**
     * The single shared instance, created lazily by getInstance and never cleared.
     */
    private static MarvisManager instance;

    private final Context context;
    /**
     * Milliseconds between passive samples, read by passiveTestTask each time it reposts itself.
     */
    private int passiveTestInterval = 1000;
    /**
     * Milliseconds between active results, read by activeTestTask each time it reposts itself.
     */
    private int activeTestInterval = 30000;
    /**
     * Cap for the saved-results file in kilobytes; saveResults multiplies it by 1024. Unlike the
     * intervals, any value is accepted: 0 or a negative value makes every save fail the size
     * check, because each result counts at least 1 byte.
     */
    private long maxSavedResultsSizeInKB = 1024;

    /**
     * Both this and handler are null while stopped; start treats a non-null handlerThread as
     * already running.
     */
    private HandlerThread handlerThread;
    private Handler handler;
    /**
     * Samples gathered since the last active test; runActiveTest puts this array into its result
     * and replaces it with a fresh one.
     */
    private JSONArray passiveSamples = new JSONArray();
    /**
     * Latest active result not yet taken; a newer result overwrites one nobody took.
     */
    private JSONObject marvisData;

    /**
     * Reposts before sampling, so the next run is timed from the start of this one and an interval
     * changed by a setter takes effect at the next repost.
     */
    private final Runnable passiveTestTask = new Runnable() {
        @Override
        public void run() {
            // The field is read once into a local because stop may set it to null from another
            // thread; a null handler means stopped, so the loop ends here without reposting.
            Handler currentHandler = handler;
            if (currentHandler == null) {
                return;
            }
            currentHandler.postDelayed(this, passiveTestInterval);
            runPassiveTest();
        }
    };

    /**
     * Same pattern as passiveTestTask, at activeTestInterval.
     */
    private final Runnable activeTestTask = new Runnable() {
        @Override
        public void run() {
            Handler currentHandler = handler;
            if (currentHandler == null) {
                return;
            }
            currentHandler.postDelayed(this, activeTestInterval);
            runActiveTest();
        }
    };

    private MarvisManager(Context context) {
        // Keeps the application context when there is one, so the long-lived singleton does not
        // hold on to an Activity; otherwise it falls back to the given context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Synchronized so two first callers cannot build two instances; later calls ignore their
     * context argument.
     */
    static synchronized MarvisManager getInstance(Context context) {
        if (instance == null) {
            instance = new MarvisManager(context);
        }
        return instance;
    }

    /** A new interval applies from the next scheduled test. Values of 0 or less are ignored. */
    synchronized void setPassiveTestInterval(int passiveTestInterval) {
        if (passiveTestInterval > 0)
            this.passiveTestInterval = passiveTestInterval;
    }

    /**
     * Same rule as setPassiveTestInterval: 0 or less leaves the previous interval.
     */
    synchronized void setActiveTestInterval(int activeTestInterval) {
        if (activeTestInterval > 0)
            this.activeTestInterval = activeTestInterval;
    }

    synchronized void setMaxSavedResultsSizeInKB(long maxSavedResultsSizeInKB) {
        this.maxSavedResultsSizeInKB = maxSavedResultsSizeInKB;
    }

    /** Starts both tests; when already running only the intervals and the size limit change. */
    synchronized void start(int passiveTestInterval, int activeTestInterval, long maxSavedResultsSizeInKB) {
        // The setters filter the values, so start(0, 5000, 512) keeps the old passive interval but
        // still sets the active interval and the limit.
        setPassiveTestInterval(passiveTestInterval);
        setActiveTestInterval(activeTestInterval);
        setMaxSavedResultsSizeInKB(maxSavedResultsSizeInKB);
        if (handlerThread != null) {
            return;
        }
        // One thread serves both tasks, so a passive test and an active test never run at the same
        // time.
        handlerThread = new HandlerThread("MarvisManager");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // Both tasks run once straight away, then each reposts itself.
        handler.post(passiveTestTask);
        handler.post(activeTestTask);
    }

    synchronized void stop() {
        if (handler != null) {
            // Pending runs are removed and the field cleared, so a task that still gets to run
            // finds null and does not repost.
            handler.removeCallbacks(passiveTestTask);
            handler.removeCallbacks(activeTestTask);
            handler = null;
        }
        if (handlerThread != null) {
            // quitSafely lets messages already due finish, drops delayed ones and then ends the
            // looper.
            handlerThread.quitSafely();
            handlerThread = null;
        }
    }

    /** Returns the newest result not yet handed out, or null. */
    synchronized JSONObject getMarvisData() {
        // Take-and-clear: each result is returned at most once, and a second call before the next
        // active test returns null.
        JSONObject result = marvisData;
        marvisData = null;
        return result;
    }

    /**
     * Appends one result to the saved file. Older results are dropped to stay within
     * maxSavedResultsSizeInKB; a result larger than the whole limit is not saved.
     */
    synchronized boolean saveResults(String result) {
        if (result == null) {
            return false;
        }
        // With the default 1024 KB the limit is 1,048,576 bytes; a 500-byte result counts as 501.
        long limitBytes = maxSavedResultsSizeInKB * 1024L;
        // The +1 counts one line separator per result, as dropOldestResults does for each kept
        // line.
        long resultBytes = result.getBytes(StandardCharsets.UTF_8).length + 1;
        if (resultBytes > limitBytes) {
            Log.w(TAG, "MarvisSDK: result larger than the saved results limit, not saved");
            return false;
        }
        long savedKB = Utils.getFileSizeInKB(SAVED_RESULTS_FILENAME, context);
        // The reported size is in whole KB, so one extra KB is added and a partial KB is not
        // missed. For example, savedKB 1023 and a 501-byte result give 1,048,576 + 501, which is
        // over the default limit, so old lines are trimmed first. A negative savedKB skips
        // trimming and the result is simply appended.
        if (savedKB >= 0 && (savedKB + 1) * 1024L + resultBytes > limitBytes) {
            // Keeps only as many of the newest bytes as leave room for this result.
            dropOldestResults(limitBytes - resultBytes);
        }
        return Utils.appendStringAsNewLineToFile(result, SAVED_RESULTS_FILENAME, context);
    }

    /** Returns {"Count": n, "Results": [...]} with the saved results, or null when none are kept. */
    synchronized JSONObject getSavedResults() {
        // A null array and an empty array from the file both give null.
        JSONArray saved = Utils.readJsonLinesFromFile(SAVED_RESULTS_FILENAME, context);
        if (saved == null || saved.length() == 0) {
            return null;
        }
        JSONObject savedResults = new JSONObject();
        try {
            savedResults.put("Count", saved.length());
            savedResults.put("Results", saved);
        } catch (JSONException e) {
            Log.e(TAG, "MarvisSDK: JSONException in getSavedResults " + e.getMessage());
            return null;
        }
        return savedResults;
    }

    /**
     * No further locking is needed: every method that touches the file is synchronized or, like
     * dropOldestResults, called only from one that is.
     */
    synchronized void deleteSavedResults() {
        Utils.deleteFileWithName(SAVED_RESULTS_FILENAME, context);
    }

    /** Rewrites the saved file keeping the newest results that fit in keepBytes. */
    private void dropOldestResults(long keepBytes) {
        // The file is read whole into memory, then deleted and rebuilt by appending; if the read
        // gives null, the file is still deleted and nothing is rewritten.
        JSONArray saved = Utils.readJsonLinesFromFile(SAVED_RESULTS_FILENAME, context);
        Utils.deleteFileWithName(SAVED_RESULTS_FILENAME, context);
        if (saved == null) {
            return;
        }
        // Walks back from the newest line, adding each line's bytes plus one, until the next line
        // would pass keepBytes. For example, with keepBytes 1000 and newest lines of 400, 400 and
        // 300 bytes: 401 + 401 = 802 fits, but adding 301 gives 1103, so only the two newest lines
        // are kept.
        int first = saved.length();
        long total = 0;
        while (first > 0) {
            long lineBytes = saved.optJSONObject(first - 1).toString().getBytes(StandardCharsets.UTF_8).length + 1;
            if (total + lineBytes > keepBytes) {
                break;
            }
            total += lineBytes;
            first--;
        }
        // Kept lines are rewritten oldest first, so the file stays in oldest-to-newest order.
        for (int i = first; i < saved.length(); i++) {
            Utils.appendStringAsNewLineToFile(saved.optJSONObject(i).toString(), SAVED_RESULTS_FILENAME, context);
        }
    }

    /**
     * Any exception, including a failed system query, is logged and the sample is skipped; the
     * loop goes on because the task reposted itself before calling this.
     */
    private void runPassiveTest() {
        try {
            JSONObject sample = getConnectionInformation();
            sample.put("Time", Utils.getDateString());
            synchronized (this) {
                passiveSamples.put(sample);
            }
        } catch (Exception e) {
            Log.e(TAG, "MarvisSDK: passive test failed " + e.getMessage());
        }
    }

    private void runActiveTest() {
        try {
            JSONObject result = new JSONObject();
            result.put("Timestamp", Utils.getDateString());

            JSONObject device = new JSONObject();
            device.put("Model", MistInfoCollector.getModelInfo());
            device.put("BatteryLevel", MistInfoCollector.getBatteryLevel(context));
            result.put("Device", device);

            JSONObject os = new JSONObject();
            os.put("Name", MistInfoCollector.getOSInfo());
            os.put("Version", MistInfoCollector.getVersion());
            os.put("SDKLevel", Build.VERSION.SDK_INT);
            result.put("OS", os);

            JSONObject app = new JSONObject();
            app.put("Name", MistInfoCollector.getAppName(context));
            app.put("Version", MistInfoCollector.getAppVersion(context));
            result.put("App", app);

            // The link is sampled afresh here rather than taken from the passive samples, and
            // gains the validation and bandwidth fields that only this test adds.
            JSONObject connection = getConnectionInformation();
            putNetworkCapabilities(connection);
            result.put("Connection", connection);

            // The samples and the result are published together under the lock, so getMarvisData
            // never returns a result whose sample array is still being filled; the new array
            // starts the next period.
            synchronized (this) {
                result.put("PassiveSamples", passiveSamples);
                passiveSamples = new JSONArray();
                marvisData = result;
            }
        } catch (Exception e) {
            Log.e(TAG, "MarvisSDK: active test failed " + e.getMessage());
        }
    }

    /** The current link: type, and the Wi-Fi or cellular details that need no extra permission. */
    private JSONObject getConnectionInformation() throws JSONException {
        JSONObject connection = new JSONObject();
        // Any type other than "WiFi" or "Cellular" yields only the Type field.
        String type = MistInfoCollector.getConnectionType(context);
        connection.put("Type", type);
        if ("WiFi".equals(type)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // A missing service or missing connection info leaves out the Wifi object.
            WifiInfo wifiInfo = wifiManager != null ? wifiManager.getConnectionInfo() : null;
            if (wifiInfo != null) {
                JSONObject wifi = new JSONObject();
                wifi.put("SSID", wifiInfo.getSSID());
                wifi.put("BSSID", wifiInfo.getBSSID());
                wifi.put("RSSI", wifiInfo.getRssi());
                // Link speed is in Mbps and frequency in MHz, the units WifiInfo reports.
                wifi.put("LinkSpeedMbps", wifiInfo.getLinkSpeed());
                wifi.put("FrequencyMHz", wifiInfo.getFrequency());
                connection.put("Wifi", wifi);
            }
        } else if ("Cellular".equals(type)) {
            JSONObject cellular = new JSONObject();
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm != null ? cm.getActiveNetworkInfo() : null;
            if (networkInfo != null) {
                // getSubtypeName gives the name of the radio technology on the active network.
                cellular.put("NetworkType", networkInfo.getSubtypeName());
            }
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                cellular.put("Operator", telephonyManager.getNetworkOperatorName());
            }
            // The Cellular object is added even when both lookups failed; it is then empty.
            connection.put("Cellular", cellular);
        }
        return connection;
    }

    /** What the OS found when it checked the active network, and its bandwidth estimates. */
    private void putNetworkCapabilities(JSONObject connection) throws JSONException {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network network = cm != null ? cm.getActiveNetwork() : null;
        NetworkCapabilities capabilities = network != null ? cm.getNetworkCapabilities(network) : null;
        // With no service, no active network or no capabilities, InternetValidated is false and
        // the bandwidth fields are left out.
        if (capabilities == null) {
            connection.put("InternetValidated", false);
            return;
        }
        // NET_CAPABILITY_VALIDATED is set when the system's own connectivity check reached the
        // internet over this network; the bandwidth figures are the system's estimates in kbps.
        connection.put("InternetValidated", capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));
        connection.put("DownstreamKbps", capabilities.getLinkDownstreamBandwidthKbps());
        connection.put("UpstreamKbps", capabilities.getLinkUpstreamBandwidthKbps());
    }
}
