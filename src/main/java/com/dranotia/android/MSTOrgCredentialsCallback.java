package com.dranotia.android;

/**
 * Result of enrolling a device with a token: the venue credentials, or an error.
 */
public interface MSTOrgCredentialsCallback {

    void onReceivedSecret(String venueName, String user, String password, String error, String environment);
}
