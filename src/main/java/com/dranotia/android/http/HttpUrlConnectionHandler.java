/*
 * Sends each request on its own new connection. It sets both timeouts, the method and any
 * Authorization header, and writes a body when there is one. It then reads the whole reply into
 * memory before disconnecting.
 */
package com.dranotia.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * {@link HttpHandler} over the platform's HttpURLConnection. A null proxy leaves the choice to the
 * system's proxy settings. Error statuses are returned with their body, not thrown.
 */
public final class HttpUrlConnectionHandler implements HttpHandler {

    /**
     * Used once for connecting and again for each blocking read, so one call can take longer than
     * 15 s in total.
     */
    private static final int TIMEOUT_MS = 15000;

    @Override
    public Response execute(Request request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) (request.proxy == null
                ? request.url.openConnection() : request.url.openConnection(request.proxy));
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(request.method);
            if (request.authorization != null) {
                connection.setRequestProperty("Authorization", request.authorization);
            }
            if (request.body != null) {
                connection.setDoOutput(true);
                // Fixed-length mode sends the body's length up front and streams the bytes instead
                // of buffering them in the connection.
                connection.setFixedLengthStreamingMode(request.body.length);
                OutputStream outputStream = connection.getOutputStream();
                try {
                    outputStream.write(request.body);
                } finally {
                    outputStream.close();
                }
            }
            int statusCode = connection.getResponseCode();
            // getErrorStream can return null when the server sent no error body, and readAll turns
            // that into an empty array.
            InputStream inputStream = statusCode >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new Response(statusCode, readAll(inputStream));
        } finally {
            // This runs after readAll has drained and closed the stream, so the Response already
            // holds the whole body.
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A null stream gives an empty array, which keeps Response.body non-null.
        if (inputStream == null) {
            return bytes.toByteArray();
        }
        try {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            inputStream.close();
        }
        return bytes.toByteArray();
    }
}
