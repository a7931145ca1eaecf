/*
 * Parses binary web socket frames. A frame holds two leading bytes, a subject length at byte 2,
 * the UTF-8 subject from byte 3, one handle byte, then the UTF-8 payload. getSubjectLength
 * bounds-checks that layout, getSubject and specialDisassemble slice it, and the is* predicates
 * classify a frame by subject or by payload keys. specialDisassemble records the handle of an
 * "ep-req" frame in static state that getResponseHandle returns.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;

import org.json.JSONException;
import org.json.JSONObject;

class WebSocketCommon {

    private static final String tag = "WebSocketCommon";
    /**
     * Shared across all callers and frames; starts at 0 and then holds the handle of the last
     * "ep-req" frame disassembled.
     */
    private static int responseHandle;

    /* ************* CORE COMMUNICATION CONVENTION UTILS ************************ */
    /* ****** Most commands relate to the specialDisassemble method ************ */


    /* Subject retrieval: byte 2 holds the subject length,
     * the subject bytes follow from byte 3 on
     * */
    protected static String getSubject(ByteBuffer sent) {

        // array() exposes the whole backing array, so the buffer's position and limit are ignored
        // and reading starts at index 0.
        byte[] msgPacket = sent.array();

        int subjLength = getSubjectLength(msgPacket);
        if (subjLength < 0) {
            if (MSTCentralManager.ERROR) MistLog.e(tag, "Malformed packet in getSubject");
            return "";
        }

        byte[] subject = new byte[subjLength];
        int index = 0;
        for (int i = 3; i < 3 + subjLength; i++) {
            subject[index] = msgPacket[i];
            index++;
        }
        String subj;
        try {
            subj = new String(subject, "UTF8");

        } catch (UnsupportedEncodingException e) {
            if (MSTCentralManager.ERROR) MistLog.e(tag, "UnsupportedEncodingException in getSubject " + e.getMessage());
            subj = "";
        }

        return subj;
    }

    /*
     * Disassemble and return the Payload - the JSON body - data part
     * */
    protected static byte[] specialDisassemble(ByteBuffer sent) {

        byte[] msgPacket = sent.array();

        int subjLength = getSubjectLength(msgPacket);
        // The handle byte must also exist: in a 10-byte frame, subject length 7 leaves no handle
        // (3 + 7 = 10) and gives an empty payload, while length 6 puts the handle at index 9 with
        // an empty payload.
        if (subjLength < 0 || 3 + subjLength >= msgPacket.length) {
            if (MSTCentralManager.ERROR) MistLog.e(tag, "Malformed packet in specialDisassemble");
            return new byte[0];
        }

        int length0 = msgPacket[0];
        int length1 = msgPacket[1];

        byte[] subject = new byte[subjLength];
        int index = 0;
        for (int i = 3; i < 3 + subjLength; i++) {
            subject[index] = msgPacket[i];
            index++;
        }
        String subj;
        try {
            subj = new String(subject, "UTF8");

        } catch (UnsupportedEncodingException e) {
            if (MSTCentralManager.ERROR) MistLog.e(tag, "UnsupportedEncodingException in specialDisassemble " + e.getMessage());
            subj = "";
        }

        index = 3 + subjLength;

        // Read the Handle for an Location Request
        char handle = (char) msgPacket[index];

        // This runs on every disassembly, including the ones inside getMessage, getMessageJSON,
        // isLocationReq and isHelloResponse. The char cast sign-extends, so handle bytes 0 to 127
        // stay as they are while 0x80 becomes 65408.
        if(subj.equalsIgnoreCase("ep-req"))
            responseHandle = handle;

        index += 1;

        // Extract the message payload
        byte[] msgPayload = new byte[msgPacket.length - index];

        int payloadIndex = 0;
        for (int i = index; i < msgPacket.length; i++) {
            msgPayload[payloadIndex] = msgPacket[i];
            payloadIndex++;
        }

        return msgPayload;
    }


    protected static int getResponseHandle() {
        return responseHandle;
    }

    /**
     * Java bytes are signed, so length bytes 0x80 to 0xFF read as negative and are rejected, which
     * caps subjects at 127 bytes. A 10-byte frame with byte 2 = 8 also fails, since only 7 bytes
     * follow.
     */
    private static int getSubjectLength(byte[] msgPacket) {
        if (msgPacket == null || msgPacket.length < 3)
            return -1;
        int subjLength = msgPacket[2];
        if (subjLength < 0 || subjLength > msgPacket.length - 3)
            return -1;
        return subjLength;
    }


    /**
     * Never returns null: a malformed frame yields an empty payload that fails to parse, leaving
     * the empty object, so has() checks on it are false.
     */
    protected static JSONObject getMessageJSON(ByteBuffer sent) {
        String message = "";
        byte[] msgPayload = specialDisassemble(sent);

        JSONObject jobj = new JSONObject();
        try {
            message = new String(msgPayload, "UTF-8");

            jobj = new JSONObject(message);
        } catch (UnsupportedEncodingException e) {
            if (MSTCentralManager.ERROR) MistLog.e(tag, "UnsupportedEncodingException issue in getMessageJSON " + message);
        } catch (JSONException e) {
            if (MSTCentralManager.ERROR) MistLog.e(tag, "JSONException issue in getMessageJSON " + message);
        }

        return jobj;
    }

    /**
     * A malformed frame gives an empty string.
     */
    protected static String getMessage(ByteBuffer sent) {
        String message = "";
        byte[] msgPayload = specialDisassemble(sent);

        try {
            message = new String(msgPayload, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            if (MSTCentralManager.ERROR) MistLog.e(tag, "UnsupportedEncodingException issue in getMessage " + message);
        }
        return message;
    }

    /**
     * These subject checks ignore case; a malformed frame has an empty subject and gives false.
     */
    protected static boolean isTime(ByteBuffer sent) {
        if (getSubject(sent).equalsIgnoreCase("get-time"))
            return true;

        return false;
    }


    protected static boolean isPong(ByteBuffer sent) {
        if (getSubject(sent).equalsIgnoreCase("pong"))
            return true;

        return false;
    }

    protected static boolean isAuth(ByteBuffer sent) {
        if (getSubject(sent).equalsIgnoreCase("ep-auth"))
            return true;

        return false;
    }

    protected static boolean isRestCall(ByteBuffer sent) {
        if (getSubject(sent).equalsIgnoreCase("ep-rest"))
            return true;

        return false;
    }

    protected static boolean isLocationReq(ByteBuffer sent) {
        if (getSubject(sent).equalsIgnoreCase("ep-req")
                && getMessageJSON(sent).has("ReplyPath")) {
            // The result is dropped; the call stores this frame's handle, so getResponseHandle
            // returns it after a true result.
            specialDisassemble(sent);
            return true;
        }

        return false;
    }

    protected static boolean isNotificationMessage(ByteBuffer sent) {
        if (getSubject(sent).equalsIgnoreCase("ep-client-msg")
                && getMessageJSON(sent).has("message"))
            return true;
        return false;
    }

    /**
     * Classifies by payload keys only; the subject is logged but not compared.
     */
    protected static boolean isHelloResponse(ByteBuffer sent) {
        String message = "";
        byte[] msgPayload = specialDisassemble(sent);

        JSONObject jobj = new JSONObject();

        getSubject(sent);
        if (MSTCentralManager.DEBUG) MistLog.d(tag, "Subject: " + getSubject(sent));

        try {
            message = new String(msgPayload, "UTF-8");
            jobj = new JSONObject(message);
        } catch (UnsupportedEncodingException e) {
            if (MSTCentralManager.ERROR) MistLog.e(tag, "UnsupportedEncodingException in isHelloResponse " + e.getMessage());
        } catch (JSONException e) {
            if (MSTCentralManager.ERROR) MistLog.e(tag, "JSONException in isHelloResponse " + e.getMessage());
        }

        if (jobj.has("version")
                && jobj.has("RS")
                && jobj.has("suite")
                && jobj.has("datetime_ns")
                && jobj.has("QS")
                )
            return true;

        return false;
    }

}
