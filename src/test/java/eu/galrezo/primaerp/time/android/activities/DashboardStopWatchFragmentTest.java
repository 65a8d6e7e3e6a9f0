/*
 * Robolectric tests for the dashboard's running stopwatch panel, held by the fragment in
 * stopwatch_group. Each test stores a StopWatches row locally with startStopwatch before open(),
 * then clicks the panel's buttons. Results are read from the pause and play visibility, from
 * notification 111's text, and from the database: stopwatchModes reads the mode out of each
 * stopwatch row's JSON, skipping rows in state "todelete", and newRecordCount counts time records
 * in state "new". A lock seeded on the server shows that play is refused inside a locked period.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.ShadowSyncContentResolver;
import eu.galrezo.primaerp.time.android.TimeTracking;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.User;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The running stopwatch panel of the dashboard: what it shows, its notification, pause, resume,
 * stop and edit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
@Category(TimeTracking.class)
public class DashboardStopWatchFragmentTest extends TimeTrackingTestBase {

    private View panel() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.stopwatch_group).getView();
    }

    private Notification notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no notification with id 111 is posted, which the last test relies on.
        return shadowOf(manager).getNotification(111);
    }

    /** Modes of the stopwatch rows not marked for deletion. */
    private List<String> stopwatchModes() {
        List<String> modes = new ArrayList<>();
        Cursor c = app.getContentResolver().query(MegaProvider.CONTENT_URI_STOPWATCHES,
                new String[]{"object"}, "state != ?", new String[]{"todelete"}, null);
        while (c.moveToNext()) {
            // The object column holds the stopwatch as JSON; it is parsed only to read its mode.
            modes.add(new Gson().fromJson(c.getString(0), StopWatches.class).getMode());
        }
        c.close();
        return modes;
    }

    private int newRecordCount() {
        Cursor c = app.getContentResolver().query(MegaProvider.CONTENT_URI_TIME_RECORDS,
                new String[]{"TimeRecords.id"}, "TimeRecords.state = ?", new String[]{"new"}, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private void startStopwatch() {
        startStopwatch(StopWatches.MODE_STOPWATCH, false);
    }

    /**
     * The stopwatch started an hour ago on p-web and wt-dev for u-alice in state "new"; the names
     * set here are what the panel's description shows.
     */
    private void startStopwatch(String mode, boolean billable) {
        StopWatches running = new StopWatches("sw-1");
        running.setBillable(billable);
        running.setStartInLong(System.currentTimeMillis() - DateUtils.HOUR_IN_MILLIS);
        Project project = new Project("p-web");
        project.setName("Globex website");
        running.setProject(project);
        WorkType work = new WorkType("wt-dev");
        work.setName("Development");
        running.setWorkType(work);
        running.setMode(mode);
        User user = new User();
        user.setId("u-alice");
        running.setUser(user);
        running.setState("new");
        running.add(app);
    }

    @Test
    public void runningStopwatchShowsWithItsNotificationAndPausesAndResumes() throws Exception {
        signInAndSync();
        startStopwatch();
        open();

        assertEquals(View.VISIBLE, panel().getVisibility());
        // Project and work type names from startStopwatch, joined around a middle "-".
        assertEquals("Globex website | - | Development", text(panel(), R.id.desc));
        assertEquals(View.VISIBLE, panel().findViewById(R.id.stopwatch_pause).getVisibility());
        assertEquals(View.GONE, panel().findViewById(R.id.stopwatch_play).getVisibility());
        String running = notification().extras.getString(Notification.EXTRA_TEXT);
        assertTrue(running, running.startsWith(activity.getString(R.string.notificationRunning)));

        // Pausing turns the time so far into one new time record and switches the stopwatch's mode
        // to MODE_PAUSE; play switches the same row back to MODE_STOPWATCH.
        click(panel(), R.id.stopwatch_pause);

        assertEquals(1, newRecordCount()); // the stretch so far
        assertEquals(List.of(StopWatches.MODE_PAUSE), stopwatchModes());
        assertEquals(View.VISIBLE, panel().findViewById(R.id.stopwatch_play).getVisibility());
        assertEquals(View.GONE, panel().findViewById(R.id.stopwatch_pause).getVisibility());
        String paused = notification().extras.getString(Notification.EXTRA_TEXT);
        assertTrue(paused, paused.startsWith(activity.getString(R.string.notificationPaused)));

        click(panel(), R.id.stopwatch_play);

        assertEquals(List.of(StopWatches.MODE_STOPWATCH), stopwatchModes());
        assertEquals(View.VISIBLE, panel().findViewById(R.id.stopwatch_pause).getVisibility());
    }

    @Test
    public void pausingABillableStopwatchLeavesItsRecordPricedAutomatically() throws Exception {
        signInAndSync();
        startStopwatch(StopWatches.MODE_STOPWATCH, true);
        open();

        click(panel(), R.id.stopwatch_pause);

        Cursor c = app.getContentResolver().query(MegaProvider.CONTENT_URI_TIME_RECORDS,
                new String[]{"TimeRecords.object"}, "TimeRecords.state = ?", new String[]{"new"}, null);
        assertTrue(c.moveToFirst());
        TimeRecord record = new Gson().fromJson(c.getString(0), TimeRecord.class);
        c.close();
        assertTrue(record.getBillable());
        // A billable stopwatch's record must come out billable with automatic pricing set.
        assertEquals(Boolean.TRUE, record.getPriceAutoCalculation());
    }

    @Test
    public void playInALockedPeriodKeepsThePausedStopwatch() throws Exception {
        // Locks p-web until an hour from now, so the current time is in a locked period for the
        // project.
        server.put("acme", "locks", JsonParser.parseString("{\"id\":\"lock-now\",\"user\":null,\"client\":null,"
                + "\"project\":{\"id\":\"p-web\"},\"lockedTo\":\"/Date(" + (System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS) + ")/\"}").getAsJsonObject());
        signInAndSync();
        startStopwatch(StopWatches.MODE_PAUSE, false);
        open();

        click(panel(), R.id.stopwatch_play);

        // The refusal is shown in MessageBoxActivity, and the stopwatch stays paused with play
        // still offered.
        started(activity, MessageBoxActivity.class);
        assertEquals(List.of(StopWatches.MODE_PAUSE), stopwatchModes());
        assertEquals(View.VISIBLE, panel().findViewById(R.id.stopwatch_play).getVisibility());
    }

    @Test
    public void stopAndEditOpenTheRecordDialog() throws Exception {
        signInAndSync();
        startStopwatch();
        open();

        // Stop opens state 3 and edit state 4, both with the stopwatch as the "Impulse" extra.
        click(panel(), R.id.stopwatch_stop);
        Intent stop = started(activity, RecordDialogActivity.class);
        assertEquals(3, stop.getIntExtra("state", 0));
        assertEquals("sw-1", ((StopWatches) stop.getSerializableExtra("Impulse")).getId());

        click(panel(), R.id.stopwatch_edit);
        Intent edit = started(activity, RecordDialogActivity.class);
        assertEquals(4, edit.getIntExtra("state", 0));
        assertEquals("sw-1", ((StopWatches) edit.getSerializableExtra("Impulse")).getId());
    }

    @Test
    public void withoutStopwatchThePanelHidesAndTheStartActionShows() throws Exception {
        signInAndSync();
        open();

        // With no stopwatch row the panel is GONE and no notification is posted; the new time
        // record menu item then starts a screen for a result.
        assertEquals(View.GONE, panel().getVisibility());
        assertNull(notification());
        shadowOf(activity).clickMenuItem(R.id.action_new_timerecord);
        assertNotNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
