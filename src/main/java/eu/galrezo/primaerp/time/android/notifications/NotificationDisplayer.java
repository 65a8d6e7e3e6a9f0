/*
 * Posts reminders from a deprecated IntentService with the legacy, channel-less notification
 * builder. Each intent may carry a message and a notification id. It first starts
 * NotificationService. For the end-of-day id it posts only when a provider query finds no
 * non-deleted time records and today is a selected end-of-day weekday; for any other id it posts
 * when today is a selected working day. Separately, when the eight-hour preference is on, it
 * parses the newest non-deleted stopwatch and posts a warning if that stopwatch started more than
 * eight hours ago. Notifications use NotificationHelper's ids, so both classes replace the same
 * entries.
 */
package eu.galrezo.primaerp.time.android.notifications;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import eu.galrezo.primaerp.time.android.BuildConfig;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.beans.StopWatchesFactory;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

@Deprecated
public class NotificationDisplayer extends IntentService {

    public NotificationDisplayer() {
        // The name is passed to IntentService, which uses it for its worker thread.
        super("NotificationDisplayer");
    }

    /**
     * Column order matters: onHandleIntent reads the stopwatch JSON at index 4 and the state at
     * index 6.
     */
    private String[] projection = new String[]{
            "_id",
            DatabaseHelper.COLUMN_ID,
            DatabaseHelper.COLUMN_CREATEDAT,
            DatabaseHelper.COLUMN_UPDATEDAT,
            DatabaseHelper.COLUMN_OBJECT,
            DatabaseHelper.COLUMN_TIME_RECORDS_START,
            DatabaseHelper.COLUMN_STATE
    };

    /**
     * Only the row count of this query is used.
     */
    private String[] projectionTR = new String[]{
            DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_START
    };

    /**
     * Reset to null on each intent, so a stopwatch parsed for an earlier intent cannot trigger a
     * warning.
     */
    private StopWatches mSWL;

    @Override
    protected void onHandleIntent(Intent intent) {
        String notificationsForStopwatches = getString(R.string.notificationForStopwatchesOverEight);

        String msg = intent.getStringExtra("message");
        // With no id extra the default 461 is used. It is not WORKDAY_END_ID, so the working-day
        // branch applies.
        int notId = intent.getIntExtra("notId", 461);

        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // The system default notification sound, passed explicitly to the builder.
        Uri notificationSound =
                Uri.parse("content://settings/system/notification_sound");
        boolean vibr =
                sharedPref.getBoolean("notifications_new_message_vibrate", true);
        boolean swWaring =
                sharedPref.getBoolean("notifications_stopwatches_running_more_than_eight_hours", true);

        // Started on every intent, before any preference check.
        startService(new Intent(getApplicationContext(), NotificationService.class));

        // Without a message only the stopwatch check below runs.
        if (msg != null) {
            if (notId == NotificationHelper.WORKDAY_END_ID) { //if its end of day notification
                // The path suffix comes from Helper.getDayRange(0). Deleted records are filtered
                // out by the selection.
                Cursor timeRecords = getApplicationContext().getContentResolver().query(
                        Uri.parse("content://eu.galrezo.primaerp.attendance.android/recordsbydaterange/" + Helper.getDayRange(0)),
                        projectionTR,
                        DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_STATE + " != ?",
                        new String[]{
                                "todelete"
                        },
                        DatabaseHelper.TABLE_TIME_RECORDS + "._id DESC"
                );
                timeRecords.moveToFirst();
                // Posts only when no record matched and today is among days_working_day_end.
                if (timeRecords.getCount() == 0 && isWorkingDayForEndOfDay(sharedPref))
                    sendNotification(msg, getApplicationContext(), notificationSound, vibr, notId);
                timeRecords.close();
            } else if (isWorkingDay(sharedPref)) {
                sendNotification(msg, getApplicationContext(), notificationSound, vibr, notId);
            }
        }

        if (swWaring) {
            Cursor cursorSW = getApplicationContext().getContentResolver()
                    .query(MegaProvider.CONTENT_URI_STOPWATCHES,
                            projection,
                            DatabaseHelper.COLUMN_STATE + " != ?",
                            new String[]{
                                    "todelete"
                            },
                            "_id DESC"
                    );

            // Rows are sorted by _id DESC, so the first row is the newest stopwatch. It is the
            // only one checked.
            cursorSW.moveToFirst();

            mSWL = null;
            if (cursorSW.getCount() > 0) {
                // Builds the stopwatch from the JSON in COLUMN_OBJECT, then copies the row's state
                // onto it.
                StopWatchesFactory swf = new StopWatchesFactory(cursorSW.getString(4));
                mSWL = swf.getStopWatchesLocalFromJSON();
                mSWL.setState(cursorSW.getString(6));
            }

            cursorSW.close();

            // Example: a start at 08:00 checked at 16:30 is 8.5 hours ago, more than 28,800,000
            // ms, so the warning posts.
            if (mSWL != null && (System.currentTimeMillis() - mSWL.getStartInLong()) > (1000 * 60 * 60 * 8)) {
                sendNotification(notificationsForStopwatches, getApplicationContext(), notificationSound, vibr, NotificationHelper.PROLONGED_STOPWATCHES_ID);
            }
        }
    }

    /**
     * The two branches differ only in DEFAULT_VIBRATE. Both set the explicit sound and open the
     * main activity on tap.
     */
    private void sendNotification(String msg, Context ctx, Uri sound, boolean vibration, int id) {
        NotificationManager mNotificationManager =
                (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

        // Request code 0 and flags 0, so an existing matching PendingIntent is reused unchanged.
        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
                new Intent(ctx, BuildConfig.TYPE_MAIN_ACTIVITY), 0);

        NotificationCompat.Builder mBuilder;

        Notification notification;
        if (vibration) {
            mBuilder =
                    new NotificationCompat.Builder(ctx)
                            .setSmallIcon(R.drawable.ic_ab_launcher)
                            .setContentTitle(ctx.getString(R.string.app_name_parent) + " / " + ctx.getString(R.string.app_name_type))
                            .setContentText(msg)
                            .setSound(sound)
                            .setDefaults(Notification.DEFAULT_VIBRATE)
                            .setContentIntent(contentIntent);
            notification = mBuilder.build();
        } else {
            mBuilder =
                    new NotificationCompat.Builder(ctx)
                            .setSmallIcon(R.drawable.ic_ab_launcher)
                            .setContentTitle(ctx.getString(R.string.app_name_parent) + " / " + ctx.getString(R.string.app_name_type))
                            .setContentText(msg)
                            .setSound(sound)
                            .setContentIntent(contentIntent);
            notification = mBuilder.build();
        }
        // This is an assignment, so any flags the builder set are replaced and only auto-cancel
        // remains.
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        mNotificationManager.notify(id, notification);
    }

    /**
     * Returns true if any entry in days_working_day_end equals today's 0-based weekday (0 =
     * Sunday). A missing set gives false, and a non-numeric entry throws.
     */
    public boolean isWorkingDayForEndOfDay(SharedPreferences sharedPref) {
        Set<String> daysSelected = sharedPref.getStringSet("days_working_day_end", null);
        boolean result = false;
        Calendar cur = Calendar.getInstance();

        if (daysSelected != null) {
            Iterator<String> it = daysSelected.iterator();

            while (it.hasNext() && result == false) {
                String day = it.next();
                //0 - sunday
                if (Integer.parseInt(day) == cur.get(Calendar.DAY_OF_WEEK) - 1)
                    result = true;
            }
        }
        return result;
    }

    /**
     * The same check as isWorkingDayForEndOfDay, against the days_working_day set.
     */
    public boolean isWorkingDay(SharedPreferences sharedPref) {
        Set<String> daysSelected = sharedPref.getStringSet("days_working_day", null);
        boolean result = false;
        Calendar cur = Calendar.getInstance();

        if (daysSelected != null) {
            Iterator<String> it = daysSelected.iterator();

            while (it.hasNext() && result == false) {
                String day = it.next();
                //0 - sunday
                if (Integer.parseInt(day) == cur.get(Calendar.DAY_OF_WEEK) - 1)
                    result = true;
            }
        }
        return result;
    }
}
