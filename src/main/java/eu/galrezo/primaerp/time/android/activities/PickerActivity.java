/*
 * Shows a calendar and returns a date to the caller as the Calendar extra "new_date" with
 * RESULT_FIRST_USER. The close button returns the current instant. Tapping a day returns that day
 * at GMT midnight, but only when it differs from the "current_calendar" extra and has a different
 * week number from "current_week". The week's first day comes from the "week_start" preference, or
 * from the default locale when it is unset. The screen closes itself in onResume when there are no
 * accounts.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CalendarView;

import androidx.fragment.app.FragmentActivity;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Date picker activity
 */
public class PickerActivity extends FragmentActivity
{
    private CalendarView calendarView;
    private Button close;

    @Override
    public void onResume()
    {
        super.onResume();
        if (AccountUtil.getAccounts(this).length == 0)
        {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_picker_date);

        close = (Button) findViewById(R.id.btnClose);
        close.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closing still yields a result rather than a cancel: now, including the current
                // time of day.
                Calendar now = Calendar.getInstance();
                Intent i = new Intent();
                i.putExtra("new_date", now);
                setResult(RESULT_FIRST_USER, i);
                finish();
            }
        });

        // get calendar
        calendarView = (CalendarView) findViewById(R.id.calendar);

        final Calendar today = Calendar.getInstance();
        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // -1 marks an unset preference; 1 selects Monday and any other stored value selects
        // Sunday.
        final int weekStart = sharedPreferences.getInt("week_start", -1);
        if (weekStart != -1)
        {
            calendarView.setFirstDayOfWeek(weekStart == 1 ? Calendar.MONDAY : Calendar.SUNDAY);
        }
        else
        {
            calendarView.setFirstDayOfWeek(today.getFirstDayOfWeek());
        }

        // Optional; when present, the calendar opens on it, and it is the date a tap must differ
        // from.
        Calendar currentCalendar = (Calendar) this.getIntent().getSerializableExtra("current_calendar");
        if (currentCalendar != null)
        {
            calendarView.setDate(currentCalendar.getTimeInMillis());
        }

        calendarView.setOnDateChangeListener(new CalendarView.OnDateChangeListener()
        {
            @Override
            public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth)
            {
                // Tapping the day already shown does nothing. Only day, month and year are
                // compared, and CalendarView's month is zero-based like Calendar.MONTH, so the
                // values compare directly.
                if (currentCalendar == null || (currentCalendar.get(Calendar.DAY_OF_MONTH) != dayOfMonth || currentCalendar.get(Calendar.MONTH) != month || currentCalendar.get(Calendar.YEAR) != year))
                {
                    Calendar newDate = Calendar.getInstance();
                    // The zone is set before the fields so they are read as GMT. For example, day
                    // 5 of month index 2 gives midnight GMT of that day whatever the device zone.
                    newDate.setTimeZone(TimeZone.getTimeZone("GMT"));
                    newDate.set(Calendar.HOUR_OF_DAY, 0);
                    newDate.clear(Calendar.MINUTE);
                    newDate.clear(Calendar.SECOND);
                    newDate.clear(Calendar.MILLISECOND);
                    newDate.set(Calendar.YEAR, year);
                    newDate.set(Calendar.MONTH, month);
                    newDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                    Calendar currentWeek = (Calendar) getIntent().getSerializableExtra("current_week");
                    // Only a day whose WEEK_OF_YEAR differs from the current week's returns and
                    // closes; a day in the same week keeps the picker open.
                    if (currentWeek == null || newDate.get(Calendar.WEEK_OF_YEAR) != currentWeek.get(Calendar.WEEK_OF_YEAR))
                    {
                        Intent i = new Intent();
                        i.putExtra("new_date", newDate);
                        setResult(RESULT_FIRST_USER, i);
                        finish();
                    }
                }
            }
        });
    }
}
