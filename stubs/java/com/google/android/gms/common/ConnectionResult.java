/*
 * Stand-in for Google Play services' ConnectionResult (Play services cannot be had here): the
 * outcome a GoogleApiClient stand-in reports when it cannot connect.
 */
package com.google.android.gms.common;

public final class ConnectionResult {

    /** No LocationManager on this device. */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + "}";
    }
}
