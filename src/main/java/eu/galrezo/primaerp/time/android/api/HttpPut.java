/*
 * Sends a PUT whose body is the JSON text passed to init(String) beforehand.
 */
package eu.galrezo.primaerp.time.android.api;

import okhttp3.Request;

public class HttpPut extends HttpBodyBaseRequest {
    public HttpPut(String url) {
        super(url);
    }

    protected Request buildRequest() {
        return defaultRequestBuilder().put(getRequestBody()).build();
    }
}
