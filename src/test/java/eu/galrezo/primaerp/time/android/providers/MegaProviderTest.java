/*
 * Exercises MegaProvider through the ContentResolver under Robolectric, writing beans with their
 * own add, update and delete calls and reading them back either as the JSON of the object column,
 * parsed by the matching factory, or as plain columns. The tests cover the single tables, the
 * joined time-record views filtered by day, project, task or id, the cascade when a project is
 * deleted, change notices to open cursors, and the stopwatch and lock rules. Each test stores its
 * own rows and checks them through the query and count helpers.
 */
package eu.galrezo.primaerp.time.android.providers;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import eu.galrezo.primaerp.time.android.beans.Client;
import eu.galrezo.primaerp.time.android.beans.ClientFactory;
import eu.galrezo.primaerp.time.android.beans.Lock;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.ProjectFactory;
import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.beans.Task;
import eu.galrezo.primaerp.time.android.beans.TaskFactory;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.TimeRecordsFactory;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.beans.WorkTypeFactory;
import eu.galrezo.primaerp.time.android.common.Helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MegaProviderTest {

    /**
     * Robolectric's application; its ContentResolver reaches the provider registered for the app.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Returns the object column of the row with this id, or null when no row matches;
     * try-with-resources closes the cursor.
     */
    private String object(Uri uri, String id) {
        try (Cursor c = ctx.getContentResolver().query(uri, new String[]{DatabaseHelper.COLUMN_OBJECT},
                DatabaseHelper.COLUMN_ID + " = ?", new String[]{id}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /**
     * Counts every row the URI returns, with no projection, selection or sort order.
     */
    private int count(Uri uri) {
        try (Cursor c = ctx.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    /**
     * Builds an unsaved record; a null task gives a record tied to a project only.
     */
    private static TimeRecord record(String id, Project project, Task task, long start, long stop) {
        TimeRecord record = new TimeRecord(id);
        record.setProject(project);
        record.setTask(task);
        record.setStartInLong(start);
        record.setStopInLong(stop);
        return record;
    }

    @Test
    public void clientsProjectsTasksAndWorkTypesAreStoredUpdatedAndDeleted() {
        Client client = new Client("c1");
        client.setName("Acme");
        client.setEmail("office@acme.example");
        // After add and then update, the stored JSON holds the later name while the email set
        // before add is kept.
        client.add(ctx);
        client.setName("Acme Ltd");
        client.setState("waitingforsync");
        client.update(ctx);
        // Parsing the object column back through ClientFactory checks what was persisted rather
        // than the bean still in memory.
        Client stored = new ClientFactory(object(MegaProvider.CONTENT_URI_CLIENTS, "c1")).getClientFromJSON();
        assertEquals("Acme Ltd", stored.getName());
        assertEquals("office@acme.example", stored.getEmail());

        Project project = new Project("p1");
        project.setName("Website");
        project.setClient(client);
        project.setEditable(true);
        project.add(ctx);
        Project storedProject = new ProjectFactory(object(MegaProvider.CONTENT_URI_PROJECTS, "p1")).getProjectFromJSON();
        // The stored project comes back with a client equal to the one set before add, and with
        // its editable flag.
        assertEquals(client, storedProject.getClient());
        assertTrue(storedProject.isEditable());

        Task task = new Task("t1");
        task.setName("Design");
        task.setProject(project);
        // desc1 holds a JSON string, and the by-id query below shows it is kept verbatim in its
        // own column.
        task.setDesc1("{\"t1\":{\"time\":60}}");
        task.add(ctx);
        task.setDone(true);
        task.update(ctx);
        assertTrue(new TaskFactory(object(MegaProvider.CONTENT_URI_TASKS, "t1")).getTaskFromJSON().isDone());
        // The id goes in the last path segment of the by-id URI; after setDone(true) and update
        // the done column reads 1.
        try (Cursor c = ctx.getContentResolver().query(Uri.withAppendedPath(MegaProvider.CONTENT_URI_TASKS_BY_ID, "t1"),
                new String[]{DatabaseHelper.COLUMN_DONE, DatabaseHelper.COLUMN_DESC1}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(1, c.getInt(0));
            assertEquals("{\"t1\":{\"time\":60}}", c.getString(1));
        }

        WorkType workType = new WorkType("w1");
        workType.setName("Programming");
        workType.add(ctx);
        workType.setName("Coding");
        workType.update(ctx);
        assertEquals("Coding", new WorkTypeFactory(object(MegaProvider.CONTENT_URI_WORK_TYPES, "w1")).getWorkTypeFromJSON().getName());

        // Each delete removes its own row, and the counts below show all four tables end empty.
        client.delete(ctx);
        workType.delete(ctx);
        task.delete(ctx);
        project.delete(ctx);
        assertEquals(0, count(MegaProvider.CONTENT_URI_CLIENTS));
        assertEquals(0, count(MegaProvider.CONTENT_URI_WORK_TYPES));
        assertEquals(0, count(MegaProvider.CONTENT_URI_TASKS));
        assertEquals(0, count(MegaProvider.CONTENT_URI_PROJECTS));
    }

    @Test
    public void timeRecordViewsFollowDayProjectAndTaskAndProjectDeleteCascades() {
        Project website = new Project("p1");
        website.setName("Website");
        website.add(ctx);
        Project other = new Project("p2");
        other.setName("Other");
        other.add(ctx);
        Task design = new Task("t1");
        design.setName("Design");
        design.setProject(website);
        design.add(ctx);
        Task support = new Task("t2");
        support.setName("Support");
        support.setProject(other);
        support.add(ctx);

        // getDayRange(0) gives "start:end" in milliseconds; splitting on the colon yields both
        // bounds, and the same string is the last segment of the day URI.
        String[] day = Helper.getDayRange(0).split(":");
        long start = Long.parseLong(day[0]);
        long end = Long.parseLong(day[1]);
        // r1 lies one to two hours into the day, r2 is the last minute and ends exactly at end,
        // and r3 starts exactly at end, so the day view holds r1 and r2 but not r3.
        record("r1", website, design, start + 3600_000, start + 7200_000).add(ctx);
        record("r2", website, null, end - 60_000, end).add(ctx);
        record("r3", other, support, end, end + 3600_000).add(ctx);

        // Columns are named with their table because the view joins time records with tasks, and
        // both tables have an id and a name column.
        try (Cursor c = ctx.getContentResolver().query(
                Uri.withAppendedPath(MegaProvider.CONTENT_URI_TIME_RECORDS_DAY, Helper.getDayRange(0)),
                new String[]{DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_ID,
                        DatabaseHelper.TABLE_TIME_TASKS + "." + DatabaseHelper.COLUMN_NAME},
                null, null, DatabaseHelper.COLUMN_TIME_RECORDS_START)) {
            // r2 has no task yet is one of the two rows, so a record without a task still appears
            // in the joined view; sorting by start puts r1 first with its task's name.
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertEquals("r1", c.getString(0));
            assertEquals("Design", c.getString(1));
        }
        // p1 has r1 and r2, t1 has only r1, and p1 has one task, design.
        assertEquals(2, count(Uri.withAppendedPath(MegaProvider.CONTENT_URI_TIME_RECORDS_BY_PROJECT, "p1")));
        assertEquals(1, count(Uri.withAppendedPath(MegaProvider.CONTENT_URI_TIME_RECORDS_BY_TASK, "t1")));
        assertEquals(1, count(Uri.withAppendedPath(MegaProvider.CONTENT_URI_TASKS_BY_PROJECT, "p1")));

        // The record is reread from the provider so the update starts from its stored JSON.
        TimeRecord moved;
        try (Cursor c = ctx.getContentResolver().query(Uri.withAppendedPath(MegaProvider.CONTENT_URI_TIME_RECORDS_BY_ID, "r2"),
                new String[]{DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_OBJECT}, null, null, null)) {
            assertTrue(c.moveToFirst());
            moved = new TimeRecordsFactory(c.getString(0)).getTimeRecordFromJSON();
        }
        // After r2 moves to p2 and is updated, p1 keeps only r1.
        moved.setProject(other);
        moved.setState("waitingforsync");
        moved.update(ctx);
        assertEquals(1, count(Uri.withAppendedPath(MegaProvider.CONTENT_URI_TIME_RECORDS_BY_PROJECT, "p1")));

        // Deleting p1 also removes its task and r1, leaving two records: r2, now on p2, and r3.
        website.delete(ctx);
        assertEquals(0, count(Uri.withAppendedPath(MegaProvider.CONTENT_URI_TASKS_BY_PROJECT, "p1")));
        assertEquals(0, count(Uri.withAppendedPath(MegaProvider.CONTENT_URI_TIME_RECORDS_BY_PROJECT, "p1")));
        assertEquals(2, count(MegaProvider.CONTENT_URI_TIME_RECORDS));

        // Deleting r2 leaves r3 as the only record.
        moved.delete(ctx);
        assertEquals(1, count(MegaProvider.CONTENT_URI_TIME_RECORDS));
    }

    @Test
    public void listsOfOneDayProjectOrTaskHearOfTheirChanges() {
        // Four list URIs, each watched through a cursor kept open for the whole test; changes[i]
        // counts the onChange calls for lists[i].
        Uri[] lists = {
                Uri.withAppendedPath(MegaProvider.CONTENT_URI_TIME_RECORDS_DAY, Helper.getDayRange(0)),
                Uri.withAppendedPath(MegaProvider.CONTENT_URI_TIME_RECORDS_BY_PROJECT, "p1"),
                Uri.withAppendedPath(MegaProvider.CONTENT_URI_TIME_RECORDS_BY_TASK, "t1"),
                Uri.withAppendedPath(MegaProvider.CONTENT_URI_TASKS_BY_PROJECT, "p1")};
        int[] changes = new int[lists.length];
        Cursor[] cursors = new Cursor[lists.length];
        for (int i = 0; i < lists.length; i++) {
            // The loop index is copied into an effectively final local so the anonymous observer
            // can capture it.
            int list = i;
            cursors[i] = ctx.getContentResolver().query(lists[i], null, null, null, null);
            // With a null Handler the observer has nowhere to post to, so onChange runs directly
            // when the change is dispatched.
            cursors[i].registerContentObserver(new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    changes[list]++;
                }
            });
        }
        // Project p1 is never added; the task and record refer to it only by id, which is all the
        // filtered lists match on.
        Project website = new Project("p1");
        Task design = new Task("t1");
        design.setProject(website);
        design.add(ctx);
        design.setName("Design");
        design.update(ctx);
        // The record starts at the first millisecond of today, so it belongs to the day list.
        long start = Long.parseLong(Helper.getDayRange(0).split(":")[0]);
        TimeRecord record = record("r1", website, design, start, start + 3600_000);
        record.add(ctx);
        record.setStopInLong(start + 7200_000);
        record.update(ctx);
        record.delete(ctx);
        // added, edited and deleted records; a task added and renamed
        assertArrayEquals(new int[]{3, 3, 3, 2}, changes);
        // The cursors are closed by hand because they had to stay open while their observers
        // counted.
        for (Cursor cursor : cursors) {
            cursor.close();
        }
    }

    @Test
    public void stopwatchesAndLocksAreStoredAndALockClosesItsPeriod() {
        StopWatches stopwatch = new StopWatches("s1");
        // A start with no stop makes a running stopwatch, which checkRunningStopwatch reports.
        stopwatch.setStartInLong(1_000_000L);
        stopwatch.add(ctx);
        assertTrue(StopWatches.checkRunningStopwatch(ctx));
        // With state "last", deleteLocalOrRemote keeps the row and marks it "todelete", as the
        // query shows; delete afterwards removes it outright.
        stopwatch.setState("last");
        stopwatch.deleteLocalOrRemote(ctx);
        try (Cursor c = ctx.getContentResolver().query(MegaProvider.CONTENT_URI_STOPWATCHES,
                new String[]{DatabaseHelper.COLUMN_STATE}, null, null, null)) {
            c.moveToFirst();
            assertEquals("todelete", c.getString(0));
        }
        stopwatch.delete(ctx);
        assertEquals(0, count(MegaProvider.CONTENT_URI_STOPWATCHES));

        // Gson builds the lock from JSON; lockedTo uses the /Date(ms)/ form, here 5,000,000 ms,
        // which lockedUntil returns as is.
        Lock lock = new com.google.gson.Gson().fromJson(
                "{\"id\":\"l1\",\"version\":1,\"project\":{\"id\":\"p1\"},\"lockedTo\":\"/Date(5000000)/\"}", Lock.class);
        lock.setState("last");
        lock.add(ctx);
        Project locked = new Project("p1");
        Project open = new Project("p2");
        // r1 on p1 runs from 4,000,000 to 4,500,000, before 5,000,000, so it is locked; r2 on p1
        // starts at 6,000,000, after the lock, and r3 is on p2, which has no lock.
        TimeRecord before = record("r1", locked, null, 4_000_000L, 4_500_000L);
        assertTrue(Lock.isLocked(ctx, before));
        assertEquals(5_000_000L, Lock.lockedUntil(ctx, before));
        assertFalse(Lock.isLocked(ctx, record("r2", locked, null, 6_000_000L, 6_500_000L)));
        assertFalse(Lock.isLocked(ctx, record("r3", open, null, 4_000_000L, 4_500_000L)));

        // Deleting the lock row straight through the resolver unlocks r1, so isLocked reads the
        // stored locks rather than anything kept from add.
        ctx.getContentResolver().delete(MegaProvider.CONTENT_URI_LOCKS, DatabaseHelper.COLUMN_ID + " = ?", new String[]{"l1"});
        assertFalse(Lock.isLocked(ctx, before));
    }
}
