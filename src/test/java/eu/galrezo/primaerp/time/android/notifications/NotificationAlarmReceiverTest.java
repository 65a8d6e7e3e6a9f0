/*
 * Drives the reminder alarms under Robolectric: the planner arms them, and each test takes an
 * alarm's PendingIntent, replays its saved Intent straight into NotificationAlarmReceiver, and
 * looks the result up in the shadow NotificationManager by the id NotificationHelper uses. The
 * records and stopwatches each test stores decide whether a reminder is posted. The preferences
 * set before every test open all seven days from 00:00 to 23:59. A last test feeds a time-zone
 * change broadcast to TimezoneChangeReceiver and reads the flag it stores.
 */
package eu.galrezo.primaerp.time.android.notifications;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Set;
import java.util.TimeZone;

import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.common.Preferences;
import eu.galrezo.primaerp.time.android.common.TimezoneChangeReceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The reminders: the alarms that the planner arms and the notifications the receiver posts by their rules. */
@RunWith(RobolectricTestRunner.class)
public class NotificationAlarmReceiverTest {

    /**
     * One hour in milliseconds; record and stopwatch times below are offsets back from now in
     * these units.
     */
    private static final long HOUR = 3600_000L;
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * The shadow of this manager is where posted notifications are looked up by id, and cancelAll
     * on it resets the state between steps of a test.
     */
    private final NotificationManager notifications = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

    /**
     * Runs before every test. Listing all seven day codes for both reminder kinds, with a window
     * from 00:00 to 23:59, keeps the weekday and nearly every hour of the day out of the outcome.
     */
    @Before
    public void everyDayAllDay() {
        // commit() writes synchronously, so the planner and receiver read these values at once.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putStringSet("days_working_day_end", Set.of("0", "1", "2", "3", "4", "5", "6"))
                .putStringSet("days_working_day", Set.of("0", "1", "2", "3", "4", "5", "6"))
                .putString("notifications_start_working_day", "00:00")
                .putString("notifications_end_working_day", "23:59")
                .commit();
    }

    /**
     * Delivers an alarm as if it had gone off: the shadow returns the Intent the PendingIntent
     * wraps, and onReceive is called directly, so any notification exists when this returns.
     */
    private void fire(PendingIntent alarm) {
        Intent intent = shadowOf(alarm).getSavedIntent();
        new NotificationAlarmReceiver().onReceive(ctx, intent);
    }

    /**
     * True while a notification with this id is posted; cancelAll makes it false again.
     */
    private boolean posted(int id) {
        return shadowOf(notifications).getNotification(id) != null;
    }

    /**
     * Builds an unsaved record whose id comes from its start, e.g. start 5000 gives "tr-5000";
     * callers store it with add.
     */
    private static TimeRecord record(long start, long stop) {
        TimeRecord record = new TimeRecord("tr-" + start);
        record.setStartInLong(start);
        record.setStopInLong(stop);
        return record;
    }

    @Test
    public void scheduleAllArmsTheThreeAlarms() {
        // With the preferences as set up, scheduleAll arms exactly three alarms and stores a
        // positive scheduled time.
        NotificationPlanner.scheduleAll(ctx);
        AlarmManager alarms = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        assertEquals(3, shadowOf(alarms).getScheduledAlarms().size());
        assertTrue(Preferences.getNotificationScheduledTime(ctx) > 0);

        // With notifications_new_message turned off, a second scheduleAll leaves none of the three
        // alarms armed.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("notifications_new_message", false).commit();
        NotificationPlanner.scheduleAll(ctx);
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    @Test
    public void endOfDayRemindsOnlyWhenNothingWasRecordedToday() {
        // With no record stored, the end-of-day alarm posts its reminder.
        fire(NotificationAlarmReceiver.getWorkdayEndIntent(ctx));
        assertTrue(posted(NotificationHelper.WORKDAY_END_ID));
        notifications.cancelAll();

        // A record from two hours ago to one hour ago counts as work recorded today, so the same
        // alarm then posts nothing.
        long now = System.currentTimeMillis();
        record(now - 2 * HOUR, now - HOUR).add(ctx);
        fire(NotificationAlarmReceiver.getWorkdayEndIntent(ctx));
        assertFalse(posted(NotificationHelper.WORKDAY_END_ID));
    }

    @Test
    public void duringTheDayRemindsWhenNothingStoppedInTheLastWindow() {
        long now = System.currentTimeMillis();
        // The only record stopped four hours ago, which the during-day check does not take as
        // recent, so the reminder is posted.
        record(now - 5 * HOUR, now - 4 * HOUR).add(ctx);
        fire(NotificationAlarmReceiver.getDuringDayIntent(ctx));
        assertTrue(posted(NotificationHelper.DURING_DAY_ID));
        notifications.cancelAll();

        // A stopwatch started an hour ago and still running is enough to suppress the reminder,
        // although no record stopped recently.
        StopWatches running = new StopWatches("sw-1");
        running.setStartInLong(now - HOUR);
        running.add(ctx);
        fire(NotificationAlarmReceiver.getDuringDayIntent(ctx));
        assertFalse(posted(NotificationHelper.DURING_DAY_ID));
    }

    @Test
    public void aStopwatchOverEightHoursIsReported() {
        StopWatches running = new StopWatches("sw-1");
        // At seven hours the stopwatch is under the limit and no notification is posted.
        running.setStartInLong(System.currentTimeMillis() - 7 * HOUR);
        running.add(ctx);
        fire(NotificationAlarmReceiver.getProlongedStopwatchesIntent(ctx));
        assertFalse(posted(NotificationHelper.PROLONGED_STOPWATCHES_ID));

        // update rewrites the stored stopwatch with a start nine hours back, past the limit, so
        // the receiver now posts on the "notifications" channel.
        running.setStartInLong(System.currentTimeMillis() - 9 * HOUR);
        running.update(ctx);
        fire(NotificationAlarmReceiver.getProlongedStopwatchesIntent(ctx));
        assertNotNull(shadowOf(notifications).getNotification(NotificationHelper.PROLONGED_STOPWATCHES_ID));
        assertEquals("notifications", shadowOf(notifications).getNotification(NotificationHelper.PROLONGED_STOPWATCHES_ID).getChannelId());
    }

    @Test
    public void aDeviceTimeZoneChangeAgainstTheUsersIsFlagged() {
        // TimeZone.setDefault changes the zone for the whole JVM, so the old default is saved and
        // restored in finally, or later tests would run in the changed zone.
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Prague"));
            PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("user_timezone", "Europe/Prague").commit();
            // Clearing the flag first means the assertions see only what the receiver writes.
            Preferences.setTimezoneChanged(ctx, false);
            // Device zone and user_timezone match, so the receiver leaves the flag false.
            new TimezoneChangeReceiver().onReceive(ctx, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            assertFalse(Preferences.isTimezoneChanged(ctx));

            // Once the device zone differs from the stored user zone, the receiver sets the flag.
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            new TimezoneChangeReceiver().onReceive(ctx, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            assertTrue(Preferences.isTimezoneChanged(ctx));
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
