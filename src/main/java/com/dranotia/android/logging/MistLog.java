/*
 * Static logging front for logcat: each level method writes through android.util.Log and returns
 * that call's result, and the non-alarm levels also build a MistLogEvent only while a process-wide
 * flag is set. enableRemoteLogging and disableRemoteLogging toggle that flag.
 */
package com.dranotia.android.logging;

import android.content.Context;
import android.util.Log;

/**
 * Logging to logcat; remote logging can be switched on and off.
 */
public class MistLog {
    /**
     * These level names become the level field of each MistLogEvent and so the "level" value in
     * its JSON.
     */
    public static final String ALARM = "ALARM";
    public static final String VERBOSE = "VERBOSE";
    public static final String DEBUG = "DEBUG";
    public static final String INFO = "INFO";
    public static final String WARN = "WARN";
    public static final String ERROR = "ERROR";

    /**
     * Shared by every caller in the process; false until enableRemoteLogging runs, so by default
     * only logcat receives messages.
     */
    private static boolean _remoteLoggingEnabled = false;

    public static boolean isRemoteLoggingEnabled () {
        return _remoteLoggingEnabled;
    }

    public static void enableRemoteLogging (Context context, String key) {
        _remoteLoggingEnabled = true;
    }

    public static void disableRemoteLogging () {
        _remoteLoggingEnabled = false;
    }

    // Alarms are always turned into events, even when remote logging is off
    public static int a(String tag, String msg) {
        new MistLogEvent(ALARM, tag, msg);
        // Alarms use logcat's error priority, since android.util.Log has no separate alarm
        // priority.
        return Log.e(tag,msg);
    }

    public static int v(String tag, String msg) {
        if (_remoteLoggingEnabled) {
            new MistLogEvent(VERBOSE, tag, msg);
        }
        return Log.v(tag,msg);
    }

    public static int d(String tag, String msg) {
        if (_remoteLoggingEnabled) {
            new MistLogEvent(DEBUG, tag, msg);
        }
        return Log.d(tag,msg);
    }

    public static int i(String tag, String msg) {
        if (_remoteLoggingEnabled) {
            new MistLogEvent(INFO, tag, msg);
        }
        return Log.i(tag,msg);
    }

    public static int w(String tag, String msg) {
        if (_remoteLoggingEnabled) {
            new MistLogEvent(WARN, tag, msg);
        }
        return Log.w(tag,msg);
    }

    public static int e(String tag, String msg) {
        if (_remoteLoggingEnabled) {
            new MistLogEvent(ERROR, tag, msg);
        }
        return Log.e(tag,msg);
    }
}
