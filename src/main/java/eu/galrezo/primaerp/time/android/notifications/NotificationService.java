/*
 * Decides when the next reminders fire and books them with the AlarmManager each time an intent
 * arrives. It reads the switches, workday times and frequency from the default shared preferences.
 * It then steps from today's workday start in frequency-sized jumps until it reaches the present.
 * If that lands at or past the end hour, it rolls over to the next day's start. It sets a one-shot
 * RTC alarm that sends an intent to NotificationDisplayer, plus a second one-shot alarm for the
 * end-of-day reminder while that time is still ahead today.
 */
package eu.galrezo.primaerp.time.android.notifications;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.Log;

import eu.galrezo.primaerp.time.android.R;

import java.util.Date;

/**
 * A service that is used with an AlarmManager to start notifications in predetermined time
 * frequencies.
 */
@Deprecated
public class NotificationService extends IntentService {

    public NotificationService() {
        super("NotificationService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String message = getString(R.string.notificationEndOfDay);
        String notificationForFrequency = getString(R.string.notificationForFrequency);
        // fIntent only carries the notification id here; its message extra is added below only if
        // during-day reminders survive the hour checks.
        Intent fIntent = new Intent(NotificationService.this, NotificationDisplayer.class);
        fIntent.putExtra("notId", NotificationHelper.DURING_DAY_ID);
        Intent eIntent = new Intent(NotificationService.this, NotificationDisplayer.class);
        eIntent.putExtra("message", message);
        eIntent.putExtra("notId", NotificationHelper.WORKDAY_END_ID);

        Time currentTime = new Time();
        currentTime.set(System.currentTimeMillis());

        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Time next;
        boolean doDuringDay = sh.getBoolean("notifications_during_working_day", true);
        boolean doNewMessage = sh.getBoolean("notifications_new_message", true);
        boolean doOnTheEndOfDay = sh.getBoolean("notifications_on_the_end_of_day", true);

        // The new-message switch gates everything: when it is off, no alarm is touched at all, and
        // earlier alarms stay as they were.
        if (!doNewMessage) {
            return;
        }

        String startDayTime = sh.getString("notifications_start_working_day", "8:00");
        String endDayTime = sh.getString("notifications_end_working_day", "18:00");
        String endDayTimeMissing = sh.getString("notifications_end_working_day_time_missing", "18:00");

        // Each stored time must look like "H:MM"; a value with no colon or non-digit parts makes
        // split or parseInt throw before any alarm is set.
        int startH = Integer.parseInt(startDayTime.split(":")[0]);
        int startM = Integer.parseInt(startDayTime.split(":")[1]);
        int endH = Integer.parseInt(endDayTime.split(":")[0]);
        int endM = Integer.parseInt(endDayTime.split(":")[1]);
        int endMissingH = Integer.parseInt(endDayTimeMissing.split(":")[0]);
        int endMissingM = Integer.parseInt(endDayTimeMissing.split(":")[1]);

        // Only hours are compared: start 22:00 with end 6:00 returns with nothing scheduled, while
        // start 8:00 with end 8:45 keeps the end-of-day alarm but drops the during-day message.
        if (startH > endH) {
            return; // notifications end before they start
        } else if (startH == endH) {
            doDuringDay = false; // no time for messages to display
        }

        if (doDuringDay) {
            // during day we show notification n times during worktime
            fIntent.putExtra("message", notificationForFrequency);
        }

        // Zero falls back to 180 minutes; the value is then turned into milliseconds, so 180
        // becomes 10,800,000, well within int range.
        int frequency = Integer.parseInt(sh.getString("frequency_during_working_day", "180"));

        if (frequency == 0) {
            frequency = 180;
        }

        // check every n minutes during day
        frequency *= 1000 * 60;
        // Request codes 0 and 1 keep the two PendingIntents apart, and FLAG_UPDATE_CURRENT swaps
        // in the new extras; setting an alarm with the same PendingIntent replaces the earlier one
        // rather than adding another.
        PendingIntent forFrequencyPintent = PendingIntent.getService(NotificationService.this, 0, fIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent endOfDayPintent = PendingIntent.getService(NotificationService.this, 1, eIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Built from today's date with the end-of-day-missing hour and minute, so it is today's
        // time even when that moment has already passed.
        Time forMissingEndOfDay = new Time();
        forMissingEndOfDay.set(System.currentTimeMillis());
        forMissingEndOfDay.hour = endMissingH;
        forMissingEndOfDay.minute = endMissingM;
        forMissingEndOfDay.second = 0;

        long timeForMissingEndOfDay = forMissingEndOfDay.toMillis(false);

        // At or after the end hour, the alarm moves to tomorrow: 24 hours are added to now, then
        // the clock fields are reset to the start time.
        if (currentTime.hour >= endH) {
            // its already too late, start the next day
            next = new Time();
            next.set(currentTime.toMillis(false) + AlarmManager.INTERVAL_DAY);
            next.hour = startH;
            next.minute = startM;
            next.second = 0;
        } else {
            // next is the very same object as currentTime, so these assignments also move
            // currentTime to today's start; that is why currentTime is rebuilt from the clock
            // below.
            next = currentTime;
            next.hour = startH;
            next.minute = startM;
            next.second = 0;

            Time endOfDay = new Time();
            endOfDay.hour = endH;
            endOfDay.minute = endM;
            endOfDay.second = 0;

            long timeMillis = next.toMillis(false);

            // now for that timemillis we should add frequency until we get current+
            currentTime = new Time();
            currentTime.set(System.currentTimeMillis());

            // The loop adds one frequency step while it is at or before now. With start 8:00, a
            // 180-minute frequency and now 12:10, it goes 8:00 → 11:00 → 14:00. A start still in
            // the future is kept as it is, and a start exactly equal to now gets one step.
            do {
                if (timeMillis <= currentTime.toMillis(false)) {
                    timeMillis += frequency;
                }
            } while (timeMillis < currentTime.toMillis(false));

            next.set(timeMillis);

            // With end 18:00 and steps of 3 hours, 17:00 stays, but 20:00 becomes tomorrow at the
            // start time.
            if (next.hour >= endH) {
                next.set(System.currentTimeMillis());
                next.set(next.toMillis(false) + AlarmManager.INTERVAL_DAY);
                next.hour = startH;
                next.minute = startM;
                next.second = 0;
            }
        }

        AlarmManager aM = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The during-day alarm is set only for a future moment; if not, nothing is booked and this
        // pass ends without a during-day alarm.
        if (System.currentTimeMillis() < next.toMillis(false)) {
            aM.set(AlarmManager.RTC, next.toMillis(false), forFrequencyPintent);
        }

        Log.d("PLANNER", new Date(next.toMillis(false)).toLocaleString());

        // The end-of-day alarm is skipped once its time has passed today, or when it would
        // coincide exactly with the during-day alarm.
        if (timeForMissingEndOfDay != 0 && doOnTheEndOfDay) {

            if (System.currentTimeMillis() < timeForMissingEndOfDay) {
                if (next.toMillis(false) != timeForMissingEndOfDay) {
                    aM.set(AlarmManager.RTC, timeForMissingEndOfDay, endOfDayPintent);
                    Log.d("PLANNER", new Date(timeForMissingEndOfDay).toLocaleString());
                }
            }
        }
    }
}
