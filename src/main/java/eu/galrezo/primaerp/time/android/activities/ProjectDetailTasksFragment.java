/*
 * Lists the tasks of one project, optionally narrowed by a name query, and opens the add-task
 * screen for that project. The Project and an optional QUERY string come from the fragment
 * arguments. The project id forms the content URI that a CursorLoader queries, and the loader
 * callbacks hand the cursor to a TasksAdapter. An empty view with a task placeholder appears when
 * the cursor has no rows.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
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
import eu.galrezo.primaerp.time.android.adapters.TasksAdapter;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;

public class ProjectDetailTasksFragment extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    private TasksAdapter adapter;
    private FragmentActivity fa;
    private ListView listView;
    private Project mProject;
    private String mQuery = null;
    private static final int LOADER_ID = 17;
    private LinearLayout sticky;
    private Uri mContentUriTasksByProject;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // fa is assigned inside this expression, so the activity is cached before any listener or
        // loader uses it; onActivityCreated assigns it again.
        LayoutInflater vi = (LayoutInflater) (fa = getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.activity_project_tasks, null);

        listView = v.findViewById(R.id.listView);


        // mProject must be non-null, because its id builds the content URI below. QUERY may be
        // absent, which leaves the list unfiltered.
        mProject = (Project) getArguments().getSerializable("project");
        mQuery = (String) getArguments().getSerializable("QUERY");

        sticky = v.findViewById(R.id.sticky);

        LinearLayout empty = v.findViewById(R.id.empty_view);

        ImageView placeholder_image = v.findViewById(R.id.placeholder_image);
        placeholder_image.setImageResource(R.drawable.placeholder_task);
        TextView placeholder_text = v.findViewById(R.id.placeholder_text);
        placeholder_text.setText(R.string.noTasks);

        listView.setEmptyView(empty);

        // Rows are limited to one project through the URI path, not through a selection clause.
        mContentUriTasksByProject = Uri.parse("content://eu.galrezo.primaerp.attendance.android/tasksbyproject/"
                + mProject.getId());
        // The adapter starts without a cursor; onLoadFinished supplies one.
        adapter = new TasksAdapter(fa, null);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The check reads the static items list of the TasksAdapter class rather than this
                // adapter's own rows. It skips onScrolled while that list is empty.
                if (TasksAdapter.items.size() > 0) {
                    adapter.onScrolled();
                }
            }
        });
        // The loader lives in the activity's loader manager under id 17, so it can outlast this
        // fragment. An existing loader is restarted to query again with this fragment as
        // callbacks; otherwise a new one is created.
        Loader<Cursor> loader = fa.getSupportLoaderManager().getLoader(LOADER_ID);
        if (loader == null) {
            fa.getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        } else {
            fa.getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        }
        sticky.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(fa,
                        AddTaskActivity.class);
                intent.putExtra("project", mProject);
                startActivity(intent);
            }
        });
        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] columns = new String[]{"_id",
                DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_CREATEDAT,
                DatabaseHelper.COLUMN_UPDATEDAT,
                DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.COLUMN_DESC1};
        String selection = null;
        String[] selectionArgs = null;
        // With a query, names match as a substring: "fix" becomes the argument "%fix%". Without a
        // query, all tasks of the project are returned.
        if (mQuery != null) {
            selection = DatabaseHelper.COLUMN_NAME + " LIKE ?";
            selectionArgs = new String[]{"%" + this.mQuery + "%"};
        }
        // Results are sorted by name, with Helper.IGNORE_CASE appended to the ORDER BY clause.
        return new CursorLoader(fa, mContentUriTasksByProject,
                columns, selection, selectionArgs,
                DatabaseHelper.COLUMN_NAME
                        + Helper.IGNORE_CASE);
    }

    @Override
    public void onActivityCreated(Bundle savedinstancestate) {
        super.onActivityCreated(savedinstancestate);
        fa = getActivity();
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // swapCursor, unlike changeCursor, does not close the old cursor; the loader owns and
        // closes it.
        adapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the adapter's cursor when the loader resets, so it never reads a released cursor.
        adapter.swapCursor(null);
    }

}
