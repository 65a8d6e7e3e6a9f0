/*
 * Checks the dashboard's summary and daily report tabs end to end. Each test seeds today's records
 * on the server, signs in and syncs so they reach the local database, and opens the screen. It
 * then checks the views, the content provider and, after a requested sync, the server. Helpers
 * bind rows the way the list does and read stored records straight from the provider, so the
 * assertions cover both what is shown and what is saved.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.database.Cursor;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.ShadowSyncContentResolver;
import eu.galrezo.primaerp.time.android.activities.popup.PopUpActivity;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.TimeRecordsFactory;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard's two tabs: the summary (today's hours per work type, the working one first, and
 * the total) and the daily report (today's records of the attendance project), where records are
 * added, edited and deleted through the popup, which a user without attendance:record:* rights
 * can only view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
public class AttDashboardTabsTest extends AttendanceScreenTestBase {

    /**
     * Milliseconds in a minute, used to compare record lengths.
     */
    private static final long MINUTE = 60_000;

    /** Today on the attendance project: 20 min work, 10 min break, 10 min home office. */
    private void todaysRecords(String userId) {
        // The three records follow each other without gaps, so the summary total is 20 + 10 + 10 =
        // 40 min.
        putRecord("r-work", userId, "p-attendance", "wt-work", todayAt(0, 0), todayAt(0, 20));
        putRecord("r-break", userId, "p-attendance", "wt-break", todayAt(0, 20), todayAt(0, 30));
        putRecord("r-home", userId, "p-attendance", "wt-home", todayAt(0, 30), todayAt(0, 40));
    }

    private ListAdapter dailyRecords() {
        ListView list = activity.findViewById(R.id.listView);
        // The list carries header or footer views, so its adapter is a HeaderViewListAdapter.
        // Unwrapping it makes getCount the number of records alone.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The daily report's row of a record (as the list binds it). */
    private View row(String recordId) {
        ListAdapter records = dailyRecords();
        for (int i = 0; i < records.getCount(); i++) {
            // A fresh row is bound for each position, with no view to reuse, and matched on the
            // TimeRecord in its tag. A missing id fails the test.
            View row = records.getView(i, null, activity.findViewById(R.id.listView));
            if (((TimeRecord) row.getTag()).getId().equals(recordId)) {
                return row;
            }
        }
        throw new AssertionError("no row for " + recordId);
    }

    private TimeRecord stored(String recordId) {
        Cursor c = app.getContentResolver().query(MegaProvider.CONTENT_URI_TIME_RECORDS,
                new String[]{"TimeRecords.object", "TimeRecords.state", "TimeRecords.start"}, "TimeRecords.id = ?", new String[]{recordId}, null);
        // This fails the test when no record has that id.
        assertTrue(c.moveToFirst());
        TimeRecord record = new TimeRecordsFactory(c.getString(0), null, null, null).getTimeRecordFromJSON();
        // The state is a column of its own, so it is read from there and set on the parsed record.
        // This is how the delete check sees todelete.
        record.setState(c.getString(1));
        c.close();
        return record;
    }

    private List<TimeRecord> storedOfWorkType(String workTypeId) {
        List<TimeRecord> records = new ArrayList<>();
        // Returns every record of that work type, whatever its state, so a second insert would
        // show up as a size above one.
        Cursor c = app.getContentResolver().query(MegaProvider.CONTENT_URI_TIME_RECORDS,
                new String[]{"TimeRecords.object", "TimeRecords.start"}, "TimeRecords.workTypeId = ?", new String[]{workTypeId}, null);
        while (c.moveToNext()) {
            records.add(new TimeRecordsFactory(c.getString(0), null, null, null).getTimeRecordFromJSON());
        }
        c.close();
        return records;
    }

    private Menu optionsMenu() {
        // The options menu as Robolectric's shadow holds it; the test fails if the activity has
        // not created one.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu);
        return menu;
    }

    @Test
    public void summaryShowsTodaysHoursPerWorkTypeWorkingFirstAndTheTotal() throws Exception {
        todaysRecords("u-alice");
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        open();

        LinearLayout content = activity.findViewById(R.id.summary_content);
        List<String> rows = new ArrayList<>();
        // The loop starts at 1, so the layout's first child is not compared. Each row is its name
        // and duration joined by a space.
        for (int i = 1; i < content.getChildCount(); i++) {
            rows.add(text(content.getChildAt(i), R.id.summary_name) + " " + text(content.getChildAt(i), R.id.summary_duration));
        }
        // The expected order is the working type first, then the other types, then the total row
        // with 40 minutes.
        assertEquals(List.of("Work 0 h 20 min", "Break 0 h 10 min", "Home office 0 h 10 min",
                activity.getString(R.string.attendance_dashboard_summary_total) + " 0 h 40 min"), rows);
        // Only the working row's duration uses the headline colour; the next row keeps opaque
        // black.
        assertEquals(activity.getResources().getColor(R.color.dashboard_headline_hours),
                ((TextView) content.getChildAt(1).findViewById(R.id.summary_duration)).getCurrentTextColor());
        assertEquals(0xFF000000, ((TextView) content.getChildAt(2).findViewById(R.id.summary_duration)).getCurrentTextColor());
    }

    @Test
    public void dailyReportListsTodayAndAddsEditsAndDeletesThroughThePopup() throws Exception {
        todaysRecords("u-alice");
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        open();
        // The test waits until the three seeded records are listed before acting on them.
        waitUntil(() -> dailyRecords().getCount() == 3);
        // This user has every permission, so the manual-record menu item is shown.
        assertTrue(optionsMenu().findItem(R.id.action_new_timerecord_manually).isVisible());

        // edit the work record's note
        row("r-work").findViewById(R.id.front).performClick();
        // The click starts the popup with an intent whose request extra puts it in edit mode.
        Intent edit = started(activity, PopUpActivity.class);
        assertEquals(PopUpActivity.TIMERECORD_EDITATION_REQUEST, edit.getIntExtra("request", 0));
        PopUpActivity popup = launch(PopUpActivity.class, edit);
        assertEquals(popup.getString(R.string.edit_time_record), text(popup, R.id.header));
        ((EditText) popup.findViewById(R.id.dialogNoteText)).setText("Client visit");
        // Accepting saves locally and finishes the popup. The change reaches the server only when
        // the requested sync is run.
        click(popup, R.id.acceptButton);
        assertTrue(popup.isFinishing());
        assertEquals("Client visit", stored("r-work").getDescription());
        AppTestSupport.runRequestedSync(account);
        assertEquals("Client visit", server.entity("acme", "timerecords", "r-work").get("description").getAsString());

        // add a record of 10 minutes on "Doctor"
        activity.findViewById(R.id.footer_button).performClick();
        // The footer button opens the same popup in create mode.
        Intent add = started(activity, PopUpActivity.class);
        assertEquals(PopUpActivity.CRAETE_TIMERECORD_REQUEST, add.getIntExtra("request", 0));
        popup = launch(PopUpActivity.class, add);
        assertEquals(popup.getString(R.string.action_create_time_record), text(popup, R.id.header));
        click(popup, R.id.activitySelect);
        ListView workTypes = popup.findViewById(R.id.listViewTasks);
        waitUntil(() -> workTypes.getAdapter() != null && workTypes.getAdapter().getCount() > 0);
        // Work types are matched by the id in each row's tag, and the matching row is clicked as a
        // user would.
        for (int i = 0; i < workTypes.getAdapter().getCount(); i++) {
            View workTypeRow = workTypes.getAdapter().getView(i, null, workTypes);
            if (((WorkType) workTypeRow.getTag()).getId().equals("wt-doctor")) {
                workTypes.performItemClick(workTypeRow, i, workTypes.getAdapter().getItemId(i));
            }
        }
        // Lets the popup handle the item click before its work type text is read.
        idle();
        assertEquals("Doctor", text(popup, R.id.dialogActivityText));
        // Two 5-minute steps give 10 min, checked below as 10 × 60 000 = 600 000 ms between start
        // and stop.
        click(popup, R.id.plus5min);
        click(popup, R.id.plus5min);
        click(popup, R.id.acceptButton);
        assertTrue(popup.isFinishing());
        List<TimeRecord> added = storedOfWorkType("wt-doctor");
        assertEquals(1, added.size());
        assertEquals(10 * MINUTE, added.get(0).getStopInLong() - added.get(0).getStartInLong());
        // The new record is on the attendance project, and the list grows from three to four rows.
        assertEquals("p-attendance", added.get(0).getProject().getId());
        waitUntil(() -> dailyRecords().getCount() == 4);

        // delete the break
        row("r-break").findViewById(R.id.front).performClick();
        popup = launch(PopUpActivity.class, started(activity, PopUpActivity.class));
        // Deleting asks first: the popup starts QuestionActivity with the record confirmation
        // text.
        click(popup, R.id.deleteImage);
        Intent question = started(popup, QuestionActivity.class);
        assertEquals(popup.getString(R.string.delete_confirmation_message_tr), question.getStringExtra("question"));
        // Answering OK marks the record todelete instead of removing its row, and the list drops
        // back to three.
        answer(popup, question, QuestionActivity.RESULT_OK, null);
        assertTrue(popup.isFinishing());
        assertEquals("todelete", stored("r-break").getState());
        waitUntil(() -> dailyRecords().getCount() == 3);
    }

    @Test
    public void withoutRecordRightsRecordsCanOnlyBeViewed() throws Exception {
        // This seeded user holds only the personal project-create right and none of the attendance
        // record rights.
        todaysRecords("u-bob");
        signInAndSync("bob@acme.example", "bob-secret");
        open();
        waitUntil(() -> dailyRecords().getCount() == 3);

        // Without those rights, both ways to add a record are hidden: the footer button and the
        // menu item.
        assertEquals(View.GONE, activity.findViewById(R.id.footer_button).getVisibility());
        assertFalse(optionsMenu().findItem(R.id.action_new_timerecord_manually).isVisible());

        row("r-work").findViewById(R.id.front).performClick();
        PopUpActivity popup = launch(PopUpActivity.class, started(activity, PopUpActivity.class));
        // The popup opens in view mode, with no accept button and with its start time and note
        // fields disabled.
        assertEquals(popup.getString(R.string.view_details), text(popup, R.id.header));
        assertEquals(View.GONE, popup.findViewById(R.id.acceptButton).getVisibility());
        assertFalse(popup.findViewById(R.id.startTimeLayout).isEnabled());
        assertFalse(popup.findViewById(R.id.dialogNoteText).isEnabled());
    }
}
