/*
 * Registers one listener for every sensor type in the list that the device has, and
 * onSensorChanged routes each event by its type to the matching listener callback. The latest
 * accelerometer and magnetic-field vectors are cached so a heading can be worked out whenever a
 * new magnetic reading arrives. Linear-acceleration samples are buffered under the object's lock,
 * and getSensorInformation swaps that buffer out. stop clears the cached vectors, and destroy also
 * drops the listener and the SensorManager, so late events are ignored and a later start does
 * nothing.
 */
package com.dranotia.android;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.dranotia.android.logging.MistLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers Android's motion and environment sensors and passes their readings to a
 * MistSensorManagerListener: heading (from accelerometer and magnetic field) with the magnetic
 * accuracy, gyroscope, raw acceleration, magnetic field, gravity, game rotation vector,
 * uncalibrated gyroscope, and altitude with pressure. Timestamps handed on are wall-clock
 * milliseconds. Linear-acceleration samples are kept until getSensorInformation takes them.
 */
class MistSensorManager implements SensorEventListener {

    private static final String TAG = "MistSensorManager";

    /** Used when no rate is given: SENSOR_DELAY_UI, the app's default. */
    private static final int DEFAULT_RATE = SensorManager.SENSOR_DELAY_UI;

    /**
     * Each available type is registered at the same rate. A type missing on the device is skipped,
     * so its callback never fires.
     */
    private static final int[] SENSOR_TYPES = {
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_MAGNETIC_FIELD,
            Sensor.TYPE_GYROSCOPE,
            Sensor.TYPE_GRAVITY,
            Sensor.TYPE_GAME_ROTATION_VECTOR,
            Sensor.TYPE_GYROSCOPE_UNCALIBRATED,
            Sensor.TYPE_LINEAR_ACCELERATION,
            Sensor.TYPE_PRESSURE
    };

    private MistSensorManagerListener listener;
    private SensorManager sensorManager;
    private int rate;
    private boolean isSensorCollectionOn;

    private float[] lastAcceleration;
    private float[] lastMagneticField;
    /**
     * Stays SENSOR_STATUS_UNRELIABLE until the platform reports an accuracy, either through
     * onAccuracyChanged or on a magnetic event.
     */
    private int magneticAccuracy = SensorManager.SENSOR_STATUS_UNRELIABLE;

    /**
     * Appended by putLinearAcceleration and swapped out by getSensorInformation. Both are
     * synchronized, so no sample falls between the read and the swap.
     */
    private JSONArray linearAcceleration = new JSONArray();

    MistSensorManager(MSTCentralManager mstCentralManager, Context context, String sdkName,
                      MistSensorManagerListener listener, int rate) {
        this.listener = listener;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        setScanDuration(rate);
    }

    MistSensorManager(MSTCentralManager mstCentralManager, Context context, String sdkName,
                      MistSensorManagerListener listener) {
        this(mstCentralManager, context, sdkName, listener, DEFAULT_RATE);
    }

    /**
     * Sets the sampling rate by its SENSOR_DELAY_* index (0 fastest, 1 game, 2 UI, 3 normal); an
     * index outside 0-3 keeps the default. Takes effect at the next start or restart.
     */
    void setScanDuration(int rate) {
        // For example, 5 is out of range and falls back to DEFAULT_RATE, while 0 is kept as
        // SENSOR_DELAY_FASTEST.
        this.rate = (rate >= SensorManager.SENSOR_DELAY_FASTEST && rate <= SensorManager.SENSOR_DELAY_NORMAL)
                ? rate : DEFAULT_RATE;
    }

    synchronized void start() {
        // The flag stops a second start from registering the same sensors again. After destroy,
        // the null manager makes start a no-op.
        if (sensorManager == null || isSensorCollectionOn) {
            return;
        }
        for (int type : SENSOR_TYPES) {
            Sensor sensor = sensorManager.getDefaultSensor(type);
            if (sensor != null) {
                sensorManager.registerListener(this, sensor, rate);
            } else if (MSTCentralManager.DEBUG) {
                MistLog.d(TAG, "No sensor of type " + type);
            }
        }
        // Set even when no sensor could be registered.
        isSensorCollectionOn = true;
    }

    synchronized void stop() {
        if (sensorManager != null) {
            // Unregisters every sensor held by this listener in one call.
            sensorManager.unregisterListener(this);
        }
        isSensorCollectionOn = false;
        // Clearing the cached vectors means a heading after a restart is never built from readings
        // taken before the stop.
        lastAcceleration = null;
        lastMagneticField = null;
    }

    synchronized void restart() {
        stop();
        start();
    }

    synchronized void destroy() {
        stop();
        listener = null;
        sensorManager = null;
        // Samples nobody collected are discarded.
        linearAcceleration = new JSONArray();
    }

    boolean isSensorCollectionOn() {
        return isSensorCollectionOn;
    }

    /** Returns the linear-acceleration samples collected since the last call and starts anew. */
    synchronized JSONArray getSensorInformation() {
        // The caller gets the old buffer, and new samples go into a fresh one.
        JSONArray samples = linearAcceleration;
        linearAcceleration = new JSONArray();
        return samples;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        if (sensor != null && sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticAccuracy = accuracy;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // The field is read once, so a whole event is delivered to one listener even if destroy
        // clears the field meanwhile.
        MistSensorManagerListener listener = this.listener;
        if (listener == null || event == null || event.sensor == null) {
            return;
        }
        // Event timestamps count from boot in nanoseconds; ToUtcNanos turns them into wall clock.
        double timestampMs = (event.timestamp + MSTCentralManager.ToUtcNanos) / 1000000.0;
        // Copied so that the arrays cached and handed on are not shared with the event object.
        float[] values = event.values.clone();
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                lastAcceleration = values;
                listener.didUpdateRawAcceleration(values, timestampMs);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                lastMagneticField = values;
                magneticAccuracy = event.accuracy;
                listener.didUpdateMagneticField(values, timestampMs);
                // The heading is recomputed only on magnetic events. A new accelerometer reading
                // is used at the next magnetic reading.
                updateHeading(listener);
                break;
            case Sensor.TYPE_GYROSCOPE:
                listener.didUpdateGyroscope(values, timestampMs);
                break;
            case Sensor.TYPE_GRAVITY:
                listener.didUpdateGravity(values, timestampMs);
                break;
            case Sensor.TYPE_GAME_ROTATION_VECTOR:
                listener.didUpdateGameRotationVector(values, timestampMs);
                break;
            case Sensor.TYPE_GYROSCOPE_UNCALIBRATED:
                listener.didUpdateUncalibratedGyroscope(values, timestampMs);
                break;
            case Sensor.TYPE_LINEAR_ACCELERATION:
                putLinearAcceleration(values, timestampMs);
                break;
            case Sensor.TYPE_PRESSURE:
                float pressure = values[0];
                // Altitude in metres against a standard sea-level pressure. A reading of exactly
                // PRESSURE_STANDARD_ATMOSPHERE gives 0.
                float altitude = SensorManager.getAltitude(SensorManager.PRESSURE_STANDARD_ATMOSPHERE, pressure);
                listener.didUpdateAltitude(altitude, pressure);
                break;
            default:
                break;
        }
    }

    /**
     * Magnetic heading in degrees (0-360, clockwise from magnetic north) from the last
     * acceleration and magnetic field; nothing until both have been read.
     */
    private void updateHeading(MistSensorManagerListener listener) {
        float[] acceleration = lastAcceleration;
        float[] magneticField = lastMagneticField;
        if (acceleration == null || magneticField == null) {
            return;
        }
        float[] rotation = new float[9];
        // getRotationMatrix returns false when the gravity vector is too small, for example in
        // free fall. No heading is sent then.
        if (!SensorManager.getRotationMatrix(rotation, null, acceleration, magneticField)) {
            return;
        }
        float[] orientation = new float[3];
        SensorManager.getOrientation(rotation, orientation);
        // The azimuth is in radians in the range -π to π. For example, -π/2 gives -90, then (-90 +
        // 360) % 360 = 270.
        double heading = (Math.toDegrees(orientation[0]) + 360.0) % 360.0;
        listener.didUpdateHeading(heading, magneticAccuracy, magneticField);
    }

    private synchronized void putLinearAcceleration(float[] values, double timestampMs) {
        // A sample with fewer than three axes is dropped rather than stored in part.
        if (values.length < 3) {
            return;
        }
        JSONObject sample = new JSONObject();
        try {
            sample.put("X", values[0]);
            sample.put("Y", values[1]);
            sample.put("Z", values[2]);
            sample.put("Time", timestampMs / 1000.0); // seconds, as the other sensor arrays
            linearAcceleration.put(sample);
        } catch (JSONException e) {
            if (MSTCentralManager.ERROR)
                MistLog.e(TAG, "JSONException in linear acceleration " + e.getMessage());
        }
    }
}
