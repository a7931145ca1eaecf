/*
 * Runs the client side of a TLS WebSocket link to a positioning server: it connects, vets the
 * server, authenticates with a challenge-response handshake, then frames and sends location,
 * telemetry, REST and time requests and routes replies to listeners. Once the socket opens,
 * onConnected checks the TLS session and server certificate, then sendHelloAuth starts the
 * handshake. handleMessageBlob verifies the server's RS proof and answers with sendAuthReply; a
 * later auth message reports success through the listener's onConnected. Every outgoing message
 * uses one binary layout built by specialAssemble, and handleMessageBlob parses every binary
 * reply. Handle counters, the REST handle-to-type map and the handshake values (counter, QC, QS,
 * RS, RC) are instance fields shared between the send and receive paths.
 */
package com.dranotia.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.google.common.base.Charsets;
import com.google.common.hash.Hashing;
import com.dranotia.android.logging.MistLog;
import com.neovisionaries.ws.client.ThreadType;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketCloseCode;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;
import com.neovisionaries.ws.client.WebSocketOpcode;
import com.neovisionaries.ws.client.WebSocketState;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import org.apache.commons.codec.binary.Hex;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the nv-websocket-client listener for its own socket, so all socket callbacks arrive
 * here. Its results go out through MistNVWebSocketListener, and REST replies go through
 * MistNVRestAPIManagerListener.
 */
public class MistNVWebSocketClient extends WebSocketAdapter {
    public static final String TAG = "MistNVWebSocketClient";

    /**
     * Passed to WebSocketFactory.createSocket as the connection timeout, in milliseconds.
     */
    static final int TIME_OUT = 900;

    protected static final String REST_ASSET_RFDIAGS_START = "rfdiags_asset_start";
    protected static final String REST_ASSET_RFDIAGS_STOP = "rfdiags_asset_stop";
    protected static final String REST_BEACONS = "beacons";
    protected static final String REST_MAPS = "maps";
    protected static final String REST_RFDIAGS_START = "rfdiags_start";
    protected static final String REST_RFDIAGS_STOP = "rfdiags_stop";
    protected static final String REST_SELF = "self";
    protected static final String REST_SITES = "sites";
    protected static final String REST_SITES_SEARCH = "sites_search";
    protected static final String REST_UPDATE_SELF = "update_self";
    protected static final String REST_VBEACONS = "vbeacons";
    protected static final String REST_WIFI_RFDIAGS_START = "rfdiags_wifi_start";
    protected static final String REST_WIFI_RFDIAGS_STOP = "rfdiags_wifi_stop";
    protected static final String REST_ZONES = "zones";
    /**
     * Static, so every client instance shares one packet-logging switch, even though it is changed
     * through instance methods.
     */
    private static volatile boolean enabledPacketLogging = false;

    private WebSocketFactory socketFactory;
    private URI serverUri;
    private WebSocket websocket;
    /**
     * Set only by evaluateTrust. Once it is true it stays true, so later connections of this
     * instance skip the certificate issuer check.
     */
    private boolean trust;
    private Certificate serverCertificate;
    /**
     * Sent in the hello message and also built into the sVersion2 strings that both sides hash. A
     * change here must match what the server expects, or the RS check fails.
     */
    private int helloVersion = 2;
    private int helloSuite = 1;
    private String model = "sdk";
    private String firmware = "1.0";
    /**
     * Built in the constructor as venueId + "." + the device UUID without dashes. It is sent in
     * the hello and hashed into sVersion2.
     */
    private String id = "";
    /**
     * The OCRA counter. It is set to the current time in milliseconds at construction and again
     * before each hello, and the same value is used for the RS and RC calculations.
     */
    private long counter;
    /**
     * Read from the server's final auth message. It is stored here and not used in the code shown.
     */
    private long nextCounter;
    /**
     * Wall-clock milliseconds taken when the server's RS matched. It is sent as nextdatetime_ns in
     * the auth reply.
     */
    private long nextDateTime;
    /**
     * Handshake values: QC is the client challenge, QS the server challenge, RS the server's
     * response and RC the client's response.
     */
    private String QC;
    private String QS;
    private String RC;
    private String RS;
    /**
     * Reset each time a hello or an auth reply is built. handleMessageBlob reads it when an auth
     * message arrives.
     */
    private Date startingDate;
    /**
     * Integer code for the negotiated TLS cipher, from MistSSLCipherSuite. It is hashed into
     * sVersion2, so both sides must agree on it.
     */
    private int cipherSuite = 0;
    private String host;
    /**
     * Shared by all three sendRequestData overloads, so every location request draws from one
     * 1..127 handle sequence.
     */
    protected int handleCounter = 0;
    private int telemetryHandleCounter = 0;
    private int appModifiedHandleCounter = 0;
    /**
     * Starts at 0 and grows by one for each new REST type. Values stay the same for the life of
     * the instance.
     */
    private int RESTHandleCounter;
    private String venueId;
    private String venuePassword;
    /**
     * Maps each REST handle to its request type, so a reply's handle byte can be turned back into
     * the type given to onRestResponse.
     */
    private HashMap<Integer, String> RESTHandlerToTypeMapping;
    private MistTrustManager trustManager;
    private WifiManager wifiManagerForWifiServiceInformation;
    private Context context;
    /**
     * Package-visible handshake and connection state. onPongFrame acts only when it equals
     * WEBSOCKET_PING, and it is set to CONNECTION_CLOSED on disconnect.
     */
    NVMessageType messageType;
    private WebSocketFrame fragmentData;
    /**
     * Holds the "authed" value from the server's final auth message. It stays false if that field
     * could not be read.
     */
    private boolean authStatus;
    private MistNVWebSocketListener mistNVWebSocketListener;
    private MistNVRestAPIManagerListener mistNVRestApiQueryListener;
    private MistCommonManager mistCommonManager;

    /**
     * Only stores the configuration; no network activity happens until connect. context and
     * venueId must be non-null, because they are used right away to get the WiFi service and build
     * the id.
     */
    public MistNVWebSocketClient(URI serverUri, MistNVWebSocketListener webSocketListener,
								 Context context, String venueId, String venuePassword, MistCommonManager mistCommonManager) {
        this.serverUri = serverUri;
        this.mistNVWebSocketListener = webSocketListener;
        this.counter = new Date().getTime();
        this.host = serverUri.getHost();
        this.context = context;
        this.venueId = venueId;
        this.venuePassword = venuePassword;
        this.wifiManagerForWifiServiceInformation = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        this.trust = false;
        this.RESTHandlerToTypeMapping = new HashMap<Integer, String>();
        this.fragmentData = null;
        this.mistCommonManager = mistCommonManager;
        wifiManagerForWifiServiceInformation.getConnectionInfo();
        if (MSTCentralManager.DEBUG)
            MistLog.d(MSTCentralManager.tag, isAndroidEmulator()?"Emulator":"Real Device");
        // For example, venueId "v1" and UUID "ab-cd" give the id "v1.abcd".
        this.id = this.venueId.concat(".").concat(MistIDGenerator.getMistUUID(context).replace("-",""));
        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "venueId:" + this.venueId);
            MistLog.d(MSTCentralManager.tag, "host:" + host);
            MistLog.d(MSTCentralManager.tag, "id:" + this.id);
        }
    }

    /**
     * Call setSocketFactory first, because createWebSocket reads socketFactory. The library's
     * connect is synchronous and throws WebSocketException when the connection fails.
     */
    public void connect() throws WebSocketException {
        this.createWebSocket();
        websocket.connect();
    }

    private Socket getSocket() {
        return websocket.getSocket();
    }

    /**
     * Returns false before the first connect, while no socket exists.
     */
    public boolean isOpen() {
        return websocket == null ? false : websocket.isOpen();
    }

    /**
     * Sends a close frame with the library's default code. The disconnected callback arrives later
     * through onDisconnected.
     */
    public void close() {
        if (websocket != null) {
            websocket.sendClose();
        }
    }

    public void setTrustManager(MistTrustManager trustManager) {
        this.trustManager = trustManager;
    }

    public void setRestApiQueryListener(MistNVRestAPIManagerListener l) {
        this.mistNVRestApiQueryListener = l;
    }

    protected void setEnabledPacketLogging(boolean enabled) {
        enabledPacketLogging = enabled;
    }

    protected boolean getEnabledPacketLogging() {
        return enabledPacketLogging;
    }

    public void setSocketFactory(WebSocketFactory factory) {
        socketFactory = factory;
    }

    private void createWebSocket() {
        // A closed socket cannot connect again, so a new one replaces it.
        if(websocket == null || websocket.getState() == WebSocketState.CLOSED) {
            try {
                websocket = socketFactory.createSocket(serverUri.toString(), TIME_OUT);
                // Offers the mist-ep-v0 subprotocol in the opening handshake.
                websocket.addProtocol("mist-ep-v0");
                // Registering this object routes every socket callback to the overrides below.
                websocket.addListener(this);
            } catch (IOException e) {
                // If creation fails, websocket keeps its previous value, which is null on the
                // first call.
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs a chain of gates. Each failure is reported through the listener's onError and stops the
     * connection from going further. The gates are: the socket must be TLS, a trust manager must
     * be set, the cipher must be known, the issuer must match and the server DN must pass. Only
     * after all of them does the auth handshake start.
     */
    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onConnected()");
        if (!(this.getSocket() instanceof SSLSocket)) {
            mistNVWebSocketListener.onError(new Exception("Cannot establish SSL connection. Socket is not SSL. "));
            return;
        }
        if (trustManager == null) {
            mistNVWebSocketListener.onError(new Exception("Cannot establish SSL connection. Trust Manager is not defined. "));
            return;
        }
        SSLSocket sslSocket = (SSLSocket) this.getSocket();
        String cipher = sslSocket.getSession().getCipherSuite();
        try {
            // A cipher name that MistSSLCipherSuite cannot map throws. That is reported here as an
            // invalid certificate.
            cipherSuite = MistSSLCipherSuite.getCipher(cipher);
        } catch (Exception e) {
            mistNVWebSocketListener.onError(new Exception("Cannot establish SSL connection. Invalid certificate. " + e));
            return;
        }
        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "cipher = " + cipher);
            MistLog.d(MSTCentralManager.tag, "cipher int = " + cipher);
        }
        // Stored before evaluateTrust, which reads it. getSVersion2 later hex-encodes it into both
        // handshake hashes.
        serverCertificate = trustManager.getServerCertificate();
        if (!trust) {
            try {
                evaluateTrust();
            } catch (Exception e) {
                mistNVWebSocketListener.onError(new Exception("Cannot establish SSL connection. Cannot evaluate trust. " + e));
                return;
            }
        }
        if (!trust) {
            mistNVWebSocketListener.onError(new Exception("Cannot establish SSL connection. Trust is invalid. "));
            return;
        }
        String dnInfo = trustManager.getServerDNInformation();
        // Lowercasing makes the vendor substring check below ignore case.
        dnInfo = dnInfo.toLowerCase();
        if (MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "trust evaluation = " + trust);
            MistLog.d(MSTCentralManager.tag, "Server DN Info = " + dnInfo);
            MistLog.d(MSTCentralManager.tag, "Host name = " + host);
        }

        // Both the vendor text in the DN and the MSTEnv host check must pass; each alone is not
        // enough.
        if (dnInfo.contains("example vendor")) {
            if (MSTEnv.isValidHost(dnInfo, host)) {
                Log.d(TAG, "Proxy: OnOpen - socket address: " + sslSocket.getRemoteSocketAddress().toString());
                if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Trusted Server");
                mistNVWebSocketListener.onConnectionStatus(this, "Connection Opened");
                // Starts the auth handshake. The server's reply is handled in handleMessageBlob.
                sendHelloAuth();
            } else {
                mistNVWebSocketListener.onError(new Exception("Cannot establish SSL connection. Invalid server ND info. " + dnInfo));
            }
        } else {
            mistNVWebSocketListener.onError(new Exception("Cannot establish SSL connection. Invalid server ND info. " + dnInfo));
        }
    }

    @Override
    public void onPongFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onPongFrame()");
        // Pongs are ignored unless a ping was the last recorded step, so unrequested pongs do
        // nothing.
        if(messageType == NVMessageType.WEBSOCKET_PING) {
            if(frame.getOpcode() == WebSocketOpcode.PONG && frame.getPayload().length > 0) {
                mistNVWebSocketListener.onConnectionStatus(this, "Ping Websocket Successful");
                try {
                        mistNVWebSocketListener.onConnectionStatus(
                                this, "Pong Response: " + new String(frame.getPayload(), "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // A non-empty pong restarts the hello handshake. startingDate is reset here,
                // although helloMessage resets it again.
                messageType = NVMessageType.EP_TERM_PING;
                startingDate = new Date();
                sendHelloAuth();
            } else {
                mistNVWebSocketListener.onConnectionStatus(this, "Ping Websocket Unsuccessful");
                // An empty payload, or a frame that is not a pong, counts as a failed ping and is
                // reported as a disconnect with code 999.
                messageType = NVMessageType.CONNECTION_ERROR;
                mistNVWebSocketListener.onDisconnected(this, 999, "Ping Websocket Unsuccessful");
            }
        }
    }

    @Override
    public void onTextMessage(WebSocket websocket, byte[] messageBytes) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onTextMessage(byte)");
        // Byte-form text messages go through the same binary parser as binary frames. String-form
        // ones bypass it and go straight to onMessage.
        ByteBuffer payload = ByteBuffer.wrap(messageBytes);
        if(MSTCentralManager.DEBUG)MistLog.d(MSTCentralManager.tag, "WebsocketMessage: Blob1: " + payload);
        handleMessageBlob(payload);
    }

    @Override
    public void onTextMessage(WebSocket websocket, String message) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onTextMessage(string): ");
        if(MSTCentralManager.DEBUG)MistLog.d(MSTCentralManager.tag, "WebsocketMessage: onTextMessage: ");
        mistNVWebSocketListener.onMessage(this, message);
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                               WebSocketFrame clientCloseFrame, boolean closedByServer) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onDisconnected()");
        // A connection lost without close frames is reported as closed abnormally.
        if (clientCloseFrame == null) {
            clientCloseFrame = WebSocketFrame.createCloseFrame(WebSocketCloseCode.ABNORMAL, "Connection lost");
        }
        if(MSTCentralManager.DEBUG)
            MistLog.d(MSTCentralManager.tag, "Disconnected code: " + clientCloseFrame.getCloseCode() +
                " reason: " + clientCloseFrame.getCloseReason() + " remote: " + (closedByServer?"yes":"no"));
        // The listener is told before messageType becomes CONNECTION_CLOSED, so code running
        // inside the callback still sees the earlier state.
        mistNVWebSocketListener.onDisconnected(this, clientCloseFrame.getCloseCode(), clientCloseFrame.getCloseReason());
        messageType = NVMessageType.CONNECTION_CLOSED;
    }

    @Override
    public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
        Log.d(TAG, "WebSocket Adapter - on Error(): " + cause.getMessage());
        // Socket errors go to the listener as they are, with no change to the connection state.
        mistNVWebSocketListener.onError(cause);
        if(MSTCentralManager.DEBUG)MistLog.d(MSTCentralManager.tag, "onError: " + cause.getMessage());
    }

    @Override
    public void onConnectError(WebSocket websocket, WebSocketException exception) throws Exception {
        // Only logs. connect() itself throws the failure to its caller.
        Log.d(TAG, "WebSocket Adapter - onConnectError() getLocalizedMessage: " + exception.getLocalizedMessage());
    }

    @Override
    public void onSendingHandshake(WebSocket websocket, String requestLine, List<String[]> headers) throws Exception {

    }

    @Override
    public void onBinaryMessage(WebSocket websocket, byte[] binary) throws Exception {
        // Every binary message, including auth replies, goes into the common dispatcher.
        ByteBuffer payload = ByteBuffer.wrap(binary);
        if(MSTCentralManager.DEBUG)MistLog.d(MSTCentralManager.tag, "WebsocketMessage: Blob1: " + payload);
        handleMessageBlob(payload);
    }

    @Override
    public void onFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

    }

    @Override
    public void onFrameSent(WebSocket websocket, WebSocketFrame frame) throws Exception {

    }

    @Override
    public void onFrameUnsent(WebSocket websocket, WebSocketFrame frame) throws Exception {
        // Like the error handlers that follow, this one only logs. None of them changes state or
        // tells the listener.
        Log.d(TAG, "WebSocket Adapter - onFrameUnsent() toString: " + frame.toString());
    }

    @Override
    public void onFrameError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onFrameError() toString: " + frame.toString());
    }

    @Override
    public void onMessageError(WebSocket websocket, WebSocketException cause, List<WebSocketFrame> frames) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onFrameError() count: " + frames.size());
    }

    @Override
    public void onMessageDecompressionError(WebSocket websocket, WebSocketException cause, byte[] compressed) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onMessageDecompressionError() cause: " + cause.getLocalizedMessage());
    }

    @Override
    public void onTextMessageError(WebSocket websocket, WebSocketException cause, byte[] data) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onTextMessageError() cause: " + cause.getLocalizedMessage());
    }

    @Override
    public void onSendError(WebSocket websocket, WebSocketException cause, WebSocketFrame frame) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onSendError() cause: " + cause.getLocalizedMessage());
    }

    @Override
    public void onUnexpectedError(WebSocket websocket, WebSocketException cause) throws Exception {
        Log.d(TAG, "WebSocket Adapter - onUnexpectedError() cause: " + cause.getLocalizedMessage());
    }

    @Override
    public void handleCallbackError(WebSocket websocket, Throwable cause) throws Exception {
        Log.d(TAG, "WebSocket Adapter - handleCallbackError() cause: " + cause.getLocalizedMessage());
    }

    @Override
    public void onSendingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

    }

    @Override
    public void onBinaryFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

    }

    @Override
    public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

    }

    @Override
    public void onContinuationFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

    }

    @Override
    public void onPingFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

    }

    @Override
    public void onTextFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {

    }

    @Override
    public void onThreadCreated(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {

    }

    @Override
    public void onThreadStarted(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {

    }

    @Override
    public void onThreadStopping(WebSocket websocket, ThreadType threadType, Thread thread) throws Exception {

    }

    @Override
    public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {

    }

    protected void sendRequestData(String strObj, long creationTimestamp, long messageTimestamp, String messageName) {
        // Handles run from 1 to 127 and then wrap. For example, with handleCounter at 127 the
        // increment gives 128, the counter resets to 1 and the request goes out as handle 1.
        int currentHandleCounter = ++handleCounter;
        if (currentHandleCounter < 1 || currentHandleCounter > 127)
            handleCounter = 1;
        currentHandleCounter = handleCounter;
        // The frame body is bytes 1 and 2, then the key length, then "ep-req", then the handle
        // byte, then the payload.
        WebSocketFrame assembledPayload = specialAssemble("ep-req", (char) 1, (char) 2, currentHandleCounter, strObj);
        this.mistNVWebSocketListener.onConnectionStatus(
                this, "Sending Location Request#" + currentHandleCounter);
        if (mistCommonManager != null) {
            // The request is recorded as unanswered before the frame is sent, so a fast reply can
            // find it. The record uses the current time as its sent time and false as its resend
            // flag.
            mistCommonManager.setUnansweredRequest(
                    currentHandleCounter, System.currentTimeMillis(), creationTimestamp, messageTimestamp, false, messageName);
        }
        this.websocket.sendFrame(assembledPayload);
        if (getEnabledPacketLogging()) {
            // Appends a tab-separated line to the packet timestamp file, but only while the shared
            // logging switch is on.
            String logLine = Utils.getDateString() + "\t" + messageName + "\t\t" + creationTimestamp;
            Utils.saveLogInFile(Utils.PACKET_TIMESTAMP_FILENAME, logLine, Utils.TIMESTAMP_HEADER);
        }
    }

    /**
     * Same as the String overload, except the payload bytes are copied into the frame unchanged.
     */
    protected void sendRequestData(byte[] byteObj, long creationTimestamp, long messageTimestamp, String messageName) {
        int currentHandleCounter = ++handleCounter;
        if (currentHandleCounter < 1 || currentHandleCounter > 127)
            handleCounter = 1;
        currentHandleCounter = handleCounter;
        WebSocketFrame assembledPayload = specialAssemble("ep-req", (char) 1, (char) 2, currentHandleCounter, byteObj);
        this.mistNVWebSocketListener.onConnectionStatus(
                this, "Sending Location Request#" + currentHandleCounter);
        if (mistCommonManager != null) {
            mistCommonManager.setUnansweredRequest(
                    currentHandleCounter, System.currentTimeMillis(), creationTimestamp, messageTimestamp, false, messageName);
        }
        this.websocket.sendFrame(assembledPayload);
        if (getEnabledPacketLogging()) {
            String logLine = Utils.getDateString() + "\t" + messageName + "\t\t" + creationTimestamp;
            Utils.saveLogInFile(Utils.PACKET_TIMESTAMP_FILENAME, logLine, Utils.TIMESTAMP_HEADER);
        }
    }

    /**
     * Both new sends and resends come through here. Each send, including a resend, takes a fresh
     * handle.
     */
    protected void sendRequestData(byte[] byteObj, long creationTimestamp, long messageTimestamp, boolean resendEligibility, long sentTimestamp, String messageName) {
        int currentHandleCounter = ++handleCounter;
        if (currentHandleCounter < 1 || currentHandleCounter > 127)
            handleCounter = 1;
        currentHandleCounter = handleCounter;
        WebSocketFrame assembledPayload = specialAssemble("ep-req", (char) 1, (char) 2, currentHandleCounter, byteObj);
        if(resendEligibility)
            this.mistNVWebSocketListener.onConnectionStatus(
                    this, "Resending Location Request#" + currentHandleCounter);
        else
            this.mistNVWebSocketListener.onConnectionStatus(
                this, "Sending Location Request#" + currentHandleCounter);
        if (mistCommonManager != null) {
            // A resend keeps the caller's original sentTimestamp and sets the resend flag. A first
            // send records the current time instead.
            if(!resendEligibility)
                mistCommonManager.setUnansweredRequest(
                        currentHandleCounter, System.currentTimeMillis(), creationTimestamp, messageTimestamp, false, messageName);
            else
                mistCommonManager.setUnansweredRequest(
                        currentHandleCounter, sentTimestamp, creationTimestamp, messageTimestamp, true, messageName);
        }
        this.websocket.sendFrame(assembledPayload);
        if (getEnabledPacketLogging()) {
            String logLine = Utils.getDateString() + "\t" + messageName + "\t\t" + creationTimestamp;
            Utils.saveLogInFile(Utils.PACKET_TIMESTAMP_FILENAME, logLine, Utils.TIMESTAMP_HEADER);
        }
    }

    protected void sendAppModifiedData(String payload) {
        // Uses its own 1..127 counter, separate from location and telemetry handles, although the
        // frame key is "ep-telemetry" as with telemetry.
        int currentHandleCounter = ++appModifiedHandleCounter;
        if (currentHandleCounter < 1 || currentHandleCounter > 127)
            appModifiedHandleCounter = 1;
        currentHandleCounter = appModifiedHandleCounter;
        WebSocketFrame assembledPayload = specialAssemble("ep-telemetry", (char)1, (char)2, currentHandleCounter, payload);
        this.mistNVWebSocketListener.onConnectionStatus(
                this, "Sending App Modified Information#" + currentHandleCounter);
        this.websocket.sendFrame(assembledPayload);
    }

    protected void sendAppModifiedData(byte[] payload) {
        // Byte-payload version of the app-modified send, with the same counter and the same
        // ep-telemetry key.
        int currentHandleCounter = ++appModifiedHandleCounter;
        if (currentHandleCounter < 1 || currentHandleCounter > 127)
            appModifiedHandleCounter = 1;
        currentHandleCounter = appModifiedHandleCounter;
        WebSocketFrame assembledPayload = specialAssemble("ep-telemetry", (char)1, (char)2, currentHandleCounter, payload);
        this.mistNVWebSocketListener.onConnectionStatus(
                this, "Sending App Modified Information#" + currentHandleCounter);
        this.websocket.sendFrame(assembledPayload);
    }

    protected void sendTelemetryData(String telemetryDataRequest) {
        int currentHandleCounter = ++telemetryHandleCounter;
        // range must be between 1 and 127
        if (currentHandleCounter < 1 || currentHandleCounter > 127)
            telemetryHandleCounter = 1;
        // For example, a counter of 127 goes to 128, resets to 1, and handle 1 is sent.
        currentHandleCounter = telemetryHandleCounter;
        WebSocketFrame assembledPayload = specialAssemble("ep-telemetry", (char)1, (char)2, currentHandleCounter, telemetryDataRequest);
        this.mistNVWebSocketListener.onConnectionStatus(
                this, "Sending Telemetry Information#" + currentHandleCounter);
        this.websocket.sendFrame(assembledPayload);
    }

    protected void sendRestQuery(String restQueryJSON, String type) {
        // The handle map is dumped to the log only for map queries and only when debug is on.
        if (type.equalsIgnoreCase(REST_MAPS) && MSTCentralManager.DEBUG) {
            MistLog.d(MSTCentralManager.tag, "ep-rest map counter = " + RESTHandleCounter);
            Iterator<Integer> it = RESTHandlerToTypeMapping.keySet().iterator();
            while (it.hasNext()) {
                int key = it.next();
                MistLog.d(MSTCentralManager.tag, "ep-rest map = " + key + " " + RESTHandlerToTypeMapping.get(key));
            }
        }
        int currentHandleCounter = 0;
        // A type already seen reuses its handle; a new type takes RESTHandleCounter, which is then
        // advanced. For example: maps gets 0, sites gets 1, and maps again uses 0.
        if (RESTHandlerToTypeMapping.containsValue(type)) {
            Set<Map.Entry<Integer, String>> set = RESTHandlerToTypeMapping.entrySet();
            for (Map.Entry<Integer, String> me : set)
                if (me.getValue().equals(type)) {
                    currentHandleCounter = me.getKey();
                }
        } else {
            currentHandleCounter = RESTHandleCounter;
            RESTHandlerToTypeMapping.put(RESTHandleCounter++, type);
        }
        // The handle goes out as a base-36 digit character, so 10 is sent as the byte for 'a'.
        // getHandle parses it back, which only works while the handle stays a single digit from 0
        // to 35.
        WebSocketFrame assembledPayload = specialAssemble("ep-rest", (char)1, (char)2, Character.forDigit(currentHandleCounter, Character.MAX_RADIX), restQueryJSON);
        if(MSTCentralManager.DEBUG)MistLog.d(MSTCentralManager.tag, "Sending rest = " + new String(assembledPayload.getPayload(), Charset.forName("UTF-8")));
        this.mistNVWebSocketListener.onConnectionStatus(this, "Sending Rest Query");
        this.websocket.sendFrame(assembledPayload);
    }

    /**
     * Uses the same handle rule as sendRestQuery, but takes a JSONObject and serialises it itself.
     */
    protected void sendFullRestQuery(JSONObject query, String type) {
        int currentHandleCounter = 0;
        if (RESTHandlerToTypeMapping.containsValue(type)) {
            Set<Map.Entry<Integer, String>> set = RESTHandlerToTypeMapping.entrySet();
            for (Map.Entry<Integer, String> me : set)
                if (me.getValue().equals(type)) {
                    currentHandleCounter = me.getKey();
                }
        } else {
            currentHandleCounter = RESTHandleCounter;
            RESTHandlerToTypeMapping.put(RESTHandleCounter++, type);
        }
        char handle = Character.forDigit(currentHandleCounter, Character.MAX_RADIX);
        String requestString = query.toString();
        // Removes every backslash. This undoes org.json's escaping of "/" as "\/", but it also
        // removes any other backslash escape inside string values.
        requestString = requestString.replace("\\", "");
        if(MSTCentralManager.DEBUG)MistLog.d(MSTCentralManager.tag, "requestString: " + requestString);
        WebSocketFrame assembledPayload = specialAssemble("ep-rest", (char)1, (char)2, handle, requestString);
        if(MSTCentralManager.DEBUG)MistLog.d(MSTCentralManager.tag, "Sending rest = " + new String(assembledPayload.getPayload(), Charset.forName("UTF-8")));
        this.mistNVWebSocketListener.onConnectionStatus(this, "Sending Rest Query");
        this.websocket.sendFrame(assembledPayload);
    }

    protected void sendGetTime() {
        // Time requests always use handle 1 and a fixed text body. The reply is routed through
        // isTime to onReceivedTime.
        WebSocketFrame assembledPayload = specialAssemble("get-time", (char)1, (char)2, 1, "Get Current Time");
        assembledPayload.getPayload();
        this.websocket.sendFrame(assembledPayload);
    }

    protected void disconnect() {
        if(this.websocket != null) {
            // Sends close code 1000; nothing is sent when no socket has been created yet.
            this.websocket.sendClose(WebSocketCloseCode.NORMAL);
        }
    }

    /**
     * Checks the server certificate's issuer against a stored certificate chosen by host, and sets
     * trust to the result. Throws when the host has no entry or when the certificates are missing.
     */
    private void evaluateTrust() throws Exception {

        X509Certificate serverCert = (X509Certificate) serverCertificate;

        KeyStore keyStore = trustManager.getKeyStore();
        X509Certificate storeCert;
        // Each known host picks a keystore alias. Any other host throws, and onConnected reports
        // that as a failure to evaluate trust.
        switch (host) {
            case "ws-p.example":
            case "ws-m.example":
            case "ws-g.example":
                storeCert = (X509Certificate) keyStore.getCertificate("production");
                break;
            case "ws-e.example":
                storeCert = (X509Certificate) keyStore.getCertificate("eu");
                break;
            case "ws-k.example":
                storeCert = (X509Certificate) keyStore.getCertificate("kalam");
                break;
            case "ws-g2.example":
            case "ws-d.example":
            case "ws-s.example":
                storeCert = (X509Certificate) keyStore.getCertificate("staging");
                break;
            default:
                throw new Exception("Environment certificate not supported");
        }

        String certIssuer = serverCert.getIssuerDN().getName();
        String mgrIssuer = storeCert.getIssuerDN().getName();
        // Issuer attributes are split only on commas, so any spaces after a comma stay part of
        // each attribute.
        String[] attributes = mgrIssuer.split(",");

        // Trust holds only if every stored issuer attribute appears as a substring of the server's
        // issuer. For example, a stored "CN=A,O=B" needs both "CN=A" and "O=B" in the server's
        // issuer.
        trust = true;
        for (String attribute : attributes) {
            if (!certIssuer.contains(attribute)) {
                trust = false;
                break;
            }
        }
    }

    /**
     * Decodes one received message and dispatches it on its kind. The first matching test wins, so
     * the two auth cases are checked before location, notification, REST and time messages, and
     * anything else goes to onMessage as JSON.
     */
    private void handleMessageBlob(ByteBuffer payload) {
        try {
            if(MSTCentralManager.DEBUG) {
                String subject = WebSocketCommon.isPong(payload)?"Pong":
                        (WebSocketCommon.isAuth(payload)?"Auth":
                                (WebSocketCommon.isLocationReq(payload)?"Location Req":
                                        (WebSocketCommon.isRestCall(payload)?"Rest":"Not determined")));
                MistLog.d(MSTCentralManager.tag, "Message Subject: " + subject);
                MistLog.d(MSTCentralManager.tag, "WebsocketMessage: Received: " + getInformation(payload));
            }
            // A hello response carries RS, QS and datetime_ns. The client checks the server's RS
            // and, if it matches, answers with RC.
            if (WebSocketCommon.isAuth(payload) && WebSocketCommon.isHelloResponse(payload)) {
                JSONObject JsonMessageObject = WebSocketCommon.getMessageJSON(payload);
                long terminatorTime = new Date().getTime();
                // startingDate is set by helloMessage before any hello is sent, so it is non-null
                // here on the normal path.
                long clientTime = startingDate.getTime();
                long datetimeNs;
                try {
                    RS = JsonMessageObject.getString("RS");
                    QS = JsonMessageObject.getString("QS");
                    datetimeNs = JsonMessageObject.getLong("datetime_ns");
                } catch (JSONException e) {
                    if(MSTCentralManager.ERROR)MistLog.e(MSTCentralManager.tag, "JSONException in handleMessage in RS/QS extraction " + e.getMessage());
                    // A missing field leaves datetimeNs at 0. That fails the check below and is
                    // reported as code 977.
                    datetimeNs = 0;
                }
                if (RS != null && QS != null && datetimeNs > 0 && RS.length() > 0 && QS.length() > 0) {
                    // A password of 64 or more characters is used as it is, on the view that it is
                    // already a hash. A shorter one is replaced by its SHA-256 hex. For example, a
                    // 10-character password is hashed, while a 64-character hex string is not.
                    String hash = (venuePassword.length() / 2 >= 32) ? venuePassword : getSHA256Hash(venuePassword);
                    String sVersion2 = getSVersion2(helloVersion, id, model, firmware, helloSuite, serverCertificate, cipherSuite, "SERVER");
                    String authenticateRS = "";
                    try {
                        // The expected RS combines QC then QS with the SERVER sVersion2 hash. It
                        // is cut to the length of the RS received before comparison.
                        authenticateRS = OCRA.generateOCRA("", hash, counter, QC, QS, "", getSHA256Hash(sVersion2), datetimeNs);
                        authenticateRS = authenticateRS.substring(0, RS.length());
                    } catch (Exception e) {
                        if(MSTCentralManager.ERROR)MistLog.e(MSTCentralManager.tag, "Exception in handleMessage in RS calculation " + e.getMessage());
                    }
                    // The comparison ignores case. If RS calculation threw, authenticateRS stays
                    // empty and the check fails.
                    if (RS.equalsIgnoreCase(authenticateRS)) {
                        nextDateTime = new Date().getTime();
                        sVersion2 = getSVersion2(helloVersion, id, model, firmware, helloSuite, serverCertificate, cipherSuite, "CLIENT");
                        try {
                            // RC swaps the challenge order to QS then QC and uses the CLIENT
                            // sVersion2, so it differs from RS for the same inputs. Spaces are
                            // removed before sending.
                            RC = OCRA.generateOCRA("", hash, counter, QS, QC, "", getSHA256Hash(sVersion2), datetimeNs);
                            RC = RC.replace(" ", "");
                        } catch (Exception e) {
                            if(MSTCentralManager.ERROR)MistLog.e(MSTCentralManager.tag, "Exception in handleMessage in RC calculations " + e.getMessage());
                        }
                        mistNVWebSocketListener.onConnectionStatus(this, "Keyhash values matched");
                        sendAuthReply();
                    } else {
                        mistNVWebSocketListener.onDisconnected(this, 999, "Auth Failed on Client Side");
                    }
                } else {
                    mistNVWebSocketListener.onDisconnected(this, 977, "Server Failed to Respond");
                }
            } else if (WebSocketCommon.isAuth(payload) && !WebSocketCommon.isHelloResponse(payload)) {
                boolean mistAuthStatus = false;
                JSONObject JsonMessageObject = WebSocketCommon.getMessageJSON(payload);
                long terminatorTime = new Date().getTime();
                long clientTime = startingDate.getTime();
                try {
                    mistAuthStatus = JsonMessageObject.getBoolean("authed");
                    nextCounter = JsonMessageObject.getLong("nextcounter");
                } catch (JSONException e) {
                    if(MSTCentralManager.ERROR)MistLog.e(MSTCentralManager.tag, "JSONException in handleMessage isAuth " + e.getMessage());
                }
                // A JSON error leaves mistAuthStatus false, which is reported as a server-side
                // auth failure.
                authStatus = mistAuthStatus;
                if (mistAuthStatus) {
                    mistNVWebSocketListener.onConnectionStatus(this, "Connected Successfully");
                    mistNVWebSocketListener.onConnected(this);
                } else {
                    mistNVWebSocketListener.onDisconnected(this, 999, "Auth Failed on Server Side");
                }
            } else if (WebSocketCommon.isLocationReq(payload)) {
                // The response handle is read from WebSocketCommon, not parsed from the payload
                // here.
                int responseHandle = WebSocketCommon.getResponseHandle();
                JSONObject message = WebSocketCommon.getMessageJSON(payload);
                mistNVWebSocketListener.onLocationResponse(this, message.toString(), responseHandle);
            } else if (WebSocketCommon.isNotificationMessage(payload)) {
                JSONObject message = WebSocketCommon.getMessageJSON(payload);
                mistNVWebSocketListener.onNotificationMessage(this, message.toString());
            } else if (WebSocketCommon.isRestCall(payload)) {
                // The handle byte is mapped back to the request type. An unknown handle gives a
                // null type.
                int handle = getHandle(payload);
                String type = RESTHandlerToTypeMapping.get(handle);
                String message = WebSocketCommon.getMessage(payload);
                mistNVRestApiQueryListener.onRestResponse(this, message, type);
            } else if (WebSocketCommon.isTime(payload)) {
                String message = WebSocketCommon.getMessage(payload);
                mistNVWebSocketListener.onReceivedTime(this, message);
            } else {
                JSONObject message = WebSocketCommon.getMessageJSON(payload);
                mistNVWebSocketListener.onMessage(this, message.toString());
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private String getInformation(ByteBuffer data) {
        // Decodes the whole backing array. That is exactly the message, because callers wrap the
        // received array.
        byte [] input = data.array();
        return new String(input, Charset.forName("UTF-8"));
    }

    /**
     * Returns 64 lowercase hex characters, as Guava's HashCode.toString gives.
     */
    public String getSHA256Hash(String input) {
        return Hashing.sha256().hashString(input, Charsets.UTF_8).toString();
    }

    /**
     * Both the client and the server must build this exact string. For example: "START, Version 2,
     * ID v1.abcd, Model sdk, Firmware 1.0, Suite 1, Cert <hex>, CipherSuite 3, Entity SERVER,
     * END". Any change to the format breaks the RS and RC checks.
     */
    public String getSVersion2(int version, String id, String model, String firmware, int devicePlatform, Certificate serverCertificate, int cipherSuite, String entity) {
        byte[] certificate = null;
        try {
            certificate = serverCertificate.getEncoded();
        } catch (CertificateEncodingException e) {
            if(MSTCentralManager.ERROR)MistLog.e(MSTCentralManager.tag, "CertificateEncodingException in getSVersion2: " + e.getMessage());
        }
        String hex = new String(Hex.encodeHex(certificate));
        return "START, Version " + version +
                ", ID " + id +
                ", Model " + model +
                ", Firmware " + firmware +
                ", Suite " + devicePlatform +
                ", Cert " + hex +
                ", CipherSuite " + cipherSuite +
                ", Entity " + entity +
                ", END";
    }

    private JSONObject AuthReply(int version, long datetimeNs, boolean authed, String RC) {
        JSONObject authInfo = new JSONObject();
        try {
            // Resets the handshake timestamp when the reply is built.
            startingDate = new Date();
            authInfo.put("version", version);
            authInfo.put("nextdatetime_ns", datetimeNs);
            authInfo.put("authed", authed);
            authInfo.put("RC", RC);
        } catch (JSONException e) {
            if(MSTCentralManager.ERROR)MistLog.e(MSTCentralManager.tag, "JSONException in AuthReply: " + e.getMessage());
        }
        return authInfo;
    }

    /**
     * Reads the one character after "ep-rest" in the decoded message and parses it in base 36. For
     * example, "ep-rest" followed by 'a' gives 10.
     */
    private Integer getHandle(ByteBuffer data) {
        int handlerStartIndex, handlerEndIndex = 0;
        byte [] input = data.array();
        String rawMessage = null;
        try {
            rawMessage = new String(input, "UTF8");
        } catch (UnsupportedEncodingException e) {
            if(MSTCentralManager.ERROR)MistLog.e(MSTCentralManager.tag, "UnsupportedEncodingException in getHandle: " + e.getMessage());
            rawMessage = "";
        }
        handlerStartIndex = rawMessage.indexOf("ep-rest");
        // The end index includes exactly one character past the key, so only one-digit handles can
        // be read.
        handlerEndIndex = handlerStartIndex + "ep-rest".length() + 1;
        String handler = rawMessage.substring(handlerStartIndex, handlerEndIndex);
        handler = handler.replaceAll("ep-rest", "");
        if(MSTCentralManager.DEBUG)MistLog.d(MSTCentralManager.tag, "ep-rest Handle Received: " + handler);
        return Integer.parseInt(handler, Character.MAX_RADIX);
    }

    /**
     * Builds the wire frame: two marker bytes, a key-length byte, the key in UTF-8, one handle
     * byte, then the message in UTF-8. It is sent as a single final binary frame.
     */
    private WebSocketFrame specialAssemble(String messageKey, char seq1, char seq2, int handler, String message) {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        blob.write(seq1);
        blob.write(seq2);
        // Counts characters, which equals the UTF-8 byte count only for ASCII keys such as
        // "ep-req".
        blob.write(messageKey.length());
        try {
            blob.write(messageKey.getBytes("UTF8"));
            // write(int) keeps only the low 8 bits, so handles must fit in one byte.
            blob.write(handler);
            blob.write(message.getBytes("UTF8"));
        } catch (UnsupportedEncodingException e) {
            if(MSTCentralManager.ERROR)MistLog.e(MSTCentralManager.tag, "UnsupportedEncodingException in specialAssemble: " + e.getMessage());
        } catch (IOException e) {
            if(MSTCentralManager.ERROR)MistLog.e(MSTCentralManager.tag, "IOException in specialAssemble: " + e.getMessage());
        }
        byte [] packet = blob.toByteArray();
        WebSocketFrame frame = WebSocketFrame.createBinaryFrame(packet);
        frame.setFin(true);
        return frame;
    }

    /**
     * Same header as the String version. The raw message bytes are appended after the handle byte.
     */
    private WebSocketFrame specialAssemble(String messageKey, char seq1, char seq2, int handler, byte [] message) {
        ByteArrayOutputStream blob = new ByteArrayOutputStream();
        blob.write(seq1);
        blob.write(seq2);
        blob.write(messageKey.length());
        try {
            blob.write(messageKey.getBytes("UTF8"));
            blob.write(handler);
        } catch (UnsupportedEncodingException e) {
            if(MSTCentralManager.ERROR)MistLog.e(MSTCentralManager.tag, "UnsupportedEncodingException in specialAssemble: " + e.getMessage());
        } catch (IOException e) {
            if(MSTCentralManager.ERROR)MistLog.e(MSTCentralManager.tag, "IOException in specialAssemble: " + e.getMessage());
        }
        byte [] header = blob.toByteArray();
        // The array is sized as header plus payload, so there is no padding between them.
        byte [] assembledData = new byte[header.length + message.length];
        for(int i = 0; i < header.length; i++) {
            assembledData[i] = header[i];
        }
        int runningIndex = header.length;
        for(int i = 0; i < message.length; runningIndex++,i++) {
            assembledData[runningIndex] = message[i];
        }
        WebSocketFrame frame = WebSocketFrame.createBinaryFrame(assembledData);
        frame.setFin(true);
        return frame;
    }

    /**
     * The order matters: the counter and QC must be fresh before the hello, because the RS check
     * reuses these same values.
     */
    private void sendHelloAuth() {
        updateCounter();
        QC = getChallenge();
        // Auth messages always use handle 0 with the ep-auth key.
        WebSocketFrame frame = specialAssemble("ep-auth", (char)1, (char)2, 0, helloMessage(helloVersion, helloSuite,model, firmware, id, counter, QC).toString());
        this.mistNVWebSocketListener.onConnectionStatus(this, "Sending Hello Auth Message");
        this.websocket.sendFrame(frame);
    }

    private void sendAuthReply() {
        // Sends authed=true with RC and nextDateTime. It is only called after RS has matched.
        WebSocketFrame frame = specialAssemble("ep-auth", (char)1, (char)2, 0, AuthReply(helloVersion, nextDateTime, true, RC).toString());
        this.mistNVWebSocketListener.onConnectionStatus(this, "Sending Auth Reply Message");
        this.websocket.sendFrame(frame);
    }

    private void updateCounter() {
        counter = new Date().getTime();
    }

    /**
     * Returns 43 characters from the 62-character alphabet, then "=", for 44 in all. A new
     * SecureRandom is made on each call.
     */
    private String getChallenge() {
        int randomStringLength = 43;
        String chars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXZY0123456789";
        SecureRandom random = new SecureRandom();
        String challenge = "";
        for (int i = 0; i < randomStringLength; i++) {
            int randomInt = random.nextInt(chars.length());
            challenge += chars.charAt(randomInt);
        }
        challenge += "=";
        return challenge;
    }

    /**
     * Also sets startingDate. Any JSONException leaves the fields not yet added out of the object,
     * which is still returned.
     */
    private JSONObject helloMessage(int version, int suite, String model, String firmware, String id, long counter, String QC) {
        JSONObject helloMessageInfo = new JSONObject();
        try {
            startingDate = new Date();
            helloMessageInfo.put("version", version);
            helloMessageInfo.put("suite", suite);
            helloMessageInfo.put("model", model);
            helloMessageInfo.put("firmware", firmware);
            helloMessageInfo.put("id", id);
            helloMessageInfo.put("counter", counter);
            helloMessageInfo.put("QC", QC);
        } catch (JSONException e) {
            if(MSTCentralManager.ERROR)MistLog.e(MSTCentralManager.tag, "JSONException in helloMessage: " + e.getMessage());
        }
        return helloMessageInfo;
    }

    /**
     * Judges by Build.PRODUCT only. For example, "sdk_gphone_x86" matches through "sdk_", while a
     * null product gives false.
     */
    public static boolean isAndroidEmulator() {
        String model = Build.MODEL;
        if(MSTCentralManager.DEBUG)MistLog.d(MSTCentralManager.tag, "model=" + model);
        String product = Build.PRODUCT;
        if(MSTCentralManager.DEBUG)MistLog.d(MSTCentralManager.tag, "product=" + product);
        boolean isEmulator = false;
        if (product != null) {
            isEmulator = product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_");
        }
        if(MSTCentralManager.DEBUG)MistLog.d(MSTCentralManager.tag, "isEmulator=" + isEmulator);
        return isEmulator;
    }
}
