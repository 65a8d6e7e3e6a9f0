package eu.galrezo.primaerp.time.android.api;

/**
 * GET request that signs in with the given Authorization value.
 */
public class HttpAuthGet extends HttpGet {
    public HttpAuthGet(String url, String authorization) {
        super(url);
        // The value is sent exactly as given, so it must already include any scheme prefix.
        header("Authorization", authorization);
    }
}
