package eu.galrezo.primaerp.time.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import androidx.core.content.ContextCompat;

import org.json.JSONException;
import org.json.JSONObject;

import eu.galrezo.primaerp.time.android.BuildConfig;
import eu.galrezo.primaerp.time.android.R;
import okhttp3.Response;

/**
 * Shared helpers: preferences the app keeps, network state, and the day and week ranges that the
 * dashboards query ("start:end" in epoch milliseconds, end excluded).
 */
public class Helper {

    /**
     * The caller closes the stream, which also releases the response.
     */
    public static InputStream content(Response response) {
        return response.body().byteStream();
    }

    public static String convertStreamToString(InputStream is) {
        return Utils.convertStreamToString(is);
    }

    /**
     * Form: PrimaTime-Android/<version name> (Android <release>).
     */
    public static String userAgent() {
        return "PrimaTime-Android/" + BuildConfig.VERSION_NAME + " (Android " + Build.VERSION.RELEASE + ")";
    }

    //region sign-in

    public static String getAppVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * The user's consent to usage statistics; on unless switched off in the settings.
     */
    public static boolean isAnalyticsAllowed(Context ctx) {
        return prefs(ctx).getBoolean("analytics_allowed", true);
    }

    public static boolean hasPermission(Context ctx, String permission) {
        return ContextCompat.checkSelfPermission(ctx, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Google Play services are not part of this build (push and analytics have their own
     * stand-ins), so there is nothing to resolve and the app runs on.
     */
    public static boolean checkPlayServices(Activity activity) {
        return true;
    }

    //endregion

    //region network

    public static boolean isNetworkConnected(Context ctx) {
        NetworkInfo info = activeNetwork(ctx);
        return info != null && info.isConnected();
    }

    public static boolean isWifiNetworkConnected(Context ctx) {
        NetworkInfo info = activeNetwork(ctx);
        // Only a connected Wi-Fi network counts; one still connecting does not.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static boolean isOnline(Context ctx) {
        return isNetworkConnected(ctx);
    }

    private static NetworkInfo activeNetwork(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No ConnectivityManager is treated like no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    //endregion

    //region preferences

    private static SharedPreferences prefs(Context ctx) {
        return PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public static boolean syncOnlyViaWifi(Context ctx) {
        // false when never set, so sync runs on any network.
        return prefs(ctx).getBoolean("sync_only_wifi", false);
    }

    public static void setSyncCancelled(Context ctx, boolean cancelled) {
        prefs(ctx).edit().putBoolean("sync_cancelled", cancelled).apply();
    }

    public static boolean isSyncCancelled(Context ctx) {
        return prefs(ctx).getBoolean("sync_cancelled", false);
    }

    public static long getLastSyncTime(Context ctx) {
        // 0 when never stored.
        return prefs(ctx).getLong("sync_last_time", 0);
    }

    public static long getLastSyncTimeWithOnline(Context ctx) {
        return prefs(ctx).getLong("sync_last_time_with_online", 0);
    }

    public static String getLastTenant(Context ctx) {
        return prefs(ctx).getString("last_tenant", "");
    }

    public static void setLastTenant(Context ctx, String tenant) {
        prefs(ctx).edit().putString("last_tenant", tenant).apply();
    }

    public static String getLastLogin(Context ctx) {
        return prefs(ctx).getString("last_login", "");
    }

    public static void setLastLogin(Context ctx, String login) {
        prefs(ctx).edit().putString("last_login", login).apply();
    }

    /**
     * Whether the permission is among those the sync stored ("a,b,c,"); whole names only.
     */
    public static boolean isPermitted(Context ctx, String permission) {
        // Names are trimmed, so "a, b" grants "b" too; "bc" does not grant "b".
        String granted = prefs(ctx).getString("userPermissions", "");
        for (String name : granted.split(",")) {
            if (name.trim().equals(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A report answer kept for when the server can't be reached; null when none is kept.
     */
    public static InputStream openRequest(String id, Context ctx) {
        try {
            // Answers are kept per id as request_<id> in the app's private files.
            return ctx.openFileInput("request_" + id);
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    public static void saveRequest(String id, Context ctx, String response) {
        // MODE_PRIVATE replaces any earlier answer for the id; a failed write is only logged.
        try (OutputStream out = ctx.openFileOutput("request_" + id, Context.MODE_PRIVATE)) {
            out.write(response.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    //endregion

    //region attendance

    /**
     * Appended to an ORDER BY column; queries may append " LIMIT ..." after it.
     */
    public static final String IGNORE_CASE = " COLLATE NOCASE";

    public static String getUserId(Context ctx) {
        return prefs(ctx).getString("user_id", "");
    }

    public static String getNickNameId(Context ctx) {
        return prefs(ctx).getString("nick_name", "");
    }

    public static long getSyncBarDismissed(Context ctx) {
        // 0 when never dismissed.
        return prefs(ctx).getLong("sync_bar_dismissed", 0);
    }

    public static void setSyncBarDismissed(Context ctx, long time) {
        prefs(ctx).edit().putLong("sync_bar_dismissed", time).apply();
    }

    /**
     * The icon name the server maps to the work type (pref workTypeIcons, a JSON object
     * id -> name); null when it has none.
     */
    public static String getIconName(Context ctx, String workTypeId) {
        String icons = prefs(ctx).getString("workTypeIcons", "");
        if (TextUtils.isEmpty(icons) || workTypeId == null) {
            return null;
        }
        try {
            // optString with a null fallback gives null for an id not in the object.
            return new JSONObject(icons).optString(workTypeId, null);
        } catch (JSONException e) {
            // Stored text that is not a JSON object counts as none.
            return null;
        }
    }

    /**
     * The text of the string resource with that name; empty when there is none.
     */
    public static String getStringResourceByName(String name, Context ctx) {
        // getIdentifier returns 0 for an unknown name.
        int id = ctx.getResources().getIdentifier(name, "string", ctx.getPackageName());
        return id == 0 ? "" : ctx.getString(id);
    }

    /**
     * Time of day in the account's time format (pref time_format, a SimpleDateFormat pattern).
     */
    public static String getTime(long time, Context ctx) {
        String pattern = prefs(ctx).getString("time_format", "");
        if (TextUtils.isEmpty(pattern)) {
            // No stored pattern falls back to the device's 12 or 24 hour choice.
            pattern = getDefaultTimeFormat(ctx);
        }
        // A stored pattern that is not valid makes SimpleDateFormat throw
        // IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(time);
    }

    /**
     * Date in the account's date format (pref date_format, a SimpleDateFormat pattern).
     */
    public static String formatDate(Context ctx, long time) {
        String pattern = prefs(ctx).getString("date_format", "");
        if (TextUtils.isEmpty(pattern)) {
            pattern = getDefaultDateFormat(ctx);
        }
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(time);
    }

    /**
     * Weekday and full date, so that two days never share a label.
     */
    public static String getDayReadableTimeStamp(long time) {
        return new SimpleDateFormat("EEEE, dd.MM.yyyy", Locale.getDefault()).format(time);
    }

    /**
     * First and last day of the week weekCounter weeks from this one.
     */
    public static String getWeekReadable(long weekCounter, Context ctx) {
        String[] range = getWeekRange(weekCounter, 0, ctx).split(":");
        long start = Long.parseLong(range[0]);
        // The range end is excluded, so one millisecond back lands on the week's last day, not the
        // next week's first.
        long end = Long.parseLong(range[1]) - 1;
        return formatDate(ctx, start) + " – " + formatDate(ctx, end);
    }

    public static void emailToSupport(Activity activity) {
        // ACTION_SENDTO with a mailto: URI offers only e-mail apps.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + activity.getString(R.string.support_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getString(R.string.app_name)
                + " " + getAppVersionName());
        activity.startActivity(Intent.createChooser(intent, null));
    }

    public static void openWebBrowser(Context ctx, String url) {
        // Throws ActivityNotFoundException when no app handles the URL.
        ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    //endregion

    //region records

    /**
     * The account's currency as the sync stored it (pref currency).
     */
    public static String getCurrency(Context ctx) {
        return prefs(ctx).getString("currency", "");
    }

    /**
     * The project's colour from the colours the sync stored (pref colors, a JSON object
     * id -> "#RRGGBB"); grey when it has none.
     */
    public static int getColorByProject(Context ctx, String projectId) {
        String colors = prefs(ctx).getString("colors", "");
        if (!TextUtils.isEmpty(colors) && projectId != null) {
            try {
                String color = new JSONObject(colors).optString(projectId, "");
                if (!TextUtils.isEmpty(color)) {
                    // parseColor also takes #AARRGGBB and some colour names; other text throws
                    // IllegalArgumentException, caught below.
                    return Color.parseColor(color);
                }
            } catch (JSONException | IllegalArgumentException e) {
                // falls through to the default colour
            }
        }
        return Color.GRAY;
    }

    public static boolean isValidEmail(String email) {
        // null is never valid.
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private static Calendar monthStart(int monthOffset) {
        Calendar start = midnight(Calendar.getInstance());
        // Day 1 is set before months are added, so starting from the 31st the month can't be
        // clamped or skipped; the 1st always exists.
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.add(Calendar.MONTH, monthOffset);
        return start;
    }

    /**
     * Name and year of the month monthOffset months from this one (0 = this month).
     */
    public static String getMonthReadable(int monthOffset, Context ctx) {
        // LLLL is the stand-alone month name, the form used without a day.
        return new SimpleDateFormat("LLLL yyyy", Locale.getDefault()).format(monthStart(monthOffset).getTime());
    }

    /**
     * The OData condition for records that start in the month monthOffset months from this one,
     * in UTC, ready for a URL.
     */
    public static String getMonthWhereSequence(int monthOffset, Context ctx) {
        Calendar start = monthStart(monthOffset);
        // A clone, so start does not move; end is the first instant of the next month, which "lt"
        // excludes.
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 1);
        // Local midnights are written in UTC, so in UTC+1 the month starts at 23:00 of the day
        // before. '+' stands for the URL's spaces.
        return "start+ge+datetime'" + getDayGreaterThen(start.getTimeInMillis(), ctx)
                + "'+and+start+lt+datetime'" + getDayGreaterThen(end.getTimeInMillis(), ctx) + "'";
    }

    //endregion

    //region time tracking

    public static int getLastView(Context ctx) {
        // 0 when no view was saved.
        return prefs(ctx).getInt("last_view", 0);
    }

    public static void setLastView(Context ctx, int view) {
        prefs(ctx).edit().putInt("last_view", view).apply();
    }

    /**
     * Label of the day dayOffset days from today.
     */
    public static String getDayReadable(long dayOffset) {
        Calendar day = midnight(Calendar.getInstance());
        day.add(Calendar.DAY_OF_MONTH, (int) dayOffset);
        return getDayReadableTimeStamp(day.getTimeInMillis());
    }

    public static int generateViewId() {
        return View.generateViewId();
    }

    /**
     * Index of value in array (ignoring case); 0, the first entry, when it is not there.
     */
    public static int getPositionInArray(String value, String[] array) {
        // A null value matches nothing and gives 0; so does an empty array, where 0 is no valid
        // index.
        for (int i = 0; i < array.length; i++) {
            if (array[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        return 0;
    }

    public static String[] getTimeZones() {
        String[] ids = TimeZone.getAvailableIDs();
        Arrays.sort(ids);
        return ids;
    }

    public static String[] getCurrencies() {
        List<String> codes = new ArrayList<>();
        for (Currency currency : Currency.getAvailableCurrencies()) {
            codes.add(currency.getCurrencyCode());
        }
        Collections.sort(codes);
        return codes.toArray(new String[0]);
    }

    /**
     * When the login registered; 0 when unknown or already reported. The times are kept per login
     * in pref registration_times_ms (a JSON object login -> ms), which survives a sign-out.
     */
    public static long getRegistrationTime(Context ctx, String login) {
        // optLong gives 0 for a login not in the map.
        return registrationTimes(ctx).optLong(login, 0);
    }

    public static void setRegistrationTime(Context ctx, String login, long time) {
        // The whole map is read, changed and written back, so the times of other logins stay.
        JSONObject times = registrationTimes(ctx);
        try {
            times.put(login, time);
        } catch (JSONException e) {
            // When put throws, the stored map is left unchanged.
            return;
        }
        prefs(ctx).edit().putString("registration_times_ms", times.toString()).apply();
    }

    private static JSONObject registrationTimes(Context ctx) {
        try {
            return new JSONObject(prefs(ctx).getString("registration_times_ms", "{}"));
        } catch (JSONException e) {
            // A stored value that is not a JSON object reads as empty; the next set replaces it.
            return new JSONObject();
        }
    }

    /**
     * Marks the tooltips tour as seen.
     */
    public static void switchOffTooltip(Context ctx) {
        prefs(ctx).edit().putBoolean("tooltip_shown", true).apply();
    }

    //endregion

    //region dates

    /**
     * The OData datetime after which changes are pulled: the time in UTC, 0 being the epoch.
     */
    public static String getDayGreaterThen(long time, Context ctx) {
        // Locale.US keeps the digits ASCII whatever the device locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }

    private static Calendar midnight(Calendar day) {
        // Works on a copy, so the caller's calendar keeps its time.
        Calendar calendar = (Calendar) day.clone();
        // HOUR_OF_DAY rather than HOUR, so afternoon times also go to 00:00.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static long getTodayMidnight() {
        return midnight(Calendar.getInstance()).getTimeInMillis();
    }

    /**
     * The day that lies dayOffset days from today, as "start:end".
     */
    public static String getDayRange(long dayOffset) {
        Calendar start = midnight(Calendar.getInstance());
        // Adding calendar days keeps local midnight across daylight-saving changes, where adding
        // 24 hours in milliseconds would not.
        start.add(Calendar.DAY_OF_MONTH, (int) dayOffset);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.DAY_OF_MONTH, 1);
        // Offset 0 gives today's midnight to tomorrow's; on a daylight-saving day that span is 23
        // or 25 hours.
        return start.getTimeInMillis() + ":" + end.getTimeInMillis();
    }

    /**
     * The week that lies weekCounter weeks from this one, as "start:end". Weeks start on the
     * device locale's first day, as the screens count weeks (their weeksBetween).
     */
    public static String getWeekRange(long weekCounter, long dateCounter, Context ctx) {
        Calendar start = midnight(Calendar.getInstance());
        // Steps back at most six days, to the locale's first day of the week.
        while (start.get(Calendar.DAY_OF_WEEK) != start.getFirstDayOfWeek()) {
            start.add(Calendar.DAY_OF_MONTH, -1);
        }
        // Moving whole weeks after aligning keeps the start on that first weekday.
        start.add(Calendar.WEEK_OF_YEAR, (int) weekCounter);
        Calendar end = (Calendar) start.clone();
        // Seven calendar days, so the end is the next week's first midnight even across
        // daylight-saving changes.
        end.add(Calendar.DAY_OF_MONTH, 7);
        return start.getTimeInMillis() + ":" + end.getTimeInMillis();
    }

    /**
     * Calendar days from startDate to endDate; 0 when endDate is not after startDate.
     */
    public static long daysBetween(Calendar startDate, Calendar endDate) {
        // Both go to midnight so the time of day does not count: 23:00 to 01:00 the next day is 1.
        Calendar date = midnight(startDate);
        Calendar end = midnight(endDate);
        long days = 0;
        // One step per day, so the cost grows with the span; an end before the start gives 0.
        while (date.before(end)) {
            date.add(Calendar.DAY_OF_MONTH, 1);
            days++;
        }
        return days;
    }

    public static boolean timezonesHaveSameRules(TimeZone first, TimeZone second) {
        // null on either side counts as different rules.
        return first != null && second != null && first.hasSameRules(second);
    }

    //endregion

    public static int stringToInt(String value, int defaultValue) {
        try {
            // Trimmed, so " 42 " gives 42; null, empty or non-numeric text gives defaultValue.
            return Integer.parseInt(value.trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    //region device defaults for a new account

    public static String getDefaultTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getDefaultDateFormat(Context ctx) {
        java.text.DateFormat format = android.text.format.DateFormat.getDateFormat(ctx);
        // When the device's format is not a SimpleDateFormat, "dd.MM.yyyy" is used.
        return format instanceof SimpleDateFormat ? ((SimpleDateFormat) format).toPattern() : "dd.MM.yyyy";
    }

    public static String getDefaultTimeFormat(Context ctx) {
        // "hh" with "a" is the 12-hour clock with an AM/PM marker.
        return android.text.format.DateFormat.is24HourFormat(ctx) ? "HH:mm" : "hh:mm a";
    }

    public static String getDefaultLanguage(Context ctx) {
        return ctx.getResources().getConfiguration().locale.getLanguage();
    }

    public static String getDefaultCountryCode() {
        // Empty when the locale has no country.
        return Locale.getDefault().getCountry();
    }

    /**
     * 1 when weeks start on Monday, 7 when on Sunday.
     */
    public static int getDefaultWeekStart() {
        // Any first day other than Monday, Saturday included, gives 7.
        return Calendar.getInstance().getFirstDayOfWeek() == Calendar.MONDAY ? 1 : 7;
    }

    //endregion
}
