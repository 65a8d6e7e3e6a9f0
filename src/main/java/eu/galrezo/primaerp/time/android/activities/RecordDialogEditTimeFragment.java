/*
 * Lets the user change the hour and minute of a record's start or finish with a TimePicker while
 * keeping its date, and commits the choice to the hosting RecordDialogActivity only when OK is
 * pressed. onCreateView copies the activity's times into local Dates and into the pending
 * millisecond values startDateTime and finishDateTime, fills the original and new labels, and
 * presets the picker. The picker listener updates only the pending value and the new-time label.
 * OK writes that value to the activity, pulls the other end along so the start never ends up after
 * the finish, then calls refresh. Back calls refresh without writing anything.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.Fragment;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.StopWatches;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

@Deprecated
public class RecordDialogEditTimeFragment extends Fragment {
    private RecordDialogActivity activity;
    private TimePicker timePicker;
    private TextView editTimeTitle;
    private TextView originalTimeText;
    private TextView originalDateText;
    private TextView originalDateTitle;
    private TextView newTimeText;
    private TextView newDateText;
    private Date startDate;
    private Date finishDate;
    private DateFormat time;
    private DateFormat date;
    /**
     * Pending start and finish in epoch milliseconds; the picker listener replaces them and OK
     * writes them to the activity.
     */
    private Long startDateTime;
    private Long finishDateTime;
    private Button btnOK;
    private ImageView btnBack;
    /**
     * Set when the activity's impulse is a StopWatches; the start may then not be moved past the
     * current time.
     */
    boolean stopWatchMode = false;

    public RecordDialogEditTimeFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so layout params from container are not applied to the
        // root.
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the layout for this fragment
        View view = layoutInflater.inflate(R.layout.fragment_record_dialog_edit_time,null);

        // Requires a RecordDialogActivity host; the cast throws otherwise.
        activity = (RecordDialogActivity) getActivity();
        timePicker = (TimePicker) view.findViewById(R.id.timePicker);
        editTimeTitle = (TextView) view.findViewById(R.id.editTimeTitle);
        btnBack = (ImageView) view.findViewById(R.id.btnBack);
        originalTimeText = (TextView) view.findViewById(R.id.originalTimeText);
        originalDateText = (TextView) view.findViewById(R.id.originalDateText);
        newTimeText = (TextView) view.findViewById(R.id.newTimeText);
        newDateText = (TextView) view.findViewById(R.id.newDateText);
        originalDateTitle = (TextView) view.findViewById(R.id.originalDateTitle);

        // Start and stop times; a missing time falls back to the current time
        startDate = (activity.getStartTimeClassic() == null) ? new Date() : new Date(activity.getStartTime());
        finishDate = (activity.getStopTimeClassic() == null) ? new Date() : new Date(activity.getStopTime());

        // The picker follows the device's 12- or 24-hour setting.
        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(activity));
        startDateTime = startDate.getTime();
        finishDateTime = finishDate.getTime();
        time = android.text.format.DateFormat.getTimeFormat(activity);
        date = android.text.format.DateFormat.getDateFormat(activity);

        btnOK = (Button) view.findViewById(R.id.btnOK);

        // Edit type 1 edits the start, 2 edits the finish
        switch (activity.getEditType()){
            case RecordDialogActivity.EDIT_TIME_START:
                editTimeTitle.setText(R.string.edit_time_start_title);
                originalTimeText.setText(time.format(startDate));
                originalDateText.setText(date.format(startDate));
                originalDateTitle.setText(date.format(startDate));
                newDateText.setText(date.format(startDate));
                newTimeText.setText(time.format(startDate));
                // These calls run before the time-changed listener is registered, so they cannot
                // alter the pending values.
                timePicker.setCurrentHour(startDate.getHours());
                timePicker.setCurrentMinute(startDate.getMinutes());
                break;
            case RecordDialogActivity.EDIT_TIME_FINISH:
                editTimeTitle.setText(R.string.edit_time_finish_title);
                originalTimeText.setText(time.format(finishDate));
                originalDateText.setText(date.format(finishDate));
                originalDateTitle.setText(date.format(finishDate));
                newDateText.setText(date.format(finishDate));
                newTimeText.setText(time.format(finishDate));
                timePicker.setCurrentHour(finishDate.getHours());
                timePicker.setCurrentMinute(finishDate.getMinutes());
                break;
        }

        if (activity.getImpulse() instanceof StopWatches) {  // If tracking mode is StopWatch
            stopWatchMode = true;
        }

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                switch (activity.getEditType()) {
                    case RecordDialogActivity.EDIT_TIME_START:
                        // Starts from the pending value, so date, seconds and milliseconds are
                        // kept and only hour and minute change; for example 09:15:42 with 11:05
                        // picked gives 11:05:42.
                        Calendar newStart = Calendar.getInstance();
                        newStart.setTimeInMillis(startDateTime);
                        newStart.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        newStart.set(Calendar.MINUTE, minute);
                        // Stopwatch start time may not be moved into the future
                        if (!stopWatchMode || (new Date().getTime() >= newStart.getTimeInMillis())) {
                            startDateTime = newStart.getTimeInMillis();
                            startDate.setTime(startDateTime);
                            newTimeText.setText(time.format(startDate));
                        }
                        break;
                    case RecordDialogActivity.EDIT_TIME_FINISH:
                        // The finish has no future check, even in stopwatch mode.
                        Calendar newFinish = Calendar.getInstance();
                        newFinish.setTimeInMillis(finishDateTime);
                        newFinish.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        newFinish.set(Calendar.MINUTE, minute);
                        finishDateTime = newFinish.getTimeInMillis();
                        finishDate.setTime(finishDateTime);
                        newTimeText.setText(time.format(finishDate));
                        break;
                }
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (activity.getEditType()){
                    case RecordDialogActivity.EDIT_TIME_START:
                        startDate.setTime(startDateTime);
                        activity.setStartTime(startDate.getTime());
                        // Keeps start no later than finish: a start of 11:00 against a finish of
                        // 10:30 moves the finish to 11:00 as well.
                        if (startDate.getTime() > finishDate.getTime()) {
                            finishDate.setTime(startDateTime);
                            activity.setStopTime(finishDate.getTime());
                        }
                        break;
                    case RecordDialogActivity.EDIT_TIME_FINISH:
                        finishDate.setTime(finishDateTime);
                        activity.setStopTime(finishDate.getTime());
                        // For example, with the start at 09:00 and the finish picked as 08:30,
                        // both end up at 08:30, a zero-length record.
                        if (finishDate.getTime() < startDate.getTime()) {
                            startDate.setTime(finishDateTime);
                            activity.setStartTime(startDate.getTime());
                        }
                        break;
                }

                // Runs after either commit, and also when the edit type matches neither case.
                activity.refresh();
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pending values are dropped and the activity's times stay as they were.
                activity.refresh();
            }
        });
        return view;
    }

}
