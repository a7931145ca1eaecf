/*
 * Wraps one private SharedPreferences file opened in the constructor. Each getter falls back to a
 * default when the key is absent (false, an empty string or -1), and each setter writes a single
 * key through apply.
 */
package com.dranotia.mist.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.dranotia.mist.constants.PreferenceConstants;

/**
 * Reads and writes the app's own settings file, PreferenceConstants.PREFERENCE_NAME_MAIN.
 */
public class PreferenceHelper {

    private static final String KEY_SELECTED_SENSOR_RATE_INDEX = "selected_sensor_rate_index";

    private final SharedPreferences sharedPreferences;

    public PreferenceHelper(Context context) {
        sharedPreferences = context.getSharedPreferences(PreferenceConstants.PREFERENCE_NAME_MAIN, Context.MODE_PRIVATE);
    }

    public boolean getBooleanValue(String key) {
        // A flag that was never saved reads as off.
        return getBooleanValue(key, false);
    }

    public boolean getBooleanValue(String key, boolean defaultValue) {
        // getBoolean throws ClassCastException when the key holds a value of another type, so each
        // key must keep one type.
        return sharedPreferences.getBoolean(key, defaultValue);
    }

    public String getStringValue(String key) {
        // A missing key gives an empty string rather than null, though the two-argument form still
        // returns a null default when one is passed.
        return getStringValue(key, "");
    }

    public String getStringValue(String key, String defaultValue) {
        return sharedPreferences.getString(key, defaultValue);
    }

    /**
     * Returns -1 when the key was never saved.
     */
    public int getIntValue(String key) {
        return sharedPreferences.getInt(key, -1);
    }

    /**
     * Returns -1 when no sensor rate was saved yet.
     */
    public int getSensorSelectedIndex() {
        return getIntValue(KEY_SELECTED_SENSOR_RATE_INDEX);
    }

    public void saveBooleanValue(String key, boolean value) {
        // apply updates the in-memory values at once, so the next read sees them, and writes to
        // disk later without reporting failure.
        sharedPreferences.edit().putBoolean(key, value).apply();
    }

    public void saveIntValue(String key, int value) {
        sharedPreferences.edit().putInt(key, value).apply();
    }

    public void saveStringValue(String key, String value) {
        sharedPreferences.edit().putString(key, value).apply();
    }
}
