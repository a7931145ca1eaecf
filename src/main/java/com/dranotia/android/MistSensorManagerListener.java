package com.dranotia.android;

/**
 * Receives sensor readings from MistSensorManager. Timestamps are in milliseconds.
 */
public interface MistSensorManagerListener {

    /**
     * @param accuracy one of the SensorManager.SENSOR_STATUS_* values
     */
    void didUpdateHeading(double magneticHeading, int accuracy, float[] valueXYZ);

    void didUpdateGyroscope(float[] values, double timestamp);

    void didUpdateRawAcceleration(float[] values, double timestamp);

    void didUpdateMagneticField(float[] values, double timestamp);

    void didUpdateGravity(float[] values, double timestamp);

    void didUpdateGameRotationVector(float[] values, double timestamp);

    void didUpdateUncalibratedGyroscope(float[] values, double timestamp);

    void didUpdateAltitude(float altitude, float pressure);
}
