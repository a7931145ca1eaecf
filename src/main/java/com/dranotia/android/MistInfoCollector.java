/*
 * Reads device, OS, network, battery and app details from Android's Build constants and system
 * services, and returns them as strings or an int for metrics. Every method is static and stands
 * alone. Only getModelInfo keeps state: it caches the manufacturer and model in static fields
 * after the first non-empty read.
 */
package com.dranotia.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.text.TextUtils;

/**
 * Collector to retrieve metrics info .
 */
class MistInfoCollector {

    /**
     * Cache for Build.MODEL, where empty means not yet read; an empty platform value is therefore
     * read again on every call.
     */
    private static String model = "";
    private static String manufacturer = "";
    private static final String ANDROID_OS = Build.VERSION.RELEASE;

    /**
     * Gets modelInfo from the device.
     */
    static String getModelInfo() {
        //Since the model value and manufacturer value will not change when the app is running
        // to reduce load on the device when querying Build value only once
        if (model.length() == 0) {
            model = Build.MODEL;
        }

        if (manufacturer.length() == 0) {
            manufacturer = Build.MANUFACTURER;
        }

        // Joins manufacturer and model with a hyphen and removes every space from both, e.g.
        // manufacturer Google and model Pixel 4 give Google-Pixel4.
        return manufacturer
                .concat("-" + model)
                .replace(" ", "");
    }


    /**
     * When the model already starts with the manufacturer (a case-sensitive match), only the
     * capitalized model is returned, e.g. Google with Google Pixel gives Google Pixel. Otherwise
     * the capitalized manufacturer is prefixed and the model is left as is, e.g. samsung with
     * SM-G960F gives Samsung SM-G960F.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    /**
     * Uppercases the first letter of each whitespace-separated word and keeps every other
     * character. Non-letters before that letter don't clear the flag, so 1st gen becomes 1St Gen.
     * Null or empty input is returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;

        StringBuilder phrase = new StringBuilder();
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase.append(Character.toUpperCase(c));
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase.append(c);
        }

        return phrase.toString();
    }

    /**
     * Gets the version of Android OS.
     *
     * @return OS Version String.
     */
    static String getVersion() {
        return ANDROID_OS;
    }

    /**
     * Gets the type of network mobile or WiFi.
     */
    static String getConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork=null;

        if (cm != null) {
            activeNetwork = cm.getActiveNetworkInfo();
        }


        // Checks mobile first, then WiFi. Any other connected type, such as Ethernet, yields an
        // empty string. A missing service, no active network or a disconnected one all yield No
        // connection.
        if (activeNetwork != null && activeNetwork.isConnected()
                && activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
            return "Cellular";
        } else if(activeNetwork != null && activeNetwork.isConnected()
                && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WiFi";
        } else if (activeNetwork != null && activeNetwork.isConnected()){
            return "";
        } else {
            return "No connection";
        }
    }


    /**
     * Gets the battery level of the device.
     */
    static int getBatteryLevel(Context context) {
        // Stays -1 when the battery service is unavailable; otherwise it takes the capacity
        // property, a percentage of full charge.
        int batteryLevel = -1;
        BatteryManager bm = (BatteryManager) context
                .getSystemService(Context.BATTERY_SERVICE);
        if (bm != null) {
            batteryLevel = bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
        }
        return batteryLevel;
    }

    static String getAppName(Context context){
        PackageManager pm = context.getPackageManager();

        ApplicationInfo ai = null;

        if(pm!= null) {
            try {
                ai = pm.getApplicationInfo(context.getApplicationInfo().packageName, 0);
            } catch (Exception ex) {
                ai = null;
            }
        }

        // Returns the label cast to String, or Unknown when the package manager was missing or the
        // lookup threw.
        return (String)(ai != null ? pm.getApplicationLabel(ai) : "Unknown");
    }

    static String getAppVersion(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = null;

        if(pm!=null) {
            try {
                pi = pm.getPackageInfo(context.getPackageName(), 0);
            } catch (Exception e) {
                pi = null;
            }
        }
        // Formats as versionName(versionCode), e.g. 1.2.3(45); returns Unknown when the package
        // info couldn't be read.
        return (pi != null ? (pi.versionName + "(" + pi.versionCode + ")"): "Unknown");
    }

    static String getOSInfo(){
        return "Android";
    }

}
