/*
 * Opens a TLS WebSocket to a host URI and forwards data, telemetry, REST and time requests over
 * it. connectToMist builds a client, loads a BKS keystore of CA certificates chosen by the host
 * string, combines the resulting trust managers with a custom one, and connects through a factory
 * that can use an HTTPS proxy on Wi-Fi and limits cipher suites. Every send method dereferences
 * socketClient, so connectToMist must have run first. Each send first sets
 * socketClient.messageType to its category and then calls the matching client method. The
 * packet-logging flag is static, so all instances share it.
 */
package com.dranotia.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.dranotia.android.logging.MistLog;
import com.neovisionaries.ws.client.ProxySettings;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONObject;

/**
 * This class is used to pick the CA cert specific to the host and add it using trust manager.
 * CA cert is crucial for secure communication.
 * This class is also responsible for setting host name and managing listeners for publishing
 * various event to notify user and trigerring APIs based on event type.
 */

public class MistNVWebSocketManager {

    /**
     * Keystore format passed to KeyStore.getInstance; the raw CA resources loaded in
     * setupTrustManagers must be stored in this format or load fails.
     */
    final String STORETYPE = "BKS";
    /**
     * Password used to open the CA keystore; it must match the one each raw certificate resource
     * was built with.
     */
    final String STOREPASSWORD = "<KEYSTORE_PASSWORD>";
    /**
     * Takes the client class's simple name, so log lines from this manager share the client's tag.
     */
    public static final String TAG = MistNVWebSocketClient.class.getSimpleName();
    private Context context;
    private String venueId;
    private String venuePassword;
    private MistNVRestAPIManagerListener mistNVRestApiQueryListener;
    private MistNVWebSocketListener mistNVWebSocketListener;
    private MistNVWebSocketClient socketClient;
    private String hostUri;
    private MistCommonManager mistCommonManager;
    /**
     * Static, so one setting is shared by every instance; volatile so a change made on one thread
     * is seen by others.
     */
    private static volatile boolean enabledPacketLogging = false;

    /**
     * Only stores its arguments; nothing connects until connectToMist. The listener is called
     * unchecked in connectToMist before connecting, so it must be non-null.
     */
    public MistNVWebSocketManager(Context con, MistNVWebSocketListener listener, String id, String password, String host, MistCommonManager mistCommonManager) {
        this.context = con;
        this.venueId = id;
        this.venuePassword = password;
        this.mistNVWebSocketListener = listener;
        this.mistCommonManager = mistCommonManager;
        this.hostUri = host;
    }

    /**
     * The listener is handed to each client when connectToMist creates it, so it must be set
     * before connecting to reach that client.
     */
    public void setRestApiQueryListener(MistNVRestAPIManagerListener apiQueryListener) {
        this.mistNVRestApiQueryListener = apiQueryListener;
    }

    /**
     * This method sets up the CA cert by setting Trust Manager property and opens
     * the secure web socket connection.
     * Connection attempts and exceptions are notified back through the listener.
     */
    public synchronized void connectToMist() {

        // An open previous client is closed before being replaced, so this manager never keeps two
        // open sockets; a client that is not open is simply dropped.
        if (socketClient != null && socketClient.isOpen()) {
            socketClient.close();
        }
        try {
            // A malformed host string throws URISyntaxException here, before the field is
            // reassigned, and the catch below reports it.
            socketClient = new MistNVWebSocketClient(new URI(hostUri), mistNVWebSocketListener, context, venueId, venuePassword, mistCommonManager);
            // Must follow client creation, because setupTrustManagers calls
            // socketClient.setTrustManager on the new instance.
            TrustManager[] trustManagers = setupTrustManagers();
            socketClient.setRestApiQueryListener(mistNVRestApiQueryListener);
            WebSocketFactory factory = getWebSocketFactory(trustManagers);
            socketClient.setSocketFactory(factory);
            // Status is reported before the connect attempt, so listeners see this message even
            // when connecting then fails.
            mistNVWebSocketListener.onConnectionStatus(socketClient, "Attempt to connect...");
            Log.d(TAG, "Proxy: WebSocket connecting ... : " + socketClient.toString());
            // Handshake or connection failures surface as WebSocketException and go to the second
            // catch.
            socketClient.connect();
        } catch (KeyStoreException | NoSuchAlgorithmException | CertificateException | URISyntaxException | IOException | KeyManagementException e) {

            // The client passed here depends on where the failure happened: a URISyntaxException
            // leaves the previous client in the field (possibly null or just closed), while later
            // failures pass the new one.
            if (mistNVWebSocketListener != null) {
                Log.d(TAG, "Proxy: WebSocket Unable to connect: " + e.getLocalizedMessage());
                mistNVWebSocketListener.onConnectionStatus(socketClient, "Unable to connect: " + e.getLocalizedMessage());
            }

        } catch (WebSocketException e) {
            if (mistNVWebSocketListener != null) {
                Log.d(TAG, "Proxy: WebSocket Unable to connect: " + e.getLocalizedMessage());
                mistNVWebSocketListener.onConnectionStatus(socketClient, "Unable to connect: " + e.getLocalizedMessage());
            }
        }

    }

    /**
     * In this method based on the host name, it will setup the CA certificate;
     * unknown hosts use the production certificate.
     *
     * @return
     * @throws KeyStoreException
     * @throws NoSuchAlgorithmException
     * @throws CertificateException
     * @throws IOException
     */
    private TrustManager[] setupTrustManagers() throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException {
        // One keystore per connect, filled from the certificate resource picked for the current
        // host.
        KeyStore cas = KeyStore.getInstance(STORETYPE);

        char[] password = STOREPASSWORD.toCharArray();
        InputStream caInput = getCAForHostURL(hostUri);
        cas.load(caInput, password);

        // Initialized from that keystore, so the default trust managers accept only chains rooted
        // in the host's bundled CA.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(cas);
        // The custom trust manager gets the same keystore and is also given to the client, so both
        // checks rely on one set of certificates.
        MistTrustManager mistTrustManager = new MistTrustManager();

        mistTrustManager.setTrustStore(cas);
        socketClient.setTrustManager(mistTrustManager);

        TrustManager[] defaultTrustManagers = tmf.getTrustManagers();
        // One slot longer than the default set, so the custom manager can take the last index.
        TrustManager[] allTrustManagers = new TrustManager[defaultTrustManagers.length + 1];
        for (int i = 1; i < defaultTrustManagers.length; i++) {
            allTrustManagers[i] = defaultTrustManagers[i];
        }
        /* last slot is our own custom TrustManager */
        allTrustManagers[defaultTrustManagers.length] = mistTrustManager;
        return allTrustManagers;
    }

    /**
     * Matches the exact host string, so a trailing slash or missing port falls to the default
     * production certificate. A null host makes the switch throw NullPointerException. Resources
     * are looked up by name; a missing name gives identifier 0 and openRawResource throws
     * Resources.NotFoundException, which connectToMist does not catch.
     */
    protected InputStream getCAForHostURL(String hostUri) {
        InputStream input;
        switch (hostUri) {
            case "wss://ws-e.example:443/ws": {
                input = context.getResources().openRawResource(context.getResources().getIdentifier("client_eu_ca_cert", "raw", context.getPackageName()));
                break;
            }
            case "wss://ws-d.example:443/ws": {
                input = context.getResources().openRawResource(context.getResources().getIdentifier("client_staging_ca_cert", "raw", context.getPackageName()));
                break;
            }
            case "wss://ws-m.example/ws": {
                input = context.getResources().openRawResource(context.getResources().getIdentifier("client_ac2_ca_cert", "raw", context.getPackageName()));
                break;
            }
            case "wss://ws-p.example:443/ws": {
                input = context.getResources().openRawResource(context.getResources().getIdentifier("client_production_ca_cert", "raw", context.getPackageName()));
                break;
            }
            case "wss://ws-k.example:443/ws": {
                input = context.getResources().openRawResource(context.getResources().getIdentifier("client_kalam_ca_cert", "raw", context.getPackageName()));
                break;
            }
            case "wss://ws-g2.example/ws": {
                input = context.getResources().openRawResource(context.getResources().getIdentifier("client_googlestaging_ca_cert", "raw", context.getPackageName()));
                break;
            }
            case "wss://ws-g.example/ws": {
                input = context.getResources().openRawResource(context.getResources().getIdentifier("client_googleproduction_ca_cert", "raw", context.getPackageName()));
                break;
            }
            // Shares the staging certificate with the other staging host above.
            case "wss://ws-s.example:443/ws": {
                input = context.getResources().openRawResource(context.getResources().getIdentifier("client_staging_ca_cert", "raw", context.getPackageName()));
                break;
            }
            // Any unlisted host, including a misspelled one, trusts the production certificate.
            default: {
                input = context.getResources().openRawResource(context.getResources().getIdentifier("client_production_ca_cert", "raw", context.getPackageName()));
                break;
            }

        }
        return input;
    }

    /**
     * This method builds the web socket factory, applying the https proxy on wifi
     * and the custom SSL socket factory.
     *
     * @param trustManagers
     * @return
     * @throws NoSuchAlgorithmException
     * @throws KeyManagementException
     */
    private WebSocketFactory getWebSocketFactory(TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {
        WebSocketFactory factory = new WebSocketFactory();
        // Standard JVM HTTPS proxy properties, read fresh on every connect.
        String proxyHostName = System.getProperty("https.proxyHost");
        String proxyPortString = System.getProperty("https.proxyPort");
        // A missing port becomes -1, which fails the check below; "8080" becomes 8080. A
        // non-numeric value throws NumberFormatException, which is unchecked and not caught by
        // connectToMist.
        int proxyPort = Integer.parseInt(proxyPortString == null ? "-1" : proxyPortString);

        // The proxy needs both a host and a port and is used only on Wi-Fi; on mobile data or with
        // no network, the socket connects directly.
        if (proxyHostName != null && proxyPort > -1 && getConnectionType(context) == ConnectivityManager.TYPE_WIFI) {
            ProxySettings proxySettings = factory.getProxySettings();
            proxySettings.setHost(proxyHostName);
            proxySettings.setPort(proxyPort);
            Log.d(TAG, "MarvisSDK: Proxy: setProxy( " + proxyHostName + " : " + proxyPort + " )");
        } else {
            Log.d(TAG, "MarvisSDK: Proxy: set no proxy");
        }

        // The restricted SSL factory is applied whether or not a proxy was set.
        SSLSocketFactory sslSocketFactory = getSocketFactory(trustManagers);
        factory.setSSLSocketFactory(sslSocketFactory);
        return factory;
    }


    /**
     * Returns TYPE_MOBILE or TYPE_WIFI only for a connected network of that type. Every other case
     * gives -1: no connectivity service, no active network, a disconnected one, or another type
     * such as Ethernet.
     */
    static int getConnectionType(Context context) {
        NetworkInfo info = null;
        ConnectivityManager conMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMan != null) {
            info = conMan.getActiveNetworkInfo();
        }
        if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return ConnectivityManager.TYPE_MOBILE;
        } else if (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI) {
            return ConnectivityManager.TYPE_WIFI;
        } else if (info == null || !info.isConnected()) {
            return -1;
        }
        return -1;
    }


    private SSLSocketFactory getSocketFactory(TrustManager[] trustManagers) throws NoSuchAlgorithmException, KeyManagementException {
        // A fresh TLSv1.2 context per connect. Null key managers mean no client certificate is
        // offered, and a null random source selects the default.
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(null, trustManagers, null);
        final SSLSocketFactory factory = sslContext.getSocketFactory();

        // Wraps the context's factory so every socket it creates has its enabled suites cut down
        // to the list from MistSSLCipherSuite.
        return new SSLSocketFactory() {

            @Override
            public String[] getDefaultCipherSuites() {
                // Default and supported suites report the same list, so callers cannot enable more
                // than that list.
                return MistSSLCipherSuite.getCipherSuites();
            }

            @Override
            public String[] getSupportedCipherSuites() {
                return MistSSLCipherSuite.getCipherSuites();
            }

            @Override
            public Socket createSocket() throws IOException {
                // Unconnected-socket path; the suites are set before the caller connects, so the
                // handshake offers only the listed ones.
                SSLSocket socket = (SSLSocket) factory.createSocket();
                String[] cipherSuites = getDefaultCipherSuites();
                socket.setEnabledCipherSuites(cipherSuites);
                return socket;
            }

            @Override
            public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
                // Wraps an already open socket with TLS for the given host and port, then applies
                // the same suite limit.
                SSLSocket newSocket = (SSLSocket) factory.createSocket(socket, host, port, autoClose);
                String[] cipherSuites = getDefaultCipherSuites();
                newSocket.setEnabledCipherSuites(cipherSuites);
                return newSocket;
            }

            @Override
            public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
                throw null;
            }

            @Override
            public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
                return null;
            }

            @Override
            public Socket createSocket(InetAddress host, int port) throws IOException {
                return null;
            }

            @Override
            public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
                return null;
            }
        };

    }

    /**
     * Converts the JSON to a string once, so the logged text is exactly what was sent. Throws
     * NullPointerException if called before connectToMist.
     */
    protected void send(JSONObject data, long timeSinceDeviceReset, long timeSinceAppReset, String configVersion) {
        socketClient.messageType = NVMessageType.EP_TERM_DATA;
        final String theData = data.toString();
        socketClient.sendRequestData(theData, timeSinceDeviceReset, timeSinceAppReset, configVersion);
        // The full payload is logged only when the central DEBUG flag is on.
        if (MSTCentralManager.DEBUG) MistLog.d(TAG, "Sending Web-Socket Message: " + theData);
    }

    /**
     * Byte-array variant; the bytes go to the client unchanged under the same data message type.
     */
    protected void sendCompressedData(byte[] data, long timeSinceDeviceReset, long timeSinceAppReset, String configVersion) {
        socketClient.messageType = NVMessageType.EP_TERM_DATA;
        try {
            new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "UnsupportedEncodingException in sendCompressedData byte array version: " + e.getMessage());
        }

        socketClient.sendRequestData(data, timeSinceDeviceReset, timeSinceAppReset, configVersion);
        if (MSTCentralManager.DEBUG) MistLog.d(TAG, "Sending Web-Socket Message: " + data);
    }
    /**
     * Passes the compression flag and original length through untouched, so the client can
     * describe the payload.
     */
    protected void sendCompressedData(byte[] data, long timeSinceDeviceReset, long timeSinceAppReset, boolean isCompressed, long dataLength, String configVersion) {
        socketClient.messageType = NVMessageType.EP_TERM_DATA;
        try {
            new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            if (MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "UnsupportedEncodingException in sendCompressedData byte array version: " + e.getMessage());
        }

        socketClient.sendRequestData(data, timeSinceDeviceReset, timeSinceAppReset, isCompressed, dataLength, configVersion);
        if (MSTCentralManager.DEBUG) MistLog.d(TAG, "Sending Web-Socket Message: " + data);
    }
    /**
     * Location changes made by the app use their own message type, which separates them from
     * regular terminal data.
     */
    protected void sendAppModifiedLocation(JSONObject data) {
        socketClient.messageType = NVMessageType.EP_APP_MODIFIED_LOCATION;

        final String theData = data.toString();
        socketClient.sendAppModifiedData(theData);
        if (MSTCentralManager.DEBUG) MistLog.d(TAG, "Sending App modified Location: " + data);
    }

    /**
     * Raw-bytes form of the same send, with no string conversion.
     */
    protected void sendAppModifiedLocation(byte data[]) {
        socketClient.messageType = NVMessageType.EP_APP_MODIFIED_LOCATION;

        socketClient.sendAppModifiedData(data);
        if (MSTCentralManager.DEBUG) MistLog.d(TAG, "Sending App modified Location: " + data);
    }


    /**
     * Logs, metrics and telemetry all use the telemetry type and the same client call, so the
     * server cannot tell them apart by type.
     */
    protected void sendLogs(JSONObject logs) {
        socketClient.messageType = NVMessageType.EP_TERM_TELEMETRY;
        socketClient.sendTelemetryData(logs.toString());
    }

    /**
     * Same path as sendLogs and sendTelemetry; only the method name differs.
     */
    protected void sendMetrics(JSONObject metrics) {
        socketClient.messageType = NVMessageType.EP_TERM_TELEMETRY;
        socketClient.sendTelemetryData(metrics.toString());
    }

    /**
     * Same telemetry type and client call as sendLogs and sendMetrics.
     */
    protected void sendTelemetry(JSONObject metrics) {
        socketClient.messageType = NVMessageType.EP_TERM_TELEMETRY;
        socketClient.sendTelemetryData(metrics.toString());
    }

    /**
     * Sends a REST request as a method name and payload; replies go to the REST listener given to
     * the client at connect time.
     */
    protected void sendRest(String method, String payload) {
        socketClient.messageType = NVMessageType.EP_TERM_REST;
        socketClient.sendRestQuery(method, payload);
    }

    /**
     * Sends a whole REST request object together with an id, in place of a separate method and
     * payload.
     */
    protected void sendFullRest(JSONObject rest, String vid) {
        socketClient.messageType = NVMessageType.EP_TERM_REST;
        socketClient.sendFullRestQuery(rest, vid);
    }

    /**
     * Asks the server for the time under the time message type.
     */
    protected void sendTimeRequest() {
        socketClient.messageType = NVMessageType.EP_TERM_TIME;
        socketClient.sendGetTime();
    }

    /**
     * Updates the shared static flag for all instances, but pushes it only to this instance's
     * current client, if there is one.
     */
    protected void setEnabledPacketLogging(boolean enabled) {
        enabledPacketLogging = enabled;
        if (socketClient != null) {
            socketClient.setEnabledPacketLogging(enabled);
        }
    }

    /**
     * Reads the shared static flag, which may have been set through another instance.
     */
    protected boolean getEnabledPacketLogging() {
        return enabledPacketLogging;
    }

    /**
     * Reports the type set by the most recent send; throws NullPointerException before the first
     * connect.
     */
    protected NVMessageType getMessageType() {
        return socketClient.messageType;
    }

    /**
     * If connection has already made, closing the web-socket connection accordingly.
     */
    protected void disconnect() {
        // Can be called before connecting. The client stays referenced afterwards; the next
        // connectToMist closes it if it is still open and then replaces it.
        if (socketClient != null) {
            socketClient.disconnect();
        }
    }

}
