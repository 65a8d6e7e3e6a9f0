/*
 * Shows today's attendance time summed per work type. onCreateView inflates the layout with the
 * placeholder visible and keeps the activity and inflater that every later step uses, so it must
 * run first. onActivityCreated reads the configured working work type id from preferences, then
 * calc queries today's non-deleted time records sorted by work type id and sums the durations of
 * each run of equal ids, and setupContent renders one row per group plus a bold total. A content
 * observer reruns calc and setupContent whenever time records change.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.TimeRecordsFactory;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;

public class AttDashboardSummaryFragment extends Fragment {

    private View v;
    private FragmentActivity activity;
    private LinearLayout emptyView;
    private LinearLayout contentView;
    private ScrollView scrollView;
    private LayoutInflater inflater;

    private Cursor cursor;
    private String workingWorkTypeId;

    private ArrayList<RowData> data;
    private TimeRecordsObserver timeRecordsObserver;
    /**
     * Observed URI; registration in onActivityCreated also covers every URI below this path.
     */
    Uri timeRecordsURI = Uri.parse("content://eu.galrezo.primaerp.attendance.android/timerecords");

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container,
                              Bundle savedInstanceState) {
        activity = getActivity();
        v = inflater.inflate(R.layout.activity_dashboard_summary, null);
        contentView = v.findViewById(R.id.summary_content);
        // Kept because setupContent is later called from onActivityCreated and from the observer,
        // neither of which receives an inflater.
        this.inflater = inflater;

        emptyView = v.findViewById(R.id.empty_view);
        // Starts in the empty state; setupContent switches to the scroll view only once calc has
        // produced at least one row.
        emptyView.setVisibility(View.VISIBLE);

        ImageView placeholderImage = v.findViewById(R.id.placeholder_image);
        placeholderImage.setImageResource(R.drawable.placeholder_dashboard);
        TextView placeholderText = v.findViewById(R.id.placeholder_text);
        TextView placeholderTextHow = v.findViewById(R.id.placeholder_text_how);
        placeholderText.setText(R.string.att_placeholder_1);
        placeholderTextHow.setText(R.string.att_placeholder_2);

        scrollView = v.findViewById(R.id.scroll_view);
        scrollView.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onDestroyView() {
        // The observer is missing when onActivityCreated skipped the registration.
        if (timeRecordsObserver != null) {
            activity.getContentResolver().unregisterContentObserver(timeRecordsObserver);
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // calc already closes each cursor it opens, so this check avoids closing it a second time.
        if(this.cursor!=null && !cursor.isClosed()){
            cursor.close();
        }
        super.onDestroy();
    }

    private void setupContent(LayoutInflater inflater) {
        // The observer can fire after the fragment is detached, when getString and getResources in
        // the row code would fail.
        if(!isAdded()){
            return;
        }
        // Cleared first so that a recalculation replaces the rows instead of appending a second
        // copy.
        contentView.removeAllViews();

        if(data.size() == 0) {
            emptyView.setVisibility(View.VISIBLE);
            scrollView.setVisibility(View.GONE);
            return;
        }

        emptyView.setVisibility(View.GONE);
        scrollView.setVisibility(View.VISIBLE);

        LinearLayout header = (LinearLayout) inflater.inflate(R.layout.activity_dashboard_header, null);
        TextView headerTitle = header.findViewById(R.id.day);
        headerTitle.setText(Helper.getDayReadableTimeStamp(new Date().getTime()));
        contentView.addView(header);

        // Summed in milliseconds, the same unit as RowData.duration; the total row gets a null id
        // and isWorking false, so it is bold but never highlighted.
        long totalDuration = 0;
        for (RowData d : data) {
            rowWithData(d, inflater, false);
            totalDuration += d.duration;
        }

        rowWithData(new RowData(null, getString(R.string.attendance_dashboard_summary_total), totalDuration), inflater, true);
    }

    private void rowWithData(RowData d, LayoutInflater inflater, boolean total) {
        View rowItem = inflater.inflate(R.layout.activity_dashboard_summary_item, null);
        contentView.addView(rowItem);

        TextView name = rowItem.findViewById(R.id.summary_name);
        name.setText(d.name);

        // Seconds are truncated and hours are not wrapped at 24; for example 5,430,000 ms gives
        // 5430 s, h = 1 and min = 1830 / 60 = 30, shown as "1 h 30 min".
        long durationInSeconds = d.duration / 1000;
        long h = durationInSeconds / 3600;
        long min = (durationInSeconds % 3600) / 60;

        TextView duration = rowItem.findViewById(R.id.summary_duration);
        // The "00" pattern pads minutes to two digits, so 5 minutes becomes "05".
        String durationString = String.valueOf(h) + " h " + new DecimalFormat("00").format(min)+ " min";
        duration.setText(durationString);
        // Only the row calc marked as the configured working work type gets the highlight colour.
        if(d.isWorking) {
            duration.setTextColor(getResources().getColor(R.color.dashboard_headline_hours));
        }

        if(total) {
            name.setTypeface(null, Typeface.BOLD);
            duration.setTypeface(null, Typeface.BOLD);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // activity is null if onCreateView has not run, and every step below needs it.
        if (activity != null && !activity.isFinishing()) {
            if (!isAdded()) {
                return;
            }
            workingWorkTypeId = PreferenceManager.getDefaultSharedPreferences(activity).getString("attendace_working_worktype_id", "");
            calc();
            setupContent(inflater);
            // A new observer is registered on each activity creation with descendant notifications
            // enabled, and unregistered in onDestroyView. A change to any time-record URI then
            // triggers a full recalculation on the handler's thread.
            timeRecordsObserver = new TimeRecordsObserver(new Handler());
            activity.getContentResolver().registerContentObserver(timeRecordsURI, true, timeRecordsObserver);
        }
    }

    private void calc() {
        this.data = new ArrayList<>();

        this.cursor = loadCursor();
        // With no rows the loop is skipped and data stays empty, which makes setupContent show the
        // placeholder.
        if (cursor.moveToFirst()) {
            long duration = 0;
            // The empty string means no group is open yet, so the first record starts a group
            // without emitting a row.
            String currentId = "";
            String currentName = "";
            do {
                // Indexes 4, 9, 10 and 11 are the object JSON and the work type, task and project
                // names in the order of the projection in loadCursor; reordering that array
                // changes what is read here.
                TimeRecordsFactory timeRecordsFactory = new TimeRecordsFactory(cursor.getString(4), cursor.getString(9), cursor.getString(10), cursor.getString(11));
                TimeRecord timeRecord = timeRecordsFactory.getTimeRecordFromJSON();
                // Records without a work type are pooled under the id "withoutWorkType" with the
                // name "–".
                if(timeRecord.getWorkType() == null) {
                    if(currentId.equalsIgnoreCase("withoutWorkType") || currentId.equalsIgnoreCase("")) {
                        duration += timeRecord.getDuration();
                    } else {
                        // A change of id closes the previous group: its sum is emitted and the new
                        // group starts from this record's duration.
                        RowData r = new RowData(currentId, currentName, duration);
                        this.data.add(r);
                        duration = timeRecord.getDuration();
                    }
                    currentId = "withoutWorkType";
                    currentName = "–";
                } else {
                    // Grouping depends on the ASC sort by work type id in loadCursor, so equal ids
                    // arrive together; ids A, A, B yield a row for A holding both durations and a
                    // row for B. Ids are compared case-insensitively.
                    if(currentId.equalsIgnoreCase(timeRecord.getWorkType().getId()) || currentId.equalsIgnoreCase("")) {
                        duration += timeRecord.getDuration();
                    } else {
                        RowData r = new RowData(currentId, currentName, duration);
                        this.data.add(r);
                        duration = timeRecord.getDuration();
                    }
                    currentId = timeRecord.getWorkType().getId();
                    currentName = timeRecord.getWorkType().getName();
                }
            } while (cursor.moveToNext());

            // Rows are emitted only at a change of id, so the group still open when the loop ends
            // is added here.
            RowData r = new RowData(currentId, currentName, duration);
            this.data.add(r);
        }
        // Closed at once; each recalculation opens a new cursor and stores it in the field.
        cursor.close();

        // indexOf matches through RowData.equals, which compares ids only, so the probe needs no
        // name or duration; the match is marked and moved to the top of the list.
        int indexOfCurrentWorkType = this.data.indexOf(new RowData(workingWorkTypeId));
        if(indexOfCurrentWorkType != -1) {
            RowData r = this.data.get(indexOfCurrentWorkType);
            r.isWorking = true;
            this.data.remove(indexOfCurrentWorkType);
            this.data.add(0, r);
        }
    }

    private Cursor loadCursor() {
        String[] projection = {
                DatabaseHelper.TABLE_TIME_RECORDS + "._id",
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_ID,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_CREATEDAT,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_UPDATEDAT,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_OBJECT,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_PRICE,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_DURATION,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_START,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_PROJECT_ID,
                // Join-Columns
                DatabaseHelper.TABLE_TIME_WORKTYPES + "." + DatabaseHelper.COLUMN_NAME,
                DatabaseHelper.TABLE_TIME_TASKS + "." + DatabaseHelper.COLUMN_NAME,
                DatabaseHelper.TABLE_TIME_PROJECTS + "." + DatabaseHelper.COLUMN_NAME,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_STATE,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_WORKTYPE_ID

        };

        // The records come from the provider path built from Helper.getDayRange(0).
        Uri uri = Uri.parse("content://eu.galrezo.primaerp.attendance.android/recordsbydaterange/"+Helper.getDayRange(0));
        return this.activity.getContentResolver().query(
                uri,
                projection,                 // Projection
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_STATE +" != ?",     // Selection
                new String[]{"todelete"},
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_WORKTYPE_ID + " ASC"// Sort order
        );
    }

    /**
     * One summary line: an id (null for the total row), a display name, a duration in milliseconds
     * and whether it is the working work type.
     */
    private class RowData {

        public String id;
        public String name;
        public long duration;
        public boolean isWorking;

        public RowData(String id) {
            this.id = id;
        }

        public RowData(String id, String name, long duration) {
            this.id = id;
            this.name = name;
            this.duration = duration;
        }

        @Override
        public boolean equals(Object obj) {
            // ArrayList.indexOf calls this on the probe with each list element as argument, so the
            // argument's id is the element's id; case is ignored.
            RowData r = (RowData) obj;
            return r.id.equalsIgnoreCase(this.id);
        }
    }



    class TimeRecordsObserver extends ContentObserver {

        public TimeRecordsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // Both callback forms lead to the same full recalculation.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // Changes arriving while the activity is finishing or the fragment is detached are
            // ignored; the view stays as last drawn.
            if (activity != null && !activity.isFinishing() && isAdded()) {
                calc();
                setupContent(inflater);
            }
        }

    }

}
