/*
 * Reads and writes app flags and times in default shared preferences, which are cached in a static
 * field on first access through the application context. Every setter uses apply, so getters see
 * the new value at once. getNotificationTime turns a stored "HH:mm" string into a Calendar for
 * today at that time, falling back to the supplied defaults when the value is missing or
 * malformed.
 */
package eu.galrezo.primaerp.time.android.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.Calendar;

public class Preferences {
    /**
     * Set once by getPref and then shared by every method; taking the application context keeps no
     * activity referenced.
     */
    private static SharedPreferences sPreferences;

    private static final String PREF_KEY_TIMEZONE_CHANGED = "prefKeyTimezoneChanged";
    /**
     * The permission name is appended, giving one flag per permission, e.g.
     * prefKeyPermissionRequested-android.permission.CAMERA.
     */
    private static final String PREF_KEY_PERMISSION_REQUESTED_PREFIX = "prefKeyPermissionRequested-";
    private static final String PREF_KEY_NOTIFICATION_SET_TIME = "prefNotificationScheduledTime";
    private static final String PREF_KEY_NOTIFICATION_CHANNELS_VERSION = "prefNotificationChannelsVersion";


    public static void setTimezoneChanged(Context context, boolean isTimezoneChanged) {
        getPref(context).edit()
                .putBoolean(PREF_KEY_TIMEZONE_CHANGED, isTimezoneChanged)
                .apply();
    }

    public static boolean isTimezoneChanged(Context context) {
        return getPref(context).getBoolean(PREF_KEY_TIMEZONE_CHANGED, false);
    }

    public static void setPermissionRequested(Context context, String permission) {
        getPref(context).edit()
                .putBoolean(PREF_KEY_PERMISSION_REQUESTED_PREFIX + permission, true)
                .apply();
    }

    public static boolean isPermissionRequested(Context context, String permission) {
        return getPref(context).getBoolean(PREF_KEY_PERMISSION_REQUESTED_PREFIX + permission, false);
    }

    public static void setNotificationScheduled(Context context) {
        // Stores the current wall-clock milliseconds at the moment of the call, not a future
        // trigger time.
        getPref(context).edit()
                .putLong(PREF_KEY_NOTIFICATION_SET_TIME, System.currentTimeMillis())
                .apply();
    }

    public static long getNotificationScheduledTime(Context context) {
        // Zero means the time was never recorded.
        return getPref(context).getLong(PREF_KEY_NOTIFICATION_SET_TIME, 0);
    }

    public static void setNotificationChannelsVersion(Context context, int version) {
        getPref(context).edit()
                .putInt(PREF_KEY_NOTIFICATION_CHANNELS_VERSION, version)
                .apply();
    }

    public static int getNotificationChannelsVersion(Context context) {
        // Zero when no version was ever stored.
        return getPref(context).getInt(PREF_KEY_NOTIFICATION_CHANNELS_VERSION, 0);
    }

    public static Calendar getNotificationTime(Context context,
                                               String prefKey, int defaultHour, int defaultMinute) {
        int hh = defaultHour, mm = defaultMinute;

        String hhmm = getPref(context).getString(prefKey, null);
        if (!TextUtils.isEmpty(hhmm)) {
            String[] time = hhmm.split(":");
            // Only exactly two parts are parsed: "07:30" gives 7 and 30, while "7" or "7:30:00"
            // keep both defaults.
            if (time.length == 2) {
                // Each part goes through Helper.stringToInt with the current default as its second
                // argument.
                hh = Helper.stringToInt(time[0], hh);
                mm = Helper.stringToInt(time[1], mm);
            }
        }

        // Today's date in the device time zone with seconds and milliseconds cleared, e.g. 7 and
        // 30 give today 07:30:00.000. The result may already lie in the past.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, hh);
        calendar.set(Calendar.MINUTE, mm);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        return calendar;
    }

    private static SharedPreferences getPref(Context context) {
        // The context is used only on the first call; later calls return the cached instance.
        if (sPreferences == null) {
            sPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        }
        return sPreferences;
    }
}
