package com.dranotia.android;

import java.io.PrintWriter;
import java.io.StringWriter;

public class MistExceptionUtils {

    /**
     * The stack trace as printStackTrace would print it, causes included.
     */
    public static String exceptionStackTraceToString(Throwable throwable) {
        StringWriter stringWriter = new StringWriter();
        throwable.printStackTrace(new PrintWriter(stringWriter));
        return stringWriter.toString();
    }
}
