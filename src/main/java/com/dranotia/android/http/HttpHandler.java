/*
 * Sends a Request and returns its Response; transport failures surface as IOException.
 */
package com.dranotia.android.http;

import java.io.IOException;

public interface HttpHandler {

    Response execute(Request request) throws IOException;

}
