/*
 * Drives RecordDialogActivity in Robolectric, with a fresh test server, sign-in and sync before
 * each test and the server stopped after it. Each test builds the intent a screen would send: no
 * extras, a state code, a task or record template, a stopwatch under Impulse, or a day under
 * DefaultCalendar. It opens the dialog through open(), taps its views and the lists of the guided
 * steps, and reads what was stored back from MegaProvider. Forms opened from a step are launched
 * from the captured intent, and their result is handed back with answer(). Some tests sync
 * afterwards and check the server's copy.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.accounts.Account;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import apiserver.ApiServer;
import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.ShadowSyncContentResolver;
import eu.galrezo.primaerp.time.android.TimeTracking;
import eu.galrezo.primaerp.time.android.beans.Client;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.beans.StopWatchesFactory;
import eu.galrezo.primaerp.time.android.beans.Task;
import eu.galrezo.primaerp.time.android.beans.TaskFactory;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.TimeRecordsFactory;
import eu.galrezo.primaerp.time.android.beans.User;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The record dialog as the dashboard opens it, after a sign-in and a sync: stopwatches are
 * started, edited and stopped, time records added, edited and deleted, and clients, projects,
 * tasks and work types chosen or added through the guided steps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
@Category(TimeTracking.class)
public class RecordDialogActivityTest extends ScreenTestSteps {

    /**
     * One minute in milliseconds, used for start and stop arithmetic.
     */
    private static final long MINUTE = 60_000L;
    /**
     * Created for each test in signInAndSync and stopped in stopServer. Tests also put entities
     * into it before syncing.
     */
    private ApiServer server;
    private Application app;
    private Account account;
    /**
     * open() replaces this field, so the helpers always act on the dialog opened last.
     */
    private RecordDialogActivity activity;

    @Before
    public void signInAndSync() throws Exception {
        // The order matters: the server must be running before sign-in, and the sync fills the
        // local store that the step lists and templates read from.
        server = AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        account = AppTestSupport.signIn(app, AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        AppTestSupport.sync(account, new Bundle());
    }

    @After
    public void stopServer() {
        AppTestSupport.stopServer(server);
    }

    // ---- stopwatches -------------------------------------------------------------------------

    @Test
    public void startsStopwatchWithChoicesFromTheSteps() throws Exception {
        // MainActivity's "new time record" item: no extras.
        open(new Intent(app, RecordDialogActivity.class));
        // Taken right after opening, so the stored start can be compared within five seconds.
        long opened = System.currentTimeMillis();

        click(R.id.guideClient);
        choose(R.id.listView, "c-globex");
        assertEquals("Globex Corporation", text(R.id.dialogClientText));
        click(R.id.guideProject);
        choose(R.id.listView, "p-web");
        click(R.id.guideTask);
        choose(R.id.listViewTasks, "t-design");
        click(R.id.activitySelect);
        choose(R.id.listView, "wt-dev");
        assertEquals("Globex website", text(R.id.dialogProjectText));
        assertEquals("Design", text(R.id.dialogTaskText));
        assertEquals("Development", text(R.id.dialogActivityText));
        // Choosing the same client again keeps the later choices.
        click(R.id.guideClient);
        choose(R.id.listView, "c-globex");
        assertEquals("Globex website", text(R.id.dialogProjectText));
        assertEquals("Design", text(R.id.dialogTaskText));
        // The billable project makes the new stopwatch billable.
        assertTrue(((CheckBox) view(R.id.invoiceCheckbox)).isChecked());

        // The start shifted back by a preset.
        click(R.id.stopWatchesLayout);
        // add30 moves the start 30 minutes before the current time, which the last check reads as
        // opened minus 30 minutes.
        click(R.id.add30);
        click(R.id.btnOK);
        ((EditText) view(R.id.dialogNoteText)).setText("Mockups");
        click(R.id.acceptButton);

        assertTrue(activity.isFinishing());
        // Starting a stopwatch finishes the dialog with result code 1.
        assertEquals(1, shadowOf(activity).getResultCode());
        StopWatches stored = onlyStopwatch();
        // The new stopwatch is stored in the new state and carries every choice made in the steps.
        assertEquals("new", stored.getState());
        assertEquals("c-globex", stored.getClient().getId());
        assertEquals("p-web", stored.getProject().getId());
        assertEquals("t-design", stored.getTask().getId());
        assertEquals("wt-dev", stored.getWorkType().getId());
        assertTrue(stored.isBillable());
        assertEquals("Mockups", stored.getDescription());
        assertEquals(opened - 30 * MINUTE, stored.getStartInLong(), 5_000);
    }

    @Test
    public void startPickedByDateAndTimeKeepsTheOtherPart() throws Exception {
        open(new Intent(app, RecordDialogActivity.class));
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);

        click(R.id.startDateLayout);
        // The picked date must not reset the time, and the picked time must not reset the date, so
        // the stored start is yesterday at 07:15.
        pickDate("StartDatePicker", yesterday);
        click(R.id.startTimeLayout);
        pickTime("StartTimePicker", 7, 15);
        click(R.id.acceptButton);

        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(onlyStopwatch().getStartInLong());
        assertEquals(yesterday.get(Calendar.DAY_OF_YEAR), start.get(Calendar.DAY_OF_YEAR));
        assertEquals(7, start.get(Calendar.HOUR_OF_DAY));
        assertEquals(15, start.get(Calendar.MINUTE));
    }

    @Test
    public void startIsRefusedWhileAnotherStopwatchRunsOrInALockedPeriod() throws Exception {
        // A lock on the project up to tomorrow, from the server.
        server.put("acme", "locks", JsonParser.parseString("{\"id\":\"lock-now\",\"user\":null,\"client\":null,"
                + "\"project\":{\"id\":\"p-web\"},\"lockedTo\":\"/Date(" + (System.currentTimeMillis() + 86_400_000L) + ")/\"}").getAsJsonObject());
        AppTestSupport.sync(account, new Bundle());

        // The task row's "start" button: a stopwatch on the task's project.
        Intent start = new Intent(app, RecordDialogActivity.class);
        start.putExtra("TaskTemplate", task("t-design"));
        // State 2 opens the dialog to start a stopwatch, and the task template supplies the
        // project.
        start.putExtra("state", 2);
        open(start);
        assertEquals("p-web", activity.getProject().getId());
        click(R.id.acceptButton);
        Intent message = started(activity, MessageBoxActivity.class);
        // Only the first word of the locked-period text is compared. That text is formatted with
        // an empty argument and trimmed, so whatever the real message inserts later does not
        // matter.
        assertTrue(message.getStringExtra("question").startsWith(app.getString(R.string.locked_period, "").trim().split(" ")[0]));
        // The refusal keeps the dialog open and stores nothing.
        assertFalse(activity.isFinishing());
        assertEquals(0, stopwatchCount());

        // Without the project the stopwatch starts; a second one is refused.
        click(R.id.guideProject);
        // Choosing "without" on the project step clears p-web, so the lock no longer applies and
        // the stopwatch is stored.
        click(R.id.without);
        click(R.id.acceptButton);
        assertEquals(1, stopwatchCount());
        // Opening a new dialog while a stopwatch is running shows the running message at once and
        // finishes the dialog.
        open(new Intent(app, RecordDialogActivity.class));
        Intent refused = started(activity, MessageBoxActivity.class);
        assertEquals(app.getString(R.string.stopwatchesRunning), refused.getStringExtra("question"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void editsARunningStopwatch() throws Exception {
        // State 4 with the stopwatch under Impulse opens it for editing, and the client name comes
        // from the stopwatch.
        StopWatches running = storeStopwatch("last");
        Intent edit = new Intent(app, RecordDialogActivity.class);
        edit.putExtra("state", 4);
        edit.putExtra("Impulse", running);
        open(edit);
        assertEquals("Initech", text(R.id.dialogClientText));

        ((EditText) view(R.id.dialogNoteText)).setText("Call");
        click(R.id.acceptButton);

        StopWatches stored = onlyStopwatch();
        assertEquals(running.getId(), stored.getId());
        // Saving keeps the same id and marks the row waitingforsync.
        assertEquals("waitingforsync", stored.getState());
        assertEquals("Call", stored.getDescription());
    }

    @Test
    public void stoppingTurnsTheStopwatchIntoATimeRecordWithItsClient() throws Exception {
        StopWatches running = storeStopwatch("last");
        Intent edit = new Intent(app, RecordDialogActivity.class);
        edit.putExtra("state", 4);
        edit.putExtra("Impulse", running);
        open(edit);

        // Stop switches the dialog to the time record editor, prefilled from the stopwatch.
        click(R.id.stopButton);
        // The time record editor with the stopwatch's data.
        assertEquals("Initech", text(R.id.dialogClientText));
        click(R.id.acceptButton);

        assertTrue(activity.isFinishing());
        // Accepting stores one new record running from the stopwatch's start to now, within five
        // seconds, and marks the stopwatch todelete.
        assertEquals("todelete", onlyStopwatch().getState());
        List<TimeRecord> records = newRecords();
        assertEquals(1, records.size());
        assertEquals("c-initech", records.get(0).getClient().getId());
        assertEquals(running.getStartInLong(), records.get(0).getStartInLong());
        assertEquals(System.currentTimeMillis(), records.get(0).getStopInLong(), 5_000);
    }

    // ---- time records ------------------------------------------------------------------------

    @Test
    public void addsATimeRecordOnTheDashboardsDayWithAPresetDuration() throws Exception {
        // MainActivity's "add manually": state 1 and the shown day.
        Calendar day = dayAt(-2, 10, 0);
        Intent add = new Intent(app, RecordDialogActivity.class);
        add.putExtra("state", 1);
        add.putExtra("DefaultCalendar", day);
        open(add);
        // A new record starts with a one-hour duration.
        assertEquals("1 h 0 min", text(R.id.stopWatchText));

        click(R.id.guideProject);
        choose(R.id.listView, "p-web");
        // Choosing the project brings its client.
        assertEquals("c-globex", activity.getClient().getId());
        click(R.id.layoutChronometerTimeRecord);
        // add90 sets the duration to 90 minutes, so the record runs from 10:00 to 11:30 on that
        // day.
        click(R.id.add90);
        click(R.id.btnOK);
        assertEquals("1 h 30 min", text(R.id.stopWatchText));
        click(R.id.acceptButton);

        TimeRecord record = newRecords().get(0);
        assertEquals(day.getTimeInMillis(), (long) record.getStartInLong());
        assertEquals(day.getTimeInMillis() + 90 * MINUTE, (long) record.getStopInLong());
        assertEquals("p-web", record.getProject().getId());
        assertEquals("c-globex", record.getClient().getId());
        // The record belongs to the signed-in user.
        assertEquals(Helper.getUserId(app), record.getUser().getId());
    }

    @Test
    public void addsATimeRecordFromARecordOrTaskTemplate() throws Exception {
        // TimeRecordAdapter's "add" on a record: its data, start and stop.
        TimeRecord template = record("tr-1");
        Intent fromRecord = new Intent(app, RecordDialogActivity.class);
        fromRecord.putExtra("TimeRecordTemplate", template);
        fromRecord.putExtra("state", 1);
        open(fromRecord);
        click(R.id.acceptButton);
        TimeRecord copy = newRecords().get(0);
        // The copy gets its own id but keeps the template's project, start and stop.
        assertFalse(template.getId().equals(copy.getId()));
        assertEquals(template.getProject().getId(), copy.getProject().getId());
        assertEquals(template.getStartInLong(), copy.getStartInLong());
        assertEquals(template.getStopInLong(), copy.getStopInLong());

        // TasksAdapter's "add" on a task: its project and the task.
        Intent fromTask = new Intent(app, RecordDialogActivity.class);
        fromTask.putExtra("TaskTemplate", task("t-backend"));
        fromTask.putExtra("state", 1);
        open(fromTask);
        assertEquals("Backend", text(R.id.dialogTaskText));
        click(R.id.acceptButton);
        // Both copies are in the new state: the first made from tr-1 and the second from
        // t-backend.
        assertEquals(2, newRecords().size());
    }

    @Test
    public void aRecordAcrossMidnightIsSplitIntoOnePerDay() throws Exception {
        // Two days ago at 23:00 plus 120 minutes ends at 01:00 on the next day.
        Calendar late = dayAt(-2, 23, 0);
        Intent add = new Intent(app, RecordDialogActivity.class);
        add.putExtra("state", 1);
        add.putExtra("DefaultCalendar", late);
        open(add);
        click(R.id.layoutChronometerTimeRecord);
        click(R.id.add120);
        click(R.id.btnOK);
        click(R.id.acceptButton);

        List<TimeRecord> records = newRecords();
        assertEquals(2, records.size());
        // The record is split at midnight at the start of the next day: 23:00 to 00:00 and 00:00
        // to 01:00.
        long midnight = dayAt(-1, 0, 0).getTimeInMillis();
        long[][] pieces = {{records.get(0).getStartInLong(), records.get(0).getStopInLong()},
                {records.get(1).getStartInLong(), records.get(1).getStopInLong()}};
        // The test does not rely on the order of the returned rows, so the pieces are sorted by
        // start before comparing.
        java.util.Arrays.sort(pieces, (a, b) -> Long.compare(a[0], b[0]));
        assertEquals(late.getTimeInMillis(), pieces[0][0]);
        assertEquals(midnight, pieces[0][1]);
        assertEquals(midnight, pieces[1][0]);
        assertEquals(midnight + 60 * MINUTE, pieces[1][1]);
    }

    @Test
    public void aFinishBeforeTheStartIsNotKeptAndALockedPeriodIsRefused() throws Exception {
        Calendar day = dayAt(-2, 10, 0);
        Intent add = new Intent(app, RecordDialogActivity.class);
        add.putExtra("state", 1);
        add.putExtra("DefaultCalendar", day);
        open(add);
        click(R.id.finishTimeLayout);
        // Setting the finish to 09:00, before the 10:00 start, pulls the start back to 09:00, so
        // the duration becomes zero.
        pickTime("FinishTimePicker", 9, 0);
        // The start follows the finish back, as in the popup's editor.
        assertEquals(text(R.id.finishTimeText), text(R.id.startTimeText));
        assertEquals(activity.getStartTime(), activity.getStopTime());

        // lock-1 holds p-web until 30 days ago.
        Intent locked = new Intent(app, RecordDialogActivity.class);
        locked.putExtra("state", 1);
        // Forty days back falls inside lock-1 on p-web, and the t-design template supplies p-web.
        locked.putExtra("DefaultCalendar", dayAt(-40, 10, 0));
        locked.putExtra("TaskTemplate", task("t-design"));
        open(locked);
        click(R.id.acceptButton);
        Intent message = started(activity, MessageBoxActivity.class);
        // The locked period shows a message, keeps the dialog open and stores no record.
        assertFalse(activity.isFinishing());
        assertEquals(0, newRecords().size());
    }

    @Test
    public void editsAndDeletesATimeRecord() throws Exception {
        // TimeRecordAdapter's "edit": the record itself.
        Intent edit = new Intent(app, RecordDialogActivity.class);
        // A TimeRecord extra with no state opens that record for editing, and saving marks its row
        // waitingforsync.
        edit.putExtra("TimeRecord", record("tr-1"));
        open(edit);
        assertEquals(app.getString(R.string.edit_time_record), text(R.id.header));
        ((EditText) view(R.id.dialogNoteText)).setText("Reviewed");
        click(R.id.acceptButton);
        TimeRecord edited = record("tr-1");
        assertEquals("Reviewed", edited.getDescription());
        assertEquals("waitingforsync", edited.getState());

        // The same intent reopens the edited record. Confirming the delete question marks it
        // todelete and finishes the dialog.
        open(edit);
        click(R.id.deleteImage);
        Intent question = started(activity, QuestionActivity.class);
        answer(activity, question, QuestionActivity.RESULT_OK, null);
        assertEquals("todelete", record("tr-1").getState());
        assertTrue(activity.isFinishing());
    }

    // ---- adding from a step ------------------------------------------------------------------

    @Test
    public void aClientAddedFromTheStepIsChosen() throws Exception {
        open(new Intent(app, RecordDialogActivity.class));
        // Once the form's result is handed back, the new client is the dialog's chosen client.
        AddClientActivity form = addFromStep(R.id.guideClient, AddClientActivity.class, "Umbrella");
        assertTrue(form.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
        assertEquals("Umbrella", text(R.id.dialogClientText));
    }

    @Test
    public void aProjectAddedFromTheStepKeepsTheChosenClientAndIsChosen() throws Exception {
        open(new Intent(app, RecordDialogActivity.class));
        click(R.id.guideClient);
        choose(R.id.listView, "c-globex");
        AddProjectActivity form = addFromStep(R.id.guideProject, AddProjectActivity.class, "Intranet");
        // The new project, read from the form's result extra, carries the client chosen in the
        // dialog.
        Project added = (Project) shadowOf(form).getResultIntent().getSerializableExtra(AddProjectActivity.PROJECT);
        assertEquals("c-globex", added.getClient().getId());
        assertEquals("Intranet", text(R.id.dialogProjectText));
        assertEquals("Globex Corporation", text(R.id.dialogClientText));
    }

    @Test
    public void aProjectTaskAndRecordAddedFromTheStepsReachTheServer() throws Exception {
        Intent add = new Intent(app, RecordDialogActivity.class);
        add.putExtra("state", 1);
        add.putExtra("DefaultCalendar", dayAt(-1, 9, 0));
        open(add);
        AddProjectActivity projectForm = addFromStep(R.id.guideProject, AddProjectActivity.class, "Intranet");
        // the signed-in user owns the new project
        assertEquals(Helper.getNickNameId(app), ((TextView) projectForm.findViewById(R.id.owner)).getText().toString());
        addFromStep(R.id.guideTask, AddTaskActivity.class, "Kickoff");
        click(R.id.activitySelect);
        choose(R.id.listView, "wt-dev");
        click(R.id.acceptButton);
        TimeRecord record = newRecords().get(0);

        // This sync uploads the new project, its members, the task and the record.
        AppTestSupport.sync(account, new Bundle());

        String projectId = record.getProject().getId();
        assertEquals("Intranet", server.entity(AppTestSupport.TENANT, "projects", projectId).get("name").getAsString());
        // A members request for the new project must appear among the server's requests.
        assertTrue(server.requests().stream().anyMatch(r -> r.contains("/projects/" + projectId + "/members")));
        assertEquals("Kickoff", server.entity(AppTestSupport.TENANT, "tasks", record.getTask().getId()).get("name").getAsString());
        assertNotNull(server.entity(AppTestSupport.TENANT, "timerecords", record.getId()));
    }

    @Test
    public void aTaskAddedFromTheStepIsChosen() throws Exception {
        Intent start = new Intent(app, RecordDialogActivity.class);
        start.putExtra("TaskTemplate", task("t-design"));
        start.putExtra("state", 2);
        open(start);
        AddTaskActivity form = addFromStep(R.id.guideTask, AddTaskActivity.class, "Testing");
        // The task form receives the dialog's current project in its project extra.
        assertEquals("p-web", ((Project) form.getIntent().getSerializableExtra("project")).getId());
        assertEquals("Testing", text(R.id.dialogTaskText));
    }

    // ---- steps of a user -----------------------------------------------------------------------

    private void open(Intent intent) {
        // Each call replaces the field, so later helpers and assertions work on this dialog.
        activity = launch(RecordDialogActivity.class, intent);
    }

    /** The step's "+": the add form it opens, given a name and saved, and its answer handed back. */
    private <T extends Activity> T addFromStep(int step, Class<T> formClass, String name) {
        // Opening the step and then btnAdd starts the form. The form is launched from that
        // captured intent, given a name and saved through its options menu. Its result code and
        // intent are then handed back to the dialog, as when returning from the form.
        click(step);
        click(R.id.btnAdd);
        Intent request = started(activity, formClass);
        T form = launch(formClass, request);
        ((EditText) form.findViewById(R.id.name)).setText(name);
        form.onOptionsItemSelected(new RoboMenuItem(R.id.action_save));
        answer(activity, request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        return form;
    }

    private View view(int id) {
        return activity.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        View v = view(id);
        // A missing view fails with its resource name rather than a NullPointerException, and
        // idle() runs queued work so the click's effects can be seen.
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), v);
        v.performClick();
        idle();
    }

    /** Taps the row of the step's list whose item has the given id, once the list has loaded. */
    private void choose(int listId, String itemId) throws InterruptedException {
        // A one-element array lets the lambda record the position it finds.
        final int[] position = {-1};
        waitUntil(() -> {
            ListView list = (ListView) view(listId);
            ListAdapter adapter = list.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Each adapter item is a Cursor whose column 1 holds the id; the wait ends at the
                // first row with a matching id.
                if (itemId.equals(((Cursor) adapter.getItem(i)).getString(1))) {
                    position[0] = i;
                    return true;
                }
            }
            return false;
        });
        ListView list = (ListView) view(listId);
        View row = list.getAdapter().getView(position[0], null, list);
        // The tap goes through performItemClick with the real row view and item id, so the list's
        // click listener runs as it would for a user.
        list.performItemClick(row, position[0], list.getAdapter().getItemId(position[0]));
        idle();
    }

    private void pickTime(String tag, int hour, int minute) {
        // The picker is a framework DialogFragment, looked up by tag in the activity's framework
        // fragment manager.
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull("no picker " + tag, picker);
        android.app.TimePickerDialog dialog = (android.app.TimePickerDialog) picker.getDialog();
        dialog.updateTime(hour, minute);
        // Pressing the positive button applies the time as a user's tap would.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    private void pickDate(String tag, Calendar date) {
        DialogFragment picker = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
        assertNotNull("no picker " + tag, picker);
        android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) picker.getDialog();
        // Calendar months and DatePickerDialog months are both zero-based, so the month passes
        // straight through.
        dialog.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    // ---- what is stored ------------------------------------------------------------------------

    private static Calendar dayAt(int dayOffset, int hour, int minute) {
        // Seconds and milliseconds are zeroed so that stored starts and stops can be compared
        // exactly; dayAt(-2, 10, 0) is two days ago at 10:00:00.000.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, dayOffset);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    /** A stopwatch on client Initech only, started an hour ago, stored in the given state. */
    private StopWatches storeStopwatch(String state) {
        // The fixed id sw-test is what the edit and stop tests compare against.
        StopWatches stopWatches = new StopWatches("sw-test");
        Client initech = new Client("c-initech");
        initech.setName("Initech");
        stopWatches.setClient(initech);
        User user = new User();
        user.setId(Helper.getUserId(app));
        stopWatches.setUser(user);
        stopWatches.setStartInLong(System.currentTimeMillis() - 60 * MINUTE);
        stopWatches.setState(state);
        // Stored through add(app) so that the dialog opened next finds the stopwatch.
        stopWatches.add(app);
        return stopWatches;
    }

    private int stopwatchCount() {
        Cursor c = app.getContentResolver().query(MegaProvider.CONTENT_URI_STOPWATCHES,
                new String[]{"id"}, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    /**
     * Asserts that exactly one stopwatch row exists. The state is read from its own column and set
     * on the bean parsed from the object column.
     */
    private StopWatches onlyStopwatch() {
        Cursor c = app.getContentResolver().query(MegaProvider.CONTENT_URI_STOPWATCHES,
                new String[]{"id", "object", "state"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        StopWatches stopWatches = new StopWatchesFactory(c.getString(1)).getStopWatchesLocalFromJSON();
        stopWatches.setState(c.getString(2));
        c.close();
        return stopWatches;
    }

    /**
     * Columns are qualified with the table name. Each row's JSON becomes a TimeRecord, with its
     * state set from the separate state column.
     */
    private List<TimeRecord> records(String selection, String[] args) {
        Cursor c = app.getContentResolver().query(MegaProvider.CONTENT_URI_TIME_RECORDS,
                new String[]{"TimeRecords.id", "TimeRecords.object", "TimeRecords.state"}, selection, args, null);
        List<TimeRecord> records = new ArrayList<>();
        while (c.moveToNext()) {
            TimeRecord record = new TimeRecordsFactory(c.getString(1)).getTimeRecordFromJSON();
            record.setState(c.getString(2));
            records.add(record);
        }
        c.close();
        return records;
    }

    private List<TimeRecord> newRecords() {
        // Only rows in the new state are counted; the locked-period test shows that records
        // arriving from the sync are not among them.
        return records("TimeRecords.state = ?", new String[]{"new"});
    }

    private TimeRecord record(String id) {
        List<TimeRecord> records = records("TimeRecords.id = ?", new String[]{id});
        // Exactly one row must carry the id.
        assertEquals(1, records.size());
        return records.get(0);
    }

    private Task task(String id) {
        Cursor c = app.getContentResolver().query(MegaProvider.CONTENT_URI_TASKS,
                new String[]{"id", "object"}, "id = ?", new String[]{id}, null);
        // The task must already be in the local store after the sync.
        assertTrue(c.moveToFirst());
        Task task = new TaskFactory(c.getString(1)).getTaskFromJSON();
        c.close();
        return task;
    }
}
