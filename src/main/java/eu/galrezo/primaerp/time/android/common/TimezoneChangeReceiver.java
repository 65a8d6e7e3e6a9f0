/*
 * Listens for the system time zone change broadcast. It sets the timezone-changed preference flag
 * when the new device zone follows different rules from the zone stored in user settings. It only
 * ever sets the flag to true and never clears it.
 */
package eu.galrezo.primaerp.time.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.TimeZone;

public class TimezoneChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
            // timezone changed, check if it is different than user's timezone
            if (isDifferentTimeZoneInUserSettings(context)) {
                Preferences.setTimezoneChanged(context, true);
            }
        }
    }

    private static boolean isDifferentTimeZoneInUserSettings(Context context) {
        // A missing "user_timezone" entry yields false, so no flag is set.
        String preferencesTimeZone = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("user_timezone", null);

        return (preferencesTimeZone != null) &&
                !Helper.timezonesHaveSameRules(
                        TimeZone.getDefault(),
                        TimeZone.getTimeZone(preferencesTimeZone));
    }
}
