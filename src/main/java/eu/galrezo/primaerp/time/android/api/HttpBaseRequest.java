/*
 * Wraps one synchronous OkHttp call to the API. A subclass supplies the HTTP method through
 * buildRequest, and this class adds the URL, headers and client. Callers set the authenticator and
 * headers, call init, then call execute. Execute returns a successful response, throws a typed
 * ApiException, or, on 300–303, points mUrl at the Location and runs itself again. Hosts learned
 * from 301 answers go into a static cache shared by every request.
 */
package eu.galrezo.primaerp.time.android.api;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.sync.NoInternetConnectionException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Authenticator;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class HttpBaseRequest {

    /**
     * Caller headers are applied after the defaults, and header() replaces values, so a caller's
     * Accept wins over the default one.
     */
    private final Map<String, String> mHeaders = new ArrayMap<>();
    private OkHttpClient mClient;
    private HttpUrl mUrl;
    private Authenticator mAuthenticator;
    /**
     * Counts the redirects this object has followed.
     */
    private int mRedirects;

    /**
     * Being static, a permanent redirect learned by one request applies to every later one; keys
     * and values are bare host names.
     */
    private static final SimpleArrayMap<String, String> sRedirectCache = new SimpleArrayMap<>(1);


    public HttpBaseRequest(String url) {
        mUrl = HttpUrl.parse(url);
    }

    /**
     * Must be set before init, because init is where it is handed to the client.
     */
    public void setAuthenticator(Authenticator authenticator) {
        mAuthenticator = authenticator;
    }

    public void header(String key, String value) {
        mHeaders.put(key, value);
    }

    public void setAccept(String accept) {
        header("Accept", accept);
    }

    /**
     * Must run before execute, which uses the client built here; with OkHttp's own redirects off,
     * 3xx answers reach execute and redirect().
     */
    public void init() {

        // We create default client
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(60, TimeUnit.SECONDS);
        builder.writeTimeout(60, TimeUnit.SECONDS);
        builder.readTimeout(60, TimeUnit.SECONDS);
        builder.followRedirects(false);

        if (mAuthenticator != null) {
            builder.authenticator(mAuthenticator);
        }

        mClient = builder.build();

    }

    protected Request.Builder defaultRequestBuilder() {
        HttpUrl url = mUrl;

        // Use a cached domain name if available.
        String cachedUrl = sRedirectCache.get(url.host());
        if (!TextUtils.isEmpty(cachedUrl)) {
            url = url.newBuilder().host(cachedUrl).build();
        }

        Request.Builder builder = new Request.Builder().url(url);

        // Default headers only for primaerp.com / primatime.com hosts
        if (url.host().endsWith("primaerp.com") || url.host().endsWith("primatime.com")) {
            builder.header("User-Agent", Helper.userAgent());
            builder.header("Content-Type", "application/json");
            builder.header("Accept", "application/json");
        }

        for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
            builder.header(entry.getKey(), entry.getValue());
        }
        // Routing is applied to the URL after the cached host swap.
        return builder.url(route(url.toString()));
    }

    /**
     * The API setting: when the system property primaerp.api.url names a server on this machine,
     * every call goes to it, with the original host as the first segment of the path
     * (https://acme.api.primaerp.com/v1/x becomes BASE/acme.api.primaerp.com/v1/x). Unset, the
     * URL stands.
     */
    public static String route(String url) {
        String base = System.getProperty("primaerp.api.url");
        if (TextUtils.isEmpty(base)) {
            return url;
        }
        // The original scheme and "://" are dropped, so the base's scheme is used, and a base
        // ending in "/" yields a double slash.
        return base + "/" + url.substring(url.indexOf("://") + 3);
    }


    protected abstract Request buildRequest();

    public Response execute(Context ctx) throws NoInternetConnectionException, ApiException {

        // Checked before the request is built, so an offline device fails at once.
        if (!Helper.isNetworkConnected(ctx)) {
            throw new NoInternetConnectionException();
        }

        Request request = buildRequest();


        Response response = null;
        try {
            // Blocks the calling thread for up to the 60-second timeouts, so on Android this
            // cannot run on the main thread.
            response = this.mClient.newCall(request).execute();
        } catch (IOException e) {
            // Every I/O failure, timeouts included, is reported as no connection.
            e.printStackTrace();
            throw new NoInternetConnectionException();
        }

        if (response.isSuccessful()) {
            return response;
        }

        // The body is read for every non-success answer, 3xx included; a read error leaves the
        // message empty.
        String message = "";
        try {
            ResponseBody body = response.body();
            if (body != null)
                message = body.string();
        } catch (IOException e) {
            // ignore
        }

        // Only 300–303 are followed; 307 or 308 falls to default and becomes ExceptionBadRequest.
        switch (response.code()) {
            case 300:
            case 301:
            case 302:
            case 303:
                return redirect(ctx, response);
            case 401:
                throw new Exception401();
            case 403:
                throw new ExceptionForbidden(message);
            case 409:
                throw new ExceptionVersionStale();
            case 412:
                throw new ExceptionPreconditionFailed();
            default:
                throw new ExceptionBadRequest(message);

        }
    }

    /**
     * Follows the Location header by pointing mUrl at it and running execute again, for at most
     * 20 hops, so a redirect loop ends in ExceptionBadRequest.
     */
    private Response redirect(Context ctx, Response response) throws ApiException, NoInternetConnectionException {

        String urlString = response.header("Location");

        // The pre-increment counts this hop first, so the 21st redirect on the same object throws.
        if (urlString == null || ++mRedirects > 20) {
            throw new ExceptionBadRequest();
        }

        // A relative Location does not parse as an absolute URL and yields null.
        HttpUrl url = HttpUrl.parse(urlString);
        if (url == null) {
            throw new ExceptionBadRequest();
        }

        // Cache permanent redirects
        if (response.code() == 301) {
            // Only 301 is cached, keyed by the host the answer came from; 302 and 303 are followed
            // once without caching.
            sRedirectCache.put(response.request().url().host(), url.host());
        }

        // Redirect to the URL
        mUrl = url;
        // buildRequest runs again with the same method and body against the new URL, and mUrl
        // keeps pointing there for later calls.
        return execute(ctx);

    }

}
