/*
 * Shows one day of time records as a vertical grid of 24 hour rows, with each record drawn as a
 * coloured block placed by its start time and length. The shown day is held twice: as the Calendar
 * field calendar and as mDateCounter, a day offset from today. The arrow buttons, the date picker
 * result and onCreateView each update both values, rebuild the query URI from the offset, and then
 * start or restart the one CursorLoader. onLoadFinished clears the old blocks and draws the new
 * ones. For today only, a background thread redraws a current-time line each minute on the UI
 * thread.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.TypedValue;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.adapters.CalendarItem;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.TimeRecordsFactory;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The fragment is its own loader callback, so the loader with LOADER_ID always reports back here,
 * and onCreateLoader reads whatever mContentUriDashBoard holds at that moment.
 */
public class DashboardCalendarFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {


    /**
     * Id of the single loader shared by every navigation path; getLoader with this id decides
     * between initLoader and restartLoader.
     */
    private static final int LOADER_ID = 66;
    public static final String HOUR = "Hour";
    static final int DELTA = 50;
    private TextView dateDefinition;
    private LinearLayout picker;
    private ImageView rightButton;
    private ImageView leftButton;
    enum Direction {LEFT,RIGHT;}
    float historicX = Float.NaN, historicY = Float.NaN;
    private Uri mContentUriDashBoard;
    private FragmentActivity fragmentActivity;
    private LinearLayout containerCalendar;
    private RelativeLayout containerAlfa;
    private ScrollView calendarView;
    private LinearLayout currentTimeInLine;
    private RelativeLayout.LayoutParams currentTimeInLineParams;
    /**
     * Record blocks of the last load, in cursor order, which is sorted by start time. All of them
     * are built before any is added, so the overlap pass can compare each block with the one
     * before it.
     */
    private ArrayList<CalendarItem> views;
    /**
     * Day offset from today: 0 is today and negative values are past days. It feeds
     * Helper.getDayRange for the query and Helper.getDayReadable for the label, and insertTimeLine
     * draws only while it is 0.
     */
    private long mDateCounter = 0;
    /**
     * The shown day as a date. It moves together with mDateCounter, is handed to the picker, and
     * is cloned as the default time for new records.
     */
    private Calendar calendar;
    private int mTypeView = 0;
    /**
     * Hour the scroll view jumps to after each load, taken from the part of the working-day start
     * preference before the colon.
     */
    private int startHour;
    /**
     * Id given to currentTimeInLine so that each minute tick can find and remove the previous line
     * before adding it again.
     */
    private int currentTimeInLineId;
    /**
     * Background ticker for the current-time line; it is interrupted on each new load and when the
     * view is destroyed.
     */
    private Thread timeLineThread;


    /**
     * The context argument is not used; the fragment is created with no arguments.
     */
    public static DashboardCalendarFragment newInstance(Context context) {
        return new DashboardCalendarFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        calendar = Calendar.getInstance();
        fragmentActivity = getActivity();

        // read the hour the working day starts at
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // With the default "8:00", splitting on the colon gives "8" and "00", so startHour becomes
        // 8. A stored value with no colon leaves the whole string in index 0 for parseInt.
        String hourString = sharedPref.getString("notifications_start_working_day", "8:00");
        String splitHour[] = hourString.split(":");
        startHour = Integer.parseInt(splitHour[0]);
        mTypeView =Helper.getLastView(getActivity());

        LayoutInflater li = (LayoutInflater) fragmentActivity.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE);

        View view = li.inflate(R.layout.activity_dashboard_calendar, null);


        // insert the background calendar

        calendarView = (ScrollView) view.findViewById(R.id.calendarView);
        containerAlfa = (RelativeLayout) view.findViewById(R.id.containerAlfa);
        containerCalendar = (LinearLayout) view.findViewById(R.id.containerBackground);
        // Builds one tappable row per hour, from 0:00 to 23:00. Record blocks are later placed by
        // multiplying the hour by R.dimen.calendar_item_height, so these rows have to line up with
        // that dimension.
        for(int i = 0; i < 24; i++) {
            // Copied into a final local because the click listener captures it.
            final int hour = i;
            View item = li.inflate(R.layout.activity_dashboard_calendar_timerecord_item, null);
            TextView text = (TextView) item.findViewById(R.id.timeDescription);
            text.setText(i + ":00");
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Cloned so that setting the hour does not move the fragment's own calendar,
                    // which holds the shown day. Tapping row 14 sends the shown date at 14:00:00.
                    Calendar defaultCalendar = (Calendar) getDefaultCalendar().clone();
                    defaultCalendar.set(Calendar.HOUR_OF_DAY, hour);
                    defaultCalendar.set(Calendar.MINUTE, 0);
                    defaultCalendar.set(Calendar.SECOND, 0);
                    Intent intent = new Intent(fragmentActivity, RecordDialogActivity.class);
                    // A new record gets state 1 and the chosen start time. Tapping an existing
                    // block in onLoadFinished instead sends a TimeRecord extra.
                    intent.putExtra("state", 1);
                    intent.putExtra("DefaultCalendar", defaultCalendar);

                    startActivity(intent);
                }
            });
            containerCalendar.addView(item);
        }

        containerAlfa.invalidate();


        // The empty-state views are filled with the placeholder image and the no-records texts.
        final LinearLayout emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
        ImageView placeholderImage = (ImageView) view.findViewById(R.id.placeholder_image);
        placeholderImage.setImageResource(R.drawable.placeholder_dashboard);
        TextView placeholderText = (TextView) view.findViewById(R.id.placeholder_text);
        TextView placeholderTextHow = (TextView) view.findViewById(R.id.placeholder_text_how);
        placeholderText.setText(R.string.noTimeRecords);
        placeholderTextHow.setText(R.string.noTimeRecordsHow);
        dateDefinition = (TextView) view.findViewById(R.id.date_definition);
        picker = (LinearLayout) view.findViewById(R.id.picker);
        leftButton = (ImageView) view.findViewById(R.id.leftDay);
        rightButton = (ImageView) view.findViewById(R.id.rightDay);

        // Opens the picker with the current day. Request code 647 is what onActivityResult checks
        // for when the answer comes back.
        picker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PickerActivity.class);
                intent.putExtra("current_calendar", calendar);
                startActivityForResult(intent,647);
            }
        });


        // Steps one day back: the offset and the calendar move together, the label is redrawn, and
        // the URI is rebuilt before the loader runs, so onCreateLoader sees the new range.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDateCounter--;
                calendar.add(Calendar.DAY_OF_MONTH, -1);
                refreshDefinitions();
                mContentUriDashBoard = Uri.parse("content://eu.galrezo.primaerp.attendance.android/recordsbydaterange/"+getRange());
                Loader<Cursor> loader = fragmentActivity.getSupportLoaderManager().getLoader(LOADER_ID);
                // initLoader creates the loader through onCreateLoader when none exists. Once it
                // exists, restartLoader is needed, because initLoader would keep the old query.
                if(loader == null) {
                    fragmentActivity.getSupportLoaderManager().initLoader(LOADER_ID, null, DashboardCalendarFragment.this);
                } else {
                    fragmentActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, DashboardCalendarFragment.this);
                }
            }
        });

        // Same steps as the left button, one day forward.
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDateCounter++;
                calendar.add(Calendar.DAY_OF_MONTH, 1);
                refreshDefinitions();

                mContentUriDashBoard = Uri.parse("content://eu.galrezo.primaerp.attendance.android/recordsbydaterange/"+getRange());
                Loader<Cursor> loader = fragmentActivity.getSupportLoaderManager().getLoader(LOADER_ID);
                if(loader == null) {
                    fragmentActivity.getSupportLoaderManager().initLoader(LOADER_ID, null, DashboardCalendarFragment.this);
                } else {
                    fragmentActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, DashboardCalendarFragment.this);
                }
            }
        });
        // Initial label and query for the starting offset. It uses the same init-or-restart choice
        // as the buttons, since the activity's loader manager can still hold this loader from an
        // earlier view.
        refreshDefinitions();

        mContentUriDashBoard = Uri.parse("content://eu.galrezo.primaerp.attendance.android/recordsbydaterange/"+getRange());
        Loader<Cursor> loader = fragmentActivity.getSupportLoaderManager().getLoader(LOADER_ID);
        if(loader == null) {
            fragmentActivity.getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        } else {
            fragmentActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        }

        // Swaps a fresh stopwatch fragment into stopwatch_group each time the view is created.
        setStopWatch();

        return view;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The range string appended to the URI path. It depends only on mDateCounter, not on calendar.
     */
    private String getRange() {
        return Helper.getDayRange(mDateCounter);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the picker request that returns RESULT_FIRST_USER is handled; any other result
        // leaves the day unchanged.
        if(requestCode == 647 && resultCode == Activity.RESULT_FIRST_USER) {
            Calendar calendar = (Calendar)data.getSerializableExtra("new_date");
            Calendar today = Calendar.getInstance();
            this.calendar = calendar;
            // daysBetween is passed the earlier date first in both branches, and the sign is set
            // here. If it returns 3 for a date three days back, the offset becomes -3; three days
            // ahead it stays 3.
            if(calendar.getTime().getTime() < today.getTime().getTime()) {
                mDateCounter = Helper.daysBetween(calendar, today)*-1;
            } else {
                mDateCounter = Helper.daysBetween(today, calendar);
            }
            refreshDefinitions();

            mContentUriDashBoard = Uri.parse("content://eu.galrezo.primaerp.attendance.android/recordsbydaterange/"+getRange());

            Loader<Cursor> loader = fragmentActivity.getSupportLoaderManager().getLoader(LOADER_ID);
            if(loader == null) {
                fragmentActivity.getSupportLoaderManager().initLoader(LOADER_ID, null, DashboardCalendarFragment.this);
            } else {
                fragmentActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, DashboardCalendarFragment.this);
            }

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Stops the minute ticker so it no longer posts redraws for a view that is gone.
        if (timeLineThread != null) timeLineThread.interrupt();
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Column order matters, because onLoadFinished reads by index: 4 is the JSON object, 5 the
        // price, 9 to 11 the work type, task and project names, 12 the state and 13 the client
        // name. Inserting a column shifts all of these.
        String[] projection = {
                DatabaseHelper.TABLE_TIME_RECORDS + "." + BaseColumns._ID,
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
                DatabaseHelper.TABLE_TIME_CLIENTS + "." + DatabaseHelper.COLUMN_NAME
        };

        // Hides rows whose state is "todelete". The ordering by start time is what the overlap
        // pass in onLoadFinished relies on.
        String where = DatabaseHelper.TABLE_TIME_RECORDS + "." +  DatabaseHelper.COLUMN_STATE + " != ?";
        String[] selectionArguments = new String[] {"todelete"};
        String order = DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_START;

        // Takes mContentUriDashBoard as it is when the loader is created or restarted.
        return	new CursorLoader(fragmentActivity, mContentUriDashBoard, projection, where, selectionArguments, order);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

        // stop also if not attached to activity
        if (isAdded() == false) return;
        // Scrolls so the working-day start hour is at the top. The row height is cast to int
        // first, so with rows h pixels tall, startHour 8 scrolls to 8 times h.
        calendarView.scrollTo(0, startHour *(int)getResources().getDimension(R.dimen.calendar_item_height) );
        views = new ArrayList<CalendarItem>();

        // remove all views except the background on index 0.
        if(containerAlfa.getChildCount() > 1) {
            // This also removes the previous current-time line, since it is a child of the same
            // container.
            containerAlfa.removeViews(1, containerAlfa.getChildCount()-1);
        }
        // The time line thread of the previous load is stopped; insertTimeLine starts a new one.
        if (timeLineThread != null) timeLineThread.interrupt();

        // if cursor count is zero, then do nothing.
        if(cursor.getCount() == 0) {
            // Returning here means an empty day gets no current-time line, even when it is today.
            return;
        }

        // run the well known cursor loop
        if (cursor.moveToFirst()) {
            // Each row becomes one TimeRecord: the factory builds it from the stored JSON and the
            // joined names, then state and price are set from their own columns.
            do {

                // get the time record from sqlite
                final TimeRecord timeRecord = new TimeRecordsFactory(
                        cursor.getString(4),
                        cursor.getString(9),
                        cursor.getString(10),
                        cursor.getString(11),
                        cursor.getString(13)
                ).getTimeRecordFromJSON();


                timeRecord.setState(cursor.getString(12));
                timeRecord.setPrice(cursor.getFloat(5));

                int dpi = getResources().getDisplayMetrics().densityDpi;
                float height = getResources().getDimension(R.dimen.calendar_item_height);
                int padding = (int)getResources().getDimension(R.dimen.calendar_item_padding);
                int margin = (int)getResources().getDimension(R.dimen.calendar_item_margin);
                // A running record has no stop time, so stopDate keeps the current moment.
                Calendar startDate = Calendar.getInstance();
                startDate.setTimeInMillis(timeRecord.getStartInLong());

                Calendar stopDate = Calendar.getInstance();
                if (timeRecord.getStopInLong() != null) {
                    stopDate.setTimeInMillis(timeRecord.getStopInLong());
                }

                // Converts milliseconds to whole minutes with truncation: 5,430,000 ms gives 90.
                long duration = (timeRecord.getDuration() / 1000) / 60;

                // Shadows the field startHour used for scrolling; here it is the record's own
                // start hour.
                int startHour = startDate.get(Calendar.HOUR_OF_DAY);
                int endHour = stopDate.get(Calendar.HOUR_OF_DAY);

                int startMinutes = startDate.get(Calendar.MINUTE);
                int endMinutes = stopDate.get(Calendar.MINUTE);

                // The top is the hour rows plus one dp per minute. For 9:30 that is 9 row heights
                // plus 30dp, which lines up with the grid when a row is 60dp tall.
                float calculateTopPosition = getResources().getDimension(R.dimen.calendar_item_height) * startHour;
                calculateTopPosition = (int)(calculateTopPosition + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, startMinutes, getResources().getDisplayMetrics()));

                // The height is the duration in minutes as dp, so a 90 minute record is 90dp tall.
                // A record of 0 minutes gives zero height; the margin subtraction below stops at
                // zero, since a negative height would read as match or wrap.
                float calculatedHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, duration, getResources().getDisplayMetrics());

                LinearLayout subView = new LinearLayout(fragmentActivity);


                // Records over 55 minutes stack the time above the description; shorter ones place
                // them side by side to fit the lower height.
                if(duration > 55) {
                    subView.setOrientation(LinearLayout.VERTICAL);
                } else {
                    subView.setOrientation(LinearLayout.HORIZONTAL);
                }


                TextView textTime = new TextView(fragmentActivity);

                textTime.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView textDescription = new TextView(fragmentActivity);
                textDescription.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                String startDateText = Helper.getTime(timeRecord.getStartInLong(), fragmentActivity);
                // A running record shows "?" as its end, so its time reads as its start text
                // followed by " - ?".
                String endDateText =  timeRecord.getStopInLong() != null ? Helper.getTime(timeRecord.getStopInLong(), fragmentActivity) : "?";

                SpannableString dateText = new SpannableString(String.valueOf(startDateText + " - " + endDateText));
                // The whole time range is set in bold.
                dateText.setSpan(new StyleSpan(Typeface.BOLD), 0, dateText.length(), 0);

                textTime.setText(dateText);
                textTime.setPadding(padding, padding, padding, padding);
                textDescription.setPadding(padding, padding, padding, padding);

                subView.addView(textTime);
                subView.addView(textDescription);

                // add dynamic background
                StateListDrawable shape = (StateListDrawable) getResources().getDrawable(R.drawable.calendar_timerecord_selector).mutate();
                // The selector is mutated first so that recolouring its layer changes only this
                // block, not other users of the shared drawable. getCurrent returns the layer list
                // for the current state.
                GradientDrawable drawable = (GradientDrawable)((LayerDrawable)shape.getCurrent()).findDrawableByLayerId(R.id.backgroundCalendarColor);

                // The label joins project and task, or the client when there is no project, then
                // work type and description, using " - ". A record with project P, task T and
                // description D reads "P - T - D".
                List<String> texts = new ArrayList<String>();

                if(timeRecord.getProject() != null) {
                    texts.add(timeRecord.getProject().getName());
                    if (timeRecord.getTask() != null) {
                        texts.add(timeRecord.getTask().getName());
                    }
                } else if (timeRecord.getClient() != null) {
                    texts.add(timeRecord.getClient().getName());
                }

                if(timeRecord.getWorkType() != null) {
                    texts.add(timeRecord.getWorkType().getName());
                }

                if (!TextUtils.isEmpty(timeRecord.getDescription())) {
                    texts.add(timeRecord.getDescription());
                }

                String desc = TextUtils.join(" - ", texts);

                // Project records take their project's colour; all others take the default
                // calendar colour.
                if (timeRecord.getProject() != null) {
                    textDescription.setText(desc);
                    drawable.setColor(Helper.getColorByProject(fragmentActivity, timeRecord.getProject().getId()));
                } else {
                    textDescription.setText(desc);
                    drawable.setColor(getResources().getColor(R.color.calendar_default_item_color));
                }

                subView.setBackgroundDrawable(shape);

                // Blocks start at calendar_item_left plus twice the margin and stop twice the
                // margin from the right edge.
                int leftMargin = (int)getResources().getDimension(R.dimen.calendar_item_left);

                // The top moves down by one margin and the height shrinks by one margin. The block
                // therefore still ends where the record ends, with a margin-sized gap above it.
                RelativeLayout.LayoutParams dynamicParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, Math.max(0, (int)calculatedHeight-margin));

                dynamicParams.leftMargin = leftMargin+ (margin * 2);

                dynamicParams.topMargin = (int)calculateTopPosition + margin;
                dynamicParams.rightMargin = margin * 2;


                // The final timeRecord captured here gives each block its own record to open.
                subView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(fragmentActivity, RecordDialogActivity.class);
                        intent.putExtra("TimeRecord", timeRecord);
                        startActivity(intent);
                    }
                });

                // Blocks are only collected here; they are added after the loop so their positions
                // can be adjusted first.
                CalendarItem item = new CalendarItem();
                item.setParams(dynamicParams);
                item.setView(subView);
                views.add(item);

            } while (cursor.moveToNext());
        }

        // Overlap pass: a block that starts inside the block just before it moves right by one
        // more calendar_item_left than that block. Only the directly preceding block is compared,
        // so a run of nested records steps further right each time.
        CalendarItem previousView = null;

        // add all views to the containerAlfa
        for(CalendarItem item : views) {


            int topMarginBegin = item.getParams().topMargin;
            int topMarginEnd = item.getParams().topMargin;
            int itemHeight = item.getParams().height;

            if(previousView != null) {
                int previousTopMarginBegin = previousView.getParams().topMargin;
                int previousTopMarginEnd = previousView.getParams().topMargin + previousView.getParams().height;
                // The comparisons are strict, so a block starting at the same top as the previous
                // one, or exactly where it ends, is not shifted.
                if(previousTopMarginBegin < topMarginBegin && topMarginBegin < previousTopMarginEnd) {
                    item.getParams().leftMargin = previousView.getParams().leftMargin + (int)getResources().getDimension(R.dimen.calendar_item_left);
                }
            }

            containerAlfa.addView(item.getView(), item.getParams());

            // cache view
            previousView = item;
        }

        // add line that shows the current time
        currentTimeInLine = new LinearLayout(fragmentActivity);
        currentTimeInLine.setBackgroundColor(getResources().getColor(R.color.currentTimeInTimeLine));
        // Each load makes a new line view with a newly generated id, so the removal in
        // insertTimeLine finds only this line.
        currentTimeInLineId = generateId();
        currentTimeInLine.setId(currentTimeInLineId);

        // Starts the ticker, which does nothing unless the shown day is today.
        insertTimeLine();

    }

    /**
     * Draws the current-time line only when the shown day is today (mDateCounter 0). The loop
     * ends once the fragment is detached or the next load interrupts it.
     */
    private void insertTimeLine() {
        if (mDateCounter != 0) return;
        timeLineThread = new Thread() {
            @Override
            public void run() {
                try {
                    while (!isInterrupted()) {
                        // Checked on every pass, so the thread also ends when the fragment
                        // detaches without an interrupt.
                        if(fragmentActivity == null || isAdded() == false) break;
                        // Views may only be changed on the UI thread, so each tick posts the
                        // redraw there and the loop itself only sleeps.
                        fragmentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Checked again on the UI thread, because the fragment can detach
                                // between posting and running.
                                if (isAdded() == false) return;
                                // The same view object is removed and added back with new params,
                                // since a view can have only one parent.
                                View v = containerAlfa.findViewById(currentTimeInLineId);
                                if(v != null) {
                                    containerAlfa.removeView(v);
                                }

                                Calendar calendar = Calendar.getInstance();
                                int currentHour = calendar.get(Calendar.HOUR_OF_DAY);
                                int currentMinutes = calendar.get(Calendar.MINUTE);

                                float calculateTopPosition = getResources().getDimension(R.dimen.calendar_item_height) * currentHour;
                                // Uses the same formula as the record blocks, so at 14:20 the 2dp
                                // line sits 14 row heights plus 20dp down, in step with them.
                                calculateTopPosition = (int) (calculateTopPosition + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, currentMinutes, getResources().getDisplayMetrics()));

                                currentTimeInLineParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, getResources().getDisplayMetrics()));
                                currentTimeInLineParams.topMargin = (int)calculateTopPosition;
                                currentTimeInLineParams.leftMargin = (int)getResources().getDimension(R.dimen.calendar_item_left);

                                containerAlfa.addView(currentTimeInLine, currentTimeInLineParams);
                            }
                        });
                        // One minute between redraws. An interrupt during the sleep throws, and
                        // the empty catch then ends the thread.
                        Thread.sleep(60000);
                    }
                } catch (InterruptedException e) {
                }
            }
        };
        timeLineThread.start();
    }

    /**
     * Needs fragmentActivity to be set, as onCreateView does first. The cast throws
     * ClassCastException under any host other than MainActivity.
     */
    public void setStopWatch() {
        FragmentManager fm  = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        ft.replace(R.id.stopwatch_group, new DashboardStopWatchFragment()).commit();
        ((MainActivity)fragmentActivity).setRunningStopWatches(true);
    }

    private void refreshDefinitions() {
        // The label comes from the day offset, not from calendar.
        dateDefinition.setText(Helper.getDayReadable(mDateCounter));
    }

    /**
     * Returns the live field, not a copy; the hour-row click clones it before changing it.
     */
    public Calendar getDefaultCalendar() {
        return calendar;
    }

    /**
     * View.generateViewId exists from API 17 onward; older systems fall back to
     * Helper.generateViewId.
     */
    public int generateId() {
        int id;
        if (Build.VERSION.SDK_INT < 17) {
            id = Helper.generateViewId();
        } else {
            id = View.generateViewId();
        }
        return id;
    }

    /**
     * Nothing to release: the cursor is only read inside onLoadFinished and is not kept.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {

    }
}
