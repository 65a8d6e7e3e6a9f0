/*
 * Thrown by HttpBaseRequest.execute when the server answers 401, without the response body.
 */
package eu.galrezo.primaerp.time.android.api;

public class Exception401 extends ApiException {
    private static final long serialVersionUID = 809877489713477830L;

    public Exception401() {

    }

    public Exception401(String message) {
        super(message);
    }


}
