/*
 * Holds the action strings for in-app broadcasts, and puts an error message into, or reads it out
 * of, an ERROR intent under a private extra key.
 */
package eu.galrezo.primaerp.time.android.common;

import android.content.Intent;

public class LocalBroadcast {
    public static final String FIRST_SYNC_FINISHED = "EndOfFirstSynchronization";

    public static final String ERROR = "Err";
    private static final String ERROR_MSG_EXTRA = "err";
    public static final String UNAUTHORIZED = "UnAuth";
    public static final String SHOW_SETTINGS = "ShowUserAndAccountSettings";

    public static final String USER_SETTINGS_REFRESH = "RefreshUserSettings";

    public static final String PERM_SYNC = "PermissionsSynced";


    /**
     * Creates an intent whose action is ERROR and which carries the message; read it back with
     * getErrorMessage.
     */
    public static Intent getErrorIntent(String errorMessage) {
        Intent intent = new Intent(ERROR);
        intent.putExtra(ERROR_MSG_EXTRA, errorMessage);
        return intent;
    }

    public static String getErrorMessage(Intent intent) {
        // Returns null when the intent has no such extra, e.g. an intent not built by
        // getErrorIntent.
        return intent.getStringExtra(ERROR_MSG_EXTRA);
    }

}
