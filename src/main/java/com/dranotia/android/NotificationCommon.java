/*
 * Recognises server notifications that are virtual-beacon or zone events. getNotification parses
 * the text and returns the object only when it has a "message" key and a "type" of "zone-event-vb"
 * or "zones-events", otherwise null; unparsable text is logged and also yields null.
 */
package com.dranotia.android;

import com.dranotia.android.logging.MistLog;

import org.json.JSONException;
import org.json.JSONObject;

class NotificationCommon {

    static boolean isZoneNotification(JSONObject jsonObject) {
        try {
            if (jsonObject.has("type")) {
                // equals compares the raw value, so a non-string type or one differing in case
                // gives false.
                return jsonObject.get("type").equals("zones-events");
            }
        } catch (JSONException e) {
            MistLog.d(MSTCentralManager.tag, "JSON Exception in isZoneNotification");
        }
        return false;
    }

    static boolean isVBNotification(JSONObject jsonObject) {
        try {
            if (jsonObject.has("type")) {
                return jsonObject.get("type").equals("zone-event-vb");
            }
        } catch (JSONException e) {
            MistLog.d(MSTCentralManager.tag, "JSON Exception in isVBNotification");
        }
        return false;
    }

    public static JSONObject getNotification(String notification) {
        try {
            JSONObject jsonObject = new JSONObject(notification);
            if (jsonObject.has("message")) {
                if (isVBNotification(jsonObject) || isZoneNotification(jsonObject)) {
                    return jsonObject;
                } else
                    MistLog.d(MSTCentralManager.tag, "Not a VB or Zone notification message");
            }
        } catch (JSONException e) {
            MistLog.e(MSTCentralManager.tag, "JSON Exception in isVBNotification");
        }
        return null;
    }
}
