package eu.galrezo.primaerp.time.android.sync;

/**
 * No network, or the server could not be reached. It has no message, so nothing is shown for it.
 */
public class NoInternetConnectionException extends Exception {
    /**
     * Fixed serialVersionUID, since every Exception is Serializable.
     */
    private static final long serialVersionUID = -2254035962433187419L;

    public NoInternetConnectionException() {
    }
}
