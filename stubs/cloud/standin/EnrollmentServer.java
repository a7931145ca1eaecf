// Stand-in for the SDK's device-enrollment (sign-in) service, which no machine here has. It answers
// MSTOrgCredentialsManager's POST /api/v1/mobile/enroll {"token": ...} with the venue's credentials
// from stubs/enrollment.json, or with {"error": ...} for an unknown token. It listens on loopback
// port 8080, the port the SDK names; stubs/hosts (-Djdk.net.hosts.file) maps the SDK's enrollment
// hosts to 127.0.0.1.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

public final class EnrollmentServer implements Closeable {

    private static final int PORT = 8080;
    private static final String DATA_FILE = "stubs/enrollment.json";
    private static final String ENROLL_PATH = "/api/v1/mobile/enroll";

    private final HttpServer server;

    private EnrollmentServer(HttpServer server) {
        this.server = server;
    }

    /**
     * Serves the tokens of stubs/enrollment.json (relative to the project directory), a JSON object
     * of token to {"name","orgId","secret","environment"}.
     */
    public static EnrollmentServer start() throws IOException {
        final JSONObject venuesByToken = readJson(Files.readAllBytes(new File(DATA_FILE).toPath()));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext(ENROLL_PATH, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    String token = readJson(exchange.getRequestBody().readAllBytes()).optString("token");
                    JSONObject venue = venuesByToken.optJSONObject(token);
                    if (venue == null) {
                        reply(exchange, 404, error("Unknown enrollment token"));
                    } else {
                        reply(exchange, 200, venue);
                    }
                } catch (IOException e) {
                    reply(exchange, 400, error("Request body is not a JSON object"));
                }
            }
        });
        server.start();
        return new EnrollmentServer(server);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Enrollment stand-in on loopback port " + PORT + ", tokens from " + DATA_FILE);
    }

    private static JSONObject readJson(byte[] bytes) throws IOException {
        try {
            return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static JSONObject error(String message) {
        return new JSONObject(Collections.singletonMap("error", message));
    }

    private static void reply(HttpExchange exchange, int statusCode, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(statusCode, bytes.length);
        OutputStream outputStream = exchange.getResponseBody();
        outputStream.write(bytes);
        outputStream.close();
    }
}
