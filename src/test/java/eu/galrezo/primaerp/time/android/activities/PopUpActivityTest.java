/*
 * Drives the dashboard's popups in Robolectric against a test server, with sync calls going
 * through ShadowSyncContentResolver. Each test signs in and syncs first, opens the dashboard, and
 * clicks a view. It then takes the intent the dashboard started, launches PopUpActivity or
 * QuestionActivity from it, and hands the result back with answer(), so the dashboard's own result
 * handling runs. The assertions read the stored stopwatch, the stopwatch panel and the ongoing
 * notification, and after a requested sync they also read the server's copy.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TimePicker;

import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Calendar;
import java.util.List;

import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.ShadowSyncContentResolver;
import eu.galrezo.primaerp.time.android.activities.popup.PopUpActivity;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.common.Helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The dashboard's popup jobs: "More" picks a further work type, and the running-stopwatch panel
 * (chronometer, ongoing notification) is edited and deleted through the popup or its stop button.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
public class PopUpActivityTest extends AttendanceScreenTestBase {

    /**
     * Milliseconds in one minute; the start times below are the current time minus a number of
     * minutes.
     */
    private static final long MINUTE = 60_000;

    /**
     * Runs before every test, so each test starts from a signed-in account whose server data is
     * already synced into the local store.
     */
    @Before
    public void signInAndSync() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
    }

    /**
     * The stopwatch panel is taken as the parent of the description view, so its visibility tells
     * whether the panel is shown.
     */
    private View panel() {
        return (View) activity.findViewById(R.id.desc).getParent();
    }

    /**
     * Reads the notification posted under id 111 from Robolectric's shadow NotificationManager. A
     * null result means nothing is posted, which the delete and stop tests check for.
     */
    private Notification stopwatchNotification() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(111);
    }

    @Test
    public void moreListsFurtherWorkTypesAndStartsTheChosenOne() throws Exception {
        // A fourth interruption linked to the attendance project: three buttons and "More".
        server.put("acme", "worktypes", JsonParser.parseString(
                "{\"id\":\"wt-travel\",\"name\":\"Travel\",\"active\":true,\"effective\":true,\"category\":\"WORK\"}").getAsJsonObject());
        server.put("acme", "worktypelinks", JsonParser.parseString(
                "{\"id\":\"l-travel\",\"project\":{\"id\":\"p-attendance\"},\"workType\":{\"id\":\"wt-travel\"}}").getAsJsonObject());
        // The sync must run before open(), so the new work type and its link are in the local
        // store when the dashboard reads its buttons.
        AppTestSupport.sync(account, new android.os.Bundle());
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.interruption_more).getVisibility());
        // The tags of the three buttons are kept so the More list can be checked against them.
        List<Object> shown = List.of(activity.findViewById(R.id.interruption_first).getTag(),
                activity.findViewById(R.id.interruption_second).getTag(), activity.findViewById(R.id.interruption_third).getTag());

        click(activity, R.id.interruption_more);
        Intent request = started(activity, PopUpActivity.class);
        // The request code travels in the "request" extra; 0 is the fallback when the extra is
        // missing, and that would fail this check.
        assertEquals(PopUpActivity.WORKTYPE_SELECTION_REQUEST, request.getIntExtra("request", 0));
        PopUpActivity popup = launch(PopUpActivity.class, request);
        ListView list = popup.findViewById(R.id.listViewTasks);
        // The list fills asynchronously, so the test waits until the adapter exists and has a row
        // before it reads row 0.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        View row = list.getAdapter().getView(0, null, list);
        WorkType chosen = (WorkType) row.getTag();
        for (Object button : shown) {
            assertNotEquals(((WorkType) button).getId(), chosen.getId());
        }
        // Besides the three button types, wt-work is left out of More as well.
        assertNotEquals("wt-work", chosen.getId());

        // Tapping the row should finish the popup with RESULT_OK. Its result intent, handed to the
        // dashboard, starts a stopwatch on the chosen type and puts that type's name in quotes on
        // the departure label.
        list.performItemClick(row, 0, list.getAdapter().getItemId(0));

        assertTrue(popup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
        answer(activity, request, Activity.RESULT_OK, shadowOf(popup).getResultIntent());
        assertEquals(List.of(chosen.getId()), stopwatchWorkTypes());
        assertEquals(activity.getString(R.string.attendance_finish) + " \"" + chosen.getName() + "\"",
                text(activity, R.id.departure_text));
    }

    @Test
    public void withoutADefaultWorkTypeTheButtonsAndMoreOfferEveryWorkType() throws Exception {
        // Removing the default work type preference (the key is used exactly as the app stores it)
        // makes wt-work an ordinary choice, so it is listed first under More.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("attendace_working_worktype_id").commit();
        open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.interruption_more).getVisibility());

        click(activity, R.id.interruption_more);
        PopUpActivity popup = launch(PopUpActivity.class, started(activity, PopUpActivity.class));
        ListView list = popup.findViewById(R.id.listViewTasks);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("wt-work", ((WorkType) list.getAdapter().getView(0, null, list).getTag()).getId());
    }

    @Test
    public void aNewRecordIsOfferedNoDelete() {
        open();
        // The manual-record menu item opens the same popup. For a new record the header reads as
        // creation and the delete icon is gone.
        shadowOf(activity).clickMenuItem(R.id.action_new_timerecord_manually);
        PopUpActivity popup = launch(PopUpActivity.class, started(activity, PopUpActivity.class));
        assertEquals(popup.getString(R.string.action_create_time_record), text(popup, R.id.header));
        assertEquals(View.GONE, popup.findViewById(R.id.deleteImage).getVisibility());
    }

    @Test
    public void panelRunsTheChronometerAndItsStartIsEditedInThePopup() throws Exception {
        // The stopwatch started 90 minutes ago, so the chronometer must read 1:30 followed by the
        // seconds.
        long start = System.currentTimeMillis() - 90 * MINUTE;
        runningSince("sw-edit", "wt-work", "Work", start);
        open();

        assertEquals(View.VISIBLE, panel().getVisibility());
        assertEquals(activity.getString(R.string.stopwatches_start_at) + " " + Helper.getTime(start, activity),
                text(activity, R.id.desc));
        assertTrue(text(activity, R.id.stopwatch).startsWith("1:30:"));
        Notification notification = stopwatchNotification();
        assertNotNull(notification);
        String notified = String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT));
        // The notification's big text must start with the running label and end with exactly the
        // panel's description.
        assertTrue(notified, notified.startsWith(activity.getString(R.string.notificationRunning))
                && notified.endsWith(text(activity, R.id.desc)));

        click(activity, R.id.stopwatch_edit);
        Intent request = started(activity, PopUpActivity.class);
        assertEquals(PopUpActivity.STOPWATCHES_EDITATION_REQUEST, request.getIntExtra("request", 0));
        PopUpActivity popup = launch(PopUpActivity.class, request);
        assertEquals(popup.getString(R.string.edit_stop_watches), text(popup, R.id.header));
        // An edited stopwatch has no finish time, so the finish row is hidden.
        assertEquals(View.GONE, popup.findViewById(R.id.finishTimeLayout).getVisibility());

        // Tapping the start row opens the time picker, and only its hour is changed, to the hour
        // of start minus one hour; for example, 10:20 becomes 09:20. The check below requires the
        // stored start to drop by exactly 60 minutes, so the popup must keep the original minutes,
        // seconds and milliseconds.
        click(popup, R.id.startTimeLayout);
        Calendar earlier = Calendar.getInstance();
        earlier.setTimeInMillis(start - 60 * MINUTE);
        TimePicker picker = popup.findViewById(R.id.timePicker);
        picker.setHour(earlier.get(Calendar.HOUR_OF_DAY));
        click(popup, R.id.btnOK);
        // Before accepting, the start row already shows the new time in the device's time format.
        assertEquals(android.text.format.DateFormat.getTimeFormat(popup).format(earlier.getTime()), text(popup, R.id.startTimeText));
        click(popup, R.id.acceptButton);

        assertTrue(popup.isFinishing());
        long newStart = storedStopwatch("sw-edit").getStartInLong();
        assertEquals(start - 60 * MINUTE, newStart);
        assertEquals(activity.getString(R.string.stopwatches_start_at) + " " + Helper.getTime(newStart, activity),
                text(activity, R.id.desc));
        // Moving the start one hour earlier turns the chronometer from 1:30 to 2:30.
        assertTrue(text(activity, R.id.stopwatch).startsWith("2:30:"));
        // Runs the sync that the edit requested. The server's impulse start string must then
        // contain the new start in milliseconds.
        AppTestSupport.runRequestedSync(account);
        assertTrue(server.entity("acme", "impulses", "sw-edit").get("start").getAsString().contains(String.valueOf(newStart)));
    }

    @Test
    public void deletingTheStopwatchInThePopupHidesPanelAndNotification() throws Exception {
        runningSince("sw-delete", "wt-break", "Break", System.currentTimeMillis() - 30 * MINUTE);
        open();
        // The description ends with the work type's name after a bar.
        assertTrue(text(activity, R.id.desc).endsWith("| Break"));
        click(activity, R.id.stopwatch_edit);
        PopUpActivity popup = launch(PopUpActivity.class, started(activity, PopUpActivity.class));

        click(popup, R.id.deleteImage);
        Intent question = started(popup, QuestionActivity.class);
        assertEquals(popup.getString(R.string.delete_confirmation_message_sw), question.getStringExtra("question"));
        // Confirming the question marks the stopwatch todelete locally rather than removing the
        // row, and the popup finishes.
        answer(popup, question, QuestionActivity.RESULT_OK, null);

        assertTrue(popup.isFinishing());
        assertEquals("todelete", storedStopwatch("sw-delete").getState());
        assertTrue(stopwatchWorkTypes().isEmpty());
        assertEquals(View.GONE, panel().getVisibility());
        assertNull(stopwatchNotification());
        // With no running stopwatch, the departure button is hidden too.
        assertEquals(View.GONE, activity.findViewById(R.id.departure_button).getVisibility());
    }

    @Test
    public void panelStopAsksAndDiscardsTheStopwatchWithoutARecord() throws Exception {
        runningSince("sw-stop", "wt-work", "Work", System.currentTimeMillis() - 30 * MINUTE);
        open();

        // The panel's stop button asks the same delete question as the popup and stores no time
        // record.
        click(activity, R.id.stopwatch_stop);
        Intent question = started(activity, QuestionActivity.class);
        assertEquals(activity.getString(R.string.delete_confirmation_message_sw), question.getStringExtra("question"));
        answer(activity, question, QuestionActivity.RESULT_OK, null);

        assertEquals("todelete", storedStopwatch("sw-stop").getState());
        assertEquals(View.GONE, panel().getVisibility());
        assertNull(stopwatchNotification());
        AppTestSupport.runRequestedSync(account);
        // After the sync, the todelete row is gone from the local store, so the lookup returns
        // null.
        assertNull(storedStopwatch("sw-stop"));
    }
}
