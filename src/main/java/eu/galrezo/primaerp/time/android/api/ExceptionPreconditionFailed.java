/*
 * Thrown by HttpBaseRequest.execute on status 412 Precondition Failed; it is created without the
 * response body.
 */
package eu.galrezo.primaerp.time.android.api;

public class ExceptionPreconditionFailed extends ApiException {
    private static final long serialVersionUID = -6149727345993732046L;

    public ExceptionPreconditionFailed() {

    }

    public ExceptionPreconditionFailed(String message) {
        super(message);
    }
}
