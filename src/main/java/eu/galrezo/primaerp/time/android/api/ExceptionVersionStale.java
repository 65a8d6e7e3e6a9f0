/*
 * Thrown by HttpBaseRequest.execute on status 409 Conflict, and created without the response body
 * text.
 */
package eu.galrezo.primaerp.time.android.api;

public class ExceptionVersionStale extends ApiException {
    private static final long serialVersionUID = 4875745659879050877L;

    public ExceptionVersionStale() {
    }

    public ExceptionVersionStale(String message) {
        super(message);
    }

}
