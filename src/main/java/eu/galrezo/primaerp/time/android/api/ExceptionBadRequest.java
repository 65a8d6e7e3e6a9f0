/*
 * Thrown for any non-success status that execute does not map, with the body, and for a redirect
 * it cannot follow.
 */
package eu.galrezo.primaerp.time.android.api;

public class ExceptionBadRequest extends ApiException {
    private static final long serialVersionUID = -941036658785803811L;

    public ExceptionBadRequest() {

    }

    public ExceptionBadRequest(String message) {
        super(message);
    }
}
