/*
 * Turns a JSON object into a compact byte message and turns gzip data back into text.
 * getCompressedStream encodes the JSON as UTF-8 and gzips it through compress. It then strips the
 * gzip header, puts a type byte in front and records the sizes before and after in two static
 * fields. decompress reverses only compress: it needs a complete gzip stream, header included.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.zip.Deflater;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

class MistCompression {

    private static final String tag = "MistCompression";
    private static final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, false);

    /**
     * Byte size of the UTF-8 JSON most recently given to getCompressedStream. It is set before
     * compression, so a failed compression still updates it.
     */
    protected static long uncompressedLength;
    /**
     * Size of the last message getCompressedStream built, type byte included. It keeps its old
     * value when encoding or compression fails.
     */
    protected static long compressedLength;

    @SuppressWarnings("CharsetObjectCanBeUsed")
    protected static byte[] getCompressedStream(JSONObject data) {
        // An empty array, never null, is returned for null input or any failure, so callers test
        // the length.
        byte[] compressedStream = new byte[0];
        if (data != null) {
            // Get the byte array to be compressed
            byte[] dataToBeCompressed = null;
            try {
                dataToBeCompressed = data.toString().getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
                if (MSTCentralManager.ERROR) {
                    MistLog.e(tag, "UnsupportedEncodingExcepion in getting uncompressed message byte array " + e.getMessage());
                }
            }

            if (dataToBeCompressed != null) {
                uncompressedLength = dataToBeCompressed.length;
                byte[] typeToBeSent = {0x01};
                byte[] compressedMessageWithHeaderAndCRC = null;

                try {
                    compressedMessageWithHeaderAndCRC = compress(dataToBeCompressed);
                } catch (IOException e) {
                    if (MSTCentralManager.ERROR) {
                        MistLog.e(tag, "IOException in compressing " + e.getMessage());
                    }
                }

                if (compressedMessageWithHeaderAndCRC != null) {
                    // Drop the 10-byte gzip header and keep the rest of the compressed message
                    byte[] trailingBytesOfCompressedMessage = Arrays.copyOfRange(compressedMessageWithHeaderAndCRC, 10, compressedMessageWithHeaderAndCRC.length);
                    // Create array for Type info which is 0x01 in this case and appending it to the beginning of the compressed data
                    byte[] compressedMessage = new byte[trailingBytesOfCompressedMessage.length + typeToBeSent.length];
                    // Example: a 100-byte gzip result (10-byte header, deflate data, then the
                    // 8-byte CRC32 and size trailer) becomes 1 + 90 = 91 bytes.
                    System.arraycopy(typeToBeSent, 0, compressedMessage, 0, typeToBeSent.length);
                    System.arraycopy(trailingBytesOfCompressedMessage, 0, compressedMessage, typeToBeSent.length, trailingBytesOfCompressedMessage.length);
                    compressedLength = compressedMessage.length;
                    compressedStream = compressedMessage;
                }
            }

        }
        return compressedStream;
    }
    /**The following methods are used to compress */
    public static byte[] compress(String s) throws IOException {
        // Uses the platform default charset, unlike getCompressedStream, which encodes as UTF-8.
        byte[] b = s.getBytes();
        return compress(b);
    }

    public static byte[] compress(byte[] b) throws IOException {
        // The length is only the starting capacity; the buffer grows as needed.
        ByteArrayOutputStream bo = new ByteArrayOutputStream(b.length);
        GZIPOutputStream gs = new GZIPOutputStream(bo);
        gs.write(b);
        // Closing finishes the deflate data and writes the 8-byte trailer, so toByteArray must
        // come after it or the stream is cut short.
        gs.close();
        byte[] compressedBytes = bo.toByteArray();
        bo.close();

        if (MSTCentralManager.VERBOSE) {
            MistLog.v(tag, "Uncompressed: " + Arrays.toString(b));
        }

        if (MSTCentralManager.VERBOSE) {
            MistLog.v(tag, "Compressed: " + Arrays.toString(compressedBytes));
        }
        return compressedBytes;
    }

    /**The following methods are used to decompress */
    public static String decompress(byte[] compressed) throws IOException {
        ByteArrayInputStream bi = new ByteArrayInputStream(compressed);
        // Needs a full gzip stream with its header, as compress returns. The typed,
        // header-stripped output of getCompressedStream is rejected with an IOException. 32 is the
        // inflater's input buffer size.
        GZIPInputStream gi = new GZIPInputStream(bi, 32);
        // The bytes are gathered whole and decoded once as UTF-8, so a character split across reads
        // stays intact.
        ByteArrayOutputStream sc = new ByteArrayOutputStream();
        byte[] bufn = new byte[32];
        int rd;

        // read returns -1 only at the end of the gzip data; corrupt or truncated input throws
        // IOException instead.
        while((rd = gi.read(bufn)) != -1) {
            sc.write(bufn, 0, rd);
        }
        gi.close();
        bi.close();
        if (MSTCentralManager.DEBUG) {
            MistLog.d(tag, "Decompressed: " + sc.toString("UTF-8"));
        }
        return sc.toString("UTF-8");
    }

    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
}
