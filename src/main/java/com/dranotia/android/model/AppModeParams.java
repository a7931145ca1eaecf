package com.dranotia.android.model;

import com.dranotia.android.AppMode;
import com.dranotia.android.BatteryUsage;

/**
 * What the app asks of MSTCentralManager.setAppMode: foreground or background, the scan-power
 * policy, and whether to keep working in the background, sending and resting for the given
 * number of minutes in turn.
 */
public class AppModeParams {

    private final AppMode appMode;
    private final BatteryUsage batteryUsage;
    private final boolean shouldWorkInBackground;
    private final double sendDuration;
    private final double restDuration;

    public AppModeParams(AppMode appMode, BatteryUsage batteryUsage, boolean shouldWorkInBackground,
                         double sendDuration, double restDuration) {
        this.appMode = appMode;
        this.batteryUsage = batteryUsage;
        this.shouldWorkInBackground = shouldWorkInBackground;
        this.sendDuration = sendDuration;
        this.restDuration = restDuration;
    }

    public AppMode getAppMode() {
        return appMode;
    }

    public BatteryUsage getBatteryUsage() {
        return batteryUsage;
    }

    public boolean isShouldWorkInBackground() {
        return shouldWorkInBackground;
    }

    /**
     * Minutes of sending in each background cycle.
     */
    public double getSendDuration() {
        return sendDuration;
    }

    /**
     * Minutes of rest in each background cycle.
     */
    public double getRestDuration() {
        return restDuration;
    }
}
