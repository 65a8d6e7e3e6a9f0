/*
 * Checked base type for the HTTP error outcomes that the request classes throw.
 */
package eu.galrezo.primaerp.time.android.api;

public class ApiException extends Exception {

    public ApiException() {
    }

    public ApiException(String message) {
        super(message);
    }
}
