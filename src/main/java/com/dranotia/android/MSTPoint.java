package com.dranotia.android;

/**
 * A position on the current map in metres, with the heading in degrees and the speed when known.
 */
public class MSTPoint {

    public double x;
    public double y;
    public MSTPointType type;
    public double heading;
    public double speed;
    public boolean hasMotion;

    public MSTPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public MSTPoint(double x, double y, MSTPointType type, double heading, double speed) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.heading = heading;
        this.speed = speed;
    }

    public void setHasMotion(boolean hasMotion) {
        this.hasMotion = hasMotion;
    }
}
