/*
 * Adds a JSON body: init(String) builds the client and wraps the text, which the POST and PUT
 * subclasses read through getRequestBody.
 */
package eu.galrezo.primaerp.time.android.api;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public abstract class HttpBodyBaseRequest extends HttpBaseRequest {

    protected static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private RequestBody mRequestBody;

    public HttpBodyBaseRequest(String url) {
        super(url);
    }

    /**
     * Use this instead of init(), which leaves the body null.
     */
    public void init(String body) {
        super.init();
        mRequestBody = RequestBody.create(JSON, body);

    }

    protected RequestBody getRequestBody() {
        return mRequestBody;
    }


}
