package eu.galrezo.primaerp.time.android.activities;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import apiserver.ApiServer;
import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared setup of the time-tracking screen tests: the API replacement, a sign-in and a first sync,
 * the main screen, and the steps a user takes between screens.
 */
abstract class TimeTrackingTestBase extends ScreenTestSteps {

    protected ApiServer server;
    protected Application app;
    protected Account account;
    protected MainActivity activity;

    @Before
    public void startServer() {
        server = AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        AppTestSupport.stopServer(server);
    }

    protected void signInAndSync() throws Exception {
        account = AppTestSupport.signIn(app, AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        AppTestSupport.sync(account, new Bundle());
        // the sync requested by the first start of the main screen is not what a test checks
        clearRequestedSync();
    }

    protected MainActivity open() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return activity;
    }

    protected void clearRequestedSync() {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AppTestSupport.AUTHORITY);
        if (status != null) {
            status.syncRequests = 0;
            status.syncExtras = null;
        }
    }

    /** The extras of the sync the app requested last; null when none was requested. */
    protected Bundle requestedSync() {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AppTestSupport.AUTHORITY);
        return status == null || status.syncRequests == 0 ? null : status.syncExtras;
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    static View root(Activity screen) {
        return screen.getWindow().getDecorView();
    }

    /** The screen the given one started last, which must be of the given class. */
    static Intent started(Activity from, Class<? extends Activity> screen) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return started;
    }

    /** Hands the result of a screen started for a result back to its caller. */
    static void answer(Activity caller, Intent request, int resultCode, Intent data) {
        shadowOf(caller).receiveResult(request, resultCode, data);
        idle();
    }

    /** The stored state of a time record. */
    protected String recordState(String id) {
        Cursor c = app.getContentResolver().query(MegaProvider.CONTENT_URI_TIME_RECORDS,
                new String[]{"TimeRecords.state"}, "TimeRecords.id = ?", new String[]{id}, null);
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }
}
