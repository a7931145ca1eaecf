package com.dranotia.android;

/**
 * Kind of the last message sent, or the last connection event, on a MistNVWebSocketClient.
 */
public enum NVMessageType {
    EP_TERM_DATA,
    EP_APP_MODIFIED_LOCATION,
    EP_TERM_TELEMETRY,
    EP_TERM_REST,
    EP_TERM_TIME,
    WEBSOCKET_PING,
    EP_TERM_PING,
    CONNECTION_ERROR,
    CONNECTION_CLOSED
}
