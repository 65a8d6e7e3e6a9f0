/*
 * Thrown by HttpBaseRequest.execute on status 403, with the response body as its message.
 */
package eu.galrezo.primaerp.time.android.api;

public class ExceptionForbidden extends ApiException {
    private static final long serialVersionUID = -6276557937300289146L;

    public ExceptionForbidden() {

    }

    public ExceptionForbidden(String message) {
        super(message);
    }
}
