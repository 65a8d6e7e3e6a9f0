/*
 * Shows the newest stopwatch not marked "todelete" on the attendance dashboard, with its start
 * time, work type, a ticking chronometer, edit and stop buttons, and a matching ongoing
 * notification. loadStopWatches queries the stopwatch table synchronously, parses the row's JSON
 * object column into StopWatches, and either fills and shows the view or hides it and cancels the
 * notification. In both cases it reports to the host AttendanceActivity whether a stopwatch is
 * running. It runs in onCreateView and again whenever either of two content observers sees a
 * change to the stopwatch or attendance-settings URIs; both observers are removed in
 * onDestroyView.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.activities.popup.PopUpActivity;
import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.beans.StopWatchesFactory;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.MyGaTracker;
import eu.galrezo.primaerp.time.android.notifications.NotificationHelper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;
import eu.galrezo.primaerp.time.android.widget.WidgetStopwatches;
import eu.galrezo.primaerp.time.android.widgets.PrimaChronometer;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AttDashboardStopWatchFragment extends Fragment {
    private View v;

    private AttendanceActivity activity;

    /**
     * loadStopWatches reads columns by position, so the order matters: index 4 is the JSON object,
     * 5 the start time and 6 the state.
     */
    private String[] projection = new String[]{"_id",
            DatabaseHelper.COLUMN_ID,
            DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.COLUMN_UPDATEDAT,
            DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.COLUMN_TIME_RECORDS_START, DatabaseHelper.COLUMN_STATE, DatabaseHelper.COLUMN_TIME_RECORDS_WORKTYPE_ID};

    /**
     * Holds only the work type name, which is read at index 0.
     */
    private String[] projectionWorkType = new String[] { DatabaseHelper.COLUMN_NAME };

    /**
     * Replaced by each load and closed at the end of it; onDestroy also closes one left open.
     */
    private Cursor stopWatchesCursor;

    private ContentResolver contentResolver;

    /**
     * Null whenever no stopwatch is shown; the edit and stop buttons do nothing while it is null.
     */
    private StopWatches stopWatches;

    private Cursor worktypeCursor;

    private RelativeLayout stopwatch_group;

    private TextView desc;

    private PrimaChronometer stopWatchChronometer;

    private LinearLayout stopwatch_cancel;

    private View stopwatch_edit;

    /**
     * A change under this URI triggers a full reload, so the button colours and description are
     * recomputed from current preferences.
     */
    Uri attSettingsURI = Uri.parse("content://eu.galrezo.primaerp.attendance.android/attsettings");

    private TimeWatchObserver timeWatchObserver;

    private AttSettingsObserver attSettingsObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be an AttendanceActivity; the fragment calls its setRunningStopWatches and
        // showDeleteConfiration.
        activity = (AttendanceActivity) getActivity();

        contentResolver = activity.getContentResolver();

        v = inflater.inflate(R.layout.activity_dashboard_stop_watches, null);

        stopwatch_group = (RelativeLayout) v
                .findViewById(R.id.stopwatch_group);

        desc = (TextView) v.findViewById(R.id.desc);
        stopwatch_edit = v.findViewById(R.id.stopwatch_edit);
        stopwatch_cancel = (LinearLayout) v.findViewById(R.id.stopwatch_stop);

        stopwatch_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event is sent only when the user allows analytics; the popup opens
                // either way.
                if (Helper.isAnalyticsAllowed(activity)) {
                    MyGaTracker tracker = MyGaTracker.getInstance(activity);
                    tracker.send("ui_action", "button_press", "dashboard_button_edit_stopwatches", null);
                }
                if (stopWatches != null) {
                    AttendanceActivity activity = (AttendanceActivity) getActivity();
                    Intent pop = new Intent(activity, PopUpActivity.class);

                    // The popup receives the current StopWatches object as an extra and the
                    // request code, and its result comes back to this fragment.
                    pop.putExtra("PopUpActivity.StopWatches.Object", stopWatches);
                    int cmd = PopUpActivity.STOPWATCHES_EDITATION_REQUEST;
                    pop.putExtra("request", cmd);

                    startActivityForResult(pop, cmd);
                }
            }
        });

        stopwatch_cancel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (stopWatches != null) {
                    // Stopping is delegated to the activity's confirmation dialog; the fragment
                    // does not delete the stopwatch itself.
                    activity.showDeleteConfiration();
                }
            }
        });

        stopWatchChronometer = (PrimaChronometer) v
                .findViewById(R.id.stopwatch);

        timeWatchObserver = new TimeWatchObserver(new Handler());
        contentResolver.registerContentObserver(
                MegaProvider.CONTENT_URI_STOPWATCHES, true,
                timeWatchObserver);

        // The first load runs right after the stopwatch observer is registered.
        loadStopWatches();

        attSettingsObserver = new AttSettingsObserver(new Handler());
        getActivity().getContentResolver().registerContentObserver(attSettingsURI, true, attSettingsObserver);

        return v;
    }

    class AttSettingsObserver extends ContentObserver {
        public AttSettingsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Settings changes rerun the same full reload as stopwatch changes.
            loadStopWatches();
        }
    }

    @Override
    public void onDestroyView() {
        contentResolver.unregisterContentObserver(timeWatchObserver);
        contentResolver.unregisterContentObserver(attSettingsObserver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Closes a cursor left open, for example when a load threw before reaching its own close
        // call.
        if (stopWatchesCursor != null && !stopWatchesCursor.isClosed()) {
            stopWatchesCursor.close();
        }

        if (worktypeCursor != null && !worktypeCursor.isClosed()) {
            worktypeCursor.close();
        }

        super.onDestroy();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);


    }

    private void loadStopWatches() {

        // Observers can fire after the fragment is detached. getActivity, getString and
        // getResources need an attached fragment, so such calls are ignored.
        if (isAdded()) {
            // every change of the stopwatch table reaches the home-screen widget too
            WidgetStopwatches.requestUpdate(getActivity());
            // Runs on the calling thread, here the main thread. Sorting by _id descending puts the
            // newest row first, and only that row is displayed.
            stopWatchesCursor = contentResolver.query(
                    MegaProvider.CONTENT_URI_STOPWATCHES, projection,
                    DatabaseHelper.COLUMN_STATE + " != ?",
                    new String[]{"todelete"}, "_id DESC");

            if (stopWatchesCursor.moveToFirst()) {
                /*
                 * A running stop watch exists
                 */

                if (stopWatchesCursor.getCount() > 0) {
                    // The object column holds the stopwatch as JSON. The state column then
                    // overrides the state.
                    stopWatches = new StopWatchesFactory(
                            stopWatchesCursor.getString(4))
                            .getStopWatchesLocalFromJSON();
                    stopWatches.setState(stopWatchesCursor.getString(6));

                    //Init stopWatch edit working status
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    String workingWorkTypeId = pref.getString("attendace_working_worktype_id", "");

                    // The buttons are gray by default and green when the stopwatch's work type id
                    // equals the working work type id, ignoring case. In the green case the name
                    // is not looked up, so the description shows only "<label> 09:15". Otherwise,
                    // if the name is found, it reads "<label> 09:15 | <name>".
                    int selector = R.drawable.dashboard_gray_selector;
                    WorkType workType = stopWatches.getWorkType();
                    String workTypeName = null;

                    if (workType != null && workType.getId().equalsIgnoreCase(workingWorkTypeId)) {
                        selector = R.drawable.dashboard_green_selector;
                    } else {
                        if (workType != null) {
                            // The first matching row's name is used. The cursor is closed right
                            // after, whether or not a row matched.
                            worktypeCursor = contentResolver.query(MegaProvider.CONTENT_URI_WORK_TYPES, projectionWorkType, DatabaseHelper.COLUMN_ID + " LIKE ?", new String[] { workType.getId() }, null);
                            if (worktypeCursor.moveToFirst() && worktypeCursor.getCount() > 0) {
                                workTypeName = worktypeCursor.getString(0);
                            }
                            worktypeCursor.close();
                        }
                    }

                    // setBackground exists only from API 16, so older devices use the deprecated
                    // setBackgroundDrawable.
                    if(Build.VERSION.SDK_INT <  16){
                        stopwatch_edit.setBackgroundDrawable(getResources().getDrawable(selector));
                        stopwatch_cancel.setBackgroundDrawable(getResources().getDrawable(selector));
                    } else {
                        stopwatch_edit.setBackground(getResources().getDrawable(selector));
                        stopwatch_cancel.setBackground(getResources().getDrawable(selector));
                    }

                    String descriptionText;
                    if (workTypeName != null) {
                        descriptionText = String.format("%s %s | %s", getString(R.string.stopwatches_start_at), String.valueOf(Helper.getTime(stopWatches.getStartInLong(), getActivity())), workTypeName);
                    } else {
                        descriptionText = String.format("%s %s", getString(R.string.stopwatches_start_at), String.valueOf(Helper.getTime(stopWatches.getStartInLong(), getActivity())));
                    }
                    desc.setText(descriptionText);
                    // The start is epoch milliseconds. It drives the chronometer and the
                    // notification's date, which is formatted in the default locale with the
                    // pattern above.
                    long startTime = stopWatchesCursor.getLong(5);
                    stopWatchChronometer.setStartTime(startTime);
                    stopWatchChronometer.start();

                    //compose notification: date/time string and description
                    String datePattern = "EEE, dd. MM. yyyy HH:mm:ss";
                    SimpleDateFormat formatter = new SimpleDateFormat(datePattern);
                    String dateAsString = formatter.format(new Date(startTime));
                    // The notification text is the formatted start date, a period, a newline and
                    // the same description shown in the view. The ticker prefixes it with the
                    // running label.
                    String notificationString = dateAsString + ".\n" + descriptionText;
                    String notificationTicker = getString(R.string.notificationRunning);
                    notificationTicker += " " + notificationString;
                    // Every reload posts under the same notification id, so the previous
                    // notification is replaced rather than added to.
                    sendNotification(notificationTicker);

                    v.setVisibility(View.VISIBLE);
                    activity.setRunningStopWatches(true);
                } else {
                    stopWatches = null;
                    // Hiding the whole fragment view removes the stopwatch panel from the
                    // dashboard until a stopwatch appears again.
                    v.setVisibility(View.GONE);
                    hideNotification();
                    activity.setRunningStopWatches(false);
                }
            } else {
                stopWatches = null;
                v.setVisibility(View.GONE);
                hideNotification();
                activity.setRunningStopWatches(false);
            }

            stopWatchesCursor.close();
        }

    }

    private void sendNotification(String text) {
        NotificationHelper notificationHelper = NotificationHelper.from(activity);
        // Posts and cancels share RUNNING_STOPWATCH_ID, so hideNotification removes exactly what
        // this method posted.
        notificationHelper.notify(NotificationHelper.RUNNING_STOPWATCH_ID, notificationHelper.getStopwatch(text));
    }

    private void hideNotification() {
        NotificationHelper notificationHelper = NotificationHelper.from(activity);
        notificationHelper.cancel(NotificationHelper.RUNNING_STOPWATCH_ID);
    }

    /**
     * Reloads on any change under the stopwatch URI, including changes caused by this fragment's
     * own edit and stop actions.
     */
    class TimeWatchObserver extends ContentObserver {
        public TimeWatchObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            loadStopWatches();
        }
    }

    /**
     * Returns the stopwatch currently shown, or null when none is shown.
     */
    public StopWatches getStopWatches() {
        return stopWatches;
    }
}
