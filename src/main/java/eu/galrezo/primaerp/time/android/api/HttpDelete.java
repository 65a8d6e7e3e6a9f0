/*
 * Sends a DELETE without a body, using the URL and headers that the base class sets up.
 */
package eu.galrezo.primaerp.time.android.api;

import okhttp3.Request;

public class HttpDelete extends HttpBaseRequest {
    public HttpDelete(String url) {
        super(url);
    }

    protected Request buildRequest() {
        return defaultRequestBuilder().delete().build();
    }
}
