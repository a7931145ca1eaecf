package com.dranotia.android;

/**
 * Receives the REST responses that arrive over the web socket, with the type tag the request was
 * sent under.
 */
public interface MistNVRestAPIManagerListener {

    void onRestResponse(MistNVWebSocketClient client, String message, String type);
}
