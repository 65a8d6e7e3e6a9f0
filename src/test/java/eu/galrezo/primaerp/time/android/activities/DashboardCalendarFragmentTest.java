/*
 * Robolectric tests for the dashboard's calendar day view, which opens when 4 is stored as the
 * last view before open(). Hour rows are the 24 children of containerBackground, and record blocks
 * are the children of containerAlfa after index 0, the background. leftDay and rightDay move one
 * day, and picker starts PickerActivity whose answer sets the shown date. Taps on blocks and hour
 * rows are checked through the RecordDialogActivity intent they start, and a separate test counts
 * the fragment's inner-class threads to follow the current-time line.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.ShadowSyncContentResolver;
import eu.galrezo.primaerp.time.android.TimeTracking;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.common.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The calendar day view of the dashboard: record blocks of a day, moving between days, picking a
 * date, a tap on an hour (new record at that hour of the shown day) and on a block (edit).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
@Category(TimeTracking.class)
public class DashboardCalendarFragmentTest extends TimeTrackingTestBase {

    /**
     * Index 0 is the background; any further children are record blocks and, on today, the time
     * line.
     */
    private ViewGroup blocks() {
        return activity.findViewById(R.id.containerAlfa);
    }

    private void openCalendar() throws Exception {
        signInAndSync();
        Helper.setLastView(app, 4);
        open();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof DashboardCalendarFragment);
    }

    @Test
    public void dayShowsItsRecordsAsBlocksThatOpenTheRecord() throws Exception {
        openCalendar();
        // One background row per hour of the day.
        assertEquals(24, ((ViewGroup) activity.findViewById(R.id.containerBackground)).getChildCount());

        click(root(activity), R.id.leftDay);
        assertEquals(Helper.getDayReadable(-1), text(root(activity), R.id.date_definition));
        waitUntil(() -> blocks().getChildCount() == 4); // background + tr-1..tr-3, no time line

        boolean webBlock = false;
        // Starts at 1 to skip the background; child 1 of a block is its description text, which
        // starts with the project name.
        for (int i = 1; i < blocks().getChildCount(); i++) {
            LinearLayout block = (LinearLayout) blocks().getChildAt(i);
            String description = ((TextView) block.getChildAt(1)).getText().toString();
            if (description.startsWith("Globex website")) {
                webBlock = true;
                block.performClick();
                // The block for the 12:00 to 14:00 web record opens it for editing as the
                // "TimeRecord" extra.
                TimeRecord record = (TimeRecord) started(activity, RecordDialogActivity.class).getSerializableExtra("TimeRecord");
                assertEquals("tr-3", record.getId());
            }
        }
        assertTrue(webBlock);

        click(root(activity), R.id.rightDay);
        assertEquals(Helper.getDayReadable(0), text(root(activity), R.id.date_definition));
        // Back on today, which holds no records in this test's data, only the background child
        // remains.
        waitUntil(() -> blocks().getChildCount() == 1);
    }

    /** Live threads of the calendar's current-time line. */
    private static int timeLineThreads() {
        // Counts live threads whose class is an inner or anonymous class of
        // DashboardCalendarFragment (name prefix plus "$"), so the count depends on the time
        // line's thread being such a class.
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.isAlive() && thread.getClass().getName().startsWith(DashboardCalendarFragment.class.getName() + "$") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void theTimeLineRunsOnlyForTheShownTodayAndStopsWithTheScreen() throws Exception {
        signInAndSync();
        Helper.setLastView(app, 4);
        // A 30-minute record (30 × 60,000 = 1,800,000 ms) from today's midnight gives today a
        // block to show.
        Calendar start = Calendar.getInstance();
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        addRecord("tr-today", start.getTimeInMillis(), 30 * 60_000L);
        int others = timeLineThreads(); // of screens left open by other tests
        open();
        waitUntil(() -> blocks().getChildCount() == 3); // background, the record, the time line
        waitUntil(() -> timeLineThreads() == others + 1);

        // Threads end asynchronously, so each check waits: leaving today stops the line, coming
        // back starts one, and destroying the screen stops it again.
        click(root(activity), R.id.leftDay);
        waitUntil(() -> timeLineThreads() == others);
        click(root(activity), R.id.rightDay);
        waitUntil(() -> blocks().getChildCount() == 3);
        waitUntil(() -> timeLineThreads() == others + 1);

        screen.pause().stop().destroy();
        waitUntil(() -> timeLineThreads() == others);
    }

    @Test
    public void hourRowsAndRecordBlocksShareOneScale() throws Exception {
        openCalendar();
        click(root(activity), R.id.leftDay);
        // Waiting for the block's top to leave 0 means layout has run, so heights and tops are
        // real values.
        waitUntil(() -> blocks().getChildCount() == 4 && blocks().getChildAt(3).getTop() > 0);
        int rowHeight = (int) activity.getResources().getDimension(R.dimen.calendar_item_height);
        ViewGroup rows = activity.findViewById(R.id.containerBackground);
        for (int i = 0; i < 24; i++) {
            assertEquals(rowHeight, rows.getChildAt(i).getHeight());
        }
        // tr-3 runs from 12:00 to 14:00: its block starts at the 12:00 row, below the gap
        int margin = (int) activity.getResources().getDimension(R.dimen.calendar_item_margin);
        boolean atNoon = false;
        for (int i = 1; i < blocks().getChildCount(); i++) {
            // A block is at noon when its top equals the top of hour row 12 plus
            // calendar_item_margin; one such block must exist.
            atNoon |= blocks().getChildAt(i).getTop() == rows.getChildAt(12).getTop() + margin;
        }
        assertTrue(atNoon);
    }

    @Test
    public void hourTapCreatesTheRecordOnTheShownDayOfAnotherYear() throws Exception {
        openCalendar();
        click(root(activity), R.id.picker);
        Intent request = started(activity, PickerActivity.class);
        Calendar lastYear = Calendar.getInstance();
        // One year and three days back, so both the year and the day must come from the picked
        // date, not from today.
        lastYear.add(Calendar.YEAR, -1);
        lastYear.add(Calendar.DAY_OF_MONTH, -3);
        Intent picked = new Intent();
        picked.putExtra("new_date", lastYear);
        // Result code 1 with "new_date" is the answer the calendar takes as a chosen date.
        answer(activity, request, 1, picked);

        ((ViewGroup) activity.findViewById(R.id.containerBackground)).getChildAt(9).performClick();

        // Hour row 9 starts RecordDialogActivity in state 1 with "DefaultCalendar" on the picked
        // day at 9:00 exactly.
        Intent add = started(activity, RecordDialogActivity.class);
        assertEquals(1, add.getIntExtra("state", 0));
        Calendar at = (Calendar) add.getSerializableExtra("DefaultCalendar");
        assertEquals(lastYear.get(Calendar.YEAR), at.get(Calendar.YEAR));
        assertEquals(lastYear.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(9, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(0, at.get(Calendar.MINUTE));
    }
}
