package com.dranotia.android;

/**
 * Checked exception that getCipher raises for an unsupported suite name.
 */
public class MistSSLException extends Exception {
    //Constructor that accepts a message
    public MistSSLException(String message)
    {
        super(message);
    }
}
