/*
 * Drives the attendance screen against the local API server. Before each test the fully permitted
 * seeded user signs in, and one sync fills the database. open() records the ids of the synced time
 * records before building the activity, so timeRecords() reports only records the screen wrote.
 * Tests click arrival, interruption and departure, idling the main looper after each click. They
 * then check the stopwatch rows, the new time records, the views, the notification and a placed
 * widget.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.accounts.Account;
import android.app.Application;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import apiserver.ApiServer;
import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.ShadowSyncContentResolver;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.beans.User;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;
import eu.galrezo.primaerp.time.android.widget.WidgetStopwatches;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The attendance dashboard after a sign-in and a first sync: arrival, departure and interruptions
 * drive the stopwatch, and closing it stores time records.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
public class AttDashboardTest {

    private ApiServer server;
    private Application app;
    private AttendanceActivity activity;

    @Before
    public void signInSyncAndOpen() throws Exception {
        // The server is started first so that sign-in and sync reach it.
        server = AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        Account account = AppTestSupport.signIn(app, AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        // An empty extras bundle runs the sync adapter with no options, filling the local database
        // from the seed.
        AppTestSupport.sync(account, new Bundle());
    }

    @After
    public void stop() {
        // Stopping also clears the API URL property, so the next test starts with its own server.
        AppTestSupport.stopServer(server);
    }

    private void open() {
        // Ids that exist before the activity is built are the synced ones; syncedRecords is filled
        // only here.
        Cursor c = app.getContentResolver().query(MegaProvider.CONTENT_URI_TIME_RECORDS,
                new String[]{"TimeRecords.id"}, null, null, null);
        while (c.moveToNext()) {
            syncedRecords.add(c.getString(0));
        }
        c.close();
        activity = Robolectric.buildActivity(AttendanceActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        // Idling runs whatever the click posted, so state can be checked right after it.
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Stopwatches not marked for deletion: "workTypeId" of each. */
    private List<String> runningStopwatches() {
        List<String> ids = new ArrayList<>();
        // Parses each stopwatch's JSON with Gson and returns its work type id. Rows in state
        // todelete do not count as running.
        Cursor c = app.getContentResolver().query(MegaProvider.CONTENT_URI_STOPWATCHES,
                new String[]{"object", "state"}, "state != ?", new String[]{"todelete"}, null);
        while (c.moveToNext()) {
            ids.add(new Gson().fromJson(c.getString(0), StopWatches.class).getWorkType().getId());
        }
        c.close();
        return ids;
    }

    private static String widgetTitle(ShadowAppWidgetManager widgets, int widget) {
        // Reads the title from the views the shadow manager holds for that widget id.
        return ((TextView) widgets.getViewFor(widget).findViewById(R.id.widgetTitle)).getText().toString();
    }

    /**
     * Field initializers run when JUnit creates the test instance, one per test, so the list
     * starts empty in each test even though it is declared after its users.
     */
    private final List<String> syncedRecords = new ArrayList<>();

    /** Time records added since the screen opened, as {start, stop}, by start. */
    private List<long[]> timeRecords() {
        List<long[]> records = new ArrayList<>();
        Cursor c = app.getContentResolver().query(MegaProvider.CONTENT_URI_TIME_RECORDS,
                new String[]{"TimeRecords.start", "TimeRecords.stop", "TimeRecords.id"}, null, null, "TimeRecords.start");
        while (c.moveToNext()) {
            // Only records whose id was absent at open() are returned, each as {start, stop} and
            // sorted by start.
            if (!syncedRecords.contains(c.getString(2))) {
                records.add(new long[]{c.getLong(0), c.getLong(1)});
            }
        }
        c.close();
        return records;
    }

    /** A stopwatch on the working work type that started at the given time. */
    private void runningSince(long start) {
        // Inserted straight into the database before open(), so the screen starts with a stopwatch
        // on the working type for the signed-in user.
        StopWatches stopWatch = new StopWatches("sw-test");
        stopWatch.setStartInLong(start);
        stopWatch.setProject(new Project("p-attendance"));
        WorkType work = new WorkType("wt-work");
        work.setName("Work");
        stopWatch.setWorkType(work);
        User user = new User();
        user.setId("u-alice");
        stopWatch.setUser(user);
        stopWatch.add(app);
    }

    private String nextMessage() {
        // The next started activity must be the message box, and its question extra holds the text
        // shown.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MessageBoxActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra("question");
    }

    @Test
    public void arrivalStartsTheWorkingStopwatchWithPanelAndNotification() {
        open();
        // Before arrival the departure button is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.departure_button).getVisibility());

        click(R.id.arrival_button);

        // Arrival leaves exactly one stopwatch, on the working type.
        assertEquals(List.of("wt-work"), runningStopwatches());
        Cursor c = app.getContentResolver().query(MegaProvider.CONTENT_URI_STOPWATCHES,
                new String[]{DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.COLUMN_UPDATEDAT}, null, null, null);
        assertTrue(c.moveToFirst());
        StopWatches stored = new Gson().fromJson(c.getString(0), StopWatches.class);
        // The JSON's createdAt and updatedAt match the row's own columns.
        assertEquals(c.getString(1), stored.getCreatedAt());
        assertEquals(c.getString(2), stored.getUpdatedAt());
        c.close();
        assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.desc).getParent()).getVisibility());
        assertTrue(text(R.id.desc).startsWith(activity.getString(R.string.stopwatches_start_at)));
        // The clock was just started, so it shows zero hours and zero minutes.
        assertTrue(text(R.id.stopwatch).startsWith("0:00:"));
        assertEquals(View.GONE, activity.findViewById(R.id.arrival_button).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.departure_button).getVisibility());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Arrival posts notification 111 for the running stopwatch.
        assertNotNull(shadowOf(nm).getNotification(111));
    }

    @Test
    public void interruptionSwitchesTheWorkTypeAndMarksItsButton() {
        open();
        click(R.id.arrival_button);

        // The first interruption button is labelled with the Break work type.
        assertEquals("Break", text(R.id.interruption_first_text));
        click(R.id.interruption_first);

        // The interruption replaces the work stopwatch rather than adding a second one.
        assertEquals(List.of("wt-break"), runningStopwatches());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.arrival_button).getVisibility());
        // The active interruption's button is disabled, and arrival is offered again to go back to
        // work.
        assertFalse(activity.findViewById(R.id.interruption_first).isEnabled());
        assertEquals(activity.getString(R.string.attendance_finish) + " \"Break\"", text(R.id.departure_text));
        assertTrue(text(R.id.desc).endsWith("| Break"));
    }

    @Test
    public void theWidgetFollowsArrivalInterruptionAndDeparture() {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // Places one widget of this provider, whose title is then read after each click.
        int widget = widgets.createWidget(WidgetStopwatches.class, R.layout.widget_stopwatches);
        open();
        click(R.id.arrival_button);
        // The title follows each click: the work type, then Break, then the no-stopwatch text
        // after departure.
        assertEquals("Work", widgetTitle(widgets, widget));
        click(R.id.interruption_first);
        assertEquals("Break", widgetTitle(widgets, widget));
        click(R.id.departure_button);
        assertEquals(app.getString(R.string.widget_no_stopwatch), widgetTitle(widgets, widget));
    }

    @Test
    public void departureUnderAMinuteDropsTheStopwatchWithoutARecord() {
        open();
        click(R.id.arrival_button);

        // Departure comes less than a minute after arrival.
        click(R.id.departure_button);

        assertTrue(runningStopwatches().isEmpty());
        // No record is kept, the panel is hidden and no notification 111 remains.
        assertTrue(timeRecords().isEmpty());
        assertEquals(View.GONE, ((View) activity.findViewById(R.id.desc).getParent()).getVisibility());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNull(shadowOf(nm).getNotification(111));
    }

    @Test
    public void departureClosesTheStopwatchIntoRecordsSplitAtMidnight() {
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        // The start is 22:00 yesterday on a whole minute, so the session crosses one midnight.
        yesterday.set(Calendar.HOUR_OF_DAY, 22);
        yesterday.set(Calendar.MINUTE, 0);
        yesterday.set(Calendar.SECOND, 0);
        yesterday.set(Calendar.MILLISECOND, 0);
        runningSince(yesterday.getTimeInMillis());
        open();

        click(R.id.departure_button);

        assertTrue(runningStopwatches().isEmpty());
        List<long[]> records = timeRecords();
        // Closing the stopwatch yields two records: 22:00 to midnight, and midnight to now.
        assertEquals(2, records.size());
        // Midnight is the start moved one day forward with the hour set to 0; minutes, seconds and
        // milliseconds are already 0.
        Calendar midnight = (Calendar) yesterday.clone();
        midnight.add(Calendar.DAY_OF_MONTH, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        assertEquals(yesterday.getTimeInMillis(), records.get(0)[0]);
        assertEquals(midnight.getTimeInMillis(), records.get(0)[1]);
        assertEquals(midnight.getTimeInMillis(), records.get(1)[0]);
        // The second record ends at the departure time, which is later than midnight.
        assertTrue(records.get(1)[1] > midnight.getTimeInMillis());
    }

    @Test
    public void overTenDaysIsRefusedAndTheStopwatchKept() {
        // 11 × 24 × 60 × 60 × 1000 = 950 400 000 ms, which is eleven days ago and past the ten-day
        // limit.
        runningSince(System.currentTimeMillis() - 11L * 24 * 60 * 60 * 1000);
        open();

        click(R.id.departure_button);

        // Departure is refused with the too-many-days message, the stopwatch stays and no record
        // is written.
        assertEquals(activity.getString(R.string.finish_too_many_days), nextMessage());
        assertEquals(List.of("wt-work"), runningStopwatches());
        assertTrue(timeRecords().isEmpty());
    }
}
