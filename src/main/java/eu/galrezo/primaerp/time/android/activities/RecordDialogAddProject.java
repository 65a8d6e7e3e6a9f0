/*
 * Lets the user pick a project for the record being edited, in the same way as the client step: a
 * searchable list of active projects, a no-project choice, or creating a new project.
 * onCreateLoader builds a CursorLoader on the projects URI, filtered by the active flag, the
 * optional name search in mQuery and, when the ClientId argument is non-empty, that client's id.
 * The result feeds a ProjectAdapter. Choices go back to RecordDialogActivity. A tap sets the
 * project and returns home. A long press sets it, moves to the next guide step and calls
 * setBackToProject(true). The back button uses the isBackToClient flag set by the client step to
 * decide between returning there and calling refresh().
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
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

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.adapters.ProjectAdapter;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;
import eu.galrezo.primaerp.time.android.widgets.SearchViewDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordDialogAddProject extends Fragment implements
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Distinct from the client fragment's loader id 1, because both fragments register with the
     * same activity loader manager.
     */
    private static final int LOADER_ID = 25;
    private static final int NEW_PROJECT_REQUEST = 200;

    private RecordDialogActivity activity;
    private CursorAdapter mAdapter;

    private SearchViewDialog searchView;
    /**
     * Null means no name filter; it is read by onCreateLoader whenever the loader is restarted.
     */
    private String mQuery = null;
    /**
     * When this is non-empty, only projects belonging to this client are listed; it is read once
     * from the arguments in onCreateView.
     */
    private String mClientId = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.fragment_record_dialog_add_project, null);

        activity = (RecordDialogActivity) getActivity();
        // Id of the project currently chosen, passed to ProjectAdapter; getArguments() must not be
        // null.
        String projectId = getArguments().getString("ProjectId");
        mClientId = getArguments().getString("ClientId");

        ImageView btnBack = (ImageView) view.findViewById(R.id.btnBack);
        ImageView btnAdd = (ImageView) view.findViewById(R.id.btnAdd);
        // Hides the add button without the create permission; its click listener is still attached
        // below.
        if (!Helper.isPermitted(activity, "time:project:create")) {
            btnAdd.setVisibility(View.GONE);
        }

        searchView = (SearchViewDialog) view.findViewById(R.id.searchView);
        searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // An empty box on search clears the filter; otherwise the typed text becomes
                    // the LIKE pattern.
                    if (searchView.getText().toString().equalsIgnoreCase("")) {
                        mQuery = null;
                    } else {
                        mQuery = searchView.getText().toString();
                    }
                    activity.getSupportLoaderManager().restartLoader(LOADER_ID, null, RecordDialogAddProject.this);
                    return true;
                }
                return false;
            }
        });
        searchView.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Clears mQuery only when the box is emptied; other edits reload with the last
            // submitted query until search is pressed again.
            public void afterTextChanged(Editable s) {
                if (searchView.getText().toString().equalsIgnoreCase("")) {
                    mQuery = null;
                }
                activity.getSupportLoaderManager().restartLoader(LOADER_ID, null, RecordDialogAddProject.this);

            }
        });

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set when the user reached this screen by a long press on the client
                // step. Back then returns to the client list and clears the flag, so later backs
                // call refresh() instead.
                if (activity.isBackToClient()) {
                    activity.showGuideForClient();
                    activity.setBackToClient(false);
                } else {
                    activity.refresh();
                }
            }
        });
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, AddProjectActivity.class);
                // Passes the record's current client so the new project can be tied to it;
                // getImpulse() must return non-null.
                intent.putExtra("eu.galrezo.primaerp.attendance.android.CLIENT", activity.getImpulse().getClient());
                startActivityForResult(intent, NEW_PROJECT_REQUEST);
            }
        });

        // Impulse without project
        final View without = view.findViewById(R.id.without);
        final View withoutNext = view.findViewById(R.id.withoutNext);
        without.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.setProject(null);
                activity.home(true);
            }
        });
        without.setHapticFeedbackEnabled(false);
        // A long press skips to the work type step, and setBackToProject(true) marks the way back
        // to this screen.
        without.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                activity.setProject(null);
                activity.showGuideForWorkType();
                activity.setBackToProject(true);
                return true;
            }
        });

        // Highlights the no-project row and triggers its long-press path.
        withoutNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                without.setBackgroundColor(getResources().getColor(
                        R.color.selector_stop));
                without.performLongClick();
            }
        });

        // loader
        mAdapter = new ProjectAdapter(activity, null, projectId);
        // Restarts an existing loader so that a recreated view queries again with the current
        // mQuery and mClientId.
        if (activity.getSupportLoaderManager().getLoader(LOADER_ID) == null) {
            activity.getSupportLoaderManager().initLoader(LOADER_ID, null,
                    RecordDialogAddProject.this);
        } else {
            activity.getSupportLoaderManager().restartLoader(LOADER_ID, null,
                    RecordDialogAddProject.this);
        }

        LinearLayout emptyView = (LinearLayout) view.findViewById(R.id.empty_view);
        ImageView placeholder = (ImageView) view.findViewById(R.id.placeholder_image);
        placeholder.setImageResource(R.drawable.placeholder_project);
        TextView placeholderText = (TextView) view.findViewById(R.id.placeholder_text);
        placeholderText.setText(R.string.noProjects);

        final ListView lv = (ListView) view.findViewById(R.id.listView);
        lv.setEmptyView(emptyView);
        lv.setAdapter(mAdapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Each row view carries its Project as a tag, set by ProjectAdapter.
                Project project = (Project) view.getTag();
                activity.setProject(project);
                activity.home(true);
            }
        });
        // A long press keeps the project and opens the task guide rather than the work type guide
        // used by the no-project row.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                                           int position, long id) {
                Project project = (Project) view.getTag();
                activity.setProject(project);
                activity.showGuideForTask();
                activity.setBackToProject(true);
                return true;
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == NEW_PROJECT_REQUEST) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Project project = (Project) data.getSerializableExtra("eu.galrezo.primaerp.attendance.android.PROJECT");
                if (project != null) {
                    // A newly created project carries its own client, which replaces the record's
                    // client; a project without a client leaves the current client as it is.
                    if (project.getClient() != null) {
                        activity.setClient(project.getClient());
                    }
                    activity.setProject(project);
                    activity.home(true);
                }
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = new String[]{"_id", DatabaseHelper.COLUMN_ID,
                DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.COLUMN_UPDATEDAT,
                DatabaseHelper.COLUMN_OBJECT};


        // Placeholders and arguments are appended in the same order, so they stay aligned. With
        // mQuery "web" and mClientId "42", the arguments are ["1", "%web%", "42"] for active = ?,
        // name LIKE ? and client id = ?.
        String selection = DatabaseHelper.COLUMN_ACTIVE + " = ?";
        List<String> selectionArgs = new ArrayList<>(Collections.singletonList("1"));

        if (mQuery != null) {
            selection += " and " + DatabaseHelper.COLUMN_NAME + " LIKE ?";
            selectionArgs.add("%" + mQuery + "%");
        }
        // TextUtils.isEmpty treats both null and "" as no client, so no client filter is added.
        if (!TextUtils.isEmpty(mClientId)) {
            selection += " and " + DatabaseHelper.COLUMN_TIME_PROJECTS_CLIENT_ID + " = ?";
            selectionArgs.add(mClientId);
        }

        // The list is turned into the String[] that CursorLoader expects, and results are ordered
        // by name with the Helper.IGNORE_CASE suffix.
        return new CursorLoader(activity.getApplicationContext(),
                MegaProvider.CONTENT_URI_PROJECTS, projection, selection, selectionArgs.toArray(new String[selectionArgs.size()]),
                DatabaseHelper.COLUMN_NAME + Helper.IGNORE_CASE);

    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // The loader keeps ownership of the cursor; swapCursor does not close the previous one.
        mAdapter.swapCursor(data);

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Releases the adapter's cursor before the loader closes it.
        mAdapter.swapCursor(null);

    }
}
