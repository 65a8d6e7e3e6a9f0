/*
 * Receives the three kinds of reminder alarms and decides, from the default shared preferences and
 * the app's content provider, whether to post a reminder. The static factory methods build the
 * PendingIntents that are scheduled elsewhere, each tagged with its alarm type. onReceive checks
 * the master switch and dispatches on that tag to one handler per type. Each handler checks its
 * own switch and selected weekdays, counts stopwatches and time records through the provider, and
 * posts through NotificationHelper under a fixed id, so a repeated alarm replaces its earlier
 * notification instead of adding another. Preferences are loaded once per receiver instance and
 * reused by every handler.
 */
package eu.galrezo.primaerp.time.android.notifications;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.Preferences;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.Collections;
import java.util.Set;

@SuppressWarnings("unused")
public class NotificationAlarmReceiver extends BroadcastReceiver {

    /**
     * Eight hours in milliseconds (28,800,000), which fits in an int. onProlongedStopwatches uses
     * it as the age cutoff.
     */
    private static final int PROLONGED_STOPWATCHES_DURATION_LIMIT = 1000 * 60 * 60 * 8;

    /**
     * Each type value is also used as the PendingIntent request code. 0 is not a type, so an
     * intent without the extra matches no case in onReceive.
     */
    private static final int TYPE_PROLONGED_STOPWATCHES = 1;
    private static final int TYPE_WORKDAY_END = 2;
    private static final int TYPE_DURING_DAY = 3;

    private static final String ALARM_TYPE = "eu.galrezo.primaerp.time.android.notifications.ALARM_TYPE";
    /**
     * Cached by getSharedPreferences. It lives only as long as this receiver instance.
     */
    private SharedPreferences mShPref;

    /**
     * Lint restricts values annotated with AlarmType to the three constants. With source
     * retention, the check has no runtime cost.
     */
    @IntDef({TYPE_PROLONGED_STOPWATCHES, TYPE_WORKDAY_END, TYPE_DURING_DAY})
    @Retention(RetentionPolicy.SOURCE)
    private @interface AlarmType { }

    @NonNull
    public static PendingIntent getProlongedStopwatchesIntent(@NonNull Context context) {
        return getPendingIntent(context, TYPE_PROLONGED_STOPWATCHES);
    }

    @NonNull
    public static PendingIntent getWorkdayEndIntent(@NonNull Context context) {
        return getPendingIntent(context, TYPE_WORKDAY_END);
    }

    @NonNull
    public static PendingIntent getDuringDayIntent(@NonNull Context context) {
        return getPendingIntent(context, TYPE_DURING_DAY);
    }

    /**
     * The three public getters delegate here, so the alarm type is the only thing that differs
     * between the intents.
     */
    @NonNull
    private static PendingIntent getPendingIntent(@NonNull Context context, @AlarmType int alarmType) {
        Intent intent = new Intent(context, NotificationAlarmReceiver.class);
        intent.putExtra(ALARM_TYPE, alarmType);

        // PendingIntent matching ignores extras, so using the type as the request code is what
        // keeps the three alarms distinct. FLAG_UPDATE_CURRENT rewrites the extras of an existing
        // match instead of creating a second one.
        return PendingIntent.getBroadcast(context, alarmType, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This master switch defaults to on when unset. Turning it off silences all three alarm
        // types.
        if (!getSharedPreferences(context).getBoolean("notifications_new_message", true)) {
            return;
        }

        // A missing extra yields 0, which falls through the switch and does nothing.
        @AlarmType int alarmType = intent.getIntExtra(ALARM_TYPE, 0);

        switch (alarmType) {
            case TYPE_PROLONGED_STOPWATCHES: {
                onProlongedStopwatches(context);
                break;
            }
            case TYPE_WORKDAY_END: {
                onWorkdayEnd(context);
                break;
            }
            case TYPE_DURING_DAY: {
                onDuringDay(context);
                break;
            }
        }
    }

    private void onProlongedStopwatches(@NonNull Context context) {
        if (!getSharedPreferences(context).getBoolean("notifications_stopwatches_running_more_than_eight_hours", true)) {
            return;
        }

        // Example: at 20:00 the limit is 12:00, so a stopwatch started at 11:30 counts and one
        // started at 12:30 does not. Rows whose state is "todelete" are excluded.
        long timeLimit = System.currentTimeMillis() - PROLONGED_STOPWATCHES_DURATION_LIMIT;

        Cursor cursorSW = context.getApplicationContext().getContentResolver().query(MegaProvider.CONTENT_URI_STOPWATCHES,
                new String[]{DatabaseHelper.COLUMN_ID},
                DatabaseHelper.COLUMN_TIME_RECORDS_START + " < ? AND " + DatabaseHelper.COLUMN_STATE + " != ?",
                new String[]{String.valueOf(timeLimit), "todelete"},
                null);

        // A null cursor ends the check without notifying.
        if (cursorSW == null) {
            return;
        }

        // Any number of matching stopwatches gives one notification, because the fixed id replaces
        // an earlier one.
        if (cursorSW.getCount() > 0) {
            NotificationHelper notificationHelper = NotificationHelper.from(context);
            notificationHelper.notify(NotificationHelper.PROLONGED_STOPWATCHES_ID, notificationHelper.getNotifications(
                    context.getString(R.string.notificationForStopwatchesOverEight),
                    getSharedPreferences(context).getBoolean("notifications_new_message_vibrate", true)
            ));
        }

        cursorSW.close();
    }

    /**
     * Posts only when the feature is on, today is a selected end-of-day weekday, and today has
     * neither a stopwatch start nor a time-record stop.
     */
    private void onWorkdayEnd(@NonNull Context context) {
        boolean onTheEndOfDayEnabled = getSharedPreferences(context).getBoolean("notifications_on_the_end_of_day", true);

        // An unset preference yields an empty set, which isEnabledForToday treats as not enabled.
        Set<String> days = getSharedPreferences(context).getStringSet("days_working_day_end", Collections.emptySet());

        if (!onTheEndOfDayEnabled || !isEnabledForToday(days)) {
            return;
        }

        long startOfDay = Helper.getTodayMidnight();
        // The window is 86,400,000 ms from today's midnight. SQL BETWEEN is inclusive at both
        // ends.
        long endOfDay = startOfDay + (1000 * 60 * 60 * 24);

        if (countStopwatchesInInterval(context, startOfDay, endOfDay) < 1
                && countTimeRecordsInInterval(context, startOfDay, endOfDay) < 1) {
            NotificationHelper notificationHelper = NotificationHelper.from(context);
            notificationHelper.notify(NotificationHelper.WORKDAY_END_ID, notificationHelper.getNotifications(
                    context.getString(R.string.notificationEndOfDay),
                    getSharedPreferences(context).getBoolean("notifications_new_message_vibrate", true)
            ));
        }
    }

    private void onDuringDay(@NonNull Context context) {
        // Called before any of the checks below, so it runs on every during-day alarm, even when
        // nothing is posted.
        NotificationPlanner.checkConditionsAndScheduleDuringDay(context);

        boolean duringWorkingDayEnabled = getSharedPreferences(context).getBoolean("notifications_during_working_day", true);

        Set<String> days = getSharedPreferences(context).getStringSet("days_working_day", Collections.emptySet());

        if (!duringWorkingDayEnabled || !isEnabledForToday(days)) {
            return;
        }

        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());

        // The 8,0 and 18,0 arguments are passed to Preferences.getNotificationTime as defaults for
        // these two keys.
        Calendar workingDayStart = Preferences.getNotificationTime(context, "notifications_start_working_day", 8, 0);
        Calendar workingDayEnd = Preferences.getNotificationTime(context, "notifications_end_working_day", 18, 0);

        // Handles a window that crosses midnight. Example: start 22:00 and end 06:00 moves the end
        // to 06:00 of the following day.
        if (workingDayEnd.before(workingDayStart)) {
            workingDayEnd.add(Calendar.DATE, 1);
        }

        // Outside the working window no reminder is posted, though the rescheduling above has
        // already run.
        if (now.before(workingDayStart) || now.after(workingDayEnd)) {
            return;
        }

        String frequencyDuringWorkingDayString = getSharedPreferences(context).getString("frequency_during_working_day", "180");
        // The preference is stored as a string, with 180 minutes as both its default and the parse
        // fallback.
        int frequencyDuringWorkingDay = Helper.stringToInt(frequencyDuringWorkingDayString, 180);
        // The product is computed in int and then widened. Example: 180 minutes gives 10,800,000
        // ms.
        long frequencyMillis = frequencyDuringWorkingDay * 60 * 1000;

        long nowMillis = System.currentTimeMillis();

        // A start range of 0 to now matches any non-deleted stopwatch that has already started.
        // Example: with 180 minutes at 15:00, the reminder posts only if no such stopwatch exists
        // and no time record stopped between 12:00 and 15:00.
        if (countStopwatchesInInterval(context, 0, nowMillis) < 1
                && countTimeRecordsInInterval(context, nowMillis - frequencyMillis, nowMillis) < 1) {
            NotificationHelper notificationHelper = NotificationHelper.from(context);
            notificationHelper.notify(NotificationHelper.DURING_DAY_ID, notificationHelper.getNotifications(
                    context.getString(R.string.notificationForFrequency),
                    getSharedPreferences(context).getBoolean("notifications_new_message_vibrate", true)
            ));
        }
    }

    /**
     * Returns the number of non-deleted time records whose stop time lies in the inclusive range,
     * or 0 when the provider returns no cursor. Only the row count is used, so the projection is a
     * single id column.
     */
    private int countTimeRecordsInInterval(@NonNull Context context, long startTime, long endTime) {
        Cursor cursor = context.getApplicationContext().getContentResolver().query(MegaProvider.CONTENT_URI_TIME_RECORDS,
                new String[]{DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_ID},
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_STATE + " != ?"
                        + " AND " + DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_STOP + " BETWEEN ? AND ?",
                new String[]{"todelete", String.valueOf(startTime), String.valueOf(endTime)},
                null);

        int count = 0;

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    /**
     * Same as countTimeRecordsInInterval, but for stopwatches, filtered on their start time.
     */
    private int countStopwatchesInInterval(@NonNull Context context, long startTime, long endTime) {
        Cursor cursor = context.getApplicationContext().getContentResolver().query(MegaProvider.CONTENT_URI_STOPWATCHES,
                new String[]{DatabaseHelper.TABLE_TIME_STOP_WATCHES + "." + DatabaseHelper.COLUMN_ID},
                DatabaseHelper.TABLE_TIME_STOP_WATCHES + "." + DatabaseHelper.COLUMN_STATE + " != ?"
                        + " AND " + DatabaseHelper.TABLE_TIME_STOP_WATCHES + "." + DatabaseHelper.COLUMN_TIME_RECORDS_START + " BETWEEN ? AND ?",
                new String[]{"todelete", String.valueOf(startTime), String.valueOf(endTime)},
                null);

        int count = 0;

        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    /**
     * Entries are weekday numbers stored as strings, 0 for Sunday up to 6 for Saturday. A null or
     * empty set means no day is enabled, and an entry that is not a number throws
     * NumberFormatException.
     */
    private static boolean isEnabledForToday(@Nullable Set<String> daysStringsSet) {
        if (daysStringsSet == null || daysStringsSet.isEmpty()) {
            return false;
        }

        Calendar calendar = Calendar.getInstance();
        // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7. Example: Monday gives 2 - 1 = 1.
        int currentDay = calendar.get(Calendar.DAY_OF_WEEK) - 1;

        for (String day : daysStringsSet) {
            if (Integer.parseInt(day) == currentDay) {
                return true;
            }
        }

        return false;
    }

    private SharedPreferences getSharedPreferences(@NonNull Context context) {
        // Lazily loaded on first use. Later calls return the same instance whatever context they
        // pass.
        if (mShPref == null) {
            mShPref = PreferenceManager.getDefaultSharedPreferences(context);
        }
        return mShPref;
    }
}
