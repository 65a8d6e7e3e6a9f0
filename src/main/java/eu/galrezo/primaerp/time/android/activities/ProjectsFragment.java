/*
 * Shows the project list with an all/active/inactive filter and a name search, and opens either a
 * project's detail or the add-project form. The filter starts from default shared preferences and
 * changes through setFilter; the query changes through newQuery. Each change restarts the same
 * CursorLoader, whose selection is built from both values. On two-pane layouts, detail and add
 * forms replace the detailView container, and the first project is clicked automatically on the
 * first load or when the row count changes. On single-pane layouts, activities are started
 * instead.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.adapters.ProjectAdapter;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.ProjectFactory;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

public class ProjectsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, ISearch {
    public static final String RESULT = "RESULT";
    public static final int REQUEST_CODE = 21;
    /**
     * These filter codes are stored in preferences under RESULT and read by onCreateLoader: 0
     * shows all projects, 1 active only, 2 inactive only.
     */
    public static final int ALL_PROJECTS = 0;
    public static final int ACTIVE_PROJECTS = 1;
    public static final int INACTIVE_PROJECTS = 2;
    protected static final String PROJECT = "project";
    private ProjectAdapter adapter;
    FragmentActivity fa;
    private ListView listProjects;
    private LinearLayout mAddButton;
    private Project mProject;
    private String mQuery = null;
    private int mFilter = ALL_PROJECTS;
    private static final int LOADER_ID = 4;
    /**
     * isNew stays true until the first automatic selection has run, and lastCount holds the row
     * count of the previous load. onLoadFinished uses both to decide when to select a row
     * automatically.
     */
    private boolean isNew = true;
    private boolean isTablet;
    private long lastCount = 0;

    /**
     * Clicks the first row on the main thread once the message posted by onLoadFinished is
     * handled, so the click runs after that callback returns. getView builds a fresh view for
     * position 0, and the item click listener reads the Project from that view's tag. The message
     * code is not read, and isNew is cleared even when the fragment is detached.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (isAdded()) { //only if still attached

                View vi = adapter.getView(0, null, null);
                listProjects.performItemClick(vi, 0, 0);
            }
            isNew = false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("CURSOR LOADER", "INIT");
        LayoutInflater vi = (LayoutInflater) (fa = getActivity()).getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = vi.inflate(R.layout.activity_projects, null);

        // The detail container view is present only in two-pane layouts.
        isTablet = v.findViewById(R.id.detailView) != null;
        listProjects = (ListView) v.findViewById((R.id.listView));

        LinearLayout empty = (LinearLayout) v.findViewById(R.id.empty_view);

        ImageView placeholder_image = (ImageView) v.findViewById(R.id.placeholder_image);
        placeholder_image.setImageResource(R.drawable.placeholder_project);
        TextView placeholder_text = (TextView) v.findViewById(R.id.placeholder_text);
        placeholder_text.setText(R.string.noProjects);

        listProjects.setEmptyView(empty);


        // The filter defaults to active projects when nothing is stored.
        mFilter = PreferenceManager.getDefaultSharedPreferences(fa).getInt(RESULT, ACTIVE_PROJECTS);
        // Für Kleinere Bildschirme darf fragment nicht verwendet werden..
        mAddButton = (LinearLayout) v.findViewById(R.id.sticky);
        // The add control is hidden only when neither the general nor the personal project-create
        // permission is granted.
        if (!Helper.isPermitted(fa, "time:project:create")) {
            if (!Helper.isPermitted(fa, "time:project:create:personal")) {
                View add = v.findViewById(R.id.add_project);
                add.setVisibility(View.GONE);
            }
        }
        // On two-pane layouts the add form replaces the detail pane; otherwise AddProjectActivity
        // is started.
        mAddButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isTablet) {
                    FragmentManager fm = getFragmentManager();
                    AddProjectFragment fragment = new AddProjectFragment();
                    fm.beginTransaction()
                            .replace(R.id.detailView, fragment)
                            .commit();

                } else {
                    Intent intent = new Intent(fa, AddProjectActivity.class);
                    startActivity(intent);
                }
            }
        });

        // The loader is kept by the activity's loader manager under id 4. An existing loader is
        // restarted so it queries again with this fragment as callbacks.
        Loader<Cursor> loader = fa.getSupportLoaderManager().getLoader(LOADER_ID);
        if (loader == null) {
            fa.getSupportLoaderManager().initLoader(LOADER_ID, null, this);
        } else {
            fa.getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
        }
        adapter = new ProjectAdapter(fa, null, "");
        listProjects.setAdapter(adapter);
        if (isTablet) {
            // Keeps the selected row highlighted beside the detail pane.
            listProjects.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        listProjects.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The row view's tag holds the Project, which is passed on as a serializable
                // argument or intent extra.
                mProject = (Project) view.getTag();
                Bundle args = new Bundle();
                args.putSerializable(PROJECT, mProject);


                // Only an attached fragment on a two-pane layout swaps the detail pane, and
                // setSelectedId tells the adapter which project is shown. A detached two-pane
                // fragment falls through to starting the wrapper activity.
                if (isTablet && isAdded()) {
                    FragmentManager fm = getFragmentManager();
                    ProjectDetailActivity detailFragment = new ProjectDetailActivity();
                    detailFragment.setArguments(args);
                    fm.beginTransaction()
                            .replace(R.id.detailView, detailFragment)
                            .commit();
                    adapter.setSelectedId(mProject.getId());
                } else {
                    Intent intent = new Intent(fa, ProjectDetailActivityWrapper.class);
                    intent.putExtra(PROJECT, mProject);
                    startActivity(intent);
                }
            }
        });

        return v;
    }

    /**
     * Changing the filter reruns the query at once; the new value is not written back to
     * preferences here.
     */
    public void setFilter(int filter) {
        mFilter = filter;
        fa.getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
    }


    @Override
    public void onActivityCreated(Bundle savedinstancestate) {
        super.onActivityCreated(savedinstancestate);
    }


    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] columns = new String[]{"_id",
                DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_CREATEDAT,
                DatabaseHelper.COLUMN_UPDATEDAT,
                DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.COLUMN_EDITABLE};
        String selection = null;
        String[] selectionArgs = null;
        // Argument arrays are sized to the placeholders that follow: one for the LIKE term and one
        // for the active flag. For example, query "ab" with filter 1 gives COLUMN_NAME LIKE ? and
        // COLUMN_ACTIVE = ? with {"%ab%", "1"}. With no query and a nonzero filter, the one-slot
        // array here is replaced in the switch.
        if (mQuery != null && mFilter > 0) {
            selectionArgs = new String[]{"", ""};
        } else if (mQuery != null && mFilter == 0) {
            selectionArgs = new String[]{""};
        } else if (mQuery == null && mFilter > 0) {
            selectionArgs = new String[]{""};
        }
        if (mQuery != null) {
            // The trailing space lets the "and " appended below join the two clauses.
            selection = DatabaseHelper.COLUMN_NAME + " LIKE ? ";
            selectionArgs[0] = "%" + this.mQuery + "%";
        }
        // ALL_PROJECTS adds no active clause; the other two compare the active column with "0" or
        // "1".
        switch (mFilter) {
            case ALL_PROJECTS:
                break;
            case INACTIVE_PROJECTS:
                if (selection == null) {
                    selection = DatabaseHelper.COLUMN_ACTIVE
                            + " = ?";
                    selectionArgs = new String[]{"0"};

                } else {
                    selection += "and " + DatabaseHelper.COLUMN_ACTIVE
                            + " = ?";
                    selectionArgs[1] = "0";
                }
                break;
            case ACTIVE_PROJECTS:
                if (selection == null) {
                    selection = DatabaseHelper.COLUMN_ACTIVE
                            + " = ?";
                    selectionArgs = new String[]{"1"};
                } else {
                    selection += "and " + DatabaseHelper.COLUMN_ACTIVE
                            + " = ?";
                    selectionArgs[1] = "1";
                }
        }
        return new CursorLoader(fa, MegaProvider.CONTENT_URI_PROJECTS,
                columns,
                selection,
                selectionArgs,
                DatabaseHelper.COLUMN_NAME
                        + Helper.IGNORE_CASE);
    }


    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // Moves to the first row so column 4, COLUMN_OBJECT in the projection, can be read as the
        // project JSON.
        data.moveToFirst();
        // && binds tighter than ||, so auto-selection runs on a two-pane layout in two cases. One
        // is the first non-empty load while isNew is true. The other is a load whose row count
        // differs from a previous non-zero count, such as a rise from 5 to 6 after a project is
        // added.
        if (isTablet && data.getCount() > 0 && isNew || lastCount != data.getCount() && lastCount != 0 && isTablet) {
            if (data.getCount() > 0) {

                String json = data.getString(4);
                // mProject is parsed here, but the click posted next sets it again from the row's
                // tag.
                mProject = new ProjectFactory(json).getProjectFromJSON();
                handler.sendEmptyMessage(2);
            }
        }
        // Recorded after the check, so the next load compares against this one.
        lastCount = data.getCount();

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }


    /**
     * A null query removes the name filter; any change reruns the loader.
     */
    @Override
    public void newQuery(String query) {
        mQuery = query;
        fa.getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
    }
}
