/*
 * Lets the user change the hour and minute of a record's start or finish inside a PopUpActivity
 * while keeping its date. The original value is shown beside a live preview. Each TimePicker
 * change updates a working millisecond value, the Date from the activity and the preview. OK
 * commits through setStartTime or setStopTime and returns to the record editing fragment. When the
 * activity has stopwatches, start times later than now are refused. OK also keeps start no later
 * than finish by moving the other end.
 */
package eu.galrezo.primaerp.time.android.activities.popup;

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

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class EditTimeFragment extends Fragment {

    private TimePicker timePicker;
    private PopUpActivity activity;
    private Date startDate;
    private Date finishDate;
    /**
     * Working copies in milliseconds; each picker change starts from the last accepted value, so
     * the date and seconds carry over and only hour and minute change.
     */
    private Long startDateTime;
    private Long finishDateTime;
    private TextView editTimeTitle;
    private ImageView btnBack;
    private Button btnOK;
    private TextView originalDateTitle;
    private TextView originalTimeText;
    private TextView originalDateText;
    private TextView newDateText;
    private TextView newTimeText;


    private DateFormat time;
    private DateFormat date;
    boolean hasStopWatches = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewRoot = layoutInflater.inflate(R.layout.fragment_record_dialog_edit_time, null);

        activity = (PopUpActivity) getActivity();

        timePicker = viewRoot.findViewById(R.id.timePicker);
        editTimeTitle = viewRoot.findViewById(R.id.editTimeTitle);
        btnBack = viewRoot.findViewById(R.id.btnBack);
        originalTimeText = viewRoot.findViewById(R.id.originalTimeText);
        originalDateText = viewRoot.findViewById(R.id.originalDateText);
        newTimeText = viewRoot.findViewById(R.id.newTimeText);
        newDateText = viewRoot.findViewById(R.id.newDateText);
        originalDateTitle = viewRoot.findViewById(R.id.originalDateTitle);

        startDate = activity.getStartDate();
        finishDate = activity.getStopDate();
        // The picker follows the device's 12 or 24 hour setting.
        timePicker.setIs24HourView(android.text.format.DateFormat.is24HourFormat(activity));

        startDateTime = startDate.getTime();
        finishDateTime = finishDate.getTime();

        time = android.text.format.DateFormat.getTimeFormat(activity);
        date = android.text.format.DateFormat.getDateFormat(activity);

        btnOK = viewRoot.findViewById(R.id.btnOK);

        // Title, original and preview texts, and the picker's starting hour and minute all follow
        // the field being edited.
        if(activity.startEditation){
            editTimeTitle.setText(R.string.edit_time_start_title);
            originalTimeText.setText(time.format(startDate));
            originalDateText.setText(date.format(startDate));
            originalDateTitle.setText(date.format(startDate));
            newDateText.setText(date.format(startDate));
            newTimeText.setText(time.format(startDate));
            timePicker.setCurrentHour(startDate.getHours());
            timePicker.setCurrentMinute(startDate.getMinutes());
        }else{
            editTimeTitle.setText(R.string.edit_time_finish_title);
            originalTimeText.setText(time.format(finishDate));
            originalDateText.setText(date.format(finishDate));
            originalDateTitle.setText(date.format(finishDate));
            newDateText.setText(date.format(finishDate));
            newTimeText.setText(time.format(finishDate));
            timePicker.setCurrentHour(finishDate.getHours());
            timePicker.setCurrentMinute(finishDate.getMinutes());

        }

        // Read once here; onTimeChanged uses the flag to refuse future start times.
        if(activity.getStopWatches()!=null){
            hasStopWatches=true;
        }

        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                if(activity.startEditation){
                    Calendar newTime = Calendar.getInstance();
                    newTime.setTimeInMillis(startDateTime);
                    // Example: start 14 May 08:15, picker set to 10:40, giving 14 May 10:40 with
                    // the seconds of the old start.
                    newTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    newTime.set(Calendar.MINUTE, minute);
                    if(hasStopWatches){
                        // A start later than now is dropped: startDateTime, startDate and the
                        // preview keep their previous value, even though the picker itself shows
                        // the new time.
                        if(new Date().getTime()<newTime.getTimeInMillis()){
                            return;
                        }
                    }
                    startDateTime = newTime.getTimeInMillis();
                    startDate.setTime(startDateTime);
                    newTimeText.setText(time.format(startDate));
                }else{
                    // Finish times are not checked against now.
                    Calendar newTime = Calendar.getInstance();
                    newTime.setTimeInMillis(finishDateTime);
                    newTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    newTime.set(Calendar.MINUTE, minute);
                    finishDateTime = newTime.getTimeInMillis();
                    finishDate.setTime(finishDateTime);
                    newTimeText.setText(time.format(finishDate));
                }
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(activity.startEditation){
                    activity.setStartTime(startDate);
                    // Example: start moved to 18:00 while finish is 17:00, so finish is also set
                    // to 18:00, a record of zero length.
                    if(startDate.getTime()>finishDate.getTime()){
                        finishDate.setTime(startDateTime);
                        activity.setStopTime(finishDate);
                    }
                }else{
                    finishDate.setTime(finishDateTime);
                    activity.setStopTime(finishDate);
                    // The same rule from the other side: a finish before start pulls start to the
                    // finish instant.
                    if(finishDate.getTime()<startDate.getTime()){
                        startDate.setTime(finishDateTime);
                        activity.setStartTime(startDate);
                    }
                }
                activity.shiftFragment(PopUpActivity.FRAGMENT_TYPE_RECORD_EDITATION, false);
            }
        });

        // Back returns without calling setStartTime or setStopTime.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.shiftFragment(PopUpActivity.FRAGMENT_TYPE_RECORD_EDITATION, false);
            }
        });
        return viewRoot;
    }
}
