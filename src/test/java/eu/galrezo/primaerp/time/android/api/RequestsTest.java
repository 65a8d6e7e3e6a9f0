/*
 * Calls the sync's API client directly against the local API server, with one signed-in account
 * per test. Each test checks both sides of a call: what the server stored or logged, read through
 * server.entity and server.requests, and the sync state the call wrote back to the local row. That
 * state is "last" after success and "conflict" when the server refused the call. The token test
 * also reads the account's user data, where renewed tokens are kept. The permissions test feeds
 * the downloaded permission string to Helper.isPermitted through the shared preferences.
 */
package eu.galrezo.primaerp.time.android.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.Cursor;
import android.preference.PreferenceManager;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;
import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.beans.Client;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.beans.Task;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.User;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.Utils;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The API calls that the sync makes, against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class RequestsTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private ApiServer server;
    private Account account;
    /**
     * Rebuilt in the token test after every sign-in refresh, so its calls start from the tokens
     * just stored with the account.
     */
    private Requests requests;

    @Before
    public void signIn() throws Exception {
        // The server must run before the sign-in, and the client is made after it so it carries
        // the account's tokens.
        server = AppTestSupport.startServer();
        account = AppTestSupport.signIn(ctx, AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        requests = AppTestSupport.requests(ctx, account);
    }

    @After
    public void stop() {
        AppTestSupport.stopServer(server);
    }

    private String state(android.net.Uri uri, String id) {
        // Only time records get their columns qualified with the table name, the same form the
        // screen tests use; other URIs take bare column names.
        String table = uri.equals(MegaProvider.CONTENT_URI_TIME_RECORDS) ? DatabaseHelper.TABLE_TIME_RECORDS + "." : "";
        try (Cursor c = ctx.getContentResolver().query(uri, new String[]{table + DatabaseHelper.COLUMN_STATE},
                table + DatabaseHelper.COLUMN_ID + " = ?", new String[]{id}, null)) {
            // Returns null when no row has the id; the try block closes the cursor either way.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * True when any request the server has logged contains the given text, such as an endpoint
     * path.
     */
    private boolean called(String part) {
        for (String request : server.requests()) {
            if (request.contains(part)) return true;
        }
        return false;
    }

    @Test
    public void expiredTokensAreRenewedAndStoredWithTheAccount() throws Exception {
        AccountManager manager = AccountManager.get(ctx);
        String old = manager.getUserData(account, "login_token");
        // After expiry the stored token is refused with a 401 until refreshLoginFirst signs in
        // again and stores a new one.
        server.expireTokens();
        try {
            requests.getUserProfile();
            fail();
        } catch (Exception401 expected) {
        }
        requests.refreshLoginFirst(account);
        assertNotEquals(old, manager.getUserData(account, "login_token"));
        assertEquals("u-alice", requests.getUserProfile().getId());

        // A token about to expire is renewed with the refresh token.
        server.tokenLifetimes(10 * 60_000, 30L * 24 * 3600_000);
        // Tokens issued from now on last 10 minutes with 30-day refresh tokens. refreshLoginFirst
        // stores such a pair, and the next refreshLogin treats it as close to expiry.
        requests.refreshLoginFirst(account);
        requests = AppTestSupport.requests(ctx, account);
        String shortLived = manager.getUserData(account, "login_token");
        requests.refreshLogin(account);
        assertTrue(called("/auth/refreshtoken"));
        assertNotEquals(shortLived, manager.getUserData(account, "login_token"));

        // A refresh token that expired days ago gives way to the secret key.
        manager.setUserData(account, "login_refresh_expiration", String.valueOf(System.currentTimeMillis() - 3L * 24 * 3600_000));
        requests = AppTestSupport.requests(ctx, account);
        // The size of the server log before the call is the index of the first request
        // refreshLogin makes, so that request must be the full login.
        int logins = server.requests().size();
        requests.refreshLogin(account);
        assertTrue(server.requests().get(logins).contains("/auth/login"));
        assertEquals("u-alice", requests.getUserProfile().getId());

        // A token with time left is kept.
        server.tokenLifetimes(3600_000, 30L * 24 * 3600_000);
        requests.refreshLoginFirst(account);
        requests = AppTestSupport.requests(ctx, account);
        String fresh = manager.getUserData(account, "login_token");
        requests.refreshLogin(account);
        assertEquals(fresh, manager.getUserData(account, "login_token"));
    }

    @Test
    public void permissionsAreStoredForIsPermittedByWholeName() throws Exception {
        account = AppTestSupport.signIn(ctx, "bob@acme.example", "bob-secret");
        // The second user's client is built by hand from a fresh login for the tenant; only its
        // permission string is used.
        Requests bob = new Requests(ctx, new LocalUser("bob@acme.example", AppTestSupport.TENANT),
                eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil.login(ctx, "bob@acme.example", "bob-secret", AppTestSupport.TENANT), null);
        // Helper.isPermitted reads the permission string from this preference, and commit writes
        // it before the checks run.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("userPermissions", bob.getPermissions()).commit();
        assertTrue(Helper.isPermitted(ctx, "time:project:create:personal"));
        // Holding the personal create permission does not grant the shorter name it starts with,
        // so names are matched whole.
        assertFalse(Helper.isPermitted(ctx, "time:project:create"));
        assertFalse(Helper.isPermitted(ctx, "time:client:create"));

        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("userPermissions", requests.getPermissions()).commit();
        assertTrue(Helper.isPermitted(ctx, "time:project:create"));
        assertTrue(Helper.isPermitted(ctx, "attendance:record:delete"));
    }

    @Test
    public void clientsRoundTripWithConflictsOnRepeatedPostAndStalePut() throws Exception {
        // The pause puts since at least a second after the clients that existed at start-up, which
        // the filter must leave out, as the assertion on the existing client shows.
        Thread.sleep(1000);
        long since = System.currentTimeMillis();
        Client client = new Client("c-new");
        client.setName("Hooli");
        client.add(ctx);
        requests.addClients(client);
        // A successful POST marks the local row last.
        assertEquals("last", state(MegaProvider.CONTENT_URI_CLIENTS, "c-new"));
        assertEquals("Hooli", requests.getClient("c-new").getName());
        assertTrue(requests.getClients(since).contains(client));
        assertFalse(requests.getClients(since).contains(requests.getClient("c-globex")));

        // Posting the same id again is refused and turns the local row to conflict.
        requests.addClients(client);
        assertEquals("conflict", state(MegaProvider.CONTENT_URI_CLIENTS, "c-new"));

        Client stored = requests.getClient("c-new");
        stored.setName("Hooli XYZ");
        requests.updateClient(stored);
        assertEquals("Hooli XYZ", server.entity(AppTestSupport.TENANT, "clients", "c-new").get("name").getAsString());
        assertEquals("last", state(MegaProvider.CONTENT_URI_CLIENTS, "c-new"));
        // The same object is sent again after the server has already taken the first update. The
        // server refuses it and keeps the earlier name, and the local row turns to conflict.
        stored.setName("Stale");
        requests.updateClient(stored);
        assertEquals("conflict", state(MegaProvider.CONTENT_URI_CLIENTS, "c-new"));
        assertEquals("Hooli XYZ", server.entity(AppTestSupport.TENANT, "clients", "c-new").get("name").getAsString());
    }

    @Test
    public void projectsTasksAndWorkTypesRoundTrip() throws Exception {
        Project project = new Project("p-new");
        project.setName("Intranet");
        project.setClient(requests.getClient("c-initech"));
        project.setOwner(requests.getUserProfile());
        project.add(ctx);
        requests.addProjects(project);
        assertEquals("c-initech", requests.getProject("p-new").getClient().getId());
        // A since value of 0 returns the full list.
        assertTrue(requests.getProjects(0).contains(project));
        assertTrue(requests.getEditableProjects().contains(project));
        assertTrue(requests.isProjectEditable("p-new"));
        Project stored = requests.getProject("p-new");
        stored.setName("Intranet 2");
        requests.updateProjects(stored);
        assertEquals("Intranet 2", requests.getProject("p-new").getName());

        Task task = new Task("t-new");
        task.setName("Wireframes");
        task.setProject(project);
        task.add(ctx);
        requests.addTasks(task);
        assertEquals("p-new", requests.getTask("t-new").getProject().getId());
        assertTrue(requests.getTasks(0).contains(task));
        Task storedTask = requests.getTask("t-new");
        storedTask.setDone(true);
        requests.updateTask(storedTask);
        assertTrue(requests.getTask("t-new").isDone());

        WorkType workType = new WorkType("wt-new");
        workType.setName("Meetings");
        workType.add(ctx);
        requests.addWorkTypes(workType);
        assertEquals("Meetings", requests.getWorkType("wt-new").getName());
        assertTrue(requests.getWorkTypes(0).contains(workType));
        // As with clients, a repeated POST of the same work type leaves its local row in conflict.
        requests.addWorkTypes(workType);
        assertEquals("conflict", state(MegaProvider.CONTENT_URI_WORK_TYPES, "wt-new"));
    }

    @Test
    public void timeRecordsAndStopwatchesRoundTripAndAreDeleted() throws Exception {
        User me = new User();
        me.setId("u-alice");
        TimeRecord record = new TimeRecord("tr-new");
        record.setUser(me);
        record.setProject(new Project("p-web"));
        record.setStartInLong(System.currentTimeMillis() - 3600_000);
        record.setStopInLong(System.currentTimeMillis());
        record.add(ctx);
        requests.addTimeRecord(record);
        assertEquals("last", state(MegaProvider.CONTENT_URI_TIME_RECORDS, "tr-new"));
        TimeRecord stored = requests.getTimeRecord("tr-new");
        assertEquals(record.getStart(), stored.getStart());
        // Filters by user: the record is listed for its own user and for its user and project, but
        // not for another user.
        assertTrue(requests.getTimeRecords("u-alice", System.currentTimeMillis() - 60_000).contains(record));
        assertTrue(requests.getTimeRecords("u-alice", "p-web", 0).contains(record));
        assertFalse(requests.getTimeRecords("u-bob", 0).contains(record));

        stored.setStopInLong(System.currentTimeMillis() + 600_000);
        requests.updateTimeRecord(stored);
        assertEquals(stored.getStop(), requests.getTimeRecord("tr-new").getStop());
        requests.deleteTimeRecord(stored);
        // After the delete the server holds no entity under the id.
        assertNull(server.entity(AppTestSupport.TENANT, "timerecords", "tr-new"));

        StopWatches stopwatch = new StopWatches("sw-new");
        stopwatch.setUser(me);
        stopwatch.setSource("attendance");
        stopwatch.setStartInLong(System.currentTimeMillis());
        StopWatches posted = requests.postRunningStopWatches(stopwatch);
        assertEquals("sw-new", posted.getId());
        // The user starts with no running stopwatch, so the posted one is the only one listed, and
        // deleting it leaves none.
        assertEquals(1, requests.getRunningStopWatches("u-alice").size());
        posted.setDescription("Standup");
        assertEquals("Standup", requests.putRunningStopWatches(posted).getDescription());
        requests.deleteRunningStopWatches(posted);
        assertEquals(0, requests.getRunningStopWatches("u-alice").size());
    }

    @Test
    public void settingsLocksAndReportsAreRead() throws Exception {
        assertEquals("acc-acme", requests.getGeneralPreferences().get(0).getId());
        // newUpdateJsonString builds the update body from the pending values stored under the
        // preference keys with the _new suffix.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("currency_new", "CZK").putInt("week_start_new", -1).commit();
        eu.galrezo.primaerp.time.android.beans.Account changed = requests.putGeneralPreferences("acc-acme",
                requests.getGeneralPreferences().get(0).newUpdateJsonString(ctx));
        assertEquals("CZK", changed.getCurrency());
        assertEquals(1, changed.getWeekStart());
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("position_new", "Director").commit();
        // The profile update works the same way, taking the pending position from its _new
        // preference.
        assertEquals("Director", requests.putUserProfile("u-alice", requests.getUserProfile().newUpdateJsonString(ctx)).getPosition());

        assertEquals("p-attendance", requests.getAttendaceSettings().getProjectId());
        assertEquals(3, requests.getAttendaceWorktypes("p-attendance", "wt-work").size() - 1);
        assertTrue(requests.getColors().contains("p-web"));
        assertTrue(requests.getWorkTypeIcons().contains("wt-break"));
        assertEquals(1, requests.getLocks(0).size());
        assertEquals(1, requests.getLock("lock-1").getVersion());

        JsonObject totals = com.google.gson.JsonParser.parseString(
                Utils.convertStreamToString(requests.getProjectSummary(new Project("p-web")))).getAsJsonObject();
        assertTrue(totals.getAsJsonObject("p-web").get("time").getAsLong() > 0);
    }
}
