/*
 * Lets the user pick the day of a record's start or finish inside a PopUpActivity, with the
 * activity's startEditation flag choosing which one. It takes the activity's start and stop dates
 * and shows the edited one in a CalendarView. Picking a different day, Today or Back each return
 * to the record editing fragment through shiftFragment. A picked day keeps the edited value's hour
 * and minute and is written back with setStartTime or setStopTime. If start would then fall after
 * finish, the other end is moved to the same instant. The Date objects are changed in place before
 * they are handed back.
 */
package eu.galrezo.primaerp.time.android.activities.popup;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import eu.galrezo.primaerp.time.android.R;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

public class DatePickerFragment extends Fragment {
    private TextView textViewTitle;
    private ImageView btnBack;
    private CalendarView calendar;
    private Button btnToday;
    private PopUpActivity activity;

    private Date startDate;
    private Date finishDate;
    private DateFormat time;
    private DateFormat date;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View viewRoot = layoutInflater.inflate(R.layout.fragment_record_dialog_date_picker, null);

        // The cast requires the host to be a PopUpActivity; any other host throws
        // ClassCastException.
        activity = (PopUpActivity) getActivity();
        textViewTitle = viewRoot.findViewById(R.id.textViewTitle);
        btnBack = viewRoot.findViewById(R.id.btnBack);
        calendar = viewRoot.findViewById(R.id.calendar);
        btnToday = viewRoot.findViewById(R.id.btnToday);
        startDate = activity.getStartDate();
        finishDate = activity.getStopDate();

        time = android.text.format.DateFormat.getTimeFormat(activity);
        date = android.text.format.DateFormat.getDateFormat(activity);

        // shownDay holds the day shown on open so a change event for that same day is ignored.
        final Calendar shownDay = Calendar.getInstance();
        // The title and the initially shown day both follow the field being edited.
        if(activity.startEditation){
            textViewTitle.setText(String.format(
                    getString(R.string.choose_format_date), getString(R.string.start)
            ));

            calendar.setDate(startDate.getTime());
            shownDay.setTime(startDate);

        }else{
            textViewTitle.setText(String.format(
                    getString(R.string.choose_format_date), getString(R.string.finish)
            ));
            calendar.setDate(finishDate.getTime());
            shownDay.setTime(finishDate);

        }

        // When the activity has stopwatches, days after today cannot be selected.
        if(activity.getStopWatches()!=null){
            calendar.setMaxDate(new Date().getTime());

        }

        btnToday.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Today sets the full current instant, time of day included, not just today's
                // date.
                final Calendar now = Calendar.getInstance();
                if(activity.startEditation){
                    startDate.setTime(now.getTimeInMillis());
                    activity.setStartTime(startDate);
                    // Keeps start no later than finish: if start moves past finish, finish is set
                    // to the same instant.
                    if(startDate.getTime()>finishDate.getTime()){
                        finishDate.setTime(now.getTimeInMillis());
                        activity.setStopTime(finishDate);
                    }
                }else{
                    finishDate.setTime(now.getTimeInMillis());
                    activity.setStopTime(finishDate);
                    if(finishDate.getTime()<startDate.getTime()){
                        startDate.setTime(now.getTimeInMillis());
                        activity.setStartTime(startDate);
                    }
                }
                activity.shiftFragment(PopUpActivity.FRAGMENT_TYPE_RECORD_EDITATION, false);
            }
        });

        calendar.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(@NonNull CalendarView view, int year, int month, int dayOfMonth) {
                if(shownDay != null && shownDay.get(Calendar.DAY_OF_MONTH)==dayOfMonth && shownDay.get(Calendar.MONTH)==month && shownDay.get(Calendar.YEAR)==year){
                    return;
                }
                // keep the time of day of the date being edited
                Date edited = activity.startEditation ? startDate : finishDate;
                // Starts from the current instant and overwrites only the date, hour and minute,
                // so seconds and milliseconds come from now. Example: edited 09:30, picked 12
                // March, result 12 March 09:30 plus the current seconds.
                final Calendar picked = Calendar.getInstance();
                picked.set(Calendar.YEAR, year);
                picked.set(Calendar.MONTH, month);
                picked.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                // Date.getHours and getMinutes use the default time zone, the same zone that
                // Calendar.getInstance uses here.
                picked.set(Calendar.HOUR_OF_DAY,edited.getHours());
                picked.set(Calendar.MINUTE,edited.getMinutes());
                if(activity.startEditation){
                    startDate.setTime(picked.getTimeInMillis());
                    activity.setStartTime(startDate);
                    // Example: finish is 10 March 17:00 and start is moved to 12 March 09:00;
                    // start is now after finish, so finish also becomes 12 March 09:00, a record
                    // of zero length.
                    if(startDate.getTime()>finishDate.getTime()){
                        finishDate.setTime(picked.getTimeInMillis());
                        activity.setStopTime(finishDate);
                    }
                }else{
                    finishDate.setTime(picked.getTimeInMillis());
                    activity.setStopTime(finishDate);
                    if(finishDate.getTime()<startDate.getTime()){
                        startDate.setTime(picked.getTimeInMillis());
                        activity.setStartTime(startDate);
                    }
                }
                activity.shiftFragment(PopUpActivity.FRAGMENT_TYPE_RECORD_EDITATION, false);
            }
        });

        // Back returns without changing either date, because this fragment changes them only in
        // the Today and day-change handlers.
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.shiftFragment(PopUpActivity.FRAGMENT_TYPE_RECORD_EDITATION, false);
            }
        });
        return viewRoot;
    }
}
