/*
 * Lists the active work types, with a name search, so that one can be chosen for the record dialog
 * hosted by RecordDialogActivity. A CursorLoader on the activity's LoaderManager reads the
 * work-type content URI and is restarted whenever the filter in mQuery changes. Tapping a row
 * stores the work type and refreshes the activity, while the no-work-type button clears it and
 * goes home. The back arrow reads the activity's backToProject and backToTask flags, which earlier
 * steps set, to decide which step to show again.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.adapters.WorkTypeAdapter;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;
import eu.galrezo.primaerp.time.android.widgets.SearchViewDialog;

public class RecordDialogAddWorkType extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * This id lives in the activity's LoaderManager, beside the task list's id 33.
     */
    private static final int LOADER_ID = 25;
    private static final int NEW_WORK_TYPE = 400;
    private CursorAdapter mAdapter;
    private RecordDialogActivity mActivity;
    /**
     * The name filter read by onCreateLoader; null means no filter.
     */
    private String mQuery;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_record_dialog_add_worktype, null);
        mActivity = (RecordDialogActivity) getActivity();
        final String activityId = getArguments().getString("ActivityId");

        ImageView back = (ImageView) view.findViewById(R.id.btnBack);
        ImageView add = (ImageView) view.findViewById(R.id.btnAdd);
        // The add button stays visible if either permission is granted, and is hidden only when
        // both are missing.
        if(!Helper.isPermitted(mActivity, "time:worktype:create") && !Helper.isPermitted(mActivity, "time:project:create:personal"))
            add.setVisibility(View.GONE);
        Button btnWithoutWorkType = (Button) view.findViewById(R.id.btnWithoutWorkType);
        final ListView listView = (ListView) view.findViewById(R.id.listView);
        final SearchViewDialog searchView = (SearchViewDialog) view.findViewById(R.id.searchView);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // An empty search clears the filter; otherwise the submitted text becomes the
                    // filter.
                    if (searchView.getText().toString().equalsIgnoreCase(""))
                        mQuery = null;
                    else
                        mQuery = searchView.getText().toString();
                    mActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, RecordDialogAddWorkType.this);
                    return true;
                }
                return false;
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, AddWorkTypeActivity.class);
                startActivityForResult(intent, NEW_WORK_TYPE);
            }
        });

        searchView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Only an emptied box clears the filter here. Other edits reload with the last
                // submitted query.
                if (searchView.getText().toString().equalsIgnoreCase(""))
                    mQuery = null;
                mActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, RecordDialogAddWorkType.this);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back goes to the project step only if the dialog came from there and neither a
                // task nor a project is chosen yet. Otherwise it goes to the task step if a long
                // press brought the user here, and failing both it refreshes the main view. Each
                // branch resets the flag it used.
                if (mActivity.isBackToProject() && (mActivity.getTask() == null) && (mActivity.getProject() == null)) {
                    mActivity.showGuideForProject();
                    mActivity.setBackToProject(false);
                } else {
                    if (mActivity.isBackToTask()) {
                        mActivity.showGuideForTask();
                        mActivity.setBackToTask(false);
                    } else {
                        mActivity.refresh();
                    }
                }
            }
        });
        btnWithoutWorkType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clears any chosen work type and returns to the main view.
                mActivity.setWorkType(null);
                mActivity.home(true);
            }
        });

        // An existing loader is restarted so that it re-queries with the current filter instead of
        // showing its old cursor.
        if(mActivity.getSupportLoaderManager().getLoader(LOADER_ID)==null)
            mActivity.getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        else
            mActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null, this);

        // The adapter starts without a cursor; rows are delivered by onLoadFinished.
        mAdapter = new WorkTypeAdapter(mActivity, null, activityId);

        LinearLayout emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
        ImageView noDataImage = (ImageView) view.findViewById(R.id.placeholder_image);
        noDataImage.setImageResource(R.drawable.placeholder_project);
        TextView noData = (TextView) view.findViewById(R.id.placeholder_text);
        noData.setText(R.string.noWorkTypes);

        listView.setEmptyView(emptyView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Each row view must carry its WorkType as its tag.
                WorkType workType = (WorkType) view.getTag();
                // Both back flags are cleared, so a later back press does not jump to the project
                // or task step.
                mActivity.setBackToProject(false);
                mActivity.setBackToTask(false);
                mActivity.setWorkType(workType);

                // A tap refreshes the activity, while a newly created work type goes through
                // home(true) instead.
                mActivity.refresh();
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case NEW_WORK_TYPE: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // The work type is applied only when the result is RESULT_OK and carries a
                    // non-null WorkType under this key.
                    WorkType workType = (WorkType) data.getSerializableExtra("eu.galrezo.primaerp.attendance.android.WORK_TYPE");
                    if(workType != null) {
                        mActivity.setWorkType(workType);
                        mActivity.home(true);
                    }
                }
                break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] projection = {BaseColumns._ID, DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.COLUMN_UPDATEDAT, DatabaseHelper.COLUMN_OBJECT };
        // Only rows whose active column equals 1 are listed.
        String selection = DatabaseHelper.COLUMN_ACTIVE + " = ?";
        String[] selectionArgs = new String[] {"1"};

        if (mQuery != null) {
            // Appends a name filter, so "dev" matches any active name containing "dev". The args
            // array is rebuilt to supply both placeholders.
            selection += " and " + DatabaseHelper.COLUMN_NAME + " LIKE ? ";
            selectionArgs = new String[] { "1", "%" + mQuery + "%" };
        }

        // Rows come from the provider's work-type URI, sorted by name with Helper.IGNORE_CASE
        // appended to the order clause.
        return new CursorLoader(mActivity.getApplicationContext(), MegaProvider.CONTENT_URI_WORK_TYPES, projection, selection, selectionArgs, DatabaseHelper.COLUMN_NAME + Helper.IGNORE_CASE);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursor, so the replaced one is not closed here.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter lets go of the cursor when the loader resets, so no closed cursor stays
        // bound to the list.
        mAdapter.swapCursor(null);
    }
}
