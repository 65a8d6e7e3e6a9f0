package eu.galrezo.primaerp.time.android.activities;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import apiserver.ApiServer;
import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.beans.User;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

/**
 * Shared setup of the attendance screen tests: the API replacement, a sign-in and a first sync,
 * the main screen, and the stored rows the screens show.
 */
abstract class AttendanceScreenTestBase extends ScreenTestSteps {

    protected ApiServer server;
    protected Application app;
    protected Account account;
    protected AttendanceActivity activity;
    protected ActivityController<AttendanceActivity> screen;

    @Before
    public void startServer() {
        // Each test gets its own API replacement, stopped again after the test.
        server = AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void stopServer() {
        AppTestSupport.stopServer(server);
    }

    protected void signInAndSync(String email, String password) throws Exception {
        // The account is kept for the later syncs the tests run.
        account = AppTestSupport.signIn(app, email, password);
        AppTestSupport.sync(account, new Bundle());
    }

    protected AttendanceActivity open() {
        // setup() runs create, start and resume. idle() then lets the work that resume posted
        // finish.
        screen = Robolectric.buildActivity(AttendanceActivity.class).setup();
        activity = screen.get();
        idle();
        return activity;
    }

    static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        // idle() runs the work the click posted before the test checks anything.
        idle();
    }

    static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    /** The time today (device zone) at the given hour and minute. */
    static long todayAt(int hour, int minute) {
        return dayAt(0, hour, minute);
    }

    /** The time days from today (device zone) at the given hour and minute. */
    static long dayAt(int days, int hour, int minute) {
        // Calendar.add rolls across month and year ends. Hour and minute are then set in the
        // device zone, and seconds and milliseconds are zeroed so equal arguments give equal
        // times. For example, dayAt(-7, 1, 0) is 01:00 a week ago.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, days);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Puts a time record of a user on the server (synced by the next sync). */
    protected void putRecord(String id, String userId, String projectId, String workTypeId, long start, long stop) {
        // Times are sent as "/Date(ms)/", and duration is stop minus start in milliseconds (1 200
        // 000 for 20 minutes). The ids are put into the JSON as they are, so they must hold no
        // quote or backslash.
        server.put("acme", "timerecords", JsonParser.parseString("{\"id\":\"" + id + "\",\"user\":{\"id\":\"" + userId
                + "\"},\"project\":{\"id\":\"" + projectId + "\"},\"workType\":{\"id\":\"" + workTypeId
                + "\"},\"start\":\"/Date(" + start + ")/\",\"stop\":\"/Date(" + stop + ")/\",\"duration\":" + (stop - start)
                + ",\"description\":\"\",\"billable\":false,\"price\":0,\"unitPrice\":0}").getAsJsonObject());
    }

    /** Puts a lock on the attendance project up to the given time on the server. */
    protected void putAttendanceLock(long lockedTo) {
        // lockedTo uses the same "/Date(ms)/" form, and the lock names only the attendance
        // project.
        JsonObject lock = JsonParser.parseString("{\"id\":\"lock-att\",\"user\":null,\"client\":null,"
                + "\"project\":{\"id\":\"p-attendance\"},\"lockedTo\":\"/Date(" + lockedTo + ")/\"}").getAsJsonObject();
        server.put("acme", "locks", lock);
    }

    /** A stopwatch of Alice's on the attendance project, stored as the dashboard stores one. */
    protected void runningSince(String id, String workTypeId, String workTypeName, long start) {
        StopWatches stopWatch = new StopWatches(id);
        stopWatch.setStartInLong(start);
        stopWatch.setProject(new Project("p-attendance"));
        WorkType workType = new WorkType(workTypeId);
        workType.setName(workTypeName);
        stopWatch.setWorkType(workType);
        User user = new User();
        user.setId("u-alice");
        stopWatch.setUser(user);
        // The stopwatch is written through the app's own store, and idle() lets observers see it.
        stopWatch.add(app);
        idle();
    }

    /** Work type ids of the stopwatches not marked for deletion. */
    protected List<String> stopwatchWorkTypes() {
        List<String> ids = new ArrayList<>();
        Cursor c = app.getContentResolver().query(MegaProvider.CONTENT_URI_STOPWATCHES,
                new String[]{"object"}, "state != ?", new String[]{"todelete"}, null);
        while (c.moveToNext()) {
            // The object column holds the stopwatch as JSON.
            ids.add(new Gson().fromJson(c.getString(0), StopWatches.class).getWorkType().getId());
        }
        c.close();
        return ids;
    }

    /** The stored stopwatch (whatever its state), or null. */
    protected StopWatches storedStopwatch(String id) {
        Cursor c = app.getContentResolver().query(MegaProvider.CONTENT_URI_STOPWATCHES,
                new String[]{"object", "state"}, "id = ?", new String[]{id}, null);
        StopWatches stopWatch = null;
        if (c.moveToFirst()) {
            // Only the first matching row is read. Its state comes from the state column, not from
            // the JSON.
            stopWatch = new Gson().fromJson(c.getString(0), StopWatches.class);
            stopWatch.setState(c.getString(1));
        }
        c.close();
        return stopWatch;
    }
}
