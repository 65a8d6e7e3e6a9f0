/*
 * Edits one time record inside the record dialog activity, which holds the start and stop times,
 * the selected step and whether the record is new. The fragment takes the record from the activity
 * and writes the billable flag and note into it. Client, project, task, work type and duration
 * rows each select a step in the activity and ask it to swap fragments. The pickers change the
 * activity's times through setTime. Accept checks length and lock, stamps the user on new records
 * and saves through the activity's split helper; delete asks first and stores the record as
 * "todelete".
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.content.Intent;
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
import eu.galrezo.primaerp.time.android.beans.Lock;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.User;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.widget.WidgetStopwatches;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Edit screen for a time record of the record dialog: a new one, an existing one, or one made
 * from a stopped stopwatch. It shares the layout and the save rules of the attendance popup's
 * RecordEditationFragment and picks client, project, task and work type through the dialog's
 * steps, as RecordDialogTimeWatchesFragment does.
 */
public class RecordDialogEditingFragment extends Fragment {

    /**
     * Picker tags: one dialog instance serves start and finish, and the tag given at show time is
     * what the set listeners read to know which end changed.
     */
    private static final String START_TIME_PICKER = "StartTimePicker";
    private static final String START_DATE_PICKER = "StartDatePicker";
    private static final String FINISH_TIME_PICKER = "FinishTimePicker";
    private static final String FINISH_DATE_PICKER = "FinishDatePicker";
    /**
     * Request code for the delete confirmation; onActivityResult acts only on this code.
     */
    private static final int DELETE_REQUEST = 199;
    private RecordDialogActivity activity;
    /**
     * The activity's record, edited in place; the billable listener and accept write straight into
     * it.
     */
    private TimeRecord mTimeRecord;
    private EditText dialogNoteText;
    private CheckBox invoiceCheckbox;
    /**
     * Created once per view; each click re-initializes it with the current time before showing it.
     */
    TimePickerDialog mTimePickerDialog;
    DatePickerDialog mDatePickerDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_record_dialog_editing, container, false);
        activity = (RecordDialogActivity) getActivity();
        // Precondition: the hosting activity is a RecordDialogActivity whose getImpulse returns a
        // TimeRecord, else these casts throw.
        mTimeRecord = (TimeRecord) activity.getImpulse();

        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(activity);
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(activity);

        // The stopwatch header with its five-minute buttons belongs to the popup's stopwatches.
        rootView.findViewById(R.id.layoutChronometerStopWatches).setVisibility(View.GONE);
        RelativeLayout timeRecordHeader = (RelativeLayout) rootView.findViewById(R.id.layoutChronometerTimeRecord);
        TextView stopWatchText = (TextView) rootView.findViewById(R.id.stopWatchText);
        LinearLayout activitySelect = (LinearLayout) rootView.findViewById(R.id.activitySelect);
        LinearLayout guideClient = (LinearLayout) rootView.findViewById(R.id.guideClient);
        LinearLayout guideProject = (LinearLayout) rootView.findViewById(R.id.guideProject);
        LinearLayout guideTask = (LinearLayout) rootView.findViewById(R.id.guideTask);
        RelativeLayout invoiceLayout = (RelativeLayout) rootView.findViewById(R.id.invoiceLayout);
        guideClient.setVisibility(View.VISIBLE);
        guideProject.setVisibility(View.VISIBLE);
        guideTask.setVisibility(View.VISIBLE);
        invoiceLayout.setVisibility(View.VISIBLE);
        invoiceCheckbox = (CheckBox) rootView.findViewById(R.id.invoiceCheckbox);
        LinearLayout startTimeLayout = (LinearLayout) rootView.findViewById(R.id.startTimeLayout);
        LinearLayout startDateLayout = (LinearLayout) rootView.findViewById(R.id.startDateLayout);
        LinearLayout finishTimeLayout = (LinearLayout) rootView.findViewById(R.id.finishTimeLayout);
        LinearLayout finishDateLayout = (LinearLayout) rootView.findViewById(R.id.finishDateLayout);
        ImageView deleteImage = (ImageView) rootView.findViewById(R.id.deleteImage);
        Button acceptButton = (Button) rootView.findViewById(R.id.acceptButton);
        Button closeButton = (Button) rootView.findViewById(R.id.closeButton);
        dialogNoteText = (EditText) rootView.findViewById(R.id.dialogNoteText);

        String header = activity.getHeader();
        ((TextView) rootView.findViewById(R.id.header)).setText(header != null ? header : getString(R.string.action_create_time_record));

        // The displayed times come from the activity, not from the record, so picker changes go
        // through the activity.
        Date start = new Date(activity.getStartTime());
        Date stop = new Date(activity.getStopTime());
        ((TextView) rootView.findViewById(R.id.startTimeText)).setText(timeFormat.format(start));
        ((TextView) rootView.findViewById(R.id.startDateText)).setText(dateFormat.format(start));
        ((TextView) rootView.findViewById(R.id.finishTimeText)).setText(timeFormat.format(stop));
        ((TextView) rootView.findViewById(R.id.finishDateText)).setText(dateFormat.format(stop));
        // Seconds are dropped, as in the popup: 9,000 s shows "2 h 30 min".
        long time = Math.abs(stop.getTime() - start.getTime()) / 1000;
        // Math.abs keeps the duration positive even if stop lies before start.
        stopWatchText.setText(time / 3600 + " h" + " " + (time % 3600) / 60 + " min");

        // Each name is set only when the record has that item; otherwise the layout's own text
        // stays.
        if (mTimeRecord.getClient() != null) {
            ((TextView) rootView.findViewById(R.id.dialogClientText)).setText(mTimeRecord.getClient().getName());
        }
        if (mTimeRecord.getProject() != null) {
            ((TextView) rootView.findViewById(R.id.dialogProjectText)).setText(mTimeRecord.getProject().getName());
        }
        if (mTimeRecord.getTask() != null) {
            ((TextView) rootView.findViewById(R.id.dialogTaskText)).setText(mTimeRecord.getTask().getName());
        }
        if (mTimeRecord.getWorkType() != null) {
            ((TextView) rootView.findViewById(R.id.dialogActivityText)).setText(mTimeRecord.getWorkType().getName());
        }
        dialogNoteText.setText(mTimeRecord.getDescription());

        // Registered before the setChecked calls below, so any change they make is also written
        // into the record.
        invoiceCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                mTimeRecord.setBillable(checked);
            }
        });
        // Matches the record, so the listener writes back the same value.
        invoiceCheckbox.setChecked(mTimeRecord.isBillable());
        // As for a new stopwatch: a new record without template takes the project's billable flag.
        if (mTimeRecord.getProject() != null && activity.getTimeRecordForDelete() == null && activity.isNew() && activity.getTimeRecordTemplate() == null) {
            // Because the listener is already attached, this writes the project's billable flag
            // into the record, not just into the checkbox.
            invoiceCheckbox.setChecked(mTimeRecord.getProject().getBillable());
        }
        // Taps land on the row instead; toggle still fires the listener, so the record follows
        // each toggle.
        invoiceCheckbox.setClickable(false);
        invoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invoiceCheckbox.toggle();
            }
        });

        // The duration opens the presets of RecordDialogSetDurationFragment.
        timeRecordHeader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every step row follows this pattern: select the step in the activity, then have
                // the activity replace the fragment.
                activity.selectItem(RecordDialogActivity.ADD_TIME);
                activity.replaceFragment(true);
            }
        });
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
        // Tasks belong to a project, so the task row needs one.
        guideTask.setClickable(mTimeRecord.getProject() != null);
        activitySelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.selectItem(RecordDialogActivity.WORK_TYPE);
                activity.replaceFragment(true);
            }
        });

        // A new record has nothing to delete; a locked one may not be deleted.
        if (activity.isNew() || Lock.isLocked(activity, mTimeRecord)) {
            deleteImage.setVisibility(View.GONE);
        }
        deleteImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started from the fragment, so the answer comes back to this fragment's
                // onActivityResult under DELETE_REQUEST.
                Intent i = new Intent(activity, QuestionActivity.class);
                i.putExtra("question", getString(R.string.delete_confirmation_message_tr));
                i.putExtra("title", getString(R.string.app_name));
                startActivityForResult(i, DELETE_REQUEST);
            }
        });

        // Pickers: the time keeps the date and the date keeps the time of day. As in the popup, a
        // start after the finish pulls the finish to it, and a finish before the start pulls the
        // start to it, so the finish never lies before the start.
        final TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                // The callback does not say which picker fired, so the tag is read from the shared
                // dialog field.
                boolean isStart = START_TIME_PICKER.equals(mTimePickerDialog.getTag());
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(isStart ? activity.getStartTime() : activity.getStopTime());
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                // Seconds are cleared, so a picked time lands on a whole minute; the date listener
                // leaves seconds as they were.
                cal.set(Calendar.SECOND, 0);
                setTime(isStart, cal.getTimeInMillis());
            }
        };
        // The 0:00 start values are replaced by initialize on every click before the dialog is
        // shown.
        mTimePickerDialog = TimePickerDialog.newInstance(timeSetListener, 0, 0,
                android.text.format.DateFormat.is24HourFormat(activity));
        final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // Here the callback passes the dialog, so its own tag tells start from finish.
                boolean isStart = START_DATE_PICKER.equals(view.getTag());
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(isStart ? activity.getStartTime() : activity.getStopTime());
                cal.set(Calendar.YEAR, year);
                // Passed straight through: the click handler initializes the picker with
                // Calendar.MONTH unchanged, so both use the same month numbering.
                cal.set(Calendar.MONTH, monthOfYear);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                setTime(isStart, cal.getTimeInMillis());
            }
        };
        // The 2000-01-01 values are replaced by initialize with the current date before every
        // show.
        mDatePickerDialog = DatePickerDialog.newInstance(dateSetListener, 2000, 0, 1);

        View.OnClickListener timeClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both time rows; any view other than the start row is treated
                // as the finish.
                boolean isStart = v.getId() == R.id.startTimeLayout;
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(isStart ? activity.getStartTime() : activity.getStopTime());
                mTimePickerDialog.initialize(timeSetListener, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE),
                        android.text.format.DateFormat.is24HourFormat(activity));
                // The tag passed here is what onTimeSet reads back to pick the end to change.
                mTimePickerDialog.show(activity.getFragmentManager(), isStart ? START_TIME_PICKER : FINISH_TIME_PICKER);
            }
        };
        View.OnClickListener dateClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isStart = v.getId() == R.id.startDateLayout;
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(isStart ? activity.getStartTime() : activity.getStopTime());
                mDatePickerDialog.initialize(dateSetListener, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                        cal.get(Calendar.DAY_OF_MONTH));
                // The tag passed here is what onDateSet compares against START_DATE_PICKER.
                mDatePickerDialog.show(activity.getFragmentManager(), isStart ? START_DATE_PICKER : FINISH_DATE_PICKER);
            }
        };
        startTimeLayout.setOnClickListener(timeClick);
        finishTimeLayout.setOnClickListener(timeClick);
        startDateLayout.setOnClickListener(dateClick);
        finishDateLayout.setOnClickListener(dateClick);

        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Records longer than ten days are refused, as in the popup.
                if (mTimeRecord.getStopInLong() - mTimeRecord.getStartInLong() > 864_000_000) { //24*3600*1000*10, ie 10 days
                    MessageBoxActivity.show(activity, getString(R.string.finish_too_many_days));
                    return;
                }
                // The note is copied from the field only on accept; closing discards edits to it.
                mTimeRecord.setDescription(dialogNoteText.getText().toString());
                // Only new records get the signed-in user's id and nickname; an existing record
                // keeps its user.
                if (activity.isNew()) {
                    User user = new User();
                    user.setId(Helper.getUserId(activity));
                    user.setNickName(Helper.getNickNameId(activity));
                    mTimeRecord.setUser(user);
                }
                // A record in a locked period is refused with the lock's end date, and nothing is
                // stored.
                if (Lock.isLocked(activity, mTimeRecord)) {
                    MessageBoxActivity.show(activity, getString(R.string.locked_period, Helper.formatDate(activity, Lock.lockedUntil(activity, mTimeRecord))));
                    return;
                }
                // An edited record is flagged for sync, unless it is still in the "new" state,
                // which it keeps.
                if (!activity.isNew() && !mTimeRecord.getState().equalsIgnoreCase("new")) {
                    mTimeRecord.setState("waitingforsync");
                }
                // A record over midnight is saved as one record per day.
                RecordDialogActivity.splitSolveTimeRecord(activity, mTimeRecord, !activity.isNew());
                // A stopped stopwatch is stored in its "todelete" state once its record is saved.
                if (activity.getTimeRecordForDelete() != null) {
                    activity.getTimeRecordForDelete().update(activity);
                }
                WidgetStopwatches.requestUpdate(activity);
                // Result 1 is also what the delete path returns, so the caller sees the same
                // result for a save or a delete.
                activity.setResult(1);
                activity.finish();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaves without saving and without setting a result.
                activity.finish();
            }
        });

        return rootView;
    }

    /**
     * Keeps finish at or after start. Example: stop at 12:00 and start picked as 13:00 sets both
     * to 13:00; stop picked as 08:00 with start at 09:00 sets both to 08:00. Only the activity's
     * times change here; this view's text is not touched before home(false).
     */
    private void setTime(boolean isStart, long time) {
        if (isStart) {
            activity.setStartTime(time);
            if (time > activity.getStopTime()) {
                activity.setStopTime(time);
            }
        } else {
            activity.setStopTime(time);
            if (time < activity.getStartTime()) {
                activity.setStartTime(time);
            }
        }
        activity.home(false);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 1 is QuestionActivity's yes: the record is marked for deletion and saved.
        if (requestCode == DELETE_REQUEST && resultCode == QuestionActivity.RESULT_OK) {
            // The record is not removed: it is stored in the "todelete" state, the state the
            // project's records list filters out.
            mTimeRecord.setState("todelete");
            mTimeRecord.update(activity);
            WidgetStopwatches.requestUpdate(activity);
            activity.setResult(1);
            activity.finish();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Any open picker is closed on a configuration change; the user reopens it from the row,
        // which reloads the current times.
        if (mDatePickerDialog.isVisible()) {
            mDatePickerDialog.dismiss();
        }
        if (mTimePickerDialog.isVisible()) {
            mTimePickerDialog.dismiss();
        }
    }
}
