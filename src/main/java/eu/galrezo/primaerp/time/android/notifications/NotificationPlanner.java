package eu.galrezo.primaerp.time.android.notifications;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.Preferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

/**
 * Sets the different alarms for the notification system.
 */
public class NotificationPlanner {

    private static final String TAG = "NotificationPlanner";

    /**
     * Represents an interval every 5 hours in milliseconds
     */
    private static final long CHECK_PROLONGED_STOPWATCHES_INTERVAL = 5 * 60 * 60 * 1000;

    /**
     * Cached on first use and reused for every later call, so the context passed first is the one
     * whose system service is kept.
     */
    private static AlarmManager sAlarmManager;
    /**
     * Cached like the alarm manager; all preference reads in this class go through the same
     * default shared preferences instance.
     */
    private static SharedPreferences sShPref;

    /**
     * Call this after booting or when (de-)activating or changing a notification setting
     * @deprecated Use {@link #scheduleAll(Context)} instead.
     */
    @Deprecated
    public static void plan(Context context) {
        // Kept only as an alias so existing callers keep working; it adds no behaviour of its own.
        scheduleAll(context);
    }

    /**
     * Schedule all notifications. Call this after booting or when (de-)activating or changing a
     * notification setting.
     */
    public static void scheduleAll(Context context) {
        Log.d(TAG, "Schedule all notifications");

        // do nothing if general notification preference is disabled
        if(!getShPref(context).getBoolean("notifications_new_message", true)) {
            cancelAll(context);
            return;
        }

        // schedule alarm stopwatches running too long
        if(getShPref(context).getBoolean("notifications_stopwatches_running_more_than_eight_hours", true)) {
            scheduleProlongedStopwatches(context);
        } else {
            cancelProlongedStopwatches(context);
        }

        boolean endOfDayEnabled = getShPref(context).getBoolean("notifications_on_the_end_of_day", true);
        // An empty set means no working days were chosen, which is treated the same as the
        // reminder being disabled.
        Set<String> workingDays = getShPref(context).getStringSet("days_working_day_end", Collections.<String>emptySet());

        // schedule reminder at the end of day notification
        if(endOfDayEnabled && !workingDays.isEmpty()) {
            scheduleWorkdayEnd(context);
        } else {
            cancelWorkdayEnd(context);
        }

        // schedule during day notification
        checkConditionsAndScheduleDuringDay(context);

        // mark the alarms as scheduled
        Preferences.setNotificationScheduled(context);
    }

    public static void cancelAll(Context context) {
        Log.d(TAG, "Cancel all notifications");

        cancelProlongedStopwatches(context);
        cancelWorkdayEnd(context);
        cancelDuringDay(context);
    }

    /**
     * Checks conditions like time and working days and schedules next alarm for during day
     * notification.
     */
    public static void checkConditionsAndScheduleDuringDay(Context context) {
        boolean duringDayEnabled = getShPref(context).getBoolean("notifications_during_working_day", true);
        Set<String> workingDays = getShPref(context).getStringSet("days_working_day", Collections.<String>emptySet());

        if(duringDayEnabled && !workingDays.isEmpty()) {
            scheduleDuringDay(context);
        } else {
            cancelDuringDay(context);
        }
    }

    private static void scheduleProlongedStopwatches(Context context) {
        Log.d(TAG, "Schedule alarm for prolonged stopwatches");
        // Inexact repeating on elapsed time, so the check runs roughly every 5 hours (18,000,000
        // ms) regardless of wall-clock changes and does not wake the device.
        getAlarmManager(context).setInexactRepeating(
                AlarmManager.ELAPSED_REALTIME,
                SystemClock.elapsedRealtime() + CHECK_PROLONGED_STOPWATCHES_INTERVAL,
                CHECK_PROLONGED_STOPWATCHES_INTERVAL,
                NotificationAlarmReceiver.getProlongedStopwatchesIntent(context)
        );
    }

    private static void cancelProlongedStopwatches(Context context) {
        Log.d(TAG, "Cancel alarm for prolonged stopwatches");
        getAlarmManager(context).cancel(NotificationAlarmReceiver.getProlongedStopwatchesIntent(context));
    }

    private static void scheduleWorkdayEnd(Context context) {
        Log.d(TAG, "Schedule alarm for workday end");
        // Defaults to 18:00 today when the preference is not set.
        Calendar next = Preferences.getNotificationTime(context, "notifications_end_working_day_time_missing", 18, 0);

        // if time has already passed, we start notifications the next day
        if(next.getTimeInMillis() < System.currentTimeMillis()) {
            // Moves the first trigger to tomorrow at the same time, e.g. 18:00 when it is now
            // 19:30; later triggers repeat daily from there.
            next.add(Calendar.DATE, 1);
        }

        Log.d(TAG, "Workday end alarm will fire at: " +
                SimpleDateFormat.getDateTimeInstance().format(next.getTime()));
        // A repeating alarm, unlike the during-day one, which is a single alarm and has to be
        // rescheduled after it fires.
        getAlarmManager(context).setInexactRepeating(
                AlarmManager.RTC,
                next.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY,
                NotificationAlarmReceiver.getWorkdayEndIntent(context)
        );
    }

    private static void cancelWorkdayEnd(Context context) {
        Log.d(TAG, "Cancel alarm for workday end");
        getAlarmManager(context).cancel(NotificationAlarmReceiver.getWorkdayEndIntent(context));
    }

    private static void scheduleDuringDay(Context context) {
        Log.d(TAG, "Schedule alarm for during workday");
        // Frequency is stored in minutes as a string; 180 is used when the value is missing or
        // cannot be parsed.
        int frequency = Helper.stringToInt(
                getShPref(context).getString("frequency_during_working_day", "180"),
                180
        );
        // Minutes to milliseconds, e.g. 180 becomes 10,800,000; stays in int range for any
        // realistic minute count.
        frequency = frequency * 60 * 1000; // calculate minutes to milliseconds

        Calendar next = Calendar.getInstance();
        next.setTimeInMillis(System.currentTimeMillis());

        // Start and end are set for today's date; only the end may be shifted to the next day
        // below.
        Calendar startOfDay = Preferences.getNotificationTime(context, "notifications_start_working_day", 8, 0);
        Calendar endOfDay = Preferences.getNotificationTime(context, "notifications_end_working_day", 18, 0);

        // if end of day is before start of day, we deal with a night shift,
        // so notifications will run into the next day
        if (endOfDay.before(startOfDay)) {
            // Example: start 22:00 and end 06:00 makes the end 06:00 tomorrow, so the window spans
            // midnight.
            endOfDay.add(Calendar.DATE, 1);
        }

        // if the current time is before start time, then the next notification is scheduled at start time
        if (next.before(startOfDay)) {
            // Before the window opens the first alarm is counted from the start, so with start
            // 8:00 and 180 minutes it fires at 11:00, not at start.
            next = (Calendar) startOfDay.clone();
        }

        // we now calculate when the next notification will occur according to frequency
        next.add(Calendar.MILLISECOND, frequency);

        /*
         * if next notification time is after end of working day, we calculate next notification
         * schedule the next day
         */
        if (next.after(endOfDay)) {
            // Past the end, the first alarm tomorrow is one interval after tomorrow's start, e.g.
            // 8:00 plus 180 minutes is 11:00.
            next = (Calendar) startOfDay.clone();
            next.add(Calendar.DATE, 1);
            next.add(Calendar.MILLISECOND, frequency);
        }

        Log.d(TAG, "The next alarm during workday will fire at: " +
                SimpleDateFormat.getDateTimeInstance().format(next.getTime()));
        // A single alarm only; each during-day alarm needs this method to run again for the next
        // one to be set.
        getAlarmManager(context).set(
                AlarmManager.RTC,
                next.getTimeInMillis(),
                NotificationAlarmReceiver.getDuringDayIntent(context)
        );
    }

    private static void cancelDuringDay(Context context) {
        Log.d(TAG, "Cancel alarm for during workday");
        getAlarmManager(context).cancel(NotificationAlarmReceiver.getDuringDayIntent(context));
    }

    private static AlarmManager getAlarmManager(Context context) {
        if(sAlarmManager == null) {
            sAlarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        }
        return sAlarmManager;
    }

    private static SharedPreferences getShPref(Context context) {
        if(sShPref == null) {
            sShPref = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return sShPref;
    }

}
