/*
 * Builds per-org lookup tables from beacon definitions and uses them to decide whether a scanned
 * beacon belongs to the org and which uuid, major and minor it is reported as. procuredBeacon
 * empties both tables when the org changes, then routes each definition by type. 'ap' entries
 * merge their minors into listOfVBLEs and add one Eddystone-UID-style key per minor. 'ibeacon' and
 * 'eddystone-uid' entries add one key for a single target uuid:major:minor. getParametersForBeacon
 * builds the same kind of key from a received beacon, and processHashForBeaconReceived turns the
 * stored value into a JSON object. The tables are static, so every caller sees what the latest
 * procuredBeacon left.
 */
package com.dranotia.android;

import android.util.SparseArray;

import com.google.common.primitives.Ints;
import com.dranotia.android.logging.MistLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class MistFilterManager {

    // Org for which the filter tables were built
    private static String currentOrgID;

    // For beacon matching
    private static HashMap<String, String> filterHashMap = new HashMap<>();

    /**
     * Empties both tables in place, so a map obtained earlier through getFilterHashMap is emptied
     * too; currentOrgID is not changed here.
     */
    protected static void clearData() {
        if (filterHashMap != null) {
            filterHashMap.clear();
        }

        if (listOfVBLEs != null) {
            listOfVBLEs.clear();
        }
    }

    static final String TYPE_AP  = "ap";
    static final String TYPE_IBEACON = "ibeacon";
    static final String TYPE_EDDY_UID = "eddystone-uid";
    static final String TYPE_EDDY_URL = "eddystone-url";

    /**
     * Two zero bytes that end the 6-byte Eddystone instance, after the little-endian major and
     * minor.
     */
    private static final String EDDY_UID_INSTANCE_PADDING_FOR_MIST_VBLES = "0000";

    /**
     * Maps uuid (case as given) to major to minors. Merged minors are sorted and duplicate-free; a
     * major seen once keeps the array as received.
     */
    protected static HashMap<String, SparseArray<int[]>> listOfVBLEs = new HashMap<String, SparseArray<int[]>>();

    //The beacon objects contain type and specific elements required by that type
    static void procuredBeacon(ArrayList<JSONArray> listOfConstraints, String orgId) {
        // If there is a change in org context, we need to clear the old org hashtable and related data
        if (!orgId.equalsIgnoreCase(currentOrgID)) {
            // currentOrgID starts null and equalsIgnoreCase(null) is false, so the first call
            // always clears. An id that differs only in case keeps the tables. A null orgId throws
            // NullPointerException.
            clearData();
            currentOrgID = orgId;
        }

        // Definitions for the same org build up across calls, and a repeated key overwrites its
        // earlier value. A null list element is skipped, but a null list throws.
        for (JSONArray beaconObjects : listOfConstraints) {
            String key;
            if (beaconObjects == null) continue;
            for (int i = 0; i < beaconObjects.length(); i++) {
                // A JSONException discards only the current entry; the entries after it are still
                // processed.
                try {
                    JSONObject beaconObject = beaconObjects.getJSONObject(i);
                    if (beaconObject != null && beaconObject.has("type")) {
                        String beaconType = beaconObject.getString("type");
                        // The switch compares the type string case-sensitively, so "IBeacon" falls
                        // to default and is dropped.
                        switch (beaconType) {
                            case TYPE_AP:
                                processAPNamespaceInstance(beaconObject, beaconType);
                                break;
                            case TYPE_IBEACON:
                                // The key comes from the ibeacon_* fields, while
                                // putHashValueInList reads the value from uuid, major and minors
                                // of the same object.
                                key = keyForiBeacon(beaconObject);
                                if (key != null)
                                    key = key.toLowerCase();
                                if (key != null)
                                    putHashValueInList(beaconObject, key, beaconType);
                                break;
                            case TYPE_EDDY_UID:
                                key = keyForEddystoneUID(beaconObject);
                                if (key != null)
                                    key = key.toLowerCase();
                                if (key != null)
                                    putHashValueInList(beaconObject, key, beaconType);
                                break;
                            // Eddystone-URL and unknown types add nothing to either table.
                            case TYPE_EDDY_URL:
                            default:
                                break;
                        }
                    } else if (MSTCentralManager.ERROR) {
                        MistLog.e(MSTCentralManager.tag, "No type in the beacon response. Discarding");
                    }
                } catch (JSONException e) {
                    if (MSTCentralManager.ERROR) {
                        MistLog.e(MSTCentralManager.tag, "JSONException in procuredBeacon() of MistFilterManager");
                    }
                }
            }
        }
    }

    private static void putHashValueInList(JSONObject beaconObject, String key, String type) {
        // We don't store hash for type Access Point
        if (type.equalsIgnoreCase(TYPE_AP)) {
            return;
        }
        try {
            // Missing fields store and log nothing. Example: ibeacon_uuid "A", ibeacon_major 1,
            // ibeacon_minor 2, uuid "B", major 3 and minors [4] map the key "a:1:2" to "b:3:4".
            if (beaconObject.has("uuid") && beaconObject.has("major") && beaconObject.has("minors")) {
                String uuidString = beaconObject.getString("uuid");
                int major = beaconObject.getInt("major");
                JSONArray minorJSONArray = beaconObject.getJSONArray("minors");
                if(minorJSONArray.length() == 1) { // Only length == 1 is allowed for third party BLE devices.
                    int minor = minorJSONArray.getInt(0);
                    String hashValue = uuidString.concat(":").concat(Integer.toString(major)).concat(":").concat(Integer.toString(minor));
                    filterHashMap.put(key, hashValue.toLowerCase());
                } else {
                    if(MSTCentralManager.ERROR) MistLog.e(MSTCentralManager.tag, "For a third party beacon, minor" +
                            " array count is incorrectly equal to " + minorJSONArray.length());
                }
            }
        } catch (JSONException e) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag, "JSONException in putHashValueInList() of MistFilterManager");
            }
        }
    }

    private static void processAPNamespaceInstance(JSONObject beaconObject, String beaconType) {
        try {
            if (beaconType.equalsIgnoreCase(TYPE_AP)) {
                if (beaconObject.has("uuid") && beaconObject.has("major") && beaconObject.has("minors")) {
                    String uuidString = beaconObject.getString("uuid");
                    int major = beaconObject.getInt("major");
                    JSONArray minorArray = beaconObject.getJSONArray("minors");
                    // getJSONArray does not return null, so the length test decides; an empty
                    // minors array adds nothing to either table.
                    if (minorArray != null && minorArray.length() > 0) {
                        int[] minorIntArray = new int[minorArray.length()];
                        for (int i = 0; i < minorArray.length(); i++) {
                            minorIntArray[i] = minorArray.getInt(i);
                        }
                        // The whole array is converted before this call, so a non-integer minor
                        // throws first and leaves both tables untouched for this entry.
                        updateListOfVBLEs(uuidString, major, minorIntArray);
                    }

                    // Example: major 258 is 0x0102 and becomes "0201".
                    String majorInHex = integerToHexString(major, true);
                    if (minorArray != null && minorArray.length() > 0) {
                        for (int i = 0; i < minorArray.length(); i++) {
                            int minor = minorArray.getInt(i);
                            String hashValue = uuidString.concat(":").concat(Integer.toString(major)).concat(":").concat(Integer.toString(minor));
                            // The uuid needs at least 23 characters. Its first 23 characters, the
                            // first four hyphenated groups of a UUID, give 20 hex digits once
                            // hyphens go. With major 258 and minor 1 the instance is "0201" +
                            // "0100" + "0000", giving a 32-digit key.
                            String minorInHex = integerToHexString(minor, true);
                            // Eddystone-UID style key: first part of the UUID, little-endian major/minor and padding
                            String key = uuidString.substring(0, 23).replace("-", "").toLowerCase().concat(majorInHex.concat(minorInHex).concat(EDDY_UID_INSTANCE_PADDING_FOR_MIST_VBLES).toLowerCase());
                            // The value is the decimal uuid:major:minor string that
                            // processHashForBeaconReceived splits back into three parts.
                            filterHashMap.put(key, hashValue.toLowerCase());
                        }
                    }
                }
            }
        } catch (JSONException e) {
            if (MSTCentralManager.ERROR) {
                MistLog.e(MSTCentralManager.tag, "JSONException in processAPNamespaceInstance() of MistFilterManager");
            }
        }
    }

    private static void updateListOfVBLEs(String uuid, int major, int[] minors) {
        if (listOfVBLEs == null) {
            listOfVBLEs = new HashMap<String, SparseArray<int[]>>();
        }

        // Example: existing minors [5, 1] and new [3, 5] for the same uuid and major become [1, 3,
        // 5].
        if (listOfVBLEs.containsKey(uuid)) {
            SparseArray<int[]> vblesForUUID = listOfVBLEs.get(uuid);
            if (vblesForUUID.indexOfKey(major) > -1)  {
                int[] existingMinors = vblesForUUID.get(major);
                TreeSet<Integer> updatingMinors = new TreeSet<Integer>();
                updatingMinors.addAll(Ints.asList(existingMinors));
                updatingMinors.addAll(Ints.asList(minors));
                int[] updatedMinors = new int[updatingMinors.size()];
                int index = 0;
                for (Iterator<Integer> it = updatingMinors.iterator(); it.hasNext(); ) {
                    int minor = it.next();
                    updatedMinors[index] = minor;
                    index++;
                }
                vblesForUUID.put(major, updatedMinors);
                listOfVBLEs.put(uuid, vblesForUUID);
            } else {
                // A new major keeps the caller's array as given: unsorted, with any duplicates.
                vblesForUUID.put(major, minors);
                listOfVBLEs.put(uuid, vblesForUUID);
            }
        } else {
            SparseArray<int[]> vblesForUUID = new SparseArray<int[]>();
            vblesForUUID.put(major, minors);
            listOfVBLEs.put(uuid, vblesForUUID);
        }
    }

    private static String integerToHexString(int value, boolean isLittleEndian) {
        // Keeps only the low 16 bits: 70000 becomes 0x1170, "1170", and -1 becomes "FFFF".
        String valueStr = String.format("%04X", value & 0xFFFF);
        if (isLittleEndian) {
            // Swaps the two bytes, so "1234" becomes "3412".
            return valueStr.substring(2,4).concat(valueStr.substring(0, 2));
        } else {
            return String.format("%04X", value & 0xFFFF);
        }
    }

    /**
     * The key is the uuid, the decimal major and the decimal minor, joined by ':'. For example,
     * "u", 10 and 5 give "u:10:5". The caller lowercases it.
     */
    private static String keyForiBeacon(JSONObject beaconObject) {
        String ibeaconKeyHash = null;
        try {
            // org.json getInt also accepts numeric strings. Anything else throws JSONException,
            // caught below, and null is returned so the entry is skipped.
            if (beaconObject != null && beaconObject.has("ibeacon_uuid") && beaconObject.has("ibeacon_major") &&
                    beaconObject.has("ibeacon_minor")) {

                String uuidString = beaconObject.getString("ibeacon_uuid");
                int major = beaconObject.getInt("ibeacon_major");
                int minor = beaconObject.getInt("ibeacon_minor");
                ibeaconKeyHash = uuidString.concat(":").concat(Integer.toString(major)).concat(":").concat(Integer.toString(minor));
            }
        } catch (JSONException e) {
            if (MSTCentralManager.ERROR){
                MistLog.e(MSTCentralManager.tag, "JSONException in keyForiBeacon() of MistFilterManager");
            }
        }
        return ibeaconKeyHash;
    }

    private static String keyForEddystoneUID(JSONObject beaconObject) {
        String eddynamespacekey = null;
        try {
            if (beaconObject != null && beaconObject.has("eddystone_namespace") && beaconObject.has("eddystone_instance")) {

                String uuidString = beaconObject.getString("eddystone_namespace");
                String instance = beaconObject.getString("eddystone_instance");

                // No separator: namespace "ab" and instance "cd" give "abcd".
                // getParametersForBeacon joins a received beacon's fields the same way.
                eddynamespacekey = uuidString.concat(instance);
            }
        } catch (JSONException e) {
            if (MSTCentralManager.ERROR){
                MistLog.e(MSTCentralManager.tag, "JSONException in keyForEddystoneUID() of MistFilterManager");
            }
        }
        return eddynamespacekey;
    }

    private static boolean isKeyAlreadyThere(String key) {
        // Exact, case-sensitive lookup; both stored and received keys are lowercased before they
        // reach it.
        return filterHashMap != null && filterHashMap.containsKey(key);
    }


    //The beacon objects contain type and specific elements required by that type

    protected static void updatedBeacon(JSONObject beaconObject) {

    }

    protected static void deletedBeacon(JSONObject beaconObject) {

    }

    /**
     * Received beacons carry uuid/major/minor or namespace/instance, not the ibeacon_* and
     * eddystone_* fields of definitions. The result is null for 'ap', Eddystone-URL, unknown
     * types, missing fields or no table match.
     */
    protected static JSONObject getParametersForBeacon(JSONObject beaconObject) {
        try {
            if (beaconObject != null && beaconObject.has("type")) {
                String beaconType = beaconObject.getString("type");
                switch (beaconType) {
                    case TYPE_AP:
                        break;
                    case TYPE_IBEACON:
                        if (beaconObject.has("uuid") && beaconObject.has("major") && beaconObject.has("minor")) {
                            String uuidString = beaconObject.getString("uuid").toLowerCase();
                            int major = beaconObject.getInt("major");
                            int minor = beaconObject.getInt("minor");
                            // Must match the keyForiBeacon format: lowercase uuid, decimal major
                            // and decimal minor, joined by ':'.
                            String key = uuidString.concat(":").concat(Integer.toString(major)).concat(":").concat(Integer.toString(minor));
                            // Example: uuid "ABC", major 1 and minor 2 look up "abc:1:2".
                            JSONObject requiredParametersForBeacon = processHashForBeaconReceived(beaconObject, key);
                            if (requiredParametersForBeacon != null) {
                                return requiredParametersForBeacon;
                            }
                        } else {
                            if (MSTCentralManager.ERROR) {
                                MistLog.e(MSTCentralManager.tag, "Beacon does not have the parameters required for " + beaconObject);
                            }
                        }
                        break;

                    case TYPE_EDDY_UID:
                        if (beaconObject.has("namespace") && beaconObject.has("instance")) {
                            // An AP-derived entry matches only when namespace plus instance equal
                            // the 32 hex digits built in processAPNamespaceInstance, trailing
                            // "0000" included.
                            String key = beaconObject.getString("namespace").toLowerCase().concat(beaconObject.getString("instance").toLowerCase());
                            JSONObject requiredParametersForBeacon = processHashForBeaconReceived(beaconObject, key);
                            if (requiredParametersForBeacon != null) {
                                return requiredParametersForBeacon;
                            }
                        } else {
                            if (MSTCentralManager.ERROR) {
                                MistLog.e(MSTCentralManager.tag, "Beacon does not have the parameters required for " + beaconObject);
                            }
                        }
                        break;

                    case TYPE_EDDY_URL:
                    default:
                        break;
                }
            }
        } catch (JSONException e) {
            if (MSTCentralManager.ERROR){
                MistLog.e(MSTCentralManager.tag, "JSONException in getParametersForBeacon() of MistFilterManager");
            }
        }
        return null;
    }

    private static JSONObject processHashForBeaconReceived(JSONObject receivedBeacon, String key) throws JSONException {
        if (isKeyAlreadyThere(key)) {
            String hash = filterHashMap.get(key);
            // A uuid that itself contains ':' would give more than three parts and be rejected
            // here.
            String[] components = hash.split(":");
            if (components.length == 3) {
                JSONObject beaconParameters = new JSONObject();
                beaconParameters.put("uuid", components[0]);
                // major and minor go back as strings, not numbers: "b:3:4" yields
                // {"uuid":"b","major":"3","minor":"4"}.
                beaconParameters.put("major", components[1]);
                beaconParameters.put("minor", components[2]);
                return beaconParameters;
            } else {
                if (MSTCentralManager.ERROR) {
                    MistLog.e(MSTCentralManager.tag, "Filter table doesn't have hash in the right format " + hash);
                }
            }
        } else {
            if (MSTCentralManager.DEBUG) {
                MistLog.d(MSTCentralManager.tag, "Filtering out this beacon " + receivedBeacon + "not belong to this org");
            }
        }
        return null;
    }

    public static HashMap<String, String> getFilterHashMap() {
        // Returns the live map, not a copy, so changes made by the caller affect matching, and
        // clearData empties it for the caller as well.
        return filterHashMap;
    }
}
