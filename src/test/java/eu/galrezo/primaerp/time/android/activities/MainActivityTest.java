/*
 * Exercises the main screen after signing in and syncing against the test server. It covers drawer
 * sections and dashboard views, the sync button, the old-sync bar, local records pushed by content
 * observers, logout, the time-zone question, server errors, new-record actions and search. Several
 * steps start other screens; the test reads the started intent and, where a reply is needed,
 * answers it through the base class. Sync requests are held by the shadow content resolver. A test
 * clears them, acts, reads the next request's extras, and only then runs that sync to check what
 * reached the server.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.ShadowSyncContentResolver;
import eu.galrezo.primaerp.time.android.TimeTracking;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.LocalBroadcast;
import eu.galrezo.primaerp.time.android.common.TimezoneChangeReceiver;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;
import eu.galrezo.primaerp.time.android.widgets.ABSearchView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The time-tracking main screen: drawer sections, dashboard views of the action bar list, the
 * sync button, the stale-sync bar, local changes pushed by the observers, logout, the time-zone
 * question, the server error box, and the menu's new-record action.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
@Category(TimeTracking.class)
public class MainActivityTest extends TimeTrackingTestBase {

    private static final long HOUR = DateUtils.HOUR_IN_MILLIS;

    /**
     * Writes both last-sync times straight into default preferences, so a test can set the sync
     * age before the screen opens.
     */
    private void setLastSync(long time) {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putLong("sync_last_time", time).putLong("sync_last_time_with_online", time).apply();
    }

    /**
     * The drawer and the navigation list replace this fragment, so it is read fresh at each check.
     */
    private Object content() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void observersOfTheScreenAndItsStopwatchPanelGoWithThem() throws Exception {
        signInAndSync();
        // Opening and destroying twice means that observers left over from the first pass would
        // still be registered at the end.
        for (int i = 0; i < 2; i++) {
            open();
            assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.stopwatch_group));
            screen.pause().stop().destroy();
            idle();
        }
        // After the last destroy, none of the six tables may still hold an app observer; an empty
        // list means every one was removed.
        assertEquals(List.of(), appObservers("projects", "clients", "timerecords", "stopwatches", "tasks", "worktypes"));
    }

    @Test
    public void drawerSwitchesSectionsAndListPicksTheDashboardView() throws Exception {
        signInAndSync();
        open();
        assertTrue(content() instanceof DashboardFragment);

        // Item 4 must switch to the calendar dashboard and store 4 through Helper, the same value
        // lastDashboardViewIsRestored sets in order to check the restore.
        activity.getActionBar().setSelectedNavigationItem(4);
        idle();
        assertTrue(content() instanceof DashboardCalendarFragment);
        assertEquals(4, Helper.getLastView(app));

        openClients();
        assertTrue(String.valueOf(content()), content() instanceof ClientsFragment);
        assertEquals(activity.getString(R.string.clients), activity.getActionBar().getTitle().toString());
    }

    @Test
    public void lastDashboardViewIsRestored() throws Exception {
        signInAndSync();
        Helper.setLastView(app, 4);
        open();

        assertTrue(content() instanceof DashboardCalendarFragment);
        assertEquals(4, activity.getActionBar().getSelectedNavigationIndex());
    }

    @Test
    public void syncButtonRequestsAFullSync() throws Exception {
        signInAndSync();
        // An hour-old last sync makes the final check hold: running the sync must move that time
        // past the value read just before it.
        setLastSync(System.currentTimeMillis() - HOUR);
        open();
        clearRequestedSync();

        click(root(activity), R.id.syncButton);

        Bundle extras = requestedSync();
        assertTrue(extras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
        // A full sync carries no STRATEGY_SINGLE key, unlike the single-type pushes in the other
        // tests.
        assertFalse(extras.containsKey("STRATEGY_SINGLE"));
        // Reports a status change, so the date line switches to the in-progress text before the
        // sync runs.
        ShadowSyncContentResolver.statusChanged();
        idle();
        assertEquals(activity.getString(R.string.synchronization_in_progress), text(root(activity), R.id.dateSync));
        long before = Helper.getLastSyncTimeWithOnline(app);
        AppTestSupport.runRequestedSync(account);
        assertTrue(Helper.getLastSyncTimeWithOnline(app) > before);
    }

    @Test
    public void staleSyncBarShowsAndCanBeClosed() throws Exception {
        signInAndSync();
        // Thirty hours since the last sync makes the bar show on opening.
        setLastSync(System.currentTimeMillis() - 30 * HOUR);
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.info_frame).getVisibility());

        click(root(activity), R.id.info_close);

        assertEquals(View.GONE, activity.findViewById(R.id.info_frame).getVisibility());
        // A second instance built after closing the bar must keep it hidden, so closing outlives
        // the first instance.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        assertEquals(View.GONE, again.findViewById(R.id.info_frame).getVisibility());
    }

    @Test
    public void localRecordIsPushedBySingleTypeSync() throws Exception {
        signInAndSync();
        open();
        clearRequestedSync();

        // The record starts two hours ago and lasts one hour. The observer must request a
        // single-type sync of time records, and the server must lack the record until that sync
        // runs.
        addRecord("tr-local", System.currentTimeMillis() - 2 * HOUR, HOUR);
        idle();

        Bundle extras = requestedSync();
        assertTrue(extras.getBoolean("STRATEGY_SINGLE"));
        assertEquals(MainActivity.TYPE_TR, extras.getInt("TYPE_OF_OBJECT"));
        assertNull(server.entity("acme", "timerecords", "tr-local"));
        AppTestSupport.runRequestedSync(account);
        assertEquals("p-web", server.entity("acme", "timerecords", "tr-local").getAsJsonObject("project").get("id").getAsString());
    }

    @Test
    public void logoutAsksThenRemovesTheAccount() throws Exception {
        signInAndSync();
        open();

        shadowOf(activity).clickMenuItem(R.id.action_logout);
        Intent question = started(activity, QuestionActivity.class);
        assertEquals(activity.getString(R.string.sure_logout), question.getStringExtra("question"));
        // Answering OK removes every account, starts the start screen and finishes the main one.
        answer(activity, question, QuestionActivity.RESULT_OK, null);

        assertEquals(0, AccountUtil.getAccounts(app).length);
        started(activity, FirstLaunch.class);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deviceTimeZoneChangeAsksAndPushesTheProfile() throws Exception {
        signInAndSync();
        // The device zone is restored in finally, because TimeZone.setDefault changes the whole
        // JVM and would leak into later tests.
        TimeZone deviceZone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
            // The receiver gets the zone-change action before the screen opens, so opening asks
            // about the new zone.
            new TimezoneChangeReceiver().onReceive(app, new Intent(Intent.ACTION_TIMEZONE_CHANGED));
            open();

            Intent question = started(activity, QuestionActivity.class);
            assertEquals(activity.getString(R.string.question_change_timezone, TimeZone.getDefault().getDisplayName()),
                    question.getStringExtra("question"));
            answer(activity, question, QuestionActivity.RESULT_OK, null);
            // Agreeing requests a user-type sync, which carries the new zone to the server's user
            // record.
            assertEquals(MainActivity.TYPE_USER, requestedSync().getInt("TYPE_OF_OBJECT"));
            AppTestSupport.runRequestedSync(account);

            assertEquals("America/New_York", server.entity("acme", "users", "u-alice").get("timeZone").getAsString());
        } finally {
            TimeZone.setDefault(deviceZone);
        }
    }

    @Test
    public void serverErrorsAreShownInAMessageBox() throws Exception {
        signInAndSync();
        open();

        LocalBroadcastManager.getInstance(app).sendBroadcast(
                LocalBroadcast.getErrorIntent("{\"status\":409,\"description\":\"Stale version\"}"));
        idle();
        assertEquals("Error 409: Stale version", started(activity, MessageBoxActivity.class).getStringExtra("question"));

        LocalBroadcastManager.getInstance(app).sendBroadcast(LocalBroadcast.getErrorIntent("No connection"));
        idle();
        assertEquals("No connection", started(activity, MessageBoxActivity.class).getStringExtra("question"));
    }

    @Test
    public void newRecordActionsOpenTheRecordDialog() throws Exception {
        signInAndSync();
        open();
        // Stepping one day back makes the manual record dialog default to yesterday, which is
        // compared by day of year.
        click(root(activity), R.id.leftDay);

        shadowOf(activity).clickMenuItem(R.id.action_new_timerecord_manually);
        Intent manual = started(activity, RecordDialogActivity.class);
        assertEquals(1, manual.getIntExtra("state", 0));
        Calendar day = (Calendar) manual.getSerializableExtra("DefaultCalendar");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), day.get(Calendar.DAY_OF_YEAR));

        shadowOf(activity).clickMenuItem(R.id.action_new_timerecord);
        // The stopwatch action starts the same dialog for a result with
        // TIME_RECORD_DIALOG_FOR_RESULTS and no state extra, while the manual action passes state
        // 1.
        ShadowActivity.IntentForResult stopwatch = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(RecordDialogActivity.class.getName(), stopwatch.intent.getComponent().getClassName());
        assertEquals(MainActivity.TIME_RECORD_DIALOG_FOR_RESULTS, stopwatch.requestCode);
        assertFalse(stopwatch.intent.hasExtra("state"));
    }

    @Test
    public void searchActionFiltersTheClientList() throws Exception {
        signInAndSync();
        open();
        openClients();
        ListView clients = activity.findViewById(R.id.listView);
        // The client list fills asynchronously, so the test waits for both clients before
        // searching.
        waitUntil(() -> clients.getAdapter() != null && clients.getAdapter().getCount() == 2);

        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_search).isVisible());
        ABSearchView search = (ABSearchView) menu.findItem(R.id.action_search).getActionView();
        search.setIconified(false);
        // Submitting "Glo" must narrow the list to one client; the close button then clears the
        // query and brings both clients back.
        search.setQuery("Glo", true);
        waitUntil(() -> clients.getAdapter().getCount() == 1);

        search.mCloseButton.performClick();
        assertEquals("", search.mSearchEditText.getText().toString());
        waitUntil(() -> clients.getAdapter().getCount() == 2);
    }
}
