/*
 * Sends a GET using the base class's URL, headers and client.
 */
package eu.galrezo.primaerp.time.android.api;

import okhttp3.Request;

public class HttpGet extends HttpBaseRequest {
    public HttpGet(String url) {
        super(url);
    }

    protected Request buildRequest() {
        return defaultRequestBuilder().build();
    }
}
