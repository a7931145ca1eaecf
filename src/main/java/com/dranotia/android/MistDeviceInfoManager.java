/*
 * Holds the device's client MAC and whether the last fetch of it from the access point succeeded,
 * both in a static cache and in the "mist" SharedPreferences file. It also decides when to start
 * MistDeviceInfoAsyncTask. getDeviceInfoFromAP checks connectivity and loads the MAC through
 * getClientMAC. It starts a fetch when the MAC is blank, or on API 28 and up either always or only
 * after a failed fetch. The task writes its results back through saveClientMAC and
 * saveLastGetMACSuccess, so later calls see them.
 */
package com.dranotia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

public class MistDeviceInfoManager {

    private static final String TAG = "MistDeviceInfoManager";

    /* Device info domain */
    public static final String MIST_AP_DEVICE_INFO_DOMAIN = "apinfo.wlan.example";

    /* SharedPreferences key for the stored client MAC */
    public static final String MIST_CLIENT_MAC_STORAGE_KEY = "client_mac";

    /**
     * Boolean key in the "mist" file; an absent value reads as false, so a device that never
     * fetched counts as failed.
     */
    private static final String LAST_GET_MAC_KEY = "lastGetMac";

    private static String[] params ;
    /**
     * Process-wide cache shared by getClientMAC and saveClientMAC. An empty string means unknown,
     * and getDeviceInfoFromAP starts a fetch on it.
     */
    private static String clientMAC = "";

    /* Fetches the optional, additional AP info when a network connection is available */
    public static void getDeviceInfoFromAP(Context context, boolean onlyIfLastGetMACFailed) {

        // This local array shadows the static params field and reaches
        // MistDeviceInfoAsyncTask.doInBackground as params[0].
        String[] params = new String[1];
        params[0] = "http://apinfo.wlan.example";
        if(checkInternetConnection(context)) {
            // The return value is ignored; getClientMAC updates the static field, which is tested
            // next.
            getClientMAC(context);
            if(clientMAC.equals("")){
                // AsyncTask.execute must be called on the main thread, so this method has to be
                // called there too.
                new MistDeviceInfoAsyncTask(context).execute(params);
                Log.d(TAG, "DebugLog: getDeviceInfoFromAP() called - MAC is blank ");
            } else {
                // Below API 28 a known MAC is never refreshed; only a blank MAC starts a fetch
                // there.
                if(Build.VERSION.SDK_INT >= 28) {
                    if (onlyIfLastGetMACFailed) {
                        // Example: on API 30 with MAC "aa-bb", a stored flag of false (or none
                        // saved) starts a fetch, and true does nothing.
                        if (!getLastGetMACSuccess(context)) {
                            new MistDeviceInfoAsyncTask(context).execute(params);
                            Log.d(TAG, "DebugLog: getDeviceInfoFromAP() called - checking for failed last get MAC");
                        }
                    } else {
                        new MistDeviceInfoAsyncTask(context).execute(params);
                        Log.d(TAG, "DebugLog: getDeviceInfoFromAP() called - checking for updated MAC");
                    }
                }
            }
        }
    }

    private static boolean checkInternetConnection(Context context){
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network's state is checked, not whether the AP answers; a missing
        // ConnectivityManager counts as offline.
        NetworkInfo networkInfo = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
        return networkInfo != null && networkInfo.isConnectedOrConnecting();
    }

    private static boolean getLastGetMACSuccess(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                "mist", Context.MODE_PRIVATE);

        return prefs.getBoolean(LAST_GET_MAC_KEY, false);
    }

    public static void saveLastGetMACSuccess(Context context, boolean lastGetMACSuccess) {
        SharedPreferences prefs = context.getSharedPreferences(
                "mist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(LAST_GET_MAC_KEY, lastGetMACSuccess);
        // apply writes to disk asynchronously but updates the in-memory preferences at once, so an
        // immediate getLastGetMACSuccess sees the new value.
        editor.apply();
    }

    public static String getClientMAC(Context context) {
        // Below API 23 the MAC is read from WifiManager on every call. From API 23 on, preferences
        // are read only while the cache is empty; saveClientMAC updates the cache as well.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            WifiManager wifiMan = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            clientMAC = wifiInf.getMacAddress();
        }
        else {
            SharedPreferences prefs = context.getSharedPreferences(
                    "mist", Context.MODE_PRIVATE);
            if(clientMAC.equals("")){
                clientMAC = prefs.getString(MIST_CLIENT_MAC_STORAGE_KEY,"");
                Log.d(TAG, "DebugLog: getClientMAC() MAC = '" + clientMAC +"'");
            }
        }
        // Also writes the sanitized string back into the cache. Example: "AA:BB:CC:DD:EE:FF"
        // becomes "AA-BB-CC-DD-EE-FF", and case is kept.
        return clientMAC = clientMAC.replaceAll("[^a-zA-Z0-9_-]", "-");
    }

    public static void saveClientMAC(Context context, String macAddress) {
        // Stores the raw value and caches it, so getClientMAC returns the refreshed MAC.
        clientMAC = macAddress;
        // The raw string goes to both preferences and the cache; the '-' substitution happens on
        // the next getClientMAC call.
        saveDeviceInfoByKey(context, MistDeviceInfoManager.MIST_CLIENT_MAC_STORAGE_KEY, macAddress);
        Log.d(TAG, "DebugLog: saveClientMAC() MAC = '" + clientMAC + "'");
    }

    // Utility method
    public static void saveDeviceInfoByKey(Context context, String key, String value) {
        // Uses the same "mist" file as the other methods; an existing value under the key is
        // overwritten.
        SharedPreferences prefs = context.getSharedPreferences(
                "mist", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }
}
