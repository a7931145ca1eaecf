package com.dranotia.android;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.dranotia.android.http.HttpUrlConnectionHandler;
import com.dranotia.android.http.Request;
import com.dranotia.android.http.Response;
import com.dranotia.android.logging.MistLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Enrolls the device with a venue token. The token's first letter names the environment, whose
 * enrollment service answers with the venue's name, org id (the user) and secret (the password).
 */
public class MSTOrgCredentialsManager {

    private static final String TAG = "MSTOrgCredentialsManager";

    private static final int ENROLL_PORT = 8080;
    private static final String ENROLL_PATH = "/api/v1/mobile/enroll";

    /**
     * Enrollment host per environment letter, one beside each WebSocket host of initWebSocket.
     * Unlike there, the letter must match exactly; null for any other letter.
     */
    private static String getEnrollmentHost(char environment) {
        switch (environment) {
            case 'P':
                return "enroll-p.example";
            case 'S':
                return "enroll-s.example";
            case 'G':
                return "enroll-g.example";
            case 'g':
                return "enroll-g2.example";
            case 'D':
                return "enroll-d.example";
            case 'K':
                return "enroll-k.example";
            case 'E':
                return "enroll-e.example";
            case 'M':
                return "enroll-m.example";
            default:
                return null;
        }
    }

    /**
     * Asks the token's enrollment service on a background thread, then calls the callback once on
     * the context's main thread: with venue name, user, password and environment on success, or
     * with only an error text.
     */
    public static void enrollDeviceWithToken(Context context, final String token, final MSTOrgCredentialsCallback callback) {
        final Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                enroll(token, mainHandler, callback);
            }
        }, TAG).start();
    }

    private static void enroll(String token, Handler mainHandler, MSTOrgCredentialsCallback callback) {
        String host = TextUtils.isEmpty(token) ? null : getEnrollmentHost(token.charAt(0));
        if (host == null) {
            deliver(mainHandler, callback, null, null, null, "Unknown environment for token " + token, null);
            return;
        }
        try {
            byte[] body = new JSONObject().put("token", token).toString().getBytes(StandardCharsets.UTF_8);
            Response response = new HttpUrlConnectionHandler().execute(new Request(new URL("http", host, ENROLL_PORT, ENROLL_PATH), "POST", body));
            JSONObject reply = new JSONObject(new String(response.body, StandardCharsets.UTF_8));
            if (response.statusCode == 200) {
                deliver(mainHandler, callback, reply.getString("name"), reply.getString("orgId"),
                        reply.getString("secret"), null, reply.getString("environment"));
            } else {
                deliver(mainHandler, callback, null, null, null,
                        reply.optString("error", "Enrollment failed: HTTP " + response.statusCode), null);
            }
        } catch (IOException e) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(TAG, "Enrollment service at " + host + " did not answer: " + e);
            }
            deliver(mainHandler, callback, null, null, null, "Enrollment service did not answer", null);
        } catch (JSONException e) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(TAG, "Unreadable answer from enrollment service at " + host + ": " + e);
            }
            deliver(mainHandler, callback, null, null, null, "Unreadable answer from enrollment service", null);
        }
    }

    private static void deliver(Handler mainHandler, final MSTOrgCredentialsCallback callback, final String venueName,
                                final String user, final String password, final String error, final String environment) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onReceivedSecret(venueName, user, password, error, environment);
            }
        });
    }
}
