/*
 * Runs the attendance sync end to end under Robolectric: each test starts the test API server,
 * signs in an account and calls AppTestSupport.sync with extras as Android's sync manager passes
 * them. Local rows are written through the beans and the provider, the server's copies are read
 * and edited through ApiServer, and a local broadcast receiver records the action of each status
 * broadcast so tests can check what a sync announced. The tests cover a full first sync with an
 * offline record, a single-type push, push messages handled by the FCM service, conflict handling,
 * token registration and failure reporting.
 */
package eu.galrezo.primaerp.time.android.sync;

import android.accounts.Account;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.User;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The attendance program's sync, run as Android's sync manager runs it, against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class SyncAttendanceTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Actions of the local broadcasts received since setup, in arrival order; a test clears it to
     * look at a later sync alone.
     */
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * Started before and stopped after every test, so each test gets its own server state.
     */
    private ApiServer server;
    private Account account;

    /**
     * Runs before every test: the server starts first, so signing in can reach it, and then the
     * receiver starts listening.
     */
    @Before
    public void signIn() throws Exception {
        server = AppTestSupport.startServer();
        account = AppTestSupport.signIn(ctx, AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        };
        // One receiver is registered once per action, so each broadcast of one of these four
        // actions adds one entry.
        for (String action : new String[]{"EndOfFirstSynchronization", "PermissionsSynced", "UnAuth", "Err"}) {
            LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, new IntentFilter(action));
        }
    }

    @After
    public void stop() {
        AppTestSupport.stopServer(server);
    }

    /**
     * SYNC_EXTRAS_MANUAL marks the sync as requested by the user; every sync here passes it, and
     * single-type syncs add their own keys to the bundle this returns.
     */
    private static Bundle manual() {
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        return extras;
    }

    /**
     * table is a prefix put directly before the id column: "" for single-table URIs, or the
     * time-record table name plus "." for the joined view. Sorting by that column gives ids in
     * order, so the result can be compared with a List.of.
     */
    private List<String> ids(android.net.Uri uri, String table) {
        List<String> ids = new ArrayList<>();
        try (Cursor c = ctx.getContentResolver().query(uri, new String[]{table + DatabaseHelper.COLUMN_ID}, null, null, table + DatabaseHelper.COLUMN_ID)) {
            while (c.moveToNext()) ids.add(c.getString(0));
        }
        return ids;
    }

    @Test
    public void aFullSyncBringsSettingsWorkTypesRecordsLocksAndPermissions() throws Exception {
        // The record is stored before the first sync, with the user, project and work type the
        // server knows, to check that an offline record gets uploaded.
        User me = new User();
        me.setId("u-alice");
        TimeRecord offline = new TimeRecord("tr-offline");
        offline.setUser(me);
        offline.setProject(new Project("p-attendance"));
        offline.setWorkType(new WorkType("wt-work"));
        offline.setStartInLong(System.currentTimeMillis() - 7200_000);
        offline.setStopInLong(System.currentTimeMillis() - 3600_000);
        offline.add(ctx);

        AppTestSupport.sync(account, manual());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // Each of these settings comes from the server: user id and name, currency, week start,
        // the attendance project and work type, the work type icons and the permission string.
        assertEquals("u-alice", prefs.getString("user_id", ""));
        assertEquals("Alice", prefs.getString("first_name", ""));
        assertEquals("EUR", prefs.getString("currency", ""));
        assertEquals(1, prefs.getInt("week_start", 0));
        assertEquals("p-attendance", prefs.getString("attendace_working_project_id", ""));
        assertEquals("wt-work", prefs.getString("attendace_working_worktype_id", ""));
        assertTrue(prefs.getString("workTypeIcons", "").contains("fa_coffee"));
        assertTrue(prefs.getString("userPermissions", "").contains("attendance:record:create,"));
        // Both timestamps are set by a sync that reached the server.
        assertTrue(prefs.getLong("sync_last_time", 0) > 0);
        assertTrue(prefs.getLong("sync_last_time_with_online", 0) > 0);
        // Work types and locks arrive from the server; the records are the server's tr-1 and tr-2
        // plus the offline one, which the server now also holds.
        assertEquals(List.of("wt-break", "wt-doctor", "wt-home", "wt-work"), ids(MegaProvider.CONTENT_URI_WORK_TYPES, ""));
        assertEquals(List.of("lock-1"), ids(MegaProvider.CONTENT_URI_LOCKS, ""));
        assertEquals(List.of("tr-1", "tr-2", "tr-offline"), ids(MegaProvider.CONTENT_URI_TIME_RECORDS, DatabaseHelper.TABLE_TIME_RECORDS + "."));
        assertNotNull(server.entity(AppTestSupport.TENANT, "timerecords", "tr-offline"));
        assertTrue(broadcasts.contains("EndOfFirstSynchronization"));
        assertTrue(broadcasts.contains("PermissionsSynced"));

        // A second full sync sends PermissionsSynced again but not EndOfFirstSynchronization,
        // which only the first sync sent.
        broadcasts.clear();
        AppTestSupport.sync(account, manual());
        assertTrue(broadcasts.contains("PermissionsSynced"));
        assertTrue(!broadcasts.contains("EndOfFirstSynchronization"));
    }

    /**
     * Returns the state column of the row with this id, or null once no row is left, which is how
     * tests see a deletion.
     */
    private String state(android.net.Uri uri, String table, String id) {
        try (Cursor c = ctx.getContentResolver().query(uri, new String[]{table + DatabaseHelper.COLUMN_STATE},
                table + DatabaseHelper.COLUMN_ID + " = ?", new String[]{id}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Rebuilds the stored TimeRecord from its JSON by id, or returns null when there is none.
     */
    private TimeRecord record(String id) {
        try (Cursor c = ctx.getContentResolver().query(android.net.Uri.withAppendedPath(MegaProvider.CONTENT_URI_TIME_RECORDS_BY_ID, id),
                new String[]{DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_OBJECT}, null, null, null)) {
            return c.moveToFirst() ? new eu.galrezo.primaerp.time.android.beans.TimeRecordsFactory(c.getString(0)).getTimeRecordFromJSON() : null;
        }
    }

    @Test
    public void aSingleTypeSyncPushesTheChangedRecordsAndTheStopwatch() throws Exception {
        // A first full sync brings tr-1 down from the server.
        AppTestSupport.sync(account, manual());
        TimeRecord changed = record("tr-1");
        changed.setDescription("Office, edited");
        // The state "waitingforsync" flags the edited tr-1 for upload; the stopwatch is new, with
        // a random id.
        changed.setState("waitingforsync");
        changed.update(ctx);
        eu.galrezo.primaerp.time.android.beans.StopWatches stopwatch = new eu.galrezo.primaerp.time.android.beans.StopWatches(java.util.UUID.randomUUID().toString());
        User me = new User();
        me.setId("u-alice");
        stopwatch.setUser(me);
        stopwatch.setSource("attendance");
        stopwatch.setStartInLong(System.currentTimeMillis());
        stopwatch.add(ctx);

        // A single-type sync of type 12 pushes both: the server gets the new description, tr-1
        // goes back to "last", and the stopwatch exists on the server under impulses.
        Bundle single = manual();
        single.putBoolean("STRATEGY_SINGLE", true);
        single.putInt("TYPE_OF_OBJECT", 12);
        AppTestSupport.sync(account, single);

        assertEquals("Office, edited", server.entity(AppTestSupport.TENANT, "timerecords", "tr-1").get("description").getAsString());
        assertEquals("last", state(MegaProvider.CONTENT_URI_TIME_RECORDS, DatabaseHelper.TABLE_TIME_RECORDS + ".", "tr-1"));
        assertNotNull(server.entity(AppTestSupport.TENANT, "impulses", stopwatch.getId()));
    }

    @Test
    public void aPushMessagePullsTheObjectOrDeletesItAndWaitsForTheNetworkWhenOffline() throws Exception {
        AppTestSupport.sync(account, manual());
        // The server's tr-1 is stored again under a new id, so the push names a record the app has
        // not synced yet.
        com.google.gson.JsonObject added = server.entity(AppTestSupport.TENANT, "timerecords", "tr-1");
        added.addProperty("id", "tr-pushed");
        server.put(AppTestSupport.TENANT, "timerecords", added);

        // setupService creates the service through its lifecycle, so onMessageReceived runs as it
        // would when a message arrives.
        eu.galrezo.primaerp.time.android.gcm.MyFcmListenerService fcm =
                org.robolectric.Robolectric.setupService(eu.galrezo.primaerp.time.android.gcm.MyFcmListenerService.class);
        // An INSERT message requests a sync; running the requested sync pulls tr-pushed and stores
        // it as "last".
        fcm.onMessageReceived(new com.google.firebase.messaging.RemoteMessage("push",
                java.util.Map.of("urlPrefix", "acme", "operation", "INSERT", "class", "TimeRecord", "id", "tr-pushed")));
        AppTestSupport.runRequestedSync(account);
        assertEquals("last", state(MegaProvider.CONTENT_URI_TIME_RECORDS, DatabaseHelper.TABLE_TIME_RECORDS + ".", "tr-pushed"));

        // A DELETE for urlPrefix "other" leaves the row in place, while the same message for
        // "acme" deletes the local row without a sync.
        fcm.onMessageReceived(new com.google.firebase.messaging.RemoteMessage("push",
                java.util.Map.of("urlPrefix", "other", "operation", "DELETE", "class", "TimeRecord", "id", "tr-pushed")));
        assertEquals("last", state(MegaProvider.CONTENT_URI_TIME_RECORDS, DatabaseHelper.TABLE_TIME_RECORDS + ".", "tr-pushed"));
        fcm.onMessageReceived(new com.google.firebase.messaging.RemoteMessage("push",
                java.util.Map.of("urlPrefix", "acme", "operation", "DELETE", "class", "TimeRecord", "id", "tr-pushed")));
        assertEquals(null, state(MegaProvider.CONTENT_URI_TIME_RECORDS, DatabaseHelper.TABLE_TIME_RECORDS + ".", "tr-pushed"));

        // With no active network an UPDATE message is not handled at once; exactly one unique work
        // named after the operation and the id is queued instead.
        org.robolectric.Shadows.shadowOf((android.net.ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        fcm.onMessageReceived(new com.google.firebase.messaging.RemoteMessage("push",
                java.util.Map.of("urlPrefix", "acme", "operation", "UPDATE", "class", "TimeRecord", "id", "tr-2")));
        assertEquals(1, androidx.work.WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("SingleSync:UPDATE:3:tr-2").get().size());
    }

    @Test
    public void conflictsGiveWayToTheServerCopy() throws Exception {
        AppTestSupport.sync(account, manual());
        TimeRecord stale = record("tr-1");
        // The server copy gets a version five higher and a new description while the local copy is
        // edited and flagged, so the upload meets a newer version.
        com.google.gson.JsonObject newer = server.entity(AppTestSupport.TENANT, "timerecords", "tr-1");
        newer.addProperty("version", stale.getVersion() + 5);
        newer.addProperty("description", "Changed on the web");
        server.put(AppTestSupport.TENANT, "timerecords", newer);
        stale.setDescription("Changed here");
        stale.setState("waitingforsync");
        stale.update(ctx);
        TimeRecord duplicate = record("tr-2");
        // Setting tr-2 to "new" makes the sync try to create a record the server already has.
        duplicate.setState("new");
        duplicate.update(ctx);

        Bundle single = manual();
        single.putBoolean("STRATEGY_SINGLE", true);
        // Type 3 limits this single-type sync to the time records.
        single.putInt("TYPE_OF_OBJECT", 3);
        AppTestSupport.sync(account, single);

        // The refused PUT and POST leave the server's copies, which replace the local rows.
        assertEquals("Changed on the web", server.entity(AppTestSupport.TENANT, "timerecords", "tr-1").get("description").getAsString());
        assertEquals("last", state(MegaProvider.CONTENT_URI_TIME_RECORDS, DatabaseHelper.TABLE_TIME_RECORDS + ".", "tr-1"));
        assertEquals("Changed on the web", record("tr-1").getDescription());
        assertEquals(stale.getVersion() + 5, record("tr-1").getVersion());
        assertEquals("last", state(MegaProvider.CONTENT_URI_TIME_RECORDS, DatabaseHelper.TABLE_TIME_RECORDS + ".", "tr-2"));
    }

    @Test
    public void aStopwatchInConflictReplacesTheServersOneOrIsDroppedWhenThereIsNone() throws Exception {
        AppTestSupport.sync(account, manual());
        Bundle single = manual();
        single.putBoolean("STRATEGY_SINGLE", true);
        single.putInt("TYPE_OF_OBJECT", 4);
        User me = new User();
        me.setId("u-alice");
        // sw-0 is in conflict but the server has no such stopwatch, so the sync removes it from
        // both sides.
        eu.galrezo.primaerp.time.android.beans.StopWatches stale = new eu.galrezo.primaerp.time.android.beans.StopWatches("sw-0");
        stale.setUser(me);
        stale.setSource("attendance");
        stale.setStartInLong(System.currentTimeMillis() - 60_000);
        stale.setState("conflict");
        stale.add(ctx);
        AppTestSupport.sync(account, single);
        assertNull(server.entity(AppTestSupport.TENANT, "impulses", "sw-0"));
        assertNull(state(MegaProvider.CONTENT_URI_STOPWATCHES, "", "sw-0"));

        // sw-1 goes to the server first, then is stored locally with a new description, version 1
        // and state "conflict"; the sync then overwrites the server copy, marks the local row
        // "last" and broadcasts no Err.
        eu.galrezo.primaerp.time.android.beans.StopWatches stopwatch = new eu.galrezo.primaerp.time.android.beans.StopWatches("sw-1");
        stopwatch.setUser(me);
        stopwatch.setSource("attendance");
        stopwatch.setStartInLong(System.currentTimeMillis() - 60_000);
        server.put(AppTestSupport.TENANT, "impulses", com.google.gson.JsonParser.parseString(stopwatch.getJSON(true)).getAsJsonObject());
        stopwatch.setDescription("Changed here");
        stopwatch.setVersion(1);
        stopwatch.setState("conflict");
        stopwatch.add(ctx);

        AppTestSupport.sync(account, single);

        assertEquals("Changed here", server.entity(AppTestSupport.TENANT, "impulses", "sw-1").get("description").getAsString());
        assertEquals("last", state(MegaProvider.CONTENT_URI_STOPWATCHES, "", "sw-1"));
        assertTrue(!broadcasts.contains("Err"));
    }

    @Test
    @org.robolectric.annotation.Config(shadows = eu.galrezo.primaerp.time.android.ShadowSyncContentResolver.class)
    public void aNewPushTokenBringsAFullSyncThatRegistersIt() throws Exception {
        // The shadow's sync request count for this account and authority starts at zero before the
        // token arrives.
        org.robolectric.shadows.ShadowContentResolver.getStatus(account, AppTestSupport.AUTHORITY, true).syncRequests = 0;
        // A new token makes the service schedule a full sync.
        org.robolectric.Robolectric.setupService(eu.galrezo.primaerp.time.android.gcm.MyFcmListenerService.class).onNewToken("token-2");
        // the full sync work it schedules, run as WorkManager runs it
        new SyncWorker(ctx, new androidx.work.WorkerParameters(java.util.UUID.randomUUID(),
                new androidx.work.Data.Builder().putString(SyncWorker.WORK_TAG_KEY, "FullSync").build(), List.of(),
                new androidx.work.WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
        // Running the requested sync registers the token, after which the stored registration id
        // equals the current instance token.
        AppTestSupport.runRequestedSync(account);
        assertEquals(com.google.firebase.iid.FirebaseInstanceId.getInstance().getToken(),
                eu.galrezo.primaerp.time.android.gcm.GcmHelper.getRegistrationId(ctx));
    }

    @Test
    public void failuresAreBroadcastAndNoSuitableNetworkDefersTheSync() throws Exception {
        AppTestSupport.sync(account, manual());
        // failNext makes the next server response a 401, and the sync then broadcasts UnAuth.
        server.failNext(401);
        AppTestSupport.sync(account, manual());
        assertTrue(broadcasts.contains("UnAuth"));

        // A second receiver for Err collects the message each error broadcast carries.
        final List<String> messages = new ArrayList<>();
        LocalBroadcastManager.getInstance(ctx).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                messages.add(eu.galrezo.primaerp.time.android.common.LocalBroadcast.getErrorMessage(intent));
            }
        }, new IntentFilter("Err"));
        // After a 500 the first error message names the status code.
        server.failNext(500);
        AppTestSupport.sync(account, manual());
        assertTrue(messages.get(0).contains("500"));

        // With sync_only_wifi on, the sync here does not run: sync_last_time stays as it was, the
        // sync counts as cancelled and one FullSync unique work is queued.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putBoolean("sync_only_wifi", true).commit();
        long last = PreferenceManager.getDefaultSharedPreferences(ctx).getLong("sync_last_time", 0);
        AppTestSupport.sync(account, manual());
        assertEquals(last, PreferenceManager.getDefaultSharedPreferences(ctx).getLong("sync_last_time", 0));
        assertTrue(eu.galrezo.primaerp.time.android.common.Helper.isSyncCancelled(ctx));
        assertEquals(1, androidx.work.WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("FullSync").get().size());
    }
}
