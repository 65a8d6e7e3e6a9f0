/*
 * Lets the user move the start or finish of a record to another calendar day, or to the current
 * moment, and writes the result straight back to the hosting RecordDialogActivity. onCreateView
 * reads the activity's start and stop times into local Date copies, shows the day being edited,
 * and installs three listeners: the Today button, the calendar's day change and Back. Both edit
 * paths keep the start no later than the finish by pulling the other end along with it. Each
 * listener ends with activity.refresh().
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.StopWatches;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

@Deprecated
public class RecordDialogDatePicker extends Fragment {
    private RecordDialogActivity activity;
    private CalendarView calendar;
    private Date startDate;
    private Date finishDate;
    private DateFormat time;
    private DateFormat date;
    private TextView textViewTitle;
    private Button btnToday;
    private ImageView btnBack;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater comes from the host activity rather than the parameter, and the view is
        // inflated with a null parent, so layout params from container are not applied to the
        // root.
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflate the layout for this fragment
        View view = layoutInflater.inflate(R.layout.fragment_record_dialog_date_picker,null);

        // The host must be a RecordDialogActivity; any other host makes this cast throw
        // ClassCastException.
        activity = (RecordDialogActivity) getActivity();
        textViewTitle = (TextView) view.findViewById(R.id.textViewTitle);
        btnBack = (ImageView) view.findViewById(R.id.btnBack);
        calendar = (CalendarView) view.findViewById(R.id.calendar);
        btnToday = (Button) view.findViewById(R.id.btnToday);

        // Start and stop times; a missing time falls back to the current time
        startDate = (activity.getStartTimeClassic() == null) ? new Date() : new Date(activity.getStartTime());
        finishDate = (activity.getStopTimeClassic() == null) ? new Date() : new Date(activity.getStopTime());

        time = android.text.format.DateFormat.getTimeFormat(activity);
        date = android.text.format.DateFormat.getDateFormat(activity);

        // Holds the day first shown so the change listener can ignore a selection of that same
        // day; it is never updated afterwards, so only the initial day is filtered.
        final Calendar shownDay = Calendar.getInstance();

        // Edit type 1 edits the start, 2 edits the finish
        switch (activity.getEditType()){
            case RecordDialogActivity.EDIT_TIME_START:
                textViewTitle.setText(String.format(getString(R.string.choose_format_date),getString(R.string.start)));
                calendar.setDate(startDate.getTime());
                shownDay.setTime(startDate);
                break;
            case RecordDialogActivity.EDIT_TIME_FINISH:
                textViewTitle.setText(String.format(getString(R.string.choose_format_date),getString(R.string.finish)));
                calendar.setDate(finishDate.getTime());
                shownDay.setTime(finishDate);
                break;
        }

        if (activity.getImpulse() instanceof StopWatches) {  // If tracking mode is StopWatch
            calendar.setMaxDate(new Date().getTime());   // In StopWatches time cant be changed to the future, so disallow date changing too.
        }

        // Today sets the edited end to the current instant, time of day included, not only the
        // current date.
        btnToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar now = Calendar.getInstance();
                switch (activity.getEditType()) {
                    case RecordDialogActivity.EDIT_TIME_START:
                        startDate.setTime(now.getTimeInMillis());
                        activity.setStartTime(startDate.getTime());
                        // Keeps start no later than finish: a start moved to now at 15:00 while
                        // the finish was 12:00 makes the finish 15:00 too, a zero-length record.
                        if (startDate.getTime() > finishDate.getTime()) {
                            finishDate.setTime(now.getTimeInMillis());
                            activity.setStopTime(finishDate.getTime());
                        }
                        break;
                    case RecordDialogActivity.EDIT_TIME_FINISH:
                        finishDate.setTime(now.getTimeInMillis());
                        activity.setStopTime(finishDate.getTime());
                        if (finishDate.getTime() < startDate.getTime()) {
                            startDate.setTime(now.getTimeInMillis());
                            activity.setStartTime(startDate.getTime());
                        }
                        break;
                }

                // Runs after either case, and also when the edit type matches neither.
                activity.refresh();
            }
        });
        calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {
                // Selecting the day that was first shown again does nothing, so the stored time is
                // not rewritten.
                if ((shownDay != null) && (shownDay.get(Calendar.DAY_OF_MONTH) == dayOfMonth) && (shownDay.get(Calendar.MONTH) == month) && (shownDay.get(Calendar.YEAR) == year)) {
                    // Do nothing
                } else {
                    // Only year, month, day, hour and minute are overwritten, so seconds and
                    // milliseconds come from the current clock.
                    Calendar thisDate = Calendar.getInstance();
                    thisDate.set(Calendar.YEAR, year);
                    thisDate.set(Calendar.MONTH, month);
                    thisDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    thisDate.set(Calendar.HOUR_OF_DAY, startDate.getHours());
                    thisDate.set(Calendar.MINUTE, startDate.getMinutes());

                    switch (activity.getEditType()) {
                        case RecordDialogActivity.EDIT_TIME_START:
                            startDate.setTime(thisDate.getTimeInMillis());
                            activity.setStartTime(startDate.getTime());
                            // Same ordering rule as the Today button: a start moved past the
                            // finish pulls the finish to the same instant.
                            if (startDate.getTime() > finishDate.getTime()) {
                                finishDate.setTime(thisDate.getTimeInMillis());
                                activity.setStopTime(finishDate.getTime());
                            }
                            break;
                        case RecordDialogActivity.EDIT_TIME_FINISH:
                            finishDate.setTime(thisDate.getTimeInMillis());
                            activity.setStopTime(finishDate.getTime());
                            // A finish moved before the start pulls the start back to the same
                            // instant.
                            if (finishDate.getTime() < startDate.getTime()) {
                                startDate.setTime(thisDate.getTimeInMillis());
                                activity.setStartTime(startDate.getTime());
                            }
                            break;
                    }
                    activity.refresh();
                }
            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edits are written to the activity as soon as they are made, so Back has nothing
                // to undo and only refreshes.
                activity.refresh();
            }
        });
        return view;
    }

}
