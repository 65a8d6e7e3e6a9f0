/*
 * Shows an existing stopwatch in the record dialog and lets the user change its start date and
 * time, client, project, task, work type, note and billing, then save it, stop it, delete it or
 * close the dialog. All state lives on the hosting RecordDialogActivity: the fragment reads the
 * impulse and start time from it, the pickers write a new start time back and call home(false),
 * and every other screen change goes through selectItem followed by replaceFragment(true). The
 * chronometer is seeded from the activity's start time. Saving re-reads the impulse from the
 * activity, so whatever another screen left there is what gets persisted.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.Impulse;
import eu.galrezo.primaerp.time.android.beans.Lock;
import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.User;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.widget.WidgetStopwatches;
import eu.galrezo.primaerp.time.android.widgets.PrimaChronometer;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class RecordDialogTimeWatchesFragment extends Fragment {

    /**
     * Each tag is passed to show() and read back in the picker listeners' switch, so a dialog
     * shown under any other tag changes nothing.
     */
    private static final String START_TIME_PICKER = "StartTimePicker";
    private static final String START_DATE_PICKER = "StartDatePicker";
    private RecordDialogActivity activity;
    private EditText dialogNoteText;
    /**
     * Impulse taken from the activity when the view is built; the stop and delete handlers act on
     * this reference, while accept re-reads the activity's current impulse.
     */
    private Impulse mTimeRecord;
    /**
     * Kept as fields so the time listener can read the dialog's tag and onConfigurationChanged can
     * dismiss both pickers.
     */
    TimePickerDialog mTimePickerDialog;
    DatePickerDialog mDatePickerDialog;
    private CheckBox invoiceCheckbox;
    private PrimaChronometer stopWatchChronometer;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_record_dialog_time_watches, container, false);
        LinearLayout activitySelectLayout = (LinearLayout) rootView.findViewById(R.id.activitySelect);
        LinearLayout guideClient = (LinearLayout) rootView.findViewById(R.id.guideClient);
        LinearLayout guideProject = (LinearLayout) rootView.findViewById(R.id.guideProject);
        LinearLayout guideTask = (LinearLayout) rootView.findViewById(R.id.guideTask);
        Button closeButton = (Button) rootView.findViewById(R.id.closeButton);
        LinearLayout startTimeLayout = (LinearLayout) rootView.findViewById(R.id.startTimeLayout);
        LinearLayout finishTimeLayout = (LinearLayout) rootView.findViewById(R.id.finishTimeLayout);
        LinearLayout startDateLayout = (LinearLayout) rootView.findViewById(R.id.startDateLayout);
        LinearLayout finishDateLayout = (LinearLayout) rootView.findViewById(R.id.finishDateLayout);
        RelativeLayout stopWatchesLayout = (RelativeLayout) rootView.findViewById(R.id.stopWatchesLayout);

        // The cast requires the host to be a RecordDialogActivity; any other host throws
        // ClassCastException here.
        activity = (RecordDialogActivity) getActivity();

        // Invisible unnecessary time informations
        finishTimeLayout.setVisibility(View.GONE);
        finishDateLayout.setVisibility(View.GONE);
        // END of - Invisible unnecessary time informations

        // Load time record from activity
        mTimeRecord = activity.getImpulse();

        stopWatchChronometer = (PrimaChronometer) rootView.findViewById(R.id.stopWatchChronometer);
        // With no classic start time on the activity the display falls back to the current moment,
        // so both the chronometer and the start texts show "now".
        Date start = activity.getStartTimeClassic() != null ? new Date(activity.getStartTime()) : new Date();
        stopWatchChronometer.setStartTime(start.getTime());
        // Only a paused StopWatches stays frozen; any other impulse type, or a running stopwatch,
        // keeps ticking.
        if (mTimeRecord instanceof StopWatches && ((StopWatches) mTimeRecord).isPaused()) {
            stopWatchChronometer.pause();
        } else {
            stopWatchChronometer.start();
        }

        RelativeLayout invoiceLayout = (RelativeLayout) rootView.findViewById(R.id.invoiceLayout);
        invoiceCheckbox = (CheckBox) rootView.findViewById(R.id.invoiceCheckbox);
        invoiceCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                // The listener is attached before the setChecked calls further down, so filling
                // the form also writes the billing flag into the record whenever the checked state
                // changes.
                mTimeRecord.setBillable(checked);
            }
        });
        ImageView editingImage = (ImageView) rootView.findViewById(R.id.editingImage);
        Button acceptButton = (Button) rootView.findViewById(R.id.acceptButton);
        TextView startTimeText = (TextView) rootView.findViewById(R.id.startTimeText);
        TextView startDateText = (TextView) rootView.findViewById(R.id.startDateText);

        TextView dialogClientText = (TextView) rootView.findViewById(R.id.dialogClientText);
        TextView dialogProjectText = (TextView) rootView.findViewById(R.id.dialogProjectText);
        TextView dialogTaskText = (TextView) rootView.findViewById(R.id.dialogTaskText);
        TextView dialogActivityText = (TextView) rootView.findViewById(R.id.dialogActivityText);
        dialogNoteText = (EditText) rootView.findViewById(R.id.dialogNoteText);

        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity);

        startTimeText.setText(timeFormat.format(start));
        startDateText.setText(dateFormat.format(start));

        invoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox itself is made non-clickable at the end of onCreateView, so tapping
                // this row is the only way the user can toggle billing.
                invoiceCheckbox.toggle();
            }
        });

        stopWatchesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.selectItem(RecordDialogActivity.ADD_TIME);
                activity.replaceFragment(true);
            }
        });


        editingImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setNew(true);
                // The stopwatch is replaced on the activity by an empty time record with a random
                // id, and the editing screen opens for that new record.
                activity.setImpulse(new TimeRecord(UUID.randomUUID().toString()));
                activity.selectItem(RecordDialogActivity.EDITING);
                activity.replaceFragment(true);

            }
        });

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Assumes the activity still holds a StopWatches; any other impulse type throws
                // ClassCastException.
                StopWatches stopWatches = (StopWatches) activity.getImpulse();
                stopWatches.setDescription(dialogNoteText.getText().toString());
                // The lock check runs after the note is copied in but before any state change, so
                // a locked period shows the message and nothing is stored.
                if (Lock.isLocked(activity, stopWatches)) {
                    MessageBoxActivity.show(activity, getString(R.string.locked_period, Helper.formatDate(activity, Lock.lockedUntil(activity, stopWatches))));
                    return;
                }
                if (activity.isNew()) {
                    stopWatches.setState("new");
                    stopWatches.add(activity);
                } else {
                    // A record still in state "new" keeps that state; any other state becomes
                    // "waitingforsync" before the update.
                    if (!stopWatches.getState().equalsIgnoreCase("new")) {
                        stopWatches.setState("waitingforsync");
                    }
                    stopWatches.update(activity);
                }
                // Update widget
                WidgetStopwatches.requestUpdate(activity);
                // Result code 1 tells the caller that the stopwatch was saved.
                activity.setResult(1);
                activity.finish();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });


        // Stopping turns the stopwatch into a regular time record. The stop time is set to now on
        // the activity, and a fresh copy with a new id takes the stopwatch's client, project, task, work
        // type, billing and the note as currently typed. The original is remembered for deletion,
        // so the stopwatch is removed only once the new record goes through.
        rootView.findViewById(R.id.stopButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Freezing the display first keeps the shown time from moving while the save
                // screen is prepared.
                stopWatchChronometer.stop();
                activity.setNew(true);
                activity.setStopTime(new Date().getTime());
                // Create copy of previous STOPWATCHES
                TimeRecord copy = new TimeRecord(UUID.randomUUID().toString());
                copy.setClient(mTimeRecord.getClient());
                copy.setProject(mTimeRecord.getProject());
                copy.setTask(mTimeRecord.getTask());
                copy.setStart(mTimeRecord.getStartClassic());
                copy.setStop(mTimeRecord.getStopClassic());
                copy.setWorkType(mTimeRecord.getWorkType());
                copy.setDescription(dialogNoteText.getText().toString());
                copy.setBillable(mTimeRecord.getBillable());
                // The copy is owned by the current user, built from the id and nickname that
                // Helper reads for this activity.
                User user = new User();
                user.setId(Helper.getUserId(activity));
                user.setNickName(Helper.getNickNameId(activity));
                copy.setUser(user);
                activity.setTimeRecordForDelete(mTimeRecord);
                activity.setImpulse(copy);

                activity.selectItem(RecordDialogActivity.TIME_WATCHES_SAVE);
                activity.replaceFragment(true);
            }
        });

        View deleteImage = rootView.findViewById(R.id.deleteImage);
        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion only marks the record "todelete" and saves it through update, and the
                // widget is asked to refresh either way.
                if (mTimeRecord != null) {
                    mTimeRecord.setState("todelete");
                    mTimeRecord.update(activity);
                }
                // Update widget
                WidgetStopwatches.requestUpdate(activity);
                activity.finish();
            }
        });



        // Keeps the date of the activity's start, or today when the start is zero or negative,
        // replaces hour and minute and zeroes the seconds. The result is taken only if it lies
        // before the current moment: with a start of 09:15:40 and now at 14:00, picking 10:30 sets
        // 10:30:00, while picking 15:00 leaves the start unchanged. home(false) runs in both
        // cases.
        final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {

            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                // The switch is on the tag given to show(); a dialog with a null tag would throw
                // here.
                switch (mTimePickerDialog.getTag()) {
                    case START_TIME_PICKER:
                        Calendar cal = Calendar.getInstance();
                        if (activity.getStartTime() > 0) {
                            cal.setTimeInMillis(activity.getStartTime());
                        }
                        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        cal.set(Calendar.MINUTE, minute);
                        cal.set(Calendar.SECOND, 0);
                        if (cal.getTimeInMillis() < System.currentTimeMillis()) {
                            activity.setStartTime(cal.getTimeInMillis());
                        }
                        activity.home(false);
                        break;
                }
            }
        };
        Calendar now = Calendar.getInstance();
        // Built once with the current time; each tap on the start time re-initializes it from the
        // activity's start before showing.
        mTimePickerDialog = TimePickerDialog.newInstance(timeSetListener,
                now.get(Calendar.HOUR_OF_DAY),
                now.get(Calendar.MINUTE),
                android.text.format.DateFormat.is24HourFormat(activity));
        startTimeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Only a classic start and a positive millisecond value re-seed the picker;
                // otherwise it opens on whatever it was last initialized with.
                if (activity.getStartTimeClassic() != null) {
                    if (activity.getStartTime() > 0) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(activity.getStartTime());
                        mTimePickerDialog.initialize(timeSetListener,
                                cal.get(Calendar.HOUR_OF_DAY),
                                cal.get(Calendar.MINUTE),
                                android.text.format.DateFormat.is24HourFormat(getActivity()));
                    }
                }
                mTimePickerDialog.show(activity.getFragmentManager(), START_TIME_PICKER);
            }
        });

        // Keeps the time of day of the activity's start and replaces year, month and day;
        // monthOfYear is zero-based, the same as Calendar.MONTH. A date that makes the start later
        // than now is ignored, for example picking tomorrow while a start of 09:00 today stays
        // unchanged.
        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                switch (view.getTag()) {
                    case START_DATE_PICKER:
                        Calendar cal = Calendar.getInstance();
                        if (activity.getStartTime() > 0) {
                            cal.setTimeInMillis(activity.getStartTime());
                        }
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, monthOfYear);
                        cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                        if (cal.getTimeInMillis() < System.currentTimeMillis()) {
                            activity.setStartTime(cal.getTimeInMillis());
                        }
                        activity.home(false);
                        break;
                }
            }
        };
        // Built once with today's date and re-seeded from the activity's start on each tap, as for
        // the time picker.
        mDatePickerDialog = DatePickerDialog.newInstance(dateSetListener,
                now.get(Calendar.YEAR),
                now.get(Calendar.MONTH),
                now.get(Calendar.DAY_OF_MONTH));
        startDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (activity.getStartTimeClassic() != null) {
                    if (activity.getStartTime() > 0) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(activity.getStartTime());
                        mDatePickerDialog.initialize(dateSetListener,
                                cal.get(Calendar.YEAR),
                                cal.get(Calendar.MONTH),
                                cal.get(Calendar.DAY_OF_MONTH));
                    }
                }
                mDatePickerDialog.show(activity.getFragmentManager(), START_DATE_PICKER);
            }
        });

        // The client, project, task and work type rows each switch the activity to the matching
        // selection screen.
        guideClient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.selectItem(RecordDialogActivity.CLIENT);
                activity.replaceFragment(true);
            }
        });

        guideProject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.selectItem(RecordDialogActivity.PROJECT);
                activity.replaceFragment(true);
            }
        });

        guideTask.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.selectItem(RecordDialogActivity.TASK);
                activity.replaceFragment(true);
            }
        });

        activitySelectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.selectItem(RecordDialogActivity.WORK_TYPE);
                activity.replaceFragment(true);
            }
        });
        // Client, project, task and work type names are shown only when set; unset ones keep the
        // layout's default text.
        if (mTimeRecord.getClient() != null) {
            dialogClientText.setText(mTimeRecord.getClient().getName());
        }
        if (mTimeRecord.getProject() != null) {
            dialogProjectText.setText(mTimeRecord.getProject().getName());
        }
        dialogNoteText.setText(mTimeRecord.getDescription());
        invoiceCheckbox.setChecked(mTimeRecord.isBillable());


        if (mTimeRecord.getTask() != null) {
            dialogTaskText.setText(mTimeRecord.getTask().getName());

        }
        if (mTimeRecord.getWorkType() != null) {
            dialogActivityText.setText(mTimeRecord.getWorkType().getName());
        }
        // Check if selected project is billable, if true check invoice checkbox
        if (mTimeRecord.getProject() != null && activity.getTimeRecordForDelete() == null && mTimeRecord.getState().equalsIgnoreCase("new") && activity.getTimeRecordTemplate() == null) {
            invoiceCheckbox.setChecked(mTimeRecord.getProject().getBillable());
        }
        invoiceCheckbox.setClickable(false);

        // Disable clicking on task if the project not selected
        if (mTimeRecord.getProject() == null) {
            guideTask.setClickable(false);
        } else {
            guideTask.setClickable(true);
        }

        return rootView;
    }

    /**
     * Open pickers are dismissed when the configuration changes; both dialogs must already exist,
     * which holds once onCreateView has run.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mDatePickerDialog.isVisible()) {
            mDatePickerDialog.dismiss();
        }
        if (mTimePickerDialog.isVisible()) {
            mTimePickerDialog.dismiss();
        }
    }
}
