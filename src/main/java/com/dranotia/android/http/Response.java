package com.dranotia.android.http;

/**
 * What {@link HttpHandler#execute} returns: the status code and the body, which is empty, never
 * null, when the server sent none. The body array is not copied.
 */
public final class Response {

    public final int statusCode;
    public final byte[] body;

    public Response(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }
}
