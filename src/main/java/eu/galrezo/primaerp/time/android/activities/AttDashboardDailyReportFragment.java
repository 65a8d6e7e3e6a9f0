/*
 * Shows today's time records for the attendance working project as a list, with a date header, a
 * placeholder for an empty list, and a footer button that opens the record-creation popup.
 * onCreateView builds the views, reads the working project id from the default shared preferences
 * and starts or restarts a loader held by the host activity's loader manager. onCreateLoader
 * queries today's records for that project, and onLoadFinished swaps the result into the adapter.
 * A content observer on the same base URI rereads the project id and restarts the loader whenever
 * the provider reports a change; it is registered in onCreateView and unregistered in
 * onDestroyView.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Context;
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
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.activities.popup.PopUpActivity;
import eu.galrezo.primaerp.time.android.adapters.AttTimeRecordAdapter;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;

import java.util.Date;

public class AttDashboardDailyReportFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    private View v;

    /**
     * The loader lives in the activity's loader manager, not the fragment's, so this id must
     * differ from every other loader id used by the same activity.
     */
    private static final int LOADER_ID = 132;

    /**
     * Read from preferences both at view creation and on each change notification. It becomes the
     * second selection argument, so only records whose project id equals it are listed.
     */
    private String workingProjectId;

    /**
     * The loader appends a day range to this URI. The observer is registered with descendants
     * included, so notifications on those longer query URIs also trigger a reload.
     */
    Uri timeRecordsURI = Uri.parse("content://eu.galrezo.primaerp.attendance.android/recordsbydaterange");
    private ListView listView;

    private FragmentActivity fa;

    private View footer;

    private LinearLayout footerButton;

    private AttTimeRecordAdapter adapter;

    private TimeRecordsObserver timeRecordsObserver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        /*
         *
         * Init all views
         *
         * */


        /*
         * ListView with list header and footer
         */
        v = inflater.inflate(R.layout.activity_dashboard_list_view, null);

        // The header and footer are attached before setAdapter is called, which older ListView
        // versions require.
        listView = (ListView) v.findViewById(R.id.listView);
        footer = inflater.inflate(R.layout.activity_dashboard_footer_btn, null);
        listView.addFooterView(footer);

        /*
         * Set placeholder text and hint (If list is empty)
         */
        LinearLayout emptyView = (LinearLayout) v.findViewById(R.id.empty_view);
        ImageView placeHolderImageView = (ImageView) v.findViewById(R.id.placeholder_image);
        placeHolderImageView.setImageResource(R.drawable.placeholder_dashboard);

        TextView placeHolderText = (TextView) v.findViewById(R.id.placeholder_text);
        TextView placeHolderTextHow = (TextView) v.findViewById(R.id.placeholder_text_how);

        placeHolderText.setText(R.string.att_placeholder_1);
        placeHolderTextHow.setText(R.string.att_placeholder_2);

        // ListView shows this view instead of the list whenever the adapter reports no items.
        listView.setEmptyView(emptyView);

        /*
         * List view header
         */
        View headerView = inflater.inflate(R.layout.activity_dashboard_list_view_header, null);
        listView.addHeaderView(headerView);
        //Init list view header
        TextView date = (TextView) headerView.findViewById(R.id.day);
        // The header date is computed once, from the current time, when the view is created.
        date.setText(Helper.getDayReadableTimeStamp(new Date().getTime()));

        /*
         * Init list view
         */
        fa = getActivity();
        // The adapter starts without a cursor; onLoadFinished supplies one.
        adapter = new AttTimeRecordAdapter(fa, null);
        listView.setAdapter(adapter);

        /*
         *
         * Add listeners
         *
         * */

        /*
         * Footer listener
         */
        footerButton = (LinearLayout) footer.findViewById(R.id.footer_button);
        footerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast requires the host to be an AttendanceActivity; any other host throws
                // here.
                AttendanceActivity activity = (AttendanceActivity) getActivity();
                Intent pop = new Intent(activity, PopUpActivity.class);
                // The request code is sent both as the "request" extra, which tells the popup
                // which form to open, and as the result code. Because the fragment starts the
                // activity, the result is routed back to this fragment.
                int cmd = PopUpActivity.CRAETE_TIMERECORD_REQUEST;
                pop.putExtra("request", cmd);

                startActivityForResult(pop, cmd);

            }
        });

        /*
         * Restart loader with new project id
         */
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(fa);
        // Without a stored value the default "" is returned, so a missing working project still
        // starts the loader and matches only records with an empty project id.
        workingProjectId = pref.getString("attendace_working_project_id", "");

        if (workingProjectId != null) {
            // initLoader alone would reuse an existing loader and its old data. restartLoader
            // discards that loader, so onCreateLoader runs again and picks up the current
            // workingProjectId.
            if (fa.getSupportLoaderManager().getLoader(LOADER_ID) == null) {
                fa.getSupportLoaderManager().initLoader(LOADER_ID, null, this);
            } else {
                fa.getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
            }
        }

        /*
         * Add listener to trigger on change of time_records table
         */
        timeRecordsObserver = new TimeRecordsObserver(new Handler());
        // Each onCreateView registers a new observer; onDestroyView removes it, keeping one
        // registration per view.
        getActivity().getContentResolver().registerContentObserver(timeRecordsURI, true, timeRecordsObserver);

        /*
         * Check permissions
         */
        loadPermissions();

        return v;

    }

    /**
     * Called only after footerButton is assigned, because it dereferences it. Without the
     * "attendance:record:update" permission the footer button is removed from the layout, so
     * records cannot be created from here.
     */
    protected void loadPermissions() {
        Context ctx = getActivity();

        if (Helper.isPermitted(ctx, "attendance:record:update")) {
            footerButton.setVisibility(View.VISIBLE);
        } else {
            footerButton.setVisibility(View.GONE);
        }
    }

    /**
     * Its Handler is created in onCreateView, so onChange is delivered on that thread's looper,
     * the main thread.
     */
    class TimeRecordsObserver extends ContentObserver {
        public TimeRecordsObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
            // The single-argument callback is forwarded so both callback variants run the same
            // reload.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(boolean selfChange, Uri uri) {
            // fa is the activity captured at view creation. Notifications can arrive while it is
            // finishing or after the fragment is detached, and then the preferences and loader
            // manager are not touched.
            if (fa != null && !fa.isFinishing()) {
                if (isAdded()) {
                    //Reload projectId
                    SharedPreferences pref = PreferenceManager
                            .getDefaultSharedPreferences(fa);
                    workingProjectId = pref.getString("attendace_working_project_id", "");

                    if (workingProjectId != null) {
                        //Restart timeRecord loader
                        if (fa.getSupportLoaderManager().getLoader(LOADER_ID) == null) {
                            fa.getSupportLoaderManager().initLoader(LOADER_ID, null, AttDashboardDailyReportFragment.this);
                        } else {
                            fa.getSupportLoaderManager().restartLoader(LOADER_ID, null, AttDashboardDailyReportFragment.this);
                        }
                    }
                }
            }

        }
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Without this the observer would outlive the view and keep restarting loaders for a list
        // that no longer exists.
        getActivity().getContentResolver().unregisterContentObserver(timeRecordsObserver);
        super.onDestroyView();
    }

    /*
     * Create a loader for today's time records
     */

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        //Find all time records of today

        String[] projection = {DatabaseHelper.TABLE_TIME_RECORDS + "._id",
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
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_WORKTYPE_ID};

        // The query URI is the base URI with Helper.getDayRange(0L) appended as a path segment,
        // which selects today's range.
        Uri query = Uri.parse(timeRecordsURI + "/" + Helper.getDayRange(0L));

        // A null selection argument cannot be bound by SQLite, so null is replaced with "".
        if (workingProjectId == null) {
            workingProjectId = "";
        }

        // The selection hides rows whose state is "todelete" and keeps only the working project's
        // rows. Rows are sorted by start time, with Helper.IGNORE_CASE appended to the order
        // clause.
        return new CursorLoader(
                fa,
                query,
                projection,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_STATE + " != ? AND " + DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_PROJECT_ID + " == ?",
                new String[]{"todelete", workingProjectId},
                DatabaseHelper.COLUMN_TIME_RECORDS_START + Helper.IGNORE_CASE);
    }

    /**
     * swapCursor returns the previous cursor without closing it; the loader owns and closes its
     * cursors.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Swap the new cursor in. (The framework will take care of closing the
        // old cursor once we return.)
        adapter.swapCursor(cursor);

        //Notify change by swap new cursor
        adapter.notifyDataSetChanged();

    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Dropping the cursor here stops the adapter from reading one that the loader is about to
        // close.
        adapter.swapCursor(null);
    }
}
