/*
 * Lists five TLS cipher suite names and maps each name to its numeric identifier. getCipher throws
 * MistSSLException for any name outside that set, so a suite added to one method must be added to
 * the other.
 */
package com.dranotia.android;

public final class MistSSLCipherSuite {

    protected static String[] getCipherSuites(){
        // A new array literal is built on each call.
        String[] ciphers = {"TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384", "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256", "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384", "TLS_RSA_WITH_AES_128_CBC_SHA"};
        return ciphers;
    }

    protected static int getCipher(String cipher) throws Exception{
        // The values are the decimal forms of the standard two-byte TLS cipher suite codes, for
        // example 49195 = 0xC02B and 47 = 0x002F.
        int cipherId = 0;
        switch(cipher){
            case "TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256":
                cipherId = 49195;
                break;
            case "TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384":
                cipherId = 49196;
                break;
            case "TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256":
                cipherId = 49199;
                break;
            case "TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384":
                cipherId = 49200;
                break;
            case "TLS_RSA_WITH_AES_128_CBC_SHA":
                cipherId = 47;
                break;
            default:
                // Names are compared case-sensitively with equals, so a lower-case name lands
                // here; a null name instead throws NullPointerException from the switch.
                throw new MistSSLException(String.format("\"Unsupported SSL Ciper Suite\" %s", cipher));
        }
        return cipherId;
    }
}
