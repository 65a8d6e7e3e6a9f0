/*
 * Runs the time-tracking sync adapter twice against a running ApiServer. The first sync must pull
 * every collection into the content provider and push a client that exists only on the device. The
 * second sync must push a locally renamed project and a time record marked for deletion. signIn
 * gives each test a server and a signed-in account, and stop shuts the server down. The sync
 * helper drives the adapter through its binder, and column and object read provider rows back so
 * the assertions can compare ordered id lists and stored JSON.
 */
package eu.galrezo.primaerp.time.android.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import apiserver.ApiServer;
import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.beans.Client;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.ProjectFactory;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The time-tracking program's sync adapter, run through its binder as Android's sync manager
 * runs it, against the API replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTimeTrackingTest {

    /**
     * Robolectric's application context, used for every provider query, preference lookup and bean
     * add/update in this class.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private Account account;

    @Before
    public void signIn() throws Exception {
        // The server has to be running before signIn, because the sign-in goes to it and yields
        // the account that sync() needs.
        server = AppTestSupport.startServer();
        account = AppTestSupport.signIn(ctx, AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
    }

    @After
    public void stop() {
        // JUnit runs @After after a failing test too, so the server is stopped even when an
        // assertion fails.
        AppTestSupport.stopServer(server);
    }

    /**
     * Runs one sync through the adapter's binder, the way the sync manager would, with
     * SYNC_EXTRAS_MANUAL marking it as user-requested. The assertions after each call rely on the
     * sync having finished when this returns.
     */
    private void sync() throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        AppTestSupport.sync(new SyncTimeTracking(ctx, true).getSyncAdapterBinder(), account, extras);
    }

    /**
     * Returns one column of every row matching selection (null means all rows), read with
     * getString, so numbers come back as text such as "1". The column is also the sort order, so
     * results come back sorted whatever the insertion order, e.g. c-globex, c-hooli, c-initech.
     */
    private List<String> column(Uri uri, String column, String selection) {
        List<String> values = new ArrayList<>();
        try (Cursor c = ctx.getContentResolver().query(uri, new String[]{column}, selection, null, column)) {
            while (c.moveToNext()) values.add(c.getString(0));
        }
        return values;
    }

    /**
     * Reads one row's stored JSON by appending its id to the collection URI, and gives null when
     * no row matches. Callers rebuild beans from this JSON.
     */
    private String object(Uri uri, String id) {
        try (Cursor c = ctx.getContentResolver().query(Uri.withAppendedPath(uri, id), new String[]{DatabaseHelper.COLUMN_OBJECT}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void aFullSyncPullsEverythingAndPushesLocalChanges() throws Exception {
        // This client exists only on the device before the first sync. That sync has to keep it
        // locally and also create it on the server.
        Client hooli = new Client("c-hooli");
        hooli.setName("Hooli");
        hooli.add(ctx);

        sync();

        // c-hooli comes from the local insert, and the other two ids can only have arrived by
        // pulling.
        assertEquals(List.of("c-globex", "c-hooli", "c-initech"), column(MegaProvider.CONTENT_URI_CLIENTS, DatabaseHelper.COLUMN_ID, null));
        // server.entity gives null for an unknown id, so a non-null result proves the pushed
        // client reached the server's clients collection.
        assertNotNull(server.entity(AppTestSupport.TENANT, "clients", "c-hooli"));
        assertEquals(List.of("p-attendance", "p-web"), column(MegaProvider.CONTENT_URI_PROJECTS, DatabaseHelper.COLUMN_ID, null));
        assertTrue(new ProjectFactory(object(MegaProvider.CONTENT_URI_PROJECTS, "p-web")).getProjectFromJSON().isEditable());
        // Editability is checked both in the project's JSON and in its own column, where the
        // stored flag reads back as "1".
        assertEquals(List.of("1", "1"), column(MegaProvider.CONTENT_URI_PROJECTS, DatabaseHelper.COLUMN_EDITABLE, null));
        assertEquals(List.of("t-backend", "t-design", "t-reading"), column(MegaProvider.CONTENT_URI_TASKS, DatabaseHelper.COLUMN_ID, null));
        // The check only requires the stored totals text to contain the quoted task id, not any
        // particular sums. The text is passed as the failure message so that a mismatch shows what
        // was stored.
        String designTotals = column(MegaProvider.CONTENT_URI_TASKS, DatabaseHelper.COLUMN_DESC1, "id = 't-design'").get(0);
        assertTrue(designTotals, designTotals.contains("\"t-design\""));
        assertEquals(5, column(MegaProvider.CONTENT_URI_WORK_TYPES, DatabaseHelper.COLUMN_ID, null).size());
        assertEquals(List.of("tr-1", "tr-2", "tr-3", "tr-4"), column(MegaProvider.CONTENT_URI_TIME_RECORDS,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_ID, null));
        // ApiServer answers 405 to any write on locks, so lock-1 can only be here because the sync
        // pulled it.
        assertEquals(List.of("lock-1"), column(MegaProvider.CONTENT_URI_LOCKS, DatabaseHelper.COLUMN_ID, null));
        // The trailing comma ends the match at a separator, so an entry that merely starts with
        // time:client:create does not count.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(ctx).getString("userPermissions", "").contains("time:client:create,"));

        // In the second round, the project is renamed and set to waitingforsync, and tr-4 is set
        // to todelete. The assertions after the next sync show that these states are what get the
        // rows pushed.
        Project web = new ProjectFactory(object(MegaProvider.CONTENT_URI_PROJECTS, "p-web")).getProjectFromJSON();
        web.setName("Globex web shop");
        web.setState("waitingforsync");
        web.update(ctx);
        TimeRecord gone;
        // tr-4 is rebuilt as a TimeRecord bean from its stored JSON, read through the by-id URI,
        // so its state can be changed and written back with update.
        try (Cursor c = ctx.getContentResolver().query(Uri.withAppendedPath(MegaProvider.CONTENT_URI_TIME_RECORDS_BY_ID, "tr-4"),
                new String[]{DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_OBJECT}, null, null, null)) {
            c.moveToFirst();
            gone = new eu.galrezo.primaerp.time.android.beans.TimeRecordsFactory(c.getString(0)).getTimeRecordFromJSON();
        }
        gone.setState("todelete");
        gone.update(ctx);

        sync();

        // The rename reached the server. ApiServer's PUT merge answers 409 when the body's version
        // is older than the stored one, so the pushed project carried a version at least as new.
        assertEquals("Globex web shop", server.entity(AppTestSupport.TENANT, "projects", "p-web").get("name").getAsString());
        // Once the push succeeds, the local state moves from waitingforsync to last.
        assertEquals(List.of("last"), column(MegaProvider.CONTENT_URI_PROJECTS, DatabaseHelper.COLUMN_STATE, "id = 'p-web'"));
        // The record is gone both on the server and locally, so a todelete record is removed in
        // both places.
        assertNull(server.entity(AppTestSupport.TENANT, "timerecords", "tr-4"));
        assertFalse(column(MegaProvider.CONTENT_URI_TIME_RECORDS, DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_ID, null).contains("tr-4"));
    }
}
