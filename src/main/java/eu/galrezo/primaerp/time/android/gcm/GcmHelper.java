/*
 * Stores and reads the push registration id in default shared preferences.
 */
package eu.galrezo.primaerp.time.android.gcm;

import android.content.Context;
import android.preference.PreferenceManager;

public class GcmHelper {

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    private static final String PREF_REG_ID = "gcm_registration_id";


    public static String getRegistrationId(Context context) {
        if (context == null) {
            // A null context yields the empty string, the same result as an id that was never
            // stored.
            return "";
        }

        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PREF_REG_ID, "");
    }

    public static void setRegistrationId(Context context, String id) {
        // Null inputs are ignored, so a null id cannot overwrite a stored one; passing "" clears
        // it.
        if (context == null || id == null) {
            return;
        }

        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(PREF_REG_ID, id)
                .apply();
    }
}
