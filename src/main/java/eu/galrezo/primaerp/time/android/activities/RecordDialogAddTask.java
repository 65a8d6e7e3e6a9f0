/*
 * Lists the open tasks of the time record's project so that one can be chosen for the record
 * dialog hosted by RecordDialogActivity. A CursorLoader on the activity's LoaderManager queries a
 * content URI for that project, and the search box re-runs it with a name filter kept in mQuery. A
 * tap on a task or on the no-task row hands the choice to the activity and returns home. A long
 * press instead hands it over and moves on to the work-type step. The add button starts
 * AddTaskActivity, and a task sent back from it is applied in the same way as a tap.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.adapters.TasksAdapterWithoutSwipe;
import eu.galrezo.primaerp.time.android.beans.Impulse;
import eu.galrezo.primaerp.time.android.beans.Task;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.widgets.SearchViewDialog;

public class RecordDialogAddTask extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * The loader is registered on the activity's LoaderManager rather than the fragment's, so this
     * id must not clash with other loaders of that activity.
     */
    private static final int LOADER_ID = 33;
    private static final int NEW_TASK_REQUEST = 300;
    private RecordDialogActivity activity;
    private SearchViewDialog searchView;
    private TasksAdapterWithoutSwipe mAdapter;
    /**
     * The impulse passed in the arguments; its project id selects which tasks are queried.
     */
    private Impulse mTimeRecord;
    /**
     * The name filter read by onCreateLoader; null means no filter.
     */
    private String mQuery = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.fragment_record_dialog_add_task, null);
        activity = (RecordDialogActivity) getActivity();
        mTimeRecord = (Impulse) getArguments().get("TimeRecord");
        final String taskId = getArguments().getString("TaskId");

        ImageView back = (ImageView) view.findViewById(R.id.btnBack);
        ImageView add = (ImageView) view.findViewById(R.id.btnAdd);
        searchView = (SearchViewDialog) view.findViewById(R.id.searchView);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // An empty search clears the filter, so submitting a blank box shows every
                    // open task again.
                    if (searchView.getText().toString().equalsIgnoreCase(""))
                        mQuery = null;
                    else
                        mQuery = searchView.getText().toString();
                    // Restarting throws away the current loader and calls onCreateLoader again, so
                    // the new mQuery takes effect.
                    activity.getSupportLoaderManager().restartLoader(LOADER_ID, null, RecordDialogAddTask.this);
                    return true;
                }
                return false;
            }
        });
        searchView.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // This clears the filter only when the box becomes empty. Any other edit keeps the
                // last submitted query and reloads with it, until the next search action replaces
                // it.
                if (searchView.getText().toString().equalsIgnoreCase(""))
                    mQuery = null;

                activity.getSupportLoaderManager().restartLoader(LOADER_ID, null, RecordDialogAddTask.this);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back arrow returns to the project step only when the dialog came from there,
                // and the flag is reset so the next back goes elsewhere. Otherwise the activity
                // refreshes its main view.
                if (activity.isBackToProject()) {
                    activity.showGuideForProject();
                    activity.setBackToProject(false);
                } else {
                    activity.refresh();
                }
            }
        });

        add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, AddTaskActivity.class);
                // The new task is created for the project of the impulse currently held by the
                // activity.
                intent.putExtra("project", activity.getImpulse().getProject());
                startActivityForResult(intent, NEW_TASK_REQUEST);
            }
        });
        final View without = view.findViewById(R.id.without);
        View withoutNext = view.findViewById(R.id.withoutNext);

        without.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setTask(null);
                activity.home(true);
            }
        });
        // Haptic feedback is turned off, so neither a real long press nor the one triggered from
        // withoutNext vibrates.
        without.setHapticFeedbackEnabled(false);

        without.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // This has the same effect as a long press on a task row, but with no task. The
                // back flag lets the work-type step return here.
                activity.setTask(null);
                activity.setBackToTask(true);
                activity.showGuideForWorkType();
                return true;
            }
        });

        withoutNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The no-task row is tinted before its long-click runs, so the arrow acts as a
                // visible shortcut to the no-task-then-work-type path.
                without.setBackgroundColor(getResources().getColor(R.color.selector_stop));
                without.performLongClick();
            }
        });

        // A loader left from an earlier visit is restarted rather than reused. That way
        // onCreateLoader runs again with this fragment's project and query, instead of showing the
        // old cursor.
        if(activity.getSupportLoaderManager().getLoader(LOADER_ID)==null)
            activity.getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        else
            activity.getSupportLoaderManager().restartLoader(LOADER_ID, null, this);

        // The adapter starts without a cursor; rows arrive through onLoadFinished.
        mAdapter = new TasksAdapterWithoutSwipe(activity, null, taskId);

        LinearLayout emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
        ImageView noDataImage = (ImageView) view.findViewById(R.id.placeholder_image);
        noDataImage.setImageResource(R.drawable.placeholder_task);
        TextView noData = (TextView) view.findViewById(R.id.placeholder_text);
        noData.setText(R.string.noTasks);

        final ListView listView = (ListView) view.findViewById(R.id.listViewTasks);
        listView.setEmptyView(emptyView);
        listView.setAdapter(mAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
                // Each row view must carry its Task as its tag, because the click handlers read
                // the Task from the tag rather than from the cursor position.
                Task task = (Task) view.getTag();
                activity.setTask(task);
                activity.home(true);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Task task = (Task) view.getTag();
                activity.setTask(task);
                activity.setBackToTask(true);
                activity.showGuideForWorkType();
                return true;
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case NEW_TASK_REQUEST: {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    // Only a RESULT_OK with a non-null Task extra under this key selects the task;
                    // a cancelled or empty result leaves the dialog unchanged.
                    Task task = (Task) data.getSerializableExtra("eu.galrezo.primaerp.attendance.android.TASK");
                    if(task != null) {
                        this.activity.setTask(task);
                        this.activity.home(true);
                    }
                }
                break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        String[] projection = {BaseColumns._ID, DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.COLUMN_UPDATEDAT, DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.COLUMN_STATE };

        // Only tasks whose done column equals 0 are listed.
        String selection = DatabaseHelper.COLUMN_DONE + " = ?";
        String[] selectionArgs = new String[] {"0"};

        if (mQuery != null) {
            // The query is wrapped in % signs, so "rev" matches "Review" or "Prerevision". Any %
            // or _ typed by the user also acts as a LIKE wildcard.
            selection = DatabaseHelper.COLUMN_DONE + " = ? and " + DatabaseHelper.COLUMN_NAME + " LIKE ? ";
            selectionArgs = new String[] { "0", "%" + mQuery + "%" };
        }

        // The project id is appended to the path, so the time record must have a project with an
        // id, or this line fails.
        Uri uri = Uri.parse("content://eu.galrezo.primaerp.attendance.android/tasksbyproject/" + mTimeRecord.getProject().getId());
        // Rows are ordered by name, with Helper.IGNORE_CASE appended to the sort clause.
        return new CursorLoader(activity.getApplicationContext(), uri, projection, selection, selectionArgs, DatabaseHelper.COLUMN_NAME + Helper.IGNORE_CASE);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader owns the cursor, so the old one is only swapped out here, not closed.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its reference before the loader closes the cursor, so it never reads a
        // closed cursor.
        mAdapter.swapCursor(null);
    }
}
