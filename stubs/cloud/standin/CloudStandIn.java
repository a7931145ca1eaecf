// Stand-in for the cloud the SDK connects to (MistNVWebSocketManager/Client), which no machine here
// has, and for the Wi-Fi access point's info page (MistDeviceInfoManager.getDeviceInfoFromAP). On
// loopback it serves the TLS WebSocket (sub-protocol mist-ep-v0, binary frames
// [1][2][subject length][subject][handle][payload]) with a certificate naming the environment hosts
// from stubs/cloud-standin.p12 (made by stubs/make-certs.sh), authenticates the client against its
// venue's secret (mutual OCRA HMAC), answers REST requests, location packets and raises
// virtual-beacon zone events from stubs/venues.json (CloudVenues), and serves map images and the AP
// info page over HTTP. stubs/hosts (-Djdk.net.hosts.file) maps the SDK's hosts to 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

/**
 * Runs a loopback TLS WebSocket server and an HTTP server side by side, sharing one venue lookup
 * built from the venues file. The WebSocket side handles each accepted socket on its own thread in
 * a Session. A Session first answers the HTTP upgrade and then routes each binary message by its
 * subject. Only the auth subject is served before the two-step auth exchange succeeds; location
 * and REST messages sent earlier get no answer. Received location packets and sent replies go into
 * synchronized lists, which callers read as snapshot copies. close() stops both servers and closes
 * every connection still open.
 */
public final class CloudStandIn implements Closeable {

    public static final int DEFAULT_WEBSOCKET_PORT = 443;
    public static final int DEFAULT_HTTP_PORT = 80;
    public static final String DEFAULT_VENUES_FILE = "stubs/venues.json";
    private static final String KEY_STORE_FILE = "stubs/cloud-standin.p12";
    private static final char[] KEY_STORE_PASSWORD = "standin".toCharArray();
    /** Host name of the map image URLs (stubs/hosts maps it to 127.0.0.1). */
    private static final String MAP_IMAGE_HOST = "maps.example";
    private static final String WEBSOCKET_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
    /** The client's suites for the stand-in's EC keys, with the ids the auth string carries. */
    private static final Map<String, Integer> CIPHER_SUITE_IDS = new HashMap<>();
    /** A location that moved more than this (metres) since the previous one reports motion. */
    private static final double MOTION_METRES = 0.5;

    static {
        CIPHER_SUITE_IDS.put("TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", 49195);
        CIPHER_SUITE_IDS.put("TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", 49196);
    }

    private final SSLServerSocket serverSocket;
    private final HttpServer httpServer;
    private final CloudVenues venues;
    private final List<JSONObject> locationPackets = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<JSONObject> locationReplies = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final List<JSONObject> marvisPackets = Collections.synchronizedList(new ArrayList<JSONObject>());
    private final Set<Socket> connections = ConcurrentHashMap.newKeySet();
    private final SecureRandom random = new SecureRandom();

    private CloudStandIn(SSLServerSocket serverSocket, HttpServer httpServer, JSONObject venueData) {
        this.serverSocket = serverSocket;
        this.httpServer = httpServer;
        this.venues = new CloudVenues(venueData, "http://" + MAP_IMAGE_HOST + ":" + getHttpPort() + "/maps/");
    }

    /** Ports 443 and 80 and stubs/venues.json, relative to the project directory. */
    public static CloudStandIn start() throws IOException, GeneralSecurityException {
        return start(DEFAULT_WEBSOCKET_PORT, DEFAULT_HTTP_PORT, new File(DEFAULT_VENUES_FILE));
    }

    /** Listens on loopback: the WebSocket on websocketPort, HTTP on httpPort (0: a free port). */
    public static CloudStandIn start(int websocketPort, int httpPort, File venuesFile) throws IOException, GeneralSecurityException {
        JSONObject venueData;
        try {
            venueData = new JSONObject(new String(Files.readAllBytes(venuesFile.toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(venuesFile + " is not a JSON object", e);
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(KEY_STORE_FILE)) {
            keyStore.load(input, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("PKIX");
        keyManagerFactory.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
        sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
        SSLServerSocket serverSocket = (SSLServerSocket) sslContext.getServerSocketFactory()
                .createServerSocket(websocketPort, 50, InetAddress.getLoopbackAddress());
        serverSocket.setEnabledCipherSuites(CIPHER_SUITE_IDS.keySet().toArray(new String[0]));
        HttpServer httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);

        final CloudStandIn standIn = new CloudStandIn(serverSocket, httpServer, venueData);
        httpServer.createContext("/", standIn::serveHttp);
        httpServer.start();
        new Thread(standIn::acceptConnections, "cloud-stand-in").start();
        return standIn;
    }

    /** Arguments: [websocket port [http port [venues file]]]; defaults 443, 80 and stubs/venues.json. */
    public static void main(String[] args) throws IOException, GeneralSecurityException {
        CloudStandIn standIn = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_WEBSOCKET_PORT,
                args.length > 1 ? Integer.parseInt(args[1]) : DEFAULT_HTTP_PORT,
                new File(args.length > 2 ? args[2] : DEFAULT_VENUES_FILE));
        System.out.println("Cloud stand-in on loopback: WebSocket port " + standIn.getWebSocketPort()
                + ", HTTP port " + standIn.getHttpPort());
    }

    public int getWebSocketPort() {
        return serverSocket.getLocalPort();
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    /** The location packets received so far (ep-req, decompressed), oldest first. */
    public List<JSONObject> getLocationPackets() {
        synchronized (locationPackets) {
            return new ArrayList<>(locationPackets);
        }
    }

    /** The location replies sent so far ({XFloat, YFloat, MapName, ...}), oldest first. */
    public List<JSONObject> getLocationReplies() {
        synchronized (locationReplies) {
            return new ArrayList<>(locationReplies);
        }
    }

    /** The Marvis packets received so far (ep-req on a marvis topic, decompressed), oldest first. */
    public List<JSONObject> getMarvisPackets() {
        synchronized (marvisPackets) {
            return new ArrayList<>(marvisPackets);
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
        httpServer.stop(0);
        for (Socket connection : connections) {
            connection.close();
        }
    }

    private void acceptConnections() {
        while (!serverSocket.isClosed()) {
            try {
                final SSLSocket socket = (SSLSocket) serverSocket.accept();
                connections.add(socket);
                new Thread(() -> new Session(socket).run(), "cloud-stand-in-session").start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    System.out.println("CloudStandIn: accept failed: " + e);
                }
            }
        }
    }

    /** GET /maps/{id}.png: the map drawn with its site devices; anything else: the AP info page. */
    private void serveHttp(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JSONObject map = path.startsWith("/maps/") && path.endsWith(".png")
                    ? venues.map(path.substring("/maps/".length(), path.length() - ".png".length())) : null;
            if (map != null) {
                reply(exchange, "image/png", drawMap(map));
            } else if (path.startsWith("/maps/")) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                reply(exchange, "text/plain", accessPointInfo(exchange).getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    private byte[] drawMap(JSONObject map) throws JSONException, IOException {
        double ppm = map.getDouble("ppm");
        BufferedImage image = new BufferedImage((int) Math.round(map.getDouble("width_m") * ppm),
                (int) Math.round(map.getDouble("height_m") * ppm), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color(0xE0E0E0));
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(Color.DARK_GRAY);
        graphics.drawRect(1, 1, image.getWidth() - 3, image.getHeight() - 3);
        for (JSONObject device : venues.devicesOnMap(map.getString("id"))) {
            graphics.fillOval(device.getInt("x") - 3, device.getInt("y") - 3, 7, 7);
        }
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    /** "Key: Value" lines as the AP serves them; the client's MAC is looked up by its address. */
    private String accessPointInfo(HttpExchange exchange) throws JSONException {
        JSONObject accessPoint = venues.accessPoint();
        String clientIp = exchange.getRemoteAddress().getAddress().getHostAddress();
        StringBuilder page = new StringBuilder()
                .append("AP Name: ").append(accessPoint.getString("name")).append('\n')
                .append("AP MAC: ").append(accessPoint.getString("mac")).append('\n')
                .append("AP Model: ").append(accessPoint.getString("model")).append('\n')
                .append("AP FW: ").append(accessPoint.getString("firmware")).append('\n')
                .append("Client IP: ").append(clientIp).append('\n');
        String clientMac = accessPoint.getJSONObject("clients").optString(clientIp, null);
        if (clientMac != null) {
            page.append("Client MAC: ").append(clientMac).append('\n');
        }
        String userAgent = exchange.getRequestHeaders().getFirst("User-Agent");
        if (userAgent != null) {
            page.append("Client UA: ").append(userAgent).append('\n');
        }
        return page.toString();
    }

    private static void reply(HttpExchange exchange, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(body);
        }
    }

    static String sha256Hex(String text) throws GeneralSecurityException {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** One client connection: WebSocket upgrade, then its messages until it closes. */
    private final class Session {
        private final SSLSocket socket;
        private DataInputStream input;
        private OutputStream output;
        private JSONObject hello;
        private String orgId;
        private String clientId;
        private String serverChallenge;
        private long datetimeNs;
        private boolean authenticated;
        private CloudVenues.Location lastLocation;

        Session(SSLSocket socket) {
            this.socket = socket;
        }

        void run() {
            try {
                socket.startHandshake();
                input = new DataInputStream(socket.getInputStream());
                output = socket.getOutputStream();
                if (upgrade()) {
                    byte[] message;
                    while ((message = readMessage()) != null) {
                        handle(message);
                    }
                }
            } catch (IOException | JSONException | GeneralSecurityException | DataFormatException e) {
                // EOF: the client dropped the connection without a close frame.
                if (!(e instanceof EOFException) && !socket.isClosed()) {
                    System.out.println("CloudStandIn: session ended: " + e);
                }
            } finally {
                connections.remove(socket);
                try {
                    socket.close();
                } catch (IOException ignored) {
                    // already gone
                }
            }
        }

        /** Reads the HTTP upgrade request and answers it; false (after a 404) if it is not one for /ws. */
        private boolean upgrade() throws IOException, GeneralSecurityException {
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                head.write(input.readUnsignedByte());
            }
            String[] lines = head.toString(StandardCharsets.ISO_8859_1).split("\r\n");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                String[] header = lines[i].split(":", 2);
                if (header.length == 2) {
                    headers.put(header[0].trim().toLowerCase(), header[1].trim());
                }
            }
            String key = headers.get("sec-websocket-key");
            // Only the request line and Sec-WebSocket-Key decide the upgrade. Unlike RFC 6455,
            // which has a server reject a handshake without the expected Upgrade, Connection and
            // Sec-WebSocket-Version headers, this code accepts a request whatever those headers
            // hold.
            if (!lines[0].startsWith("GET /ws ") || key == null) {
                output.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                return false;
            }
            String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                    .digest((key + WEBSOCKET_GUID).getBytes(StandardCharsets.ISO_8859_1)));
            String protocols = headers.getOrDefault("sec-websocket-protocol", "");
            output.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                    + "Sec-WebSocket-Accept: " + accept + "\r\n"
                    + (Arrays.asList(protocols.split("\\s*,\\s*")).contains("mist-ep-v0") ? "Sec-WebSocket-Protocol: mist-ep-v0\r\n" : "")
                    + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
            output.flush();
            return true;
        }

        /** The next data message (fragments joined), answering pings; null once the client closes. */
        private byte[] readMessage() throws IOException {
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            while (true) {
                int first = input.read();
                if (first < 0) {
                    return null;
                }
                int second = input.readUnsignedByte();
                long length = second & 0x7F;
                if (length == 126) {
                    length = input.readUnsignedShort();
                } else if (length == 127) {
                    length = input.readLong();
                }
                byte[] mask = new byte[4];
                // A client frame without the mask bit is read as it stands. RFC 6455, by contrast,
                // has a server fail the connection when a client frame is unmasked.
                if ((second & 0x80) != 0) {
                    input.readFully(mask);
                }
                byte[] payload = new byte[(int) length];
                input.readFully(payload);
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
                int opcode = first & 0x0F;
                if (opcode == 0x8) {
                    sendFrame(0x8, payload);
                    return null;
                } else if (opcode == 0x9) {
                    sendFrame(0xA, payload);
                } else if (opcode <= 0x2) {
                    message.write(payload);
                    if ((first & 0x80) != 0) {
                        return message.toByteArray();
                    }
                }
            }
        }

        private void sendFrame(int opcode, byte[] payload) throws IOException {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(0x80 | opcode);
            if (payload.length < 126) {
                frame.write(payload.length);
            } else if (payload.length < 65536) {
                frame.write(126);
                frame.write(payload.length >> 8);
                frame.write(payload.length);
            } else {
                frame.write(127);
                for (int shift = 56; shift >= 0; shift -= 8) {
                    frame.write((int) ((long) payload.length >> shift));
                }
            }
            frame.write(payload);
            synchronized (this) {
                output.write(frame.toByteArray());
                output.flush();
            }
        }

        /** Sends [1][2][subject length][subject][handle][payload] in one binary frame. */
        private void send(String subject, int handle, String payload) throws IOException {
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            packet.write(1);
            packet.write(2);
            packet.write(subject.length());
            packet.write(subject.getBytes(StandardCharsets.UTF_8));
            packet.write(handle);
            packet.write(payload.getBytes(StandardCharsets.UTF_8));
            sendFrame(0x2, packet.toByteArray());
        }

        private void handle(byte[] packet) throws IOException, JSONException, GeneralSecurityException, DataFormatException {
            int subjectLength = packet.length > 2 ? packet[2] : -1;
            if (subjectLength < 0 || 3 + subjectLength >= packet.length) {
                return;
            }
            String subject = new String(packet, 3, subjectLength, StandardCharsets.UTF_8).toLowerCase();
            int handle = packet[3 + subjectLength] & 0xFF;
            byte[] payload = Arrays.copyOfRange(packet, 4 + subjectLength, packet.length);
            if (subject.equals("ep-auth")) {
                authenticate(new JSONObject(new String(payload, StandardCharsets.UTF_8)));
            } else if (authenticated && subject.equals("ep-req")) {
                locate(handle, new JSONObject(decode(payload)));
            } else if (authenticated && subject.equals("ep-rest")) {
                answerRest(handle, new String(payload, StandardCharsets.UTF_8));
            }
        }

        /** Hello: answer with the server's proof and challenge. Reply: check the client's proof. */
        private void authenticate(JSONObject message) throws IOException, JSONException, GeneralSecurityException {
            if (message.has("QC")) {
                String id = message.getString("id");
                orgId = id.substring(0, Math.max(0, id.lastIndexOf('.')));
                clientId = id.substring(id.lastIndexOf('.') + 1);
                authenticated = false;
                hello = venues.org(orgId) != null ? message : null;
                byte[] challenge = new byte[32];
                random.nextBytes(challenge);
                serverChallenge = Base64.getEncoder().encodeToString(challenge);
                datetimeNs = System.currentTimeMillis() * 1_000_000L + System.nanoTime() % 1_000_000L;
                String serverProof = hello != null ? proof(message.getString("QC"), serverChallenge, "SERVER") : null;
                if (serverProof == null) {
                    hello = null;
                    send("ep-auth", 0, new JSONObject().put("authed", false).toString());
                    return;
                }
                send("ep-auth", 0, new JSONObject().put("version", message.getInt("version")).put("RS", serverProof)
                        .put("suite", message.getInt("suite")).put("datetime_ns", datetimeNs).put("QS", serverChallenge).toString());
            } else if (hello != null && message.has("authed")) {
                String clientProof = proof(serverChallenge, hello.getString("QC"), "CLIENT");
                authenticated = message.optBoolean("authed") && clientProof != null && clientProof.equals(message.optString("RC").trim());
                send("ep-auth", 0, authenticated
                        ? new JSONObject().put("authed", true).put("nextcounter", hello.getLong("counter") + 1).toString()
                        : new JSONObject().put("authed", false).toString());
            }
        }

        /**
         * The OCRA-style proof of one side: HMAC-SHA256 (key: the venue secret as hex if it has 64+
         * characters, else its SHA-256) over the client's counter, both challenges (zero-padded to
         * 128 bytes), the hash of the session description and datetime_ns; null if the block is no hex.
         */
        private String proof(String firstChallenge, String secondChallenge, String entity) throws JSONException, GeneralSecurityException {
            String secret = venues.org(orgId).getString("secret");
            String key = secret.length() / 2 >= 32 ? secret : sha256Hex(secret);
            byte[] first = Base64.getDecoder().decode(firstChallenge);
            byte[] second = Base64.getDecoder().decode(secondChallenge);
            String certificate = HexFormat.of().formatHex(socket.getSession().getLocalCertificates()[0].getEncoded());
            String description = "START, Version " + hello.getInt("version") + ", ID " + hello.getString("id")
                    + ", Model " + hello.getString("model") + ", Firmware " + hello.getString("firmware")
                    + ", Suite " + hello.getInt("suite") + ", Cert " + certificate
                    + ", CipherSuite " + CIPHER_SUITE_IDS.get(socket.getSession().getCipherSuite()) + ", Entity " + entity + ", END";
            StringBuilder block = new StringBuilder("01000000").append('0').append(Long.toHexString(hello.getLong("counter")))
                    .append(HexFormat.of().formatHex(first)).append(HexFormat.of().formatHex(second));
            for (int i = first.length + second.length; i < 128; i++) {
                block.append("00");
            }
            block.append(sha256Hex(description)).append(Long.toHexString(datetimeNs));
            try {
                Mac mac = Mac.getInstance("HmacSHA256");
                mac.init(new SecretKeySpec(HexFormat.of().parseHex(key), "HmacSHA256"));
                return Base64.getEncoder().encodeToString(mac.doFinal(HexFormat.of().parseHex(block)));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        /** A location packet: recorded, located from its beacons, answered on its handle, zone events sent. */
        private void locate(int handle, JSONObject packet) throws IOException, JSONException {
            if (packet.optString("Topic").contains("marvis")) {
                marvisPackets.add(packet);
                return;
            }
            long receivedMs = System.currentTimeMillis();
            locationPackets.add(packet);
            JSONObject org = venues.org(orgId);
            CloudVenues.Location location = venues.locate(org, packet.optJSONArray("Beacon"));
            if (location == null) {
                return;
            }
            boolean motion = lastLocation != null && lastLocation.mapId.equals(location.mapId)
                    && Math.hypot(location.x - lastLocation.x, location.y - lastLocation.y) > MOTION_METRES;
            lastLocation = location;
            JSONObject reply = new JSONObject()
                    .put("ReplyPath", packet.optString("Topic"))
                    .put("UniqueID", packet.optString("HashKey"))
                    .put("Timestamp", packet.optString("Date"))
                    .put("XFloat", location.x)
                    .put("YFloat", location.y)
                    .put("MapName", location.mapId)
                    .put("Motion", motion)
                    .put("InfoFromTerminator", new JSONObject().put("Latency_ms", System.currentTimeMillis() - receivedMs));
            // Only a located packet is answered, so no reply is empty; without a fit there is no Ple.
            reply.put("Empty", false).putOpt("Ple", location.ple).putOpt("Intercept", location.intercept);
            locationReplies.add(reply);
            send("ep-req", handle, reply.toString());
            for (JSONObject event : venues.virtualBeaconEvents(org, location)) {
                send("ep-client-msg", 0, new JSONObject().put("type", "zone-event-vb").put("message", event).toString());
            }
        }

        /** A bare path is a GET; else {"method", "url", "payload"}. The reply goes back on the same handle. */
        private void answerRest(int handle, String request) throws IOException, JSONException {
            String method = "GET";
            String url = request.trim();
            JSONObject body = null;
            if (url.startsWith("{")) {
                JSONObject query = new JSONObject(url);
                method = query.optString("method", "GET");
                url = query.getString("url");
                body = query.optJSONObject("payload");
            }
            Object answer = venues.rest(orgId, clientId, lastLocation != null ? lastLocation.mapId : null, method, url, body);
            send("ep-rest", handle, answer.toString());
        }

        /** 0x01 + raw deflate (+ gzip trailer) as MistCompression writes it, or plain JSON text. */
        private String decode(byte[] payload) throws DataFormatException {
            if (payload.length == 0 || payload[0] != 0x01) {
                return new String(payload, StandardCharsets.UTF_8);
            }
            Inflater inflater = new Inflater(true);
            inflater.setInput(payload, 1, payload.length - 1);
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new DataFormatException("truncated compressed payload");
                }
                text.write(buffer, 0, count);
            }
            inflater.end();
            return new String(text.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
