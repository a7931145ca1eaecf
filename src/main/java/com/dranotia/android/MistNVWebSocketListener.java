package com.dranotia.android;

/**
 * Receives connection events and decoded messages from a MistNVWebSocketClient.
 */
public interface MistNVWebSocketListener {

    void onConnected(MistNVWebSocketClient client);

    void onDisconnected(MistNVWebSocketClient client, int code, String reason);

    void onError(Exception ex);

    void onMessage(MistNVWebSocketClient client, String message);

    /**
     * A reply to an "ep-req" location request; handle is the request handle it answers.
     */
    void onLocationResponse(MistNVWebSocketClient client, String message, int handle);

    void onNotificationMessage(MistNVWebSocketClient client, String message);

    void onConnectionStatus(MistNVWebSocketClient client, String status);

    void onReceivedTime(MistNVWebSocketClient client, String time);
}
