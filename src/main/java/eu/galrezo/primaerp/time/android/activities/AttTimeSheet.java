/*
 * Shows one week of attendance time records as day rows with arrival, departure, interruption and
 * working times, plus a weekly total of working hours. The week comes from two counters: the arrow
 * buttons shift them by one, and a date chosen in PickerActivity resets them. Each of these
 * changes, and each change notified on the time-records content URI, runs setupContent.
 * setupContent queries the provider for the week (loadCursor), folds the rows into per-day DayData
 * (calcDayData), fills the header (setupHeader) and rebuilds the day rows. The observer is
 * registered in onCreateView and unregistered in onDestroyView.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.activities.popup.PopUpActivity;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.TimeRecordsFactory;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class AttTimeSheet extends Fragment {
    private FragmentActivity fa;
    private Calendar calendar;
    /**
     * Signed offsets of the shown week from the current one, both handed to Helper.getWeekRange;
     * weekCounter also drives the header text through Helper.getWeekReadable.
     */
    private long weekCounter = 0;
    private long dateCounter = 0;
    /**
     * Sum in milliseconds of the WORK record durations read by calcDayData, turned into the h:mm
     * header total by setupHeader.
     */
    private long duration = 0;
    private LinearLayout content;
    private ImageView leftButton;
    private ImageView rightButton;
    /**
     * URI watched by TimeRecordsObserver; any change under it rebuilds the sheet.
     */
    Uri timeRecordsURI = Uri.parse("content://eu.galrezo.primaerp.attendance.android/timerecords");
    private FragmentActivity fragmentActivity;
    private TextView dateDefinition;
    private Uri contentUriDashBoard;
    private LinearLayout picker;
    private TextView summaryHours;
    String workingWorkTypeId;
    private Cursor timeRecordsCursor;
    /**
     * One DayData per day that has records, in start-time order, recreated on each calcDayData
     * call.
     */
    private ArrayList<DayData> data;
    private ScrollView scroll;
    private LinearLayout emptyView;
    private TimeRecordsObserver timeRecordsObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fa = getActivity();
        View v = inflater.inflate(R.layout.timesheet, null);
        content = (LinearLayout) v.findViewById(R.id.content);
        scroll = (ScrollView) v.findViewById(R.id.scroll_view);
        calendar = Calendar.getInstance();
        fragmentActivity = getActivity();

        // The money summary and its symbol are hidden, so the header shows hours only.
        TextView sumMoney = (TextView) v.findViewById(R.id.summary_money);
        sumMoney.setVisibility(View.GONE);
        TextView moneySymbol = (TextView) v.findViewById(R.id.summary_money_symbol);
        moneySymbol.setVisibility(View.GONE);

        emptyView = (LinearLayout) v.findViewById(R.id.empty_view);
        ImageView placeHolder = (ImageView) v.findViewById(R.id.placeholder_image);
        placeHolder.setImageResource(R.drawable.placeholder_dashboard);
        TextView placeholderText = (TextView) v.findViewById(R.id.placeholder_text);
        TextView placeholderTextHow = (TextView) v.findViewById(R.id.placeholder_text_how);
        placeholderText.setText(R.string.noTimeRecords);

        dateDefinition = (TextView)v.findViewById(R.id.date_definition);
        picker = (LinearLayout)v.findViewById(R.id.picker);
        leftButton = (ImageView) v.findViewById(R.id.leftDay);
        rightButton = (ImageView) v.findViewById(R.id.rightDay);
        summaryHours = (TextView)v.findViewById(R.id.summary_hours);
        // Opens the week picker with the current calendar under both extra keys; the chosen date
        // returns to onActivityResult under request code 647.
        picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent i = new Intent(getActivity(), PickerActivity.class);
                i.putExtra("current_week", calendar);
                i.putExtra("current_calendar", calendar);
                startActivityForResult(i, 647);

            }
        });

        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Each arrow press moves the week counter, and the calendar handed to the picker,
                // by one week. The range used by loadCursor comes from the counters through
                // Helper.getWeekRange.
                dateCounter--;
                weekCounter--;
                calendar.add(Calendar.DATE, -7);
                setupContent();
            }
        });

        // Mirrors the left arrow: one week forward on both counters and on the calendar.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                dateCounter++;
                weekCounter++;
                calendar.add(Calendar.DATE, 7);
                setupContent();
            }
        });

        // Both counters start at 0, so the first load is the range Helper.getWeekRange builds from
        // offset zero.
        setupContent();
        timeRecordsObserver = new TimeRecordsObserver(new Handler());
        // Passing true also delivers changes on URIs below timerecords; each notification reloads
        // and redraws the whole week.
        getActivity().getContentResolver().registerContentObserver(timeRecordsURI, true, timeRecordsObserver);

        return v;
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onCreateView; without it the observer would keep calling
        // setupContent after the views it fills are gone.
        getActivity().getContentResolver().unregisterContentObserver(timeRecordsObserver);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // setupContent closes each cursor right after reading it, so this only closes one that is
        // still open.
        if(!timeRecordsCursor.isClosed()) timeRecordsCursor.close();
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the picker's request code with RESULT_FIRST_USER changes the week; any other
        // result, including a cancel, leaves the view as it is.
        if(requestCode == 647 && resultCode == Activity.RESULT_FIRST_USER) {

            Calendar newCalendar = (Calendar)data.getSerializableExtra("new_date");
            Calendar currentDate = Calendar.getInstance();
            currentDate.setTimeZone(TimeZone.getTimeZone("GMT"));
            // The picked calendar replaces the field, so later arrow presses shift this object and
            // the picker receives it next time.
            calendar = newCalendar;

            // The counters become signed offsets from now, negative for past dates. Example: a
            // date ten days before now gives daysBetween 10, so dateCounter is -10.
            if(newCalendar.getTime().getTime() < currentDate.getTime().getTime()) {
                dateCounter = daysBetween(newCalendar, currentDate) * -1;
                weekCounter = weeksBetween(newCalendar, currentDate) * -1;
            }
            else {
                dateCounter = daysBetween(currentDate, newCalendar);
                weekCounter = weeksBetween(currentDate, newCalendar);
            }
            setupContent();
        }

    }

    /**
     * Reloads the shown week from scratch. The cursor is closed as soon as calcDayData has copied
     * what it needs into data, and setupHeader runs after calcDayData because it reads the
     * duration sum.
     */
    private void setupContent() {

        final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(fa);
        //get working worktype id from shared prefs
        workingWorkTypeId = sharedPreferences.getString("attendace_working_worktype_id", "");

        timeRecordsCursor = loadCursor();
        calcDayData(timeRecordsCursor);
        timeRecordsCursor.close();
        setupHeader();
        LayoutInflater inflater = (LayoutInflater) fa.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        // Old rows are removed first so that repeated calls from the arrows, the picker or the
        // observer don't stack rows.
        content.removeAllViews();

        for(final DayData dayData : data) {
            RelativeLayout rl = (RelativeLayout)inflater.inflate(R.layout.activity_timesheet_day, null);
            content.addView(rl);
            TextView day = ((TextView)rl.findViewById(R.id.day));
            day.setText(Helper.getDayReadableTimeStamp(dayData.day));
            TextView arrivalTime = ((TextView)rl.findViewById(R.id.arrival_time));
            arrivalTime.setText(Helper.getTime(dayData.arrivalTime, fa));
            TextView departureTime = ((TextView)rl.findViewById(R.id.departure_time));
            departureTime.setText(Helper.getTime(dayData.departureTime, fa));
            // Durations are milliseconds shown as h:mm with seconds dropped. Example: 5,430,000 ms
            // is 5,430 s, which is 1 hour with 1,830 s left, or 30 minutes, shown as 1:30.
            long interruptionSecs = dayData.interruptions / 1000;
            long interruptionHours = interruptionSecs / 3600;
            long interruptionMinutes = (interruptionSecs % 3600) / 60;
            long workingSecs = dayData.workingTime / 1000;
            long workingHours = workingSecs / 3600;
            long workingMinutes = (workingSecs % 3600) / 60;
            TextView interruptions = ((TextView)rl.findViewById(R.id.interruptions));
            interruptions.setText(String.valueOf(interruptionHours) +":"+ new DecimalFormat("00").format(interruptionMinutes));
            TextView workingTime = ((TextView)rl.findViewById(R.id.working_time));
            workingTime.setText(String.valueOf(workingHours) +":"+ new DecimalFormat("00").format(workingMinutes));
            // Tapping a day opens PopUpActivity with that day's DayData.day timestamp, which is
            // the start of the last record read for it.
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    AttendanceActivity act = (AttendanceActivity)getActivity();
                    Intent intent = new Intent(act, PopUpActivity.class);
                    intent.putExtra("PopUpActivity.TimeRecords.Long", dayData.day);
                    intent.putExtra("request", PopUpActivity.SELECT_TIMERECORD_REQUEST);
                    startActivityForResult(intent, PopUpActivity.SELECT_TIMERECORD_REQUEST);
                }
            });
        }
        // With no records in the range, the placeholder replaces the scroll view.
        if(data.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            scroll.setVisibility(View.GONE);
        }
        else {
            emptyView.setVisibility(View.GONE);
            scroll.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Walks the cursor once and groups consecutive rows into days. This relies on loadCursor
     * sorting by start time, since a day whose records were not adjacent would yield more than one
     * DayData. Column indices follow loadCursor's projection: 4 is the record object, 9 to 11 are
     * the work type, task and project names, and 15 is the work type category.
     */
    private void calcDayData(Cursor cursor) {
        data = new ArrayList<>();
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {

            // -999 marks that no record has been read yet, so the first row never closes a day.
            // The MAX and MIN start values let the first record of each day set both arrival and
            // departure.
            long previousStart = -999;
            duration = 0;
            long interruptions = 0;
            long workingTime = 0;
            long arrivalTime = Long.MAX_VALUE;
            long departureTime = Long.MIN_VALUE;


            do {
                TimeRecord tr = new TimeRecordsFactory(cursor.getString(4), cursor.getString(9),
                        cursor.getString(10), cursor.getString(11)).getTimeRecordFromJSON();

                String worktypecategory = cursor.getString(15);

                // When a record falls on another day, the totals gathered so far belong to the
                // previous day, so they are saved before the accumulators reset.
                if(previousStart != -999) {
                    if(differentDays(previousStart, tr.getStartInLong())) {
                        data.add(new DayData(previousStart,arrivalTime,departureTime,interruptions,workingTime));
                        departureTime = Long.MIN_VALUE;
                        arrivalTime = Long.MAX_VALUE;
                        interruptions = 0;
                        workingTime = 0;
                    }
                }

                // Example: Mon 08:00–12:00 WORK, 12:00–12:30 break and 12:30–16:30 WORK give
                // arrival 08:00, departure 16:30, working time 8 h and interruptions 30 min.
                if(tr.getStartInLong() < arrivalTime) {
                    arrivalTime = tr.getStartInLong();
                }

                if(tr.getStopInLong() > departureTime) {
                    departureTime = tr.getStopInLong();
                }

                // Only category WORK counts as working time and toward the weekly total; any other
                // category, including a null one, counts as interruption.
                if ("WORK".equals(worktypecategory)) {
                    workingTime += tr.getDuration();
                    duration=  duration + tr.getDuration();
                } else {
                    interruptions += tr.getDuration();
                }

                previousStart = tr.getStartInLong();

            } while (cursor.moveToNext());
            // The loop only saves a day when the next one begins, so the last day is added here.
            data.add(new DayData(previousStart,arrivalTime,departureTime,interruptions,workingTime));
        }
    }

    /**
     * Queries the date-range URI whose last path part is the range Helper.getWeekRange builds from
     * the two counters. Rows whose state is "todelete" are left out, and rows are ordered by start
     * time, which calcDayData depends on.
     */
    private Cursor loadCursor() {

        String projection[] = new String[]{
                DatabaseHelper.TABLE_TIME_RECORDS + "._id",
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_ID,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_CREATEDAT,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_UPDATEDAT,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_OBJECT,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_PRICE,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_DURATION,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_START,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_PROJECT_ID,
                DatabaseHelper.TABLE_TIME_WORKTYPES + "." + DatabaseHelper.COLUMN_NAME,
                DatabaseHelper.TABLE_TIME_TASKS + "." + DatabaseHelper.COLUMN_NAME,
                DatabaseHelper.TABLE_TIME_PROJECTS + "." + DatabaseHelper.COLUMN_NAME,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_STATE,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_WORKTYPE_ID,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_STOP,
                DatabaseHelper.TABLE_TIME_WORKTYPES + "." + DatabaseHelper.COLUMN_CATEGORY
        };

        contentUriDashBoard = Uri.parse("content://eu.galrezo.primaerp.attendance.android/recordsbydaterange/" + Helper.getWeekRange(weekCounter, dateCounter, fragmentActivity));
        return fa.getContentResolver().query(contentUriDashBoard, projection, DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_STATE + " != ?", new String[] { "todelete" }, DatabaseHelper.COLUMN_TIME_RECORDS_START + Helper.IGNORE_CASE);
    }

    private void setupHeader() {

        // Converts the summed milliseconds to h:mm. Example: 144,900,000 ms is 144,900 s, which is
        // 40 hours with 900 s left, or 15 minutes, shown as 40:15.
        long totalSecs = duration/1000;
        duration = totalSecs;
        long hours = totalSecs / 3600;
        duration = totalSecs % 3600;
        long minutes = duration / 60;
        summaryHours.setText(String.valueOf(hours) +":"+ new DecimalFormat("00").format(minutes));
        dateDefinition.setText(Helper.getWeekReadable(weekCounter,fragmentActivity));
    }

    /**
     * The Handler is created in onCreateView, so onChange is posted to that thread's looper, where
     * setupContent may touch the views.
     */
    class TimeRecordsObserver extends ContentObserver {

        public TimeRecordsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Forwards to the two-argument form so that both callback forms end in setupContent.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            setupContent();
        }
    }

    /**
     * Counts calendar days by stepping a copy of startDate one day at a time until it is no longer
     * before endDate, and returns 0 when startDate is not earlier. Only startDate is cloned:
     * endDate is set to midnight in place, so the caller's second argument changes. Example:
     * Monday 15:00 to Wednesday 09:00 gives 2.
     */
    private static long daysBetween(Calendar startDate, Calendar endDate) {
        Calendar date = (Calendar) startDate.clone();
        long daysBetween = 0;
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.clear(Calendar.MINUTE);
        date.clear(Calendar.SECOND);
        date.clear(Calendar.MILLISECOND);
        endDate.set(Calendar.HOUR_OF_DAY, 0);
        endDate.clear(Calendar.MINUTE);
        endDate.clear(Calendar.SECOND);
        endDate.clear(Calendar.MILLISECOND);
        while (date.before(endDate)) {
            date.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;
    }

    /**
     * Totals for one day in milliseconds: day is the start of the last record read for it,
     * arrivalTime the earliest start and departureTime the latest stop.
     */
    private class DayData {
        public long day;
        public long arrivalTime;
        public long departureTime;
        public long interruptions;
        public long workingTime;

        public DayData(long day, long arrivalTime, long departureTime, long interruptions, long workingTime) {
            this.day = day;
            this.arrivalTime = arrivalTime;
            this.departureTime = departureTime;
            this.interruptions = interruptions;
            this.workingTime = workingTime;
        }
    }

    /**
     * Gives the unsigned number of calendar weeks between two dates, or 0 when either is null.
     * Both dates are ordered and shifted by their zone's raw offset, set to midnight, then moved
     * to the Thursday of their own week. As a result, the day count between them is a multiple of
     * seven.
     */
    private static int weeksBetween(Calendar startDate, Calendar endDate) {

        int weeksBetween = 0;

        if (startDate != null && endDate != null) {

            Calendar startCal = new GregorianCalendar();
            Calendar endCal = new GregorianCalendar();

            if (startDate.getTimeInMillis() < endDate.getTimeInMillis()) {
                startCal.setTimeInMillis(startDate.getTimeInMillis()
                        + startDate.getTimeZone().getRawOffset());
                endCal.setTimeInMillis(endDate.getTimeInMillis()
                        + endDate.getTimeZone().getRawOffset());
            } else {
                startCal.setTimeInMillis(endDate.getTimeInMillis()
                        + endDate.getTimeZone().getRawOffset());
                endCal.setTimeInMillis(startDate.getTimeInMillis()
                        + startDate.getTimeZone().getRawOffset());
            }

            startCal.set(Calendar.HOUR_OF_DAY, 0);
            startCal.clear(Calendar.MINUTE);
            startCal.clear(Calendar.SECOND);
            startCal.clear(Calendar.MILLISECOND);
            endCal.set(Calendar.HOUR_OF_DAY, 0);
            endCal.clear(Calendar.MINUTE);
            endCal.clear(Calendar.SECOND);
            endCal.clear(Calendar.MILLISECOND);

            // Example: a Monday and the Tuesday of the following week have Thursdays 7 days apart,
            // so the result is 1; two dates whose Thursdays coincide give 0.
            startCal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
            endCal.set(Calendar.DAY_OF_WEEK, Calendar.THURSDAY);
            int startWeek = startCal.get(Calendar.WEEK_OF_YEAR);
            int endWeek = endCal.get(Calendar.WEEK_OF_YEAR);
            int diffDays = (int) daysBetween(startCal, endCal);
            int diffWeeks = (int) Math.ceil((double) diffDays / 7);
            // The result stays 0 whenever both Thursdays carry the same WEEK_OF_YEAR; the second
            // check forces 1 when the numbers differ but the rounded count is 0.
            if(diffWeeks >= 0 && startWeek != endWeek)
                weeksBetween = diffWeeks;
            if(startWeek != endWeek && weeksBetween == 0)
                weeksBetween = 1;
        }
        return weeksBetween;
    }

    /**
     * Two timestamps are on different days when Helper.getDayReadableTimeStamp formats them to
     * different text, compared ignoring case.
     */
    private boolean differentDays(long timestampOld, long timestampNew) {
        return !Helper.getDayReadableTimeStamp(timestampOld).equalsIgnoreCase(Helper.getDayReadableTimeStamp(timestampNew));
    }
}
