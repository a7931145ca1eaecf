package com.dranotia.android;

import java.util.Arrays;

/**
 * Parses a BLE scan record (a run of [length][type][data] structures) into a MistBleAdvertisement.
 * iBeacon and AltBeacon come in manufacturer-specific data, Eddystone-UID in the service data of
 * the 0xFEAA service.
 */
class MistBleParser {

    private static final int TYPE_SERVICE_DATA_16_BIT = 0x16;
    private static final int TYPE_MANUFACTURER_SPECIFIC_DATA = 0xFF;
    private static final int EDDYSTONE_SERVICE = 0xFEAA;
    private static final int EDDYSTONE_UID_FRAME = 0x00;

    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    /**
     * Returns the advertisement, or null when the record holds no iBeacon, AltBeacon or
     * Eddystone-UID frame.
     */
    static MistBleAdvertisement parse(byte[] scanRecord, int rssi, long timestampNanos) {
        if (scanRecord == null) {
            return null;
        }
        MistBleAdvertisement advertisement = null;
        boolean fromMist = false;
        int end = 0;
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index] & 0xFF;
            // A zero length marks the end of the significant part; the rest is padding.
            if (length == 0 || index + 1 + length > scanRecord.length) {
                break;
            }
            int type = scanRecord[index + 1] & 0xFF;
            int dataStart = index + 2;
            int dataLength = length - 1;
            if (type == TYPE_MANUFACTURER_SPECIFIC_DATA && dataLength >= 2) {
                int companyId = (scanRecord[dataStart] & 0xFF) | ((scanRecord[dataStart + 1] & 0xFF) << 8);
                if (companyId == MistBeaconManager.MIST_MANUFACTURER_ID) {
                    fromMist = true;
                }
                MistBleAdvertisement parsed = parseManufacturerData(scanRecord, dataStart + 2, dataLength - 2, companyId);
                if (parsed != null && advertisement == null) {
                    advertisement = parsed;
                }
            } else if (type == TYPE_SERVICE_DATA_16_BIT && dataLength >= 2) {
                int service = (scanRecord[dataStart] & 0xFF) | ((scanRecord[dataStart + 1] & 0xFF) << 8);
                if (service == EDDYSTONE_SERVICE && advertisement == null) {
                    advertisement = parseEddystone(scanRecord, dataStart + 2, dataLength - 2);
                }
            }
            index += 1 + length;
            end = index;
        }
        if (advertisement == null) {
            return null;
        }
        // An Eddystone-UID frame counts as Mist's when the same record carries Mist's company id.
        if (fromMist && advertisement.beaconType == MistBleAdvertisement.BeaconType.EDDYSTONE_UID) {
            advertisement.beaconType = MistBleAdvertisement.BeaconType.MIST_EDDYSTONE_UID;
        }
        advertisement.rssi = rssi;
        advertisement.ts = timestampNanos;
        advertisement.bytes = Arrays.copyOf(scanRecord, end);
        return advertisement;
    }

    /**
     * iBeacon: 0x02 0x15, UUID (16), major (2), minor (2), tx power. AltBeacon: 0xBE 0xAC,
     * beacon id (UUID 16, major 2, minor 2), reference RSSI, reserved.
     */
    private static MistBleAdvertisement parseManufacturerData(byte[] record, int offset, int length, int companyId) {
        if (length < 22) {
            return null;
        }
        int prefix = ((record[offset] & 0xFF) << 8) | (record[offset + 1] & 0xFF);
        MistBleAdvertisement.BeaconType beaconType;
        if (prefix == 0x0215 && length >= 23) {
            if (companyId == MistBeaconManager.EST_MANUFACTURER_ID) {
                beaconType = MistBleAdvertisement.BeaconType.EST_IBEACON;
            } else if (companyId == MistBeaconManager.MIST_MANUFACTURER_ID) {
                beaconType = MistBleAdvertisement.BeaconType.MIST_IBEACON;
            } else {
                beaconType = MistBleAdvertisement.BeaconType.IBEACON;
            }
        } else if (prefix == 0xBEAC && length >= 24) {
            beaconType = companyId == MistBeaconManager.MIST_MANUFACTURER_ID
                    ? MistBleAdvertisement.BeaconType.MIST_ALTBEACON
                    : MistBleAdvertisement.BeaconType.ALTBEACON;
        } else {
            return null;
        }
        MistBleAdvertisement advertisement = new MistBleAdvertisement();
        advertisement.beaconType = beaconType;
        advertisement.uuid = uuidString(record, offset + 2);
        advertisement.major = ((record[offset + 18] & 0xFF) << 8) | (record[offset + 19] & 0xFF);
        advertisement.minor = ((record[offset + 20] & 0xFF) << 8) | (record[offset + 21] & 0xFF);
        return advertisement;
    }

    /**
     * Eddystone-UID: frame type 0x00, tx power, namespace (10), instance (6). The UUID is the
     * namespace followed by the instance; major and minor are the instance's first two byte pairs.
     */
    private static MistBleAdvertisement parseEddystone(byte[] record, int offset, int length) {
        if (length < 18 || (record[offset] & 0xFF) != EDDYSTONE_UID_FRAME) {
            return null;
        }
        MistBleAdvertisement advertisement = new MistBleAdvertisement();
        advertisement.beaconType = MistBleAdvertisement.BeaconType.EDDYSTONE_UID;
        advertisement.namespace = bytesToHex(Arrays.copyOfRange(record, offset + 2, offset + 12));
        advertisement.instance = bytesToHex(Arrays.copyOfRange(record, offset + 12, offset + 18));
        advertisement.uuid = uuidString(record, offset + 2);
        advertisement.major = ((record[offset + 12] & 0xFF) << 8) | (record[offset + 13] & 0xFF);
        advertisement.minor = ((record[offset + 14] & 0xFF) << 8) | (record[offset + 15] & 0xFF);
        return advertisement;
    }

    /** Formats 16 bytes from offset as 8-4-4-4-12 lower-case hex. */
    private static String uuidString(byte[] record, int offset) {
        String hex = bytesToHex(Arrays.copyOfRange(record, offset, offset + 16));
        return hex.substring(0, 8) + "-" + hex.substring(8, 12) + "-" + hex.substring(12, 16) + "-"
                + hex.substring(16, 20) + "-" + hex.substring(20);
    }

    /** Lower-case hex of the bytes; an empty string for null. */
    static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] hexChars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            int v = bytes[i] & 0xFF;
            hexChars[i * 2] = HEX_ARRAY[v >>> 4];
            hexChars[i * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }
}
