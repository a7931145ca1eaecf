/*
 * One log record holding level, tag, message and an ISO 8601 timestamp string, either stamped with
 * the current time when built from parts or rebuilt from a JSON string. toJSONObject and the
 * string constructor use the same four keys, so toJSON output can be read back into an event with
 * the same fields.
 */
package com.dranotia.android.logging;

import android.util.Log;

import com.dranotia.android.MistTimeUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MistLogEvent {
    private static final String TAG = "MistLogEvent";

    public String timestamp;
    public String level;
    public String tag;
    public String msg;

    public MistLogEvent (String level, String tag, String msg) {
        // Stamped at construction, so the time records when the log call happened, not when the
        // event is later serialised.
        this.timestamp = MistTimeUtils.DateToISO8601(new Date());
        this.level = level;
        this.tag = tag;
        this.msg = msg;
    }

    public MistLogEvent (String jsonString) {
        String tmpLevel = "";
        String tmpTag = "";
        String tmpMesg = "";
        String tmpTime = "";
        // Keys are read in order and a parse error or missing key stops the reads, leaving the
        // remaining fields as empty strings; for example {"level":"INFO"} gives level "INFO" with
        // empty tag, msg and timestamp, and no exception reaches the caller.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            tmpLevel = jsonObject.getString("level");
            tmpTag = jsonObject.getString("tag");
            tmpMesg = jsonObject.getString("msg");
            tmpTime = jsonObject.getString("timestamp");
        } catch (JSONException e) {
            Log.e(TAG, "Cannot convert JSON string into object: " + jsonString);
            e.printStackTrace();
        }
        this.timestamp = tmpTime;
        this.level = tmpLevel;
        this.tag = tmpTag;
        this.msg = tmpMesg;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getLevel() {
        return level;
    }

    public String getTag() {
        return tag;
    }

    public String getMsg() {
        return msg;
    }

    public JSONObject toJSONObject() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("level", level);
            jsonObject.put("tag", tag);
            jsonObject.put("msg", msg);
            jsonObject.put("timestamp", timestamp);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    public String toJSON() {
        return this.toJSONObject().toString();
    }
}
