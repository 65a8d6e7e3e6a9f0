/*
 * Checked exception that carries only a message string.
 */
package eu.galrezo.primaerp.time.android.sync.accounts;

public class PermissionException extends Exception {
    public PermissionException(String message) {
        super(message);
    }
}
