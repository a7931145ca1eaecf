/*
 * Holds one HTTP call's target URL, method, optional authorization value, body bytes and proxy in
 * public final fields; each shorter constructor delegates to the five-argument one, passing null
 * for whatever it omits.
 */
package com.dranotia.android.http;

import java.net.Proxy;
import java.net.URL;

public final class Request {

    public final URL url;
    public final String method;
    public final String authorization;
    public final byte[] body;
    public final Proxy proxy;

    public Request(URL url, String method) {
        this(url, method, null, null, null);
    }

    public Request(URL url, String method, byte[] body) {
        this(url, method, null, body, null);
    }

    public Request(URL url, String method, byte[] body, Proxy proxy) {
        this(url, method, null, body, proxy);
    }

    public Request(URL url, String method, String authorization, byte[] body) {
        this(url, method, authorization, body, null);
    }

    /**
     * No argument is checked, so any field may be null, and body keeps the caller's array as
     * given.
     */
    public Request(URL url, String method, String authorization, byte[] body, Proxy proxy) {
        this.url = url;
        this.method = method;
        this.authorization = authorization;
        this.body = body;
        this.proxy = proxy;
    }
}
