/*
 * Robolectric tests of the main screen's list dashboard, whose mode comes from the last view
 * stored before open(): 0 day, 1 day by project, 2 week, 3 week by project. The list
 * listTimeRecordsToday always has a totals header at position 0, so a count is records plus one.
 * Synced data gives yesterday three records totalling 6:30 and the day before one of 1:30, so
 * expectations are derived from the day or week shown. Rows are built through the adapter's
 * getView instead of layout, and started(...) checks which screen a click launched.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.Locale;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.ShadowSyncContentResolver;
import eu.galrezo.primaerp.time.android.TimeTracking;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.common.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list dashboard of the main screen: day and week lists, plain and grouped by project, with
 * totals; moving between days and weeks and picking a date; a row's edit, add and start actions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
@Category(TimeTracking.class)
public class DashboardFragmentTest extends TimeTrackingTestBase {

    private ListView list() {
        return activity.findViewById(R.id.listTimeRecordsToday);
    }

    /** Row views as the list would show them (position 0 is the totals header). */
    private View row(int position) {
        // A null convertView makes the adapter build a fresh row on every call.
        return list().getAdapter().getView(position, null, list());
    }

    private void openOnView(int view) throws Exception {
        signInAndSync();
        Helper.setLastView(app, view);
        open();
        // The adapter is set after the data loads, so tests wait for it before reading rows.
        waitUntil(() -> list().getAdapter() != null);
    }

    @Test
    public void dayListShowsRecordsOfTheDayWithTotals() throws Exception {
        openOnView(0);
        assertEquals(Helper.getDayReadable(0), text(root(activity), R.id.date_definition));
        assertEquals(1, list().getCount()); // today: the header only

        click(root(activity), R.id.leftDay);
        waitUntil(() -> list().getCount() == 4); // tr-1..tr-3

        assertEquals(Helper.getDayReadable(-1), text(root(activity), R.id.date_definition));
        // 6:30 is the sum of yesterday's three records, and 100 EUR comes only from the web
        // record, whose row shows 100 EUR.
        assertEquals("6:30", text(root(activity), R.id.summary_hours));
        assertEquals("100", text(root(activity), R.id.summary_money));
        assertEquals("EUR", text(root(activity), R.id.summary_money_symbol));
        // newest first: Mock-ups on the web project, 2 hours
        View first = row(1);
        assertEquals("Globex website", text(first, R.id.project));
        assertEquals("2:00", text(first, R.id.project_spend_time));
        assertEquals("100 EUR", text(first, R.id.activity_money));

        click(root(activity), R.id.leftDay);
        // Two days back shows only tr-4; two rightDay clicks then return to today's header-only
        // list.
        waitUntil(() -> list().getCount() == 2); // tr-4
        click(root(activity), R.id.rightDay);
        click(root(activity), R.id.rightDay);
        waitUntil(() -> list().getCount() == 1);
        assertEquals(Helper.getDayReadable(0), text(root(activity), R.id.date_definition));
    }

    @Test
    public void dayByProjectGroupsRowsUnderProjectHeadersWithProjectTotals() throws Exception {
        openOnView(1);
        click(root(activity), R.id.leftDay);
        waitUntil(() -> list().getCount() == 4);

        // sorted by project: the attendance project (tr-1, tr-2), then the web project (tr-3)
        View firstAttendance = row(1);
        // In grouped mode a header shows on the first row of a project and a footer with its
        // totals on the last; 4:30 is yesterday's 6:30 minus the web record's 2:00.
        assertEquals(View.VISIBLE, firstAttendance.findViewById(R.id.header).getVisibility());
        assertEquals("Attendance", text(firstAttendance, R.id.day));
        assertEquals(View.GONE, row(2).findViewById(R.id.header).getVisibility());
        assertEquals(View.VISIBLE, row(2).findViewById(R.id.footer).getVisibility());
        assertEquals("4:30 / 0:00", text(row(2), R.id.time));
        // The web project has one record, so its row carries both the header and the footer
        // totals.
        View web = row(3);
        assertEquals("Globex website", text(web, R.id.day));
        assertEquals("2:00 / 2:00", text(web, R.id.time));
        assertEquals("100 EUR", text(web, R.id.price));
    }

    @Test
    public void aRecycledRowWithProjectTotalsDropsThemForARecordWithoutProject() throws Exception {
        openOnView(1);
        // A one-hour record at noon yesterday with no project gives five rows in all.
        TimeRecord record = new TimeRecord("tr-no-project");
        record.setStartInLong(dayStart(-1));
        record.setStopInLong(dayStart(-1) + 3600000L);
        record.add(app);
        click(root(activity), R.id.leftDay);
        waitUntil(() -> list().getCount() == 5);

        // Finds the first row showing a footer and reuses it as convertView for every position;
        // each reused row must end with the same footer visibility as a fresh one, so stale totals
        // cannot stay on a row without project.
        int withFooter = 1;
        while (row(withFooter).findViewById(R.id.footer).getVisibility() != View.VISIBLE) {
            withFooter++;
        }
        for (int position = 1; position < list().getCount(); position++) {
            View recycled = list().getAdapter().getView(position, row(withFooter), list());
            assertEquals(row(position).findViewById(R.id.footer).getVisibility(), recycled.findViewById(R.id.footer).getVisibility());
        }
    }

    /**
     * Noon of the day offset days from today, far enough from midnight to stay inside that day.
     */
    private static long dayStart(int offset) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, offset);
        c.set(Calendar.HOUR_OF_DAY, 12);
        return c.getTimeInMillis();
    }

    private boolean inThisWeek(long time) {
        // The range is "start:end" in milliseconds; the start is inclusive and the end exclusive.
        String[] range = Helper.getWeekRange(0, 0, app).split(":");
        return time >= Long.parseLong(range[0]) && time < Long.parseLong(range[1]);
    }

    @Test
    public void weekListsShowTheWeekAndItsTotals() throws Exception {
        openOnView(2);
        assertEquals(Helper.getWeekReadable(0, app), text(root(activity), R.id.date_definition));
        // yesterday holds 6:30 in three records, the day before 1:30 in one
        int rows = (inThisWeek(dayStart(-1)) ? 3 : 0) + (inThisWeek(dayStart(-2)) ? 1 : 0);
        long minutes = (inThisWeek(dayStart(-1)) ? 390 : 0) + (inThisWeek(dayStart(-2)) ? 90 : 0);
        waitUntil(() -> list().getCount() == rows + 1);
        assertEquals(String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60), text(root(activity), R.id.summary_hours));

        click(root(activity), R.id.leftDay);
        assertEquals(Helper.getWeekReadable(-1, app), text(root(activity), R.id.date_definition));
        // The four records not counted for this week must all show in last week.
        int lastWeekRows = 4 - rows;
        waitUntil(() -> list().getCount() == lastWeekRows + 1);
    }

    @Test
    public void weekByProjectShowsProjectHeaders() throws Exception {
        // a record of today on the web project, so this week always has one
        long start = System.currentTimeMillis() - 60_000;
        // Seeds the server with a one-hour web record ending a minute ago; start and stop use the
        // "/Date(ms)/" form.
        server.put("acme", "timerecords", JsonParser.parseString("{\"id\":\"tr-today\",\"user\":{\"id\":\"u-alice\"},"
                + "\"project\":{\"id\":\"p-web\"},\"workType\":{\"id\":\"wt-dev\"},\"start\":\"/Date(" + (start - 3_600_000)
                + ")/\",\"stop\":\"/Date(" + start + ")/\",\"duration\":3600000,\"description\":\"\",\"billable\":true,"
                + "\"price\":50,\"unitPrice\":50}").getAsJsonObject());
        openOnView(3);
        waitUntil(() -> list().getCount() > 1);

        boolean webHeader = false;
        for (int i = 1; i < list().getCount(); i++) {
            View row = row(i);
            if (row.findViewById(R.id.header).getVisibility() == View.VISIBLE && "Globex website".equals(text(row, R.id.day))) {
                webHeader = true;
            }
        }
        assertTrue(webHeader);
        // The week picker receives "current_week", where the day view sends "current_calendar".
        Intent request = started(activity, PickerActivity.class, () -> click(root(activity), R.id.picker));
        assertTrue(request.hasExtra("current_week"));
    }

    @Test
    public void pickedDateIsShown() throws Exception {
        openOnView(0);
        Intent request = started(activity, PickerActivity.class, () -> click(root(activity), R.id.picker));
        assertTrue(request.hasExtra("current_calendar"));

        Intent picked = new Intent();
        Calendar twoDaysAgo = Calendar.getInstance();
        twoDaysAgo.add(Calendar.DAY_OF_MONTH, -2);
        picked.putExtra("new_date", twoDaysAgo);
        // Result code 1 with "new_date" two days back shows that day: tr-4 alone, 1:30.
        answer(activity, request, 1, picked);

        assertEquals(Helper.getDayReadable(-2), text(root(activity), R.id.date_definition));
        waitUntil(() -> list().getCount() == 2);
        assertEquals("1:30", text(root(activity), R.id.summary_hours));
    }

    @Test
    public void rowActionsOpenTheRecordDialog() throws Exception {
        openOnView(0);
        click(root(activity), R.id.leftDay);
        waitUntil(() -> list().getCount() == 4);
        // Newest first, so row 1 is tr-3: front and context_edit open it for editing, context_add
        // opens state 1 and context_start state 2, both with it as "TimeRecordTemplate".
        View first = row(1);

        first.findViewById(R.id.front).performClick();
        Intent edit = started(activity, RecordDialogActivity.class);
        assertEquals("tr-3", ((TimeRecord) edit.getSerializableExtra("TimeRecord")).getId());

        first.findViewById(R.id.context_edit).performClick();
        assertEquals("tr-3", ((TimeRecord) started(activity, RecordDialogActivity.class).getSerializableExtra("TimeRecord")).getId());

        first.findViewById(R.id.context_add).performClick();
        Intent add = started(activity, RecordDialogActivity.class);
        assertEquals(1, add.getIntExtra("state", 0));
        assertEquals("tr-3", ((TimeRecord) add.getSerializableExtra("TimeRecordTemplate")).getId());

        first.findViewById(R.id.context_start).performClick();
        Intent start = started(activity, RecordDialogActivity.class);
        assertEquals(2, start.getIntExtra("state", 0));
        assertEquals("tr-3", ((TimeRecord) start.getSerializableExtra("TimeRecordTemplate")).getId());
    }

    /** Runs the step and returns the screen it started for a result. */
    private Intent started(android.app.Activity from, Class<?> screen, Runnable step) {
        // The step runs first so the started intent exists; getNextStartedActivity takes it off
        // the shadow's queue, and the class name check fails if another screen was started.
        step.run();
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }
}
