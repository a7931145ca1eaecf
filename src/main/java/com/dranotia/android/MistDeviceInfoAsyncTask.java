/*
 * Fetches a plain-text key:value report from an access point over HTTP on a background thread and
 * stores the client MAC found in it. doInBackground makes one GET to params[0] and returns the
 * body only on status 200. onPostExecute then splits the body into lines and pairs on the main
 * thread. For the Client MAC key it saves the value and marks the fetch successful through
 * MistDeviceInfoManager. A non-200 status, an IOException or an empty body records the fetch as
 * failed, which getDeviceInfoFromAP reads before its next attempt.
 */
package com.dranotia.android;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dranotia.android.logging.MistLog;

import java.io.IOException;
import java.lang.ref.WeakReference;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * AsyncTask to fetch additional device info from the Access Point (e.g., the client MAC address).
 */
class MistDeviceInfoAsyncTask extends AsyncTask<String, Void, String> {
    private static final String TAG = "MistDeviceInfoAsyncTask";

    // AP response key values - AP response in ":" delineated key:value pairs
    private static final String AP_RESPONSE_AP_NAME_KEY = "AP Name";
    private static final String AP_RESPONSE_AP_MAC_KEY = "AP MAC";
    private static final String AP_RESPONSE_AP_MODEL_KEY = "AP Model";
    private static final String AP_RESPONSE_AP_FIRMWARE_KEY = "AP FW";
    private static final String AP_RESPONSE_CLIENT_IP_KEY = "Client IP";
    /**
     * Only this key is acted on; lines with the other keys are recognised and ignored. Names match
     * exactly and case-sensitively after trimming.
     */
    private static final String AP_RESPONSE_CLIENT_MAC_KEY = "Client MAC";
    private static final String AP_RESPONSE_CLIENT_USER_AGENT_KEY = "Client UA";

    /**
     * Held weakly so a pending request does not keep the Context alive. Each use checks get()
     * again because the referent can be cleared between calls.
     */
    private WeakReference<Context> contextWeakReference;

    public MistDeviceInfoAsyncTask(Context context) {
        contextWeakReference = new WeakReference<>(context);
    }

    @Override
    protected String doInBackground(String... params) {
        String responseString = null;

        try {
            // params[0] is the URL and must be present; a missing element throws outside the
            // IOException handler.
            HttpGet httpGetRequest = new HttpGet(params[0]);
            HttpClient httpClient = new DefaultHttpClient();
            // Runs on the AsyncTask worker thread; any network failure arrives as the IOException
            // caught below.
            HttpResponse httpResponse = httpClient.execute(httpGetRequest);
            int statusCode = httpResponse.getStatusLine().getStatusCode();

            // Any status other than 200 leaves responseString null, so onPostExecute records the
            // failure a second time; both writes store false.
            if (statusCode == 200) {
                if (MSTCentralManager.INFO) {
                    MistLog.i(TAG, "Successfully fetched device info from AP");
                }

                HttpEntity entity = httpResponse.getEntity();
                responseString = EntityUtils.toString(entity);

            } else {
                if (MSTCentralManager.ERROR) {
                    MistLog.e(TAG, "Unsuccessfully HTTP GET of device info from AP: status code = " + statusCode);
                }

                if (contextWeakReference != null && contextWeakReference.get() != null) {
                    // Storing false lets a later getDeviceInfoFromAP call with
                    // onlyIfLastGetMACFailed retry on API 28 and up.
                    MistDeviceInfoManager.saveLastGetMACSuccess(contextWeakReference.get(), false);
                }
            }

        } catch (IOException e) {
            if (MSTCentralManager.INFO) {
                MistLog.i(TAG, "The optional, additional AP info is not available (apinfo.wlan.example)");
            }

            if (contextWeakReference != null && contextWeakReference.get() != null) {
                MistDeviceInfoManager.saveLastGetMACSuccess(contextWeakReference.get(), false);
            }
        }

        return responseString;
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread with doInBackground's result; null stands for every failure path
        // there.
        if (result == null || result.equals("")) {
            if (MSTCentralManager.INFO) {
                MistLog.i(TAG, "Invalid device info data returned by the AP; skipping");
            }

            if (contextWeakReference != null && contextWeakReference.get() != null) {
                MistDeviceInfoManager.saveLastGetMACSuccess(contextWeakReference.get(), false);
            }

            return;
        }

        // Split the data into individual lines
        String[] lines = result.split("\\r?\\n");

        // For each line, parse the ":" delimited 'name/value' pair
        for (String line : lines) {
            // Example: the body "AP Name: x\r\nClient MAC: AA:BB:CC:DD:EE:FF\n" gives two lines.
            // Blank lines from doubled newlines are skipped here.
            if (!line.equals("")) {
                // Splits on the first ':' only, so a value that itself contains ':' (a MAC
                // address) stays whole. A line without ':' is logged and skipped.
                String[] nameValuePair = line.split(":", 2);

                if (nameValuePair.length != 2) {
                    if (MSTCentralManager.ERROR) {
                        MistLog.e(TAG, "DERROR:Unexpected AP response name/value pair for line '" + line + "'");
                    }

                    Log.d(TAG, "DebugLog: DERROR:Unexpected AP response name/value pair for line '" + line + "'");

                } else {
                    // Trimming drops the space after ':', so "Client MAC: AA:BB" gives the name
                    // "Client MAC" and the value "AA:BB".
                    String name = nameValuePair[0].trim();
                    String value = nameValuePair[1].trim();

                    if (name.equals(AP_RESPONSE_AP_NAME_KEY) || name.equals(AP_RESPONSE_AP_MAC_KEY) || name.equals(AP_RESPONSE_AP_MODEL_KEY) || name.equals(AP_RESPONSE_AP_FIRMWARE_KEY)) {
                        // Access Point information is not used

                    } else if (name.equals(AP_RESPONSE_CLIENT_IP_KEY)) {
                        // Client IP address information is not used

                    } else if (name.equals(AP_RESPONSE_CLIENT_MAC_KEY)) {
                        // The lowercase copy is used only in the log lines; saveClientMAC below
                        // gets the value in the case the AP sent.
                        String clientMAC = value.toLowerCase();
                        if (MSTCentralManager.INFO) {
                            MistLog.i(TAG, "Locally storing client MAC address '" + clientMAC + "' fetched from AP");
                        }

                        Log.d(TAG, "DebugLog: Locally storing client MAC address '" + clientMAC + "' fetched from AP");

                        if (contextWeakReference != null && contextWeakReference.get() != null) {
                            // saveClientMAC also replaces the in-memory cache, so getClientMAC
                            // returns this address from now on, with characters other than
                            // letters, digits, '_' and '-' replaced by '-'.
                            MistDeviceInfoManager.saveClientMAC(contextWeakReference.get(), value);
                            Log.d(TAG, "DebugLog: MAC Updated to : (" + value + ")");

                            // Only a Client MAC line sets the flag to true. A non-empty response
                            // without one writes no flag, so the earlier state stays.
                            MistDeviceInfoManager.saveLastGetMACSuccess(contextWeakReference.get(), true);
                        }

                    } else if (name.equals(AP_RESPONSE_CLIENT_USER_AGENT_KEY)) {
                        // Client user agent is not used

                    }
                }
            }
        }
    }
}
