/*
 * Counts log event types for periodic metrics and throttles repeated identical log messages.
 * metricDictionary holds one counter per type plus the last battery percentage; increaseMetrics
 * raises the counters and resetMetricsDictionary zeroes them. sameLogMessage keeps, for each type,
 * a three-slot record of time, message text and repeat count. reportLogMessage either starts a
 * record or bumps its count, and isLogFrequencyMetForMessageType drops the record once the count
 * reaches that type's threshold. shouldSendMetrics and getLogMessage read this state to decide
 * when to send and what text to send.
 */
package com.dranotia.android;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;
import java.util.Set;

/**
 * A hub class to organize metric information.
 */
class MistLoggingMetricsHub {

    /**
     * Repeat counts at which a type's record is dropped from sameLogMessage, so the next report of
     * that type starts a new record; e.g. the 25th identical unrecognized-beacon message removes
     * it.
     */
    private static final int UNRECOGNIZED_BEACON_LOG_FREQUENCY = 25;
    private static final int UNKNOWN_PACKET_LOG_FREQUENCY = 250;
    private static final int NO_ORG_BEACONS_LOG_FREQUENCY = 10;
    private static final int NO_MIST_LOCATION_LOG_FREQUENCY = 250;
    private static final int CONNECTION_DOWN_LOG_FREQUENCY = 25;
    private static final int ISSUE_PARSING_LOG_FREQUENCY = 200;
    private static final int BEACON_NOT_ON_MAP_LOG_FREQUENCY = 10;
    private static final int ERROR_LOG_FREQUENCY = 10;
    /**
     * A metricsCounter value that on its own makes shouldSendMetrics return true.
     */
    private static final int METRIC_FREQUENCY = 3600;
    private static Random random = new Random();
    /**
     * The constructor seeds every counted type, so the unboxing in increaseMetrics never meets
     * null for those types.
     */
    private HashMap<MistLogType, Integer> metricDictionary = new HashMap<>();
    /**
     * For each type: slot 0 holds the time of the last report, slot 1 the message, and slot 2 the
     * repeat count as an Integer.
     */
    private HashMap<MistLogType, Object[]> sameLogMessage = new HashMap<>();
    /**
     * Battery percentage that is copied, rounded to an int, into the BATTERY entry; it stays 0
     * until updateBatteryLevel is called.
     */
    private double batteryLevel = 0.0;
    protected boolean shouldLoggingOccur = false;
    protected boolean shouldSendMetricsNow = true;
    protected int metricsCounter = 0;

    /**
     * Metrics hub constructor to initialize metrics dictionary for different log types
     */
    MistLoggingMetricsHub() {
        metricDictionary.put(MistLogType.UNRECOGNIZED_BEACON_HEARD, 0);
        metricDictionary.put(MistLogType.UNKNOWN_PACKETS, 0);
        metricDictionary.put(MistLogType.NO_BEACONS_FROM_ORG_HEARD, 0);
        metricDictionary.put(MistLogType.NO_MIST_LOCATION, 0);
        metricDictionary.put(MistLogType.CONNECTION_DOWN, 0);
        metricDictionary.put(MistLogType.ISSUE_PARSING_JSON, 0);
        metricDictionary.put(MistLogType.BEACON_NOT_ON_MAP, 0);
        // Battery starts at round(0.0), which is 0.
        metricDictionary.put(MistLogType.BATTERY, (int) Math.round(this.batteryLevel));

    }

    //Reset all counters to 0 and store the current battery level
    protected void resetMetricsDictionary() {

        metricDictionary.put(MistLogType.UNRECOGNIZED_BEACON_HEARD, 0);
        metricDictionary.put(MistLogType.UNKNOWN_PACKETS, 0);
        metricDictionary.put(MistLogType.NO_BEACONS_FROM_ORG_HEARD, 0);
        metricDictionary.put(MistLogType.NO_MIST_LOCATION, 0);
        metricDictionary.put(MistLogType.CONNECTION_DOWN, 0);
        metricDictionary.put(MistLogType.ISSUE_PARSING_JSON, 0);
        metricDictionary.put(MistLogType.BEACON_NOT_ON_MAP, 0);
        metricDictionary.put(MistLogType.BATTERY, (int) Math.round(this.batteryLevel));
    }

    protected void increaseMetrics(MistOriginator origin, MistLogType type) {

        // Each counted type adds one to its counter, while BATTERY instead copies the rounded
        // level, e.g. 57.5 becomes 58. The origin argument doesn't affect the result.
        switch (type) {
            case UNRECOGNIZED_BEACON_HEARD:
                int count = metricDictionary.get(type);
                count += 1;
                metricDictionary.put(type, count);
                break;
            case UNKNOWN_PACKETS:
                count = metricDictionary.get(type);
                count += 1;
                metricDictionary.put(type, count);
                break;
            case NO_BEACONS_FROM_ORG_HEARD:
                count = metricDictionary.get(type);
                count += 1;
                metricDictionary.put(type, count);
                break;
            case NO_MIST_LOCATION:
                count = metricDictionary.get(type);
                count += 1;
                metricDictionary.put(type, count);
                break;
            case CONNECTION_DOWN:
                count = metricDictionary.get(type);
                count += 1;
                metricDictionary.put(type, count);
                break;
            case ISSUE_PARSING_JSON:
                count = metricDictionary.get(type);
                count += 1;
                metricDictionary.put(type, count);
                break;
            case BEACON_NOT_ON_MAP:
                count = metricDictionary.get(type);
                count += 1;
                metricDictionary.put(type, count);
                break;
            case BATTERY:
                metricDictionary.put(type, (int) Math.round(this.batteryLevel));
                break;
            default:
                break;
        }

    }

    /**
     * Records the level and refreshes the BATTERY entry at once.
     */
    protected void updateBatteryLevel(double batteryLevel) {
        this.batteryLevel = batteryLevel;
        increaseMetrics(MistOriginator.CENTRAL_MANAGER, MistLogType.BATTERY);
    }

    /**
     * Returns the stored repeat count only when a well-formed record exists for the type and its
     * message equals logMessage ignoring case. Every other case, including a different message or
     * no record, returns -1.
     */
    protected int countSameLogMessageOccurrence(String logMessage, MistOriginator origin,
                                                MistLogType type) {
        Object[] sameLogMessageArray = sameLogMessage.get(type);
        if (sameLogMessageArray != null && sameLogMessageArray.length == 3) {
            String logMsg = null;
            if (sameLogMessageArray[1] instanceof String) {
                logMsg = (String) sameLogMessageArray[1];
            }

            if (sameLogMessageArray[2] instanceof Integer
                    && logMsg != null
                    && logMsg.equalsIgnoreCase(logMessage)) {
                return (int) sameLogMessageArray[2];
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * BEACON_NOT_ON_MAP, BATTERY and any other unlisted type yield an empty string.
     */
    protected String getMessageType(MistLogType type) {
        String logMsgType = "";

        switch (type) {
            case UNRECOGNIZED_BEACON_HEARD:
                logMsgType = "UnrecognizedBeaconHeard";
                break;
            case UNKNOWN_PACKETS:
                logMsgType = "UnknownPacket";
                break;
            case NO_BEACONS_FROM_ORG_HEARD:
                logMsgType = "NoBeaconsFromOrgHeard";
                break;
            case NO_MIST_LOCATION:
                logMsgType = "NoMistLocation";
                break;
            case CONNECTION_DOWN:
                logMsgType = "ConnectionDown";
                break;
            case ISSUE_PARSING_JSON:
                logMsgType = "IssueParsingJson";
                break;
            default:
                break;
        }
        return logMsgType;

    }

    /**
     * Always returns true, and its real effect is the removal. A record must already exist for the
     * type, because the counted cases read slot 2 without a null check; reportLogMessage calls it
     * only after storing one.
     */
    protected boolean isLogFrequencyMetForMessageType(MistLogType type) {
        boolean isLogFrequencyMet = true;

        switch (type) {
            case UNRECOGNIZED_BEACON_HEARD:
                if (((int) sameLogMessage.get(type)[2]) >= UNRECOGNIZED_BEACON_LOG_FREQUENCY) {
                    sameLogMessage.remove(type);
                }
                break;
            case UNKNOWN_PACKETS:
                if (((int) sameLogMessage.get(type)[2]) >= UNKNOWN_PACKET_LOG_FREQUENCY) {
                    sameLogMessage.remove(type);
                }
                break;
            case NO_BEACONS_FROM_ORG_HEARD:
                if (((int) sameLogMessage.get(type)[2]) >= NO_ORG_BEACONS_LOG_FREQUENCY) {
                    sameLogMessage.remove(type);
                }
                break;
            case NO_MIST_LOCATION:
                if (((int) sameLogMessage.get(type)[2]) >= NO_MIST_LOCATION_LOG_FREQUENCY) {
                    sameLogMessage.remove(type);
                }
                break;
            case CONNECTION_DOWN:
                if (((int) sameLogMessage.get(type)[2]) >= CONNECTION_DOWN_LOG_FREQUENCY) {
                    sameLogMessage.remove(type);
                }
                break;
            case ISSUE_PARSING_JSON:
                if (((int) sameLogMessage.get(type)[2]) >= ISSUE_PARSING_LOG_FREQUENCY) {
                    sameLogMessage.remove(type);
                }
                break;
            case BEACON_NOT_ON_MAP:
                if (((int) sameLogMessage.get(type)[2]) >= BEACON_NOT_ON_MAP_LOG_FREQUENCY) {
                    sameLogMessage.remove(type);
                }
                break;
            default:
                break;
        }
        return isLogFrequencyMet;
    }

    //Stores time, message and repeat count of the last log message per type
    protected void reportLogMessage(String logMessage, MistOriginator origin, MistLogType type) {
        // -1 means no matching record, which includes the case where the type's previous message
        // differed; that case replaces the record.
        int occurrences = countSameLogMessageOccurrence(logMessage, origin, type);

        //Handle log spamming
        if (occurrences != -1) {
            //Increase count
            Object[] logMessageArray = sameLogMessage.get(type);

            String logMsg = null;
            int count = 0;

            if (logMessageArray.length == 3) {

                if (logMessageArray[1] instanceof String) {
                    logMsg = (String) logMessageArray[1];
                }
                if (logMessageArray[2] instanceof Integer) {
                    count = (Integer) logMessageArray[2];
                }
            }

            // This always matches here, since countSameLogMessageOccurrence already compared the
            // text, so the count rises by one; e.g. a third identical message moves it from 2 to
            // 3.
            if (logMessage.equalsIgnoreCase(logMsg)) {
                count += 1;
            }

            logMessageArray[2] = count;
            logMessageArray[1] = logMsg;
            // This path stores the time as a String, which getLogMessage reads directly.
            logMessageArray[0] = new Date().toString();
            sameLogMessage.put(type, logMessageArray);

            // Drops the record once the count reaches the threshold; shouldLoggingOccur becomes
            // true here as well, since that method returns true.
            shouldLoggingOccur = isLogFrequencyMetForMessageType(type);
        } else {
            //Start fresh
            shouldLoggingOccur = true;
            if (sameLogMessage == null) {
                sameLogMessage = new HashMap<>();
            }

            Object[] logMessageArray = new Object[3];
            // A fresh record holds a Date object rather than a String, so getLogMessage
            // substitutes the current time until the message repeats.
            logMessageArray[0] = new Date();
            logMessageArray[1] = logMessage;
            logMessageArray[2] = 1;

            sameLogMessage.put(type, logMessageArray);

        }
    }

    /**
     * Starts from shouldSendMetricsNow. When metricsCounter is a multiple of 60 (0 included), it
     * draws a number from 0 to 35999; one in six of those values, or a counter of exactly 3600,
     * forces true. The result is false only when the flag is false and neither condition holds.
     */
    protected boolean shouldSendMetrics() {
        boolean shouldSendMetrics = this.shouldSendMetricsNow;

        if ((this.metricsCounter % 60 == 0)) {
            int randomNum = random.nextInt(36000);
            if (randomNum % 6 == 0 || this.metricsCounter == METRIC_FREQUENCY) {
                shouldSendMetrics = true;
            }
        }

        return shouldSendMetrics;
    }

    protected String getLogMessage() {
        String logMessage = "";

        // Each pass overwrites logMessage, so only the record visited last is returned, and
        // HashMap iteration order is not defined. A null or empty map gives an empty string.
        if ((this.sameLogMessage != null) && (this.sameLogMessage.size() > 0)) {
            Set<MistLogType> keys = this.sameLogMessage.keySet();

            Iterator<MistLogType> keysIterator = keys.iterator();
            //Get log messages
            while (keysIterator.hasNext()) {
                MistLogType key = keysIterator.next();
                Object[] logMessageArray = this.sameLogMessage.get(key);

                if (logMessageArray != null && logMessageArray.length == 3) {
                    String date = null;
                    String logMessageStr = null;

                    if (logMessageArray[0] instanceof String) {
                        date = (String) logMessageArray[0];
                    }
                    if (logMessageArray[1] instanceof String) {
                        logMessageStr = (String) logMessageArray[1];
                    }

                    if (date == null) {
                        date = new Date().toString();
                    }
                    logMessage = date.concat(" ").concat(logMessageStr);
                }
            }
        }

        return logMessage;
    }


}
