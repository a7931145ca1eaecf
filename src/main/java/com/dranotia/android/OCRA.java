/*
 * Computes an HMAC-SHA256 code over a hex message assembled from fixed header fields, a time
 * value, a Base64-decoded request ID and PIN hash, session information, an end-time mode and an
 * interval count. generateOCRA builds the hex message and hmacDigest hex-decodes message and key,
 * computes the MAC, and returns it Base64-encoded or null on error.
 */
package com.dranotia.android;

import android.util.Base64;

import com.dranotia.android.logging.MistLog;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;

class OCRA {
    private static final String tag = "OCRA";

    public static String generateOCRA(String OcraSuite, String key, long curTime, String rId, String pinHash, String SessionInformation, String nEndTimeMode, long nTimeIntervals) throws Exception {
        String algorithm = "HmacSHA256";
        int nTimeIntervalsMode = 0;
        int nChallengeMode = 0;
        int nSessionInformationMode = 0;
        int nPinHashMode = 0;
        int cryptoFunction = 0;
        int OcraVersion = 1;
        // Hex-encoded header followed by the time challenge
        String OCRA = String.format("%02x", OcraVersion).concat(String.format("%02x", cryptoFunction)).
                concat(String.format("%02x", nPinHashMode)).
                concat(String.format("%02x", nTimeIntervalsMode)).
                concat(Integer.toString(nChallengeMode)).
                concat(String.format("%02x", curTime));
        int tmpLen = OCRA.length();
        // Flag 0 is Base64.DEFAULT; the decoded bytes are re-encoded as hex so they join the hex
        // message.
        byte[] rIdData = Base64.decode(rId, 0);
        char[] rIdDataChars;
        rIdDataChars = Hex.encodeHex(rIdData);
        rId = new String(rIdDataChars);
        byte[] pinHashData = Base64.decode(pinHash, 0);
        char[] pinHashDataChars;
        pinHashDataChars = Hex.encodeHex(pinHashData);
        pinHash = new String(pinHashDataChars);
        OCRA = OCRA.concat(rId).concat(pinHash);
        // Pad the rId and pin hash section with zero bytes up to 128 bytes
        tmpLen = OCRA.length() - tmpLen;
        tmpLen = (128 - tmpLen / 2);
        if (tmpLen > 0) {
            while (tmpLen > 0) {
                OCRA = OCRA.concat(String.format("%02x", 0));
                tmpLen--;
            }
        }
        // SessionInformation and nEndTimeMode are appended as given, so the whole message must
        // still be valid hex or hmacDigest returns null.
        OCRA = OCRA.concat(SessionInformation).concat(nEndTimeMode).concat(String.format("%02x", nTimeIntervals));
        if (MSTCentralManager.DEBUG) MistLog.d(MSTCentralManager.tag, "Returning OCRA");
        OCRA = hmacDigest(OCRA, key, algorithm);
        if (MSTCentralManager.VERBOSE)
            MistLog.v(tag, "OCRA calculated");
        return OCRA;

    }

    /**
     * The key must be a hex string; any listed exception is logged when MSTCentralManager.ERROR is
     * set and yields null.
     */
    public static String hmacDigest(String msg, String keyString, String algo) {
        try {
            byte[] keyBytes = Hex.decodeHex(keyString.toCharArray());
            SecretKeySpec key = new SecretKeySpec(keyBytes, algo);
            Mac mac = Mac.getInstance(algo);
            mac.init(key);
            byte[] bytes = mac.doFinal(Hex.decodeHex(msg.toCharArray()));
            if (MSTCentralManager.VERBOSE)
                MistLog.v(MSTCentralManager.tag,"Encoding String computed");
            // Flag 0 is Base64.DEFAULT, so the 32-byte SHA-256 MAC becomes 44 characters followed
            // by a line break.
            return Base64.encodeToString(bytes, 0);
        } catch (InvalidKeyException e) {
            if (MSTCentralManager.ERROR)
            MistLog.e(MSTCentralManager.tag, "InvalidKeyException in OCRA calculation");
        } catch (NoSuchAlgorithmException e) {
            if (MSTCentralManager.ERROR)
            MistLog.e(MSTCentralManager.tag, "NoSuchAlgorithmException in OCRA calculation");
        } catch (IllegalStateException e)
        {
            if (MSTCentralManager.ERROR)
            MistLog.e(MSTCentralManager.tag, "IllegalStateException in OCRA calculation");
        } catch (DecoderException e) {
            if (MSTCentralManager.ERROR)
            MistLog.e(MSTCentralManager.tag, "DecoderException in OCRA calculation");
        }
        return null;
    }
}
