/*
 * Inflates the preference screen from XML and, only while the screen is in the foreground, listens
 * on the default shared preferences so that any change replans every notification.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.notifications.NotificationPlanner;

/**
 * The user's settings: notifications and their working days and hours, sync over Wi-Fi only and
 * usage statistics. A change reschedules the notifications.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with the unregister in onPause, so changes are heard only between resume and
        // pause.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key is not read, so a change to any setting reschedules all notifications.
        NotificationPlanner.scheduleAll(this);
    }
}
