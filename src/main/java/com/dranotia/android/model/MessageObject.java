package com.dranotia.android.model;

import org.json.JSONObject;

/**
 * A location packet kept for resending, with the "Date" it was created at and the handle of the
 * request that last carried it (0 until it is sent; handles run from 1 to 127).
 */
public class MessageObject {

    private final JSONObject jsonObject;
    private final String dateString;
    private volatile int handle;

    public MessageObject(JSONObject jsonObject, String dateString) {
        this.jsonObject = jsonObject;
        this.dateString = dateString;
    }

    public JSONObject getJsonObject() {
        return jsonObject;
    }

    public String getDateString() {
        return dateString;
    }

    public int getHandle() {
        return handle;
    }

    public void setHandle(int handle) {
        this.handle = handle;
    }
}
