/*
 * Robolectric tests of the weekly timesheet reached through the drawer. Before each test, five
 * records are put on the API replacement (three today, and one hour of work a week and two weeks
 * ago on the same weekday), the test user signs in and syncs, and the timesheet is opened, so
 * every test starts on the current week. Day rows are found by their readable day label. The
 * picker's and the popup's results are handed back to the screen that started them through the
 * shared steps.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.view.View;
import android.widget.CalendarView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.List;

import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.ShadowSyncContentResolver;
import eu.galrezo.primaerp.time.android.activities.popup.PopUpActivity;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.PrimaDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The weekly timesheet, opened from the drawer: arrival, departure, interruptions and working time
 * per day, the previous and next week, the date picker, and a day's records in the popup.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
public class AttTimeSheetTest extends AttendanceScreenTestBase {


    /**
     * The records must be on the server before the sign-in sync, because that sync is what stores
     * them for the screen; opening the timesheet last makes it read them.
     */
    @Before
    public void recordsSignInAndOpenTheTimesheet() throws Exception {
        // today: work 00:00-00:20, break 00:20-00:30, home office (a WORK category) 00:30-00:40
        putRecord("r-work", "u-alice", "p-attendance", "wt-work", todayAt(0, 0), todayAt(0, 20));
        // The break lies between the two work spans, so it counts as an interruption and not as
        // working time.
        putRecord("r-break", "u-alice", "p-attendance", "wt-break", todayAt(0, 20), todayAt(0, 30));
        putRecord("r-home", "u-alice", "p-attendance", "wt-home", todayAt(0, 30), todayAt(0, 40));
        // a week and two weeks ago, same weekday: one hour of work
        putRecord("r-week-1", "u-alice", "p-attendance", "wt-work", dayAt(-7, 0, 0), dayAt(-7, 1, 0));
        // The record two weeks ago is the day the picker test later jumps to.
        putRecord("r-week-2", "u-alice", "p-attendance", "wt-work", dayAt(-14, 0, 0), dayAt(-14, 1, 0));
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        openTheTimesheet();
    }

    /** Opens the main screen (with the dashboard) and goes to the timesheet. */
    private void openTheTimesheet() {
        // open() builds the main screen on the dashboard; the drawer steps below switch to the
        // timesheet.
        open();

        // The drawer slides only while it is drawn, which Robolectric doesn't do: it is opened and
        // closed here at once, as its slide would end.
        DrawerLayout drawerLayout = activity.findViewById(R.id.drawer_layout);
        View drawer = activity.findViewById(R.id.left_drawer);
        drawerLayout.openDrawer(drawer, false);
        idle();
        ListView items = activity.findViewById(R.id.left_drawer_list);
        // Position 1 of the drawer list opens the timesheet; the click carries no view, only the
        // position and id.
        items.performItemClick(null, 1, 1);
        drawerLayout.closeDrawer(drawer, false);
        idle();
        // The week title view is checked as the sign that the timesheet is now shown.
        assertNotNull("timesheet not shown", activity.findViewById(R.id.date_definition));
    }

    /** The row of the day of the given time, or null. */
    private View dayRow(long time) {
        // Rows are matched by their day label and not by position, so the lookup holds whatever
        // weekday today is and whichever days have records.
        LinearLayout content = activity.findViewById(R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (text(content.getChildAt(i), R.id.day).equals(Helper.getDayReadableTimeStamp(time))) {
                return content.getChildAt(i);
            }
        }
        // Null means the shown week has no row for that day, which tests use to prove a day lies
        // outside the week or its records are gone.
        return null;
    }

    @Test
    public void observersOfTheDashboardItsPanelsAndTheTimesheetGoWithTheScreen() {
        // The first screen, still on the dashboard, is destroyed before the timesheet is opened in
        // a new one, so the observers of both screens are covered.
        screen.pause().stop().destroy();
        openTheTimesheet();
        screen.pause().stop().destroy();
        idle();
        // An empty list means no observer on any of these content paths outlived the destroyed
        // screens.
        assertEquals(List.of(), appObservers("attworktypes", "recordsbydaterange", "stopwatches", "attsettings", "timerecords"));
    }

    @Test
    public void weekShowsEachDaysArrivalDepartureInterruptionsAndWorkingTime() {
        assertEquals(activity.getString(R.string.timesheet), activity.getActionBar().getTitle().toString());
        assertEquals(Helper.getWeekReadable(0, activity), text(activity, R.id.date_definition));
        View today = dayRow(todayAt(0, 0));
        assertNotNull(today);
        assertEquals(Helper.getTime(todayAt(0, 0), activity), text(today, R.id.arrival_time));
        // Arrival is the first record's start and departure the last record's stop, 00:40.
        assertEquals(Helper.getTime(todayAt(0, 40), activity), text(today, R.id.departure_time));
        // Interruptions are the 00:20-00:30 break, 10 minutes; working time is 20 minutes of work
        // plus 10 of home office, which counts as work, giving 0:30.
        assertEquals("0:10", text(today, R.id.interruptions));
        assertEquals("0:30", text(today, R.id.working_time));
        // The record a week ago has today's weekday but lies in the previous week, so the current
        // week has no row for it.
        assertNull(dayRow(dayAt(-7, 0, 0)));
    }

    @Test
    public void arrowsAndThePickerChangeTheWeek() throws Exception {
        click(activity, R.id.leftDay);
        assertEquals(Helper.getWeekReadable(-1, activity), text(activity, R.id.date_definition));
        // Only the one-hour record falls on that day, so its row shows 1:00.
        assertEquals("1:00", text(dayRow(dayAt(-7, 0, 0)), R.id.working_time));
        // the seed's 4:00 of office work yesterday counts when yesterday falls in that week
        String[] previousWeek = Helper.getWeekRange(-1, 0, activity).split(":");
        long office = new PrimaDate(server.entity(AppTestSupport.TENANT, "timerecords", "tr-1").get("start").getAsString()).getTime();
        boolean officeInWeek = office >= Long.parseLong(previousWeek[0]) && office < Long.parseLong(previousWeek[1]);
        // The week total is the 1:00 plus the seed's 4:00 only when that record falls in the week;
        // for example, when today is the week's first day, yesterday lies in the previous week and
        // the total is 5:00.
        assertEquals(officeInWeek ? "5:00" : "1:00", text(activity, R.id.summary_hours));
        assertNull(dayRow(todayAt(0, 0)));

        // Two steps right go from the previous week to the next one, which has no records, so the
        // empty view replaces the scroll view.
        click(activity, R.id.rightDay);
        click(activity, R.id.rightDay);
        assertEquals(Helper.getWeekReadable(1, activity), text(activity, R.id.date_definition));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.scroll_view).getVisibility());

        click(activity, R.id.picker);
        Intent request = started(activity, PickerActivity.class);
        // the picker is handed a day of the week shown
        String[] shownWeek = Helper.getWeekRange(1, 0, activity).split(":");
        // The Calendar extra handed to the picker must lie within the bounds of week +1.
        long handed = ((Calendar) request.getSerializableExtra("current_calendar")).getTimeInMillis();
        assertTrue(handed >= Long.parseLong(shownWeek[0]) && handed < Long.parseLong(shownWeek[1]));
        PickerActivity picker = launch(PickerActivity.class, request);
        Calendar twoWeeksAgo = Calendar.getInstance();
        // Only year, zero-based month and day of month are passed to the listener, so the hour
        // chosen here does not matter.
        twoWeeksAgo.setTimeInMillis(dayAt(-14, 12, 0));
        CalendarView calendar = picker.findViewById(R.id.calendar);
        // The listener is called as a tap on that day would call it.
        dateChangeListener(calendar).onSelectedDayChange(calendar, twoWeeksAgo.get(Calendar.YEAR),
                twoWeeksAgo.get(Calendar.MONTH), twoWeeksAgo.get(Calendar.DAY_OF_MONTH));
        // Selecting a day finishes the picker at once, with no confirm step.
        assertTrue(picker.isFinishing());
        // The picker's result code and intent are returned to the timesheet as its activity
        // result.
        answer(activity, request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        assertEquals(Helper.getWeekReadable(-2, activity), text(activity, R.id.date_definition));
        // Week -2 holds the record two weeks ago, so its row is shown.
        assertNotNull(dayRow(dayAt(-14, 0, 0)));
    }

    @Test
    public void aDaysRecordsOpenInThePopupAndCanAllBeDeleted() throws Exception {
        dayRow(todayAt(0, 0)).performClick();
        idle();
        Intent request = started(activity, PopUpActivity.class);
        // The request extra tells the popup what to open for; a missing extra reads as 0 and fails
        // the check.
        assertEquals(PopUpActivity.SELECT_TIMERECORD_REQUEST, request.getIntExtra("request", 0));
        PopUpActivity popup = launch(PopUpActivity.class, request);
        assertEquals(popup.getString(R.string.timesheet_overview_header), text(popup, R.id.title));
        ListView list = popup.findViewById(R.id.listViewTasks);
        // The record count is polled until it reaches 3, today's three records.
        waitUntil(() -> records(list).getCount() == 3);

        // a record opens in the editor, whose back button returns to the day
        View first = records(list).getView(0, null, list);
        // The record's front view takes the click that opens the editor.
        first.findViewById(R.id.front).performClick();
        idle();
        assertEquals(popup.getString(R.string.edit_time_record), text(popup, R.id.header));
        click(popup, R.id.btnBack);
        assertEquals(popup.getString(R.string.timesheet_overview_header), text(popup, R.id.title));

        // The left delete icon removes all of the day's records after a confirmation.
        click(popup, R.id.deleteImageLeft);
        Intent question = started(popup, QuestionActivity.class);
        assertEquals(popup.getString(R.string.delete_confirmation_message_all_tr), question.getStringExtra("question"));
        answer(popup, question, QuestionActivity.RESULT_OK, null);

        assertTrue(popup.isFinishing());
        // With all three records deleted, today no longer has a row.
        assertNull(dayRow(todayAt(0, 0)));
    }

    private static ListAdapter records(ListView list) {
        // The list carries header or footer views, so its adapter is a HeaderViewListAdapter, and
        // only the wrapped adapter counts and builds the record rows.
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    /** The listener the picker set on its calendar (a tap on a day calls it). */
    private static CalendarView.OnDateChangeListener dateChangeListener(CalendarView calendar) throws Exception {
        // CalendarView keeps its listener in a delegate held in the private mDelegate field, which
        // only reflection can reach.
        Field delegateField = CalendarView.class.getDeclaredField("mDelegate");
        delegateField.setAccessible(true);
        Object delegate = delegateField.get(calendar);
        // The delegate's class chain is walked because the listener field may be declared on a
        // superclass; the type must match exactly, so a field declared as a subtype is not taken.
        for (Class<?> c = delegate.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.getType() == CalendarView.OnDateChangeListener.class) {
                    field.setAccessible(true);
                    return (CalendarView.OnDateChangeListener) field.get(delegate);
                }
            }
        }
        // Reached when no class in the chain declares such a field.
        throw new AssertionError("no date change listener");
    }
}
