package com.dranotia.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The Mist UUID identifies this installation: made on first use and kept in the "mist"
 * preferences, so it stays the same until the app's data is cleared.
 */
public class MistIDGenerator {

    private static final String MIST_UUID_KEY = "mist_uuid";

    public static synchronized String getMistUUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("mist", Context.MODE_PRIVATE);
        String mistUUID = prefs.getString(MIST_UUID_KEY, null);
        if (mistUUID == null) {
            mistUUID = UUID.randomUUID().toString();
            prefs.edit().putString(MIST_UUID_KEY, mistUUID).apply();
        }
        return mistUUID;
    }
}
