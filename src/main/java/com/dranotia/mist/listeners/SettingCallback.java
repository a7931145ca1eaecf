package com.dranotia.mist.listeners;

/**
 * Settings changes that the settings screen hands to its host.
 */
public interface SettingCallback {
    void onEmailSendClick();

    void onEnableTestPathToggle();

    void onEnableWifiTestPathToggle();

    void onEnableAssetsTestPathToggle();

    void onEnablePacketLogging(boolean isEnabled);

    void onEnableDeviceLocationToggle();

    void onShowRawLEDotToggle();

    void onShowRawDRDotToggle();

    void onShowSnappedLEDotToggle();

    void onShowSnappedDRDotToggle();
}
