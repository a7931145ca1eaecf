package com.dranotia.android;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class MistTimeUtils {

    /**
     * The date as ISO-8601 in UTC with milliseconds, e.g. "2020-01-02T03:04:05.678Z".
     */
    public static String DateToISO8601(Date date) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(date);
    }
}
