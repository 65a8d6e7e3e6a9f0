/*
 * Robolectric tests of the attendance main screen. Each test first signs in and syncs against the
 * API replacement, then opens the screen and drives it by clicks, menu items and sync runs,
 * checking the dialogs it starts, the sync views, the stored rows and the account. Dialogs are
 * answered by handing a result back to the screen that started them. Preferences and the default
 * time zone are set before the screen is built, so it reads them when created.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.BuildConfig;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.ShadowSyncContentResolver;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.TimezoneChangeReceiver;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The attendance main screen around the dashboard: locked periods, the sync button and status,
 * the stale-sync bar, logout (asked, on a 401 during sync), sync errors, a device time-zone
 * change, and the settings and about screens from the menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
public class AttendanceActivityTest extends AttendanceScreenTestBase {

    /**
     * One hour in milliseconds, used to place the last sync and a stopwatch start in the past.
     */
    private static final long HOUR = DateUtils.HOUR_IN_MILLIS;

    /**
     * Counts every stored time record through a one-column query; used to show that a refused
     * departure stores nothing.
     */
    private int timeRecordCount() {
        Cursor c = app.getContentResolver().query(MegaProvider.CONTENT_URI_TIME_RECORDS,
                new String[]{"TimeRecords.id"}, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Both last-sync keys are set so the plain and the online last-sync times agree; apply()
     * updates the in-memory preferences at once, so a screen opened afterwards already sees the
     * value.
     */
    private void setLastSync(long time) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("sync_last_time", time).putLong("sync_last_time_with_online", time).apply();
    }

    @Test
    public void lockedPeriodRefusesArrivalAndDeparture() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        // The lock ends a day from now, so the current moment lies in the locked period.
        long lockedTo = System.currentTimeMillis() + DateUtils.DAY_IN_MILLIS;
        putAttendanceLock(lockedTo);
        // This sync brings the lock from the server into local storage before the screen opens.
        AppTestSupport.sync(account, new Bundle());
        open();
        String lockedMessage = activity.getString(R.string.locked_period, Helper.formatDate(activity, lockedTo));

        click(activity, R.id.arrival_button);

        assertEquals(lockedMessage, started(activity, MessageBoxActivity.class).getStringExtra("question"));
        // A refused arrival starts no stopwatch.
        assertTrue(stopwatchWorkTypes().isEmpty());

        // A stopwatch running for two hours is stored directly, since arrival cannot start one in
        // the locked period.
        runningSince("sw-locked", "wt-work", "Work", System.currentTimeMillis() - 2 * HOUR);
        int records = timeRecordCount();

        click(activity, R.id.departure_button);

        assertEquals(lockedMessage, started(activity, MessageBoxActivity.class).getStringExtra("question"));
        assertEquals(List.of("wt-work"), stopwatchWorkTypes());
        // The refused departure neither stops the stopwatch nor writes a time record.
        assertEquals(records, timeRecordCount());
    }

    @Test
    public void syncButtonRequestsASyncAndTheStatusFollowsIt() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        // An hour-old last sync makes the shown time differ from the time after the new sync.
        setLastSync(System.currentTimeMillis() - HOUR);
        open();
        SimpleDateFormat shown = new SimpleDateFormat("EEE, dd.MM.yyyy HH:mm:ss");
        String before = text(activity, R.id.dateSync);
        // The screen shows the online last-sync time in this pattern, upper-cased.
        assertEquals(shown.format(new Date(Helper.getLastSyncTimeWithOnline(app))).toUpperCase(), before);

        click(activity, R.id.syncButton);
        // The shadow resolver's status change is raised by hand after the click, so the screen
        // reads the pending sync.
        ShadowSyncContentResolver.statusChanged();
        idle();

        assertEquals(activity.getString(R.string.synchronization_in_progress), text(activity, R.id.dateSync));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.syncProgress).getVisibility());
        // While the sync runs, the button cannot be clicked again.
        assertFalse(activity.findViewById(R.id.syncButton).isClickable());

        // Runs the sync the button requested; the second status change brings the screen back to
        // its idle state.
        AppTestSupport.runRequestedSync(account);
        ShadowSyncContentResolver.statusChanged();
        idle();

        String after = text(activity, R.id.dateSync);
        assertEquals(shown.format(new Date(Helper.getLastSyncTimeWithOnline(app))).toUpperCase(), after);
        assertNotEquals(before, after);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.syncIcon).getVisibility());
        assertTrue(activity.findViewById(R.id.syncButton).isClickable());
    }

    @Test
    public void staleSyncBarCanBeDismissedAndLogoutWarnsOfTheLastSync() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        // A last sync 30 hours ago is old enough for the stale-sync bar to show.
        long lastSync = System.currentTimeMillis() - 30 * HOUR;
        setLastSync(lastSync);
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_frame).getVisibility());
        assertTrue(text(activity, R.id.info_text).startsWith("Last synchronization: "));

        click(activity, R.id.info_close);

        assertEquals(View.GONE, activity.findViewById(R.id.info_frame).getVisibility());
        // A new screen also keeps the bar hidden, so the dismissal outlasts the screen it was made
        // on.
        AttendanceActivity again = Robolectric.buildActivity(AttendanceActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, again.findViewById(R.id.info_frame).getVisibility());

        shadowOf(again).clickMenuItem(R.id.action_logout);
        Intent question = started(again, QuestionActivity.class);
        // With a stale last sync, the logout question carries the last sync time in the short date
        // and time format of the default locale.
        assertEquals(again.getString(R.string.sure_logout_last_sync,
                java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.SHORT, java.text.DateFormat.SHORT).format(new Date(lastSync))),
                question.getStringExtra("question"));
        answer(again, question, QuestionActivity.RESULT_OK, null);

        assertEquals(0, AccountUtil.getAccounts(app).length);
        // Nothing of the account stays: the next sign-in starts with a first full sync.
        assertEquals(0, android.preference.PreferenceManager.getDefaultSharedPreferences(app).getLong("sync_last_time", 0));
        try (android.database.Cursor c = app.getContentResolver().query(
                eu.galrezo.primaerp.time.android.providers.MegaProvider.CONTENT_URI_WORK_TYPES, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        // After logout the first-launch screen must have been started and the main screen
        // finishes.
        started(again, FirstLaunch.class);
        assertTrue(again.isFinishing());
    }

    @Test
    public void logoutAsksAndNoKeepsTheAccount() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        open();

        shadowOf(activity).clickMenuItem(R.id.action_logout);
        Intent question = started(activity, QuestionActivity.class);
        assertEquals(activity.getString(R.string.sure_logout), question.getStringExtra("question"));
        // A result code of 0 is Android's RESULT_CANCELED, so the logout is not confirmed.
        answer(activity, question, 0, null);

        assertEquals(1, AccountUtil.getAccounts(app).length);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void unauthorizedSyncLogsOut() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        open();

        // Only the next request fails with 401, which the sync handles by removing the account.
        server.failNext(401);
        AppTestSupport.sync(account, new Bundle());

        assertEquals(0, AccountUtil.getAccounts(app).length);
        started(activity, FirstLaunch.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void syncErrorIsShown() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        open();

        // A 500 is shown as an error but keeps the account, unlike the 401 case.
        server.failNext(500);
        AppTestSupport.sync(account, new Bundle());

        String message = started(activity, MessageBoxActivity.class).getStringExtra("question");
        assertTrue(message, message.startsWith("Error 500: "));
        assertEquals(1, AccountUtil.getAccounts(app).length);
    }

    @Test
    public void deviceTimeZoneChangeAsksAndPushesTheProfile() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        TimeZone deviceZone = TimeZone.getDefault();
        try {
            // The default time zone is JVM-wide, so it is changed inside try and restored in
            // finally for the tests that follow.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // The receiver is called directly with the time-zone broadcast before the screen
            // opens, so the screen asks about the change as it starts.
            new TimezoneChangeReceiver().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            open();

            Intent question = started(activity, QuestionActivity.class);
            assertEquals(activity.getString(R.string.question_change_timezone, TimeZone.getDefault().getDisplayName()),
                    question.getStringExtra("question"));
            answer(activity, question, QuestionActivity.RESULT_OK, null);
            // Confirming requests a sync; running it sends the new zone to the user on the server.
            AppTestSupport.runRequestedSync(account);

            assertEquals("America/New_York", server.entity("acme", "users", "u-alice").get("timeZone").getAsString());
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void settingsAndAboutOpenFromTheMenu() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        open();

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        SettingsActivity settings = launch(SettingsActivity.class, started(activity, SettingsActivity.class));
        CheckBoxPreference wifiOnly = (CheckBoxPreference) settings.findPreference("sync_only_wifi");
        assertFalse(wifiOnly.isChecked());
        ListView list = settings.getListView();
        int position = -1;
        // The preference's position in the settings list is found by identity, since a click on
        // the list goes by position.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == wifiOnly) {
                position = i;
            }
        }
        // Clicking the row toggles the check box and saves it under its key.
        list.performItemClick(null, position, position);
        idle();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertTrue(prefs.getBoolean("sync_only_wifi", false));
        // A freshly opened settings screen reads the saved value.
        SettingsActivity reopened = launch(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        assertTrue(((CheckBoxPreference) reopened.findPreference("sync_only_wifi")).isChecked());

        shadowOf(activity).clickMenuItem(R.id.action_about);
        AboutActivity about = launch(AboutActivity.class, started(activity, AboutActivity.class));
        assertEquals(activity.getString(R.string.app_name), text(about, R.id.about_app_name));
        // The about screen shows the build's version name after "Version ".
        assertEquals("Version " + BuildConfig.VERSION_NAME, text(about, R.id.about_version));
    }
}
