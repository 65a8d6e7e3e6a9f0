/*
 * Shows the newest stopwatch row that is not marked for deletion on the dashboard, with a running
 * or frozen chronometer, a project, task and work-type line, and play, pause, stop and edit
 * controls. A content observer on the stopwatch URI calls refreshStopWatches whenever that table
 * changes, so the button handlers only write rows and never redraw the panel themselves. Pause
 * closes the running interval into a time record and swaps the running row for a new PAUSE row;
 * play swaps a paused row for a new STOPWATCH row. Stop and edit pass the current stopwatch to
 * RecordDialogActivity. Each refresh also posts or cancels the ongoing stopwatch notification.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.Lock;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.beans.StopWatchesFactory;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.User;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.MyGaTracker;
import eu.galrezo.primaerp.time.android.notifications.NotificationHelper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;
import eu.galrezo.primaerp.time.android.widget.WidgetStopwatches;
import eu.galrezo.primaerp.time.android.widgets.PrimaChronometer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

public class DashboardStopWatchFragment extends Fragment {
    private PrimaChronometer mStopWatch;

    private TextView mDescription;
    private View mPlayButton;
    private View mPauseButton;
    private View mStopButton;

    /**
     * Stopwatch loaded by the last refresh that found a row; it is replaced on every such refresh,
     * and the play and pause handlers check it for null before using it.
     */
    private StopWatches mStopWatches;

    private ContentResolver mCr;

    private View view;
    private FragmentActivity mActivity;
    private TimeWatchObserver mTimeWatchObserver;

    /**
     * Only the object, state and start columns are read back in refreshStopWatches; the start
     * column also drives the sort order.
     */
    private static final String[] PROJECTION = new String[]{
            BaseColumns._ID,
            DatabaseHelper.COLUMN_ID,
            DatabaseHelper.COLUMN_CREATEDAT,
            DatabaseHelper.COLUMN_UPDATEDAT,
            DatabaseHelper.COLUMN_OBJECT,
            DatabaseHelper.COLUMN_TIME_RECORDS_START,
            DatabaseHelper.COLUMN_STATE
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the dashboard stopwatch panel
        view = inflater.inflate(R.layout.activity_dashboard_stop_watches, container, false);
        // Cached for the listeners and helpers below; hideStopWatches casts it to MainActivity, so
        // the fragment must be hosted by one.
        mActivity = getActivity();
        // One listener serves both the chronometer area and the edit icon, opening the record
        // dialog with state 4 and the current stopwatch.
        final View.OnClickListener onEditClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Helper.isAnalyticsAllowed(mActivity))
                    MyGaTracker.getInstance(mActivity).send("ui_action", "button_press", "dashboard_button_edit_stopwatches", null);
                Intent intent = new Intent(mActivity, RecordDialogActivity.class);
                intent.putExtra("state", 4);
                intent.putExtra("Impulse", mStopWatches);
                startActivity(intent);
            }
        };
        view.findViewById(R.id.stopwatch_chronometer).setOnClickListener(onEditClickListener);
        view.findViewById(R.id.stopwatch_edit).setOnClickListener(onEditClickListener);

        mStopWatch = view.findViewById(R.id.stopwatch);
        mDescription = view.findViewById(R.id.desc);
        mPlayButton = view.findViewById(R.id.stopwatch_play);
        mPlayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Helper.isAnalyticsAllowed(mActivity))
                    MyGaTracker.getInstance(mActivity).send("ui_action", "button_press", "dashboard_button_continue_stopwatches", null);
                // Play acts only when the shown stopwatch is paused; for a running one only the
                // widget refresh at the end runs.
                if (mStopWatches != null && mStopWatches.isPaused()) {
                    // If the new start of now falls in a locked period, the handler returns before
                    // anything is written, so the paused entry stays; it also skips the widget
                    // refresh below.
                    long lockedUntil = Lock.lockedUntil(mActivity, mStopWatches);
                    if (System.currentTimeMillis() < lockedUntil) {
                        MessageBoxActivity.show(mActivity, getString(R.string.locked_period, Helper.formatDate(mActivity, lockedUntil)));
                        return;
                    }
                    //delete paused watch
                    mStopWatches.setState("todelete");
                    mStopWatches.update(mActivity);
                    // When checkRunningStopwatch returns true, the paused row is still marked for
                    // deletion but no new row is added.
                    if (!StopWatches.checkRunningStopwatch(mActivity)) {
                        // The same object is reused with a fresh id, so client, project, task,
                        // work type and description carry over into the new running row.
                        mStopWatches.setId(UUID.randomUUID().toString());
                        mStopWatches.setSource("attendance");
                        mStopWatches.setMode("STOPWATCH");
                        mStopWatches.setStartInLong(System.currentTimeMillis());
                        mStopWatches.setStop(null);
                        mStopWatches.setState("new");
                        //add new record
                        mStopWatches.add(mActivity);
                    }
                }
                WidgetStopwatches.requestUpdate(mActivity);
            }
        });
        mPauseButton = view.findViewById(R.id.stopwatch_pause);
        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Helper.isAnalyticsAllowed(mActivity))
                    MyGaTracker.getInstance(mActivity).send("ui_action", "button_press", "dashboard_button_pause_stopwatches", null);
                // Pause acts only on a running stopwatch; a paused one only triggers the widget
                // refresh.
                if (mStopWatches != null && !mStopWatches.isPaused()) {
                    // One timestamp closes the time record and starts the new pause row, so the
                    // two intervals meet with no gap: start S and stop T give a record of S to T
                    // and a pause from T.
                    long stop = System.currentTimeMillis();
                    //create the time record
                    Project project = mStopWatches.getProject();
                    // The record's user is built from the id and nickname that Helper returns for
                    // this device's signed-in user.
                    User user = new User();
                    user.setId(Helper.getUserId(mActivity));
                    user.setNickName(Helper.getNickNameId(mActivity));
                    TimeRecord record = new TimeRecord(UUID.randomUUID().toString());
                    record.setClient(mStopWatches.getClient());
                    record.setProject(project);
                    record.setTask(mStopWatches.getTask());
                    record.setWorkType(mStopWatches.getWorkType());
                    record.setStartInLong(mStopWatches.getStartInLong());
                    record.setStopInLong(stop);
                    record.setBillable(mStopWatches.getBillable());
                    record.setDescription(mStopWatches.getDescription());
                    record.setUser(user);
                    // When neither the stopwatch nor its project is billable, the price is fixed at
                    // zero and auto-calculation is turned off; otherwise auto-calculation is left on.
                    if (!(mStopWatches.isBillable() || (project != null && project.getBillable()))) {
                        record.setPrice(0f);
                        record.setUnitPrice(0f);
                        record.setPriceAutoCalculation(false);
                    } else {
                        record.setPriceAutoCalculation(true);
                    }

                    // The lock check runs before any write, so a locked period leaves the running
                    // stopwatch untouched.
                    if(Lock.isLocked(mActivity, record)){
                        MessageBoxActivity.show(mActivity, getString(R.string.locked_period, Helper.formatDate(mActivity, Lock.lockedUntil(mActivity, record))));
                        return;
                    }

                    //add or update time record
                    RecordDialogActivity.splitSolveTimeRecord(mActivity, record, false);
                    //remove stopwatches
                    mStopWatches.setState("todelete");
                    mStopWatches.update(mActivity);

                    //create a new paused time record
                    mStopWatches.setId(UUID.randomUUID().toString());
                    mStopWatches.setStartInLong(stop);
                    mStopWatches.setStop(null);
                    mStopWatches.setMode("PAUSE");
                    // Pause rows carry no source, while play sets attendance on the rows it
                    // creates.
                    mStopWatches.setSource(null);
                    mStopWatches.setState("new");
                    mStopWatches.add(mActivity);
                }
                WidgetStopwatches.requestUpdate(mActivity);
            }
        });
        mStopButton = view.findViewById(R.id.stopwatch_stop);
        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Helper.isAnalyticsAllowed(mActivity))
                    MyGaTracker.getInstance(mActivity).send("ui_action", "button_press", "dashboard_button_stop_stopwatches", null);
                // Stop changes no rows itself; it opens the record dialog with state 3 and the
                // current stopwatch.
                Intent intent = new Intent(mActivity, RecordDialogActivity.class);
                intent.putExtra("state", 3);
                intent.putExtra("Impulse", mStopWatches);
                startActivity(intent);
            }
        });
        mCr = mActivity.getContentResolver();
        // Observes descendant URIs too, so any change to a stopwatch row triggers a refresh; the
        // observer is registered on a new Handler on this thread and unregistered in
        // onDestroyView.
        mTimeWatchObserver = new TimeWatchObserver(new Handler());
        mCr.registerContentObserver(MegaProvider.CONTENT_URI_STOPWATCHES, true, mTimeWatchObserver);
        // Initial load, since the observer only fires on later changes.
        refreshStopWatches();
        return view;
    }

    @Override
    public void onDestroyView() {
        // Relies on onCreateView having set mCr and the observer, so no refresh reaches a
        // destroyed view.
        mCr.unregisterContentObserver(mTimeWatchObserver);
        super.onDestroyView();
    }

    /**
     * Observer to capture changes to stop watch table.
     */
    private class TimeWatchObserver extends ContentObserver {
        TimeWatchObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Both overloads end in a full reload; the URI of the change is ignored.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            refreshStopWatches();
        }
    }

    /**
     * Loads the newest stopwatch and updates the view and the notification.
     */
    private void refreshStopWatches() {
        // The observer can fire while the fragment is detached; without this guard getString and
        // the view updates would run with no host.
        if (!isAdded()) {
            return;
        }
        // Newest start first and, for equal starts, the highest row id first; rows with ids 7 and
        // 9 sharing a start show row 9.
        Cursor cursor = mCr.query(
                MegaProvider.CONTENT_URI_STOPWATCHES,
                PROJECTION,
                DatabaseHelper.COLUMN_STATE + " != ?",
                new String[]{"todelete"},
                DatabaseHelper.COLUMN_TIME_RECORDS_START + " DESC,_id DESC"
        );
        // A null cursor is handled like an empty result.
        if (cursor == null) {
            //no data, no stopwatch
            hideStopWatches();
        } else {
            //get the first StopWatch and display it
            if (cursor.moveToFirst()) {
                String sJSON = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_OBJECT));
                StopWatchesFactory factory = new StopWatchesFactory(sJSON);
                // The stopwatch is rebuilt from the stored JSON, and its state is then taken from
                // the state column rather than the JSON.
                mStopWatches = factory.getStopWatchesLocalFromJSON();
                mStopWatches.setState(cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_STATE)));

                // The chronometer start comes from the start column, not from the JSON object.
                long timerStart = cursor.getLong(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_TIME_RECORDS_START));
                // A running stopwatch counts up from its stored start; a paused one is frozen.
                if (!mStopWatches.isPaused()) {
                    mStopWatch.setStartTime(timerStart);
                    mStopWatch.start();
                } else {
                    mStopWatch.pause();
                }

                // Falls back from project name to client name to "-": no project, client "Client
                // A", task "Design" and no work type give "Client A | Design | -".
                String sDescription = String.format("%s | %s | %s",
                        (mStopWatches.getProject() != null ? mStopWatches.getProject().getName() : (mStopWatches.getClient() != null ? mStopWatches.getClient().getName() : "-")),
                        (mStopWatches.getTask() != null ? mStopWatches.getTask().getName() : "-"),
                        (mStopWatches.getWorkType() != null ? mStopWatches.getWorkType().getName() : "-")
                );
                mDescription.setText(sDescription);

                // Paused shows only play; running shows pause and stop and hides play.
                if (mStopWatches.isPaused()) {
                    mPlayButton.setVisibility(View.VISIBLE);
                    mPauseButton.setVisibility(View.GONE);
                    mStopButton.setVisibility(View.GONE);
                } else {
                    mPauseButton.setVisibility(View.VISIBLE);
                    mStopButton.setVisibility(View.VISIBLE);
                    mPlayButton.setVisibility(View.GONE);
                }
                view.setVisibility(View.VISIBLE);

                // Running text is the running label plus the start as a medium date and short
                // time; paused uses the paused label alone; the description follows on a new line.
                String sNotificationText = !mStopWatches.isPaused() ? ((getString(R.string.notificationRunning) + " ") + SimpleDateFormat.getDateTimeInstance(SimpleDateFormat.MEDIUM, SimpleDateFormat.SHORT).format(new Date(timerStart))) : getString(R.string.notificationPaused);
                sNotificationText += "\n" + sDescription;
                sendNotification(sNotificationText);
            } else {
                hideStopWatches();
            }
            cursor.close();
        }
    }

    /**
     * Clears everything a refresh may have shown: the notification, the running flag on
     * MainActivity, and the whole panel.
     */
    private void hideStopWatches(){
        // clear the notification for the stopwatch
        NotificationHelper helper = NotificationHelper.from(mActivity);
        helper.cancel(
                NotificationHelper.RUNNING_STOPWATCH_ID);
        ((MainActivity) mActivity).setRunningStopWatches(false);
        view.setVisibility(View.GONE);
    }

    /**
     * Uses the same id that hideStopWatches cancels, so each refresh replaces the one
     * notification.
     */
    private void sendNotification(String sText) {
        NotificationHelper notificationHelper = NotificationHelper.from(mActivity);
        notificationHelper.notify(NotificationHelper.RUNNING_STOPWATCH_ID, notificationHelper.getStopwatch(sText));
    }
}
