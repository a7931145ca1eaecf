/*
 * The tests call the wire helpers OCRA, MistCompression, RESTCommon, WebSocketCommon and MSTEnv
 * directly with hand-built inputs and check the exact bytes, strings or flags they give back. Only
 * the connect test builds real socket objects: it aims them at an unreachable address and records
 * listener calls through a StandInSession recorder. AppStart.host is called first there so the
 * BouncyCastle provider is present.
 */
package com.dranotia.android;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Base64;
import com.dranotia.mist.AppStart;
import com.dranotia.mist.StandInSession;
import com.neovisionaries.ws.client.WebSocketError;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import org.apache.commons.codec.binary.Hex;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules of what goes over the cloud socket: auth proof, compressed bodies, packet framing, server identity. */
@RunWith(RobolectricTestRunner.class)
public class WireRulesTest {

    @Test
    public void serverProofMatchesTheVectorAndMillisecondTimeGivesNone() throws Exception {
        // The key is the lowercase hex SHA-256 of the secret, pinned to a fixed value so the
        // hashing step is checked before OCRA uses it.
        String key = sha256Hex("test-org-secret");
        assertEquals("f1ddd66dd94e5743fe6271b750250bfbda002e80a64819af45fa758538f1edff", key);
        String qc = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQ=";
        String qs = Base64.encodeToString(new byte[32], Base64.NO_WRAP);
        // The server value is the hex SHA-256 of a one-line server description.
        String server = sha256Hex("START, Version 2, ID org.0123, Model sdk, Firmware 1.0, Suite 1, Cert 3082, "
                + "CipherSuite 49199, Entity SERVER, END");

        // The expected proof ends in a newline, which the comparison includes; the null case below
        // changes only the last time argument.
        assertEquals("Zr74hco3w/vhz/4tdv0CJo8BwzQzgyvcZ0cJ8WGkwoE=\n",
                OCRA.generateOCRA("", key, 1765000000000L, qc, qs, "", server, 1765000000123456789L));
        // Milliseconds leave an odd-length hex message, which cannot be signed.
        assertNull(OCRA.generateOCRA("", key, 1765000000000L, qc, qs, "", server, 1765000000000L));
    }

    @Test
    public void compressedBodyIsTypeByteRawDeflateAndGzipTrailer() throws Exception {
        JSONObject packet = new JSONObject().put("Topic", "mobile-client-production")
                .put("Beacon", new JSONArray().put(new JSONObject().put("UUID", "f7826da6-4fa2-4e98-8024-bc5b71e0893e")));
        // The inflated output is compared with the UTF-8 bytes of packet.toString(), so
        // compression must start from exactly that text.
        byte[] json = packet.toString().getBytes(UTF_8);

        byte[] body = MistCompression.getCompressedStream(packet);

        // The first byte is the type marker 0x01, ahead of the deflate data.
        assertEquals(0x01, body[0]);
        // nowrap=true makes the Inflater read raw deflate with no zlib header or checksum.
        Inflater inflater = new Inflater(true);
        // Inflation starts after the type byte.
        inflater.setInput(body, 1, body.length - 1);
        // The buffer has 16 spare bytes, so any extra output would show up as a length mismatch.
        byte[] out = new byte[json.length + 16];
        int length = inflater.inflate(out);
        // finished() means the final deflate block was reached.
        assertTrue(inflater.finished());
        assertArrayEquals(json, Arrays.copyOf(out, length));
        // Exactly 8 bytes follow the deflate stream: a gzip-style trailer of CRC-32, then length,
        // each little-endian.
        assertEquals(8, inflater.getRemaining());
        ByteBuffer trailer = ByteBuffer.wrap(body, body.length - 8, 8).order(ByteOrder.LITTLE_ENDIAN);
        CRC32 crc = new CRC32();
        crc.update(json);
        // getValue returns the CRC unsigned in a long, so it is cast to int to match the 4-byte
        // field.
        assertEquals((int) crc.getValue(), trailer.getInt());
        // The second trailer field is the uncompressed length in bytes.
        assertEquals(json.length, trailer.getInt());

        // 3-byte characters straddle the 32-byte reads of decompress.
        String text = "\u20ac".repeat(40);
        // 40 euro signs take 120 bytes; the 11th character fills bytes 30 to 32, so the first
        // 32-byte read ends inside it.
        assertEquals(text, MistCompression.decompress(MistCompression.compress(text.getBytes(UTF_8))));
    }

    @Test
    public void restResponsesAreRecognisedByTheirKeys() {
        String sites = "[{\"name\":\"Hall\",\"latlng\":{\"lat\":51.5,\"lng\":-0.1},\"org_id\":\"o\",\"modified_time\":1,"
                + "\"country_code\":\"GB\",\"address\":\"1 Hall Road\",\"created_time\":1,\"id\":\"s\",\"timezone\":\"Europe/London\"}]";
        // Each predicate recognises a REST body by its keys.
        assertTrue(RESTCommon.isSites(sites));
        assertTrue(RESTCommon.isBeacons("[{\"major\":1,\"map_id\":\"m\",\"uuid\":\"u\",\"beam_disabled\":false,\"x\":1,\"y\":2,"
                + "\"type\":\"ibeacon\",\"id\":\"b\",\"minors\":[1]}]"));
        assertTrue(RESTCommon.isVirtualBeacons("[{\"major\":1,\"minor\":2,\"map_id\":\"m\",\"name\":\"Stage\",\"power\":\"-4\","
                + "\"x_m\":1,\"y_m\":2,\"org_id\":\"o\",\"message\":\"Welcome\",\"uuid\":\"u\",\"x\":10,\"y\":20,\"id\":\"v\"}]"));
        // A site list must not pass as a beacon list.
        assertFalse(RESTCommon.isBeacons(sites));
    }

    @Test
    public void failedConnectCanBeRetriedAndADroppedConnectionIsReported() throws Exception {
        AppStart.host();
        Application app = RuntimeEnvironment.getApplication();
        StandInSession session = new StandInSession();
        MistNVWebSocketListener listener = session.recorder(MistNVWebSocketListener.class);
        // Port 1 on a reserved example domain cannot be reached.
        String unreachable = "wss://ws-p.example:1/ws";

        new MistNVWebSocketManager(app, listener, "org-id", "org-secret", unreachable, null).connectToMist();
        // Thread.interrupted also clears the flag, so the check neither misses a set flag nor
        // leaves one behind.
        assertFalse(Thread.interrupted());

        MistNVWebSocketClient client = new MistNVWebSocketClient(new URI(unreachable), listener, app, "org-id", "org-secret", null);
        client.setSocketFactory(new WebSocketFactory());
        // The same client fails twice with SOCKET_CONNECT_ERROR, so a failed connect leaves it
        // able to try again.
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                client.connect();
                fail();
            } catch (WebSocketException expected) {
                assertEquals(WebSocketError.SOCKET_CONNECT_ERROR, expected.getError());
            }
        }

        // A connection lost without close frames.
        client.onDisconnected(null, null, null, false);
        // 1006 is the WebSocket close code for a connection closed abnormally, with no close
        // frame.
        assertEquals(1006, session.calls("onDisconnected").get(0)[2]);
    }

    @Test
    public void locationReplyPacketYieldsHandleAndPayloadAndOverlongSubjectIsRejected() throws Exception {
        // The frame is three header bytes whose third, 6, is the length of the subject "ep-req";
        // then the handle 9, then the JSON body.
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        packet.write(new byte[]{1, 2, 6});
        packet.write("ep-req".getBytes(UTF_8));
        packet.write(9);
        packet.write("{\"ReplyPath\":\"p\",\"XFloat\":1.5}".getBytes(UTF_8));
        ByteBuffer reply = ByteBuffer.wrap(packet.toByteArray());

        assertTrue(WebSocketCommon.isLocationReq(reply));
        // getResponseHandle takes no packet, so it reads the handle left by the isLocationReq call
        // before it; that call must come first.
        assertEquals(9, WebSocketCommon.getResponseHandle());
        assertEquals(1.5, WebSocketCommon.getMessageJSON(reply).getDouble("XFloat"), 0);

        // The subject length claims 40 bytes but only 2 follow.
        ByteBuffer broken = ByteBuffer.wrap(new byte[]{1, 2, 40, 'e', 'p'});
        assertFalse(WebSocketCommon.isAuth(broken));
        assertEquals(0, WebSocketCommon.specialDisassemble(broken).length);
    }

    @Test
    public void serverIdentityMustNameTheHostInItsCommonName() {
        // The host matches the common name regardless of case.
        assertTrue(MSTEnv.isValidHost("cn=ws-p.example, o=example vendor", "WS-P.example"));
        // The host appearing only outside cn= is not accepted.
        assertFalse(MSTEnv.isValidHost("cn=other.example, o=example vendor ws-p.example", "ws-p.example"));
    }

    /**
     * Hex.encodeHexString gives lowercase hex, matching the pinned key.
     */
    private static String sha256Hex(String text) throws Exception {
        return Hex.encodeHexString(MessageDigest.getInstance("SHA-256").digest(text.getBytes(UTF_8)));
    }
}
