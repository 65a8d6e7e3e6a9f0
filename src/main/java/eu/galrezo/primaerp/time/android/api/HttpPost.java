/*
 * Sends a POST whose body is the JSON text given to init(String), using the base setup.
 */
package eu.galrezo.primaerp.time.android.api;

import okhttp3.Request;

public class HttpPost extends HttpBodyBaseRequest {
    public HttpPost(String url) {
        super(url);
    }

    protected Request buildRequest() {
        return defaultRequestBuilder().post(getRequestBody()).build();
    }
}
