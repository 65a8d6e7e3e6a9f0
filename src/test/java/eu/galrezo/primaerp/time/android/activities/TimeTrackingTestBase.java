package eu.galrezo.primaerp.time.android.activities;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import apiserver.ApiServer;
import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.User;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

/**
 * Shared setup of the time-tracking screen tests: the API replacement, a sign-in and a first sync,
 * the main screen, the syncs it requests and the stored state of a record.
 */
abstract class TimeTrackingTestBase extends ScreenTestSteps {

    protected ApiServer server;
    protected Application app;
    protected Account account;
    protected MainActivity activity;
    protected ActivityController<MainActivity> screen;

    /**
     * Each test starts its own API replacement, so no server state carries over between tests.
     */
    @Before
    public void startServer() {
        server = AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs even when the test fails, so the next test can start a fresh replacement.
     */
    @After
    public void stopServer() {
        AppTestSupport.stopServer(server);
    }

    /**
     * A full sync after signing in fills the local store, so the main screen opens on the same
     * data the server holds.
     */
    protected void signInAndSync() throws Exception {
        account = AppTestSupport.signIn(app, AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        AppTestSupport.sync(account, new Bundle());
        // the sync requested by the first start of the main screen is not what a test checks
        clearRequestedSync();
    }

    /** Stores a new record of the web project's development work by the signed-in user. */
    protected void addRecord(String id, long start, long duration) {
        // The stop is derived from the start, so a start of 9000 with a duration of 600 stores a
        // stop of 9600. The duration is set separately and has to agree with it.
        TimeRecord record = new TimeRecord(id);
        record.setStartInLong(start);
        record.setStopInLong(start + duration);
        record.setDuration(duration);
        record.setProject(new Project("p-web"));
        record.setWorkType(new WorkType("wt-dev"));
        User user = new User();
        user.setId("u-alice");
        record.setUser(user);
        record.setState("new");
        record.add(app);
    }

    protected MainActivity open() {
        // setup() takes the screen through create, start and resume. Idling then lets its queued
        // work run before a test looks at it.
        screen = Robolectric.buildActivity(MainActivity.class).setup();
        activity = screen.get();
        idle();
        return activity;
    }

    /** Picks the clients section in the drawer, as the user does. */
    protected void openClients() {
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        drawerLayout.openDrawer(GravityCompat.START, false);
        idle();
        ListView drawer = activity.findViewById(R.id.left_drawer_list);
        // Position and id 1 are the clients entry named in the method comment.
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        // the section is swapped once the drawer has closed
        drawerLayout.closeDrawer(GravityCompat.START, false);
        idle();
    }

    protected void clearRequestedSync() {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AppTestSupport.AUTHORITY);
        // There is no status until a sync has been requested for this account and authority, so
        // there is nothing to clear.
        if (status != null) {
            status.syncRequests = 0;
            status.syncExtras = null;
        }
    }

    /** The extras of the sync the app requested last; null when none was requested. */
    protected Bundle requestedSync() {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AppTestSupport.AUTHORITY);
        // A zero count means nothing was requested since the last clear, whatever extras are left.
        return status == null || status.syncRequests == 0 ? null : status.syncExtras;
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static View root(Activity screen) {
        return screen.getWindow().getDecorView();
    }

    /** The stored state of a time record. */
    protected String recordState(String id) {
        // The column and the selection are qualified with the table name, as the time-record
        // queries in these tests always are.
        Cursor c = app.getContentResolver().query(MegaProvider.CONTENT_URI_TIME_RECORDS,
                new String[]{"TimeRecords.state"}, "TimeRecords.id = ?", new String[]{id}, null);
        try {
            // Null when no record has this id.
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
