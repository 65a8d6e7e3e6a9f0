/*
 * Lists the time records of one project through a CursorLoader on the provider's
 * records-by-project URI, built from the id in the "project" argument. The list adapter starts
 * empty and receives each cursor the loader delivers, and releases it when the loader resets. The
 * query joins names of work type, task, project and client onto each record, leaves out rows in
 * the "todelete" state and sorts by start time, newest first.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.adapters.TimeRecordAdapterProjects;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;

/**
 * The time records page of the project detail: the records of the project passed under the
 * "project" argument, newest first, with day headers.
 */
public class ProjectDetailRecordsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Identifies this fragment's loader within its own LoaderManager; it only needs to be unique
	 * within this fragment.
	 */
	private static final int LOADER_ID = 18;

	private TimeRecordAdapterProjects adapter;
	private Uri mContentUriRecordsByProject;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.activity_project_records, container, false);
		ListView listView = (ListView) v.findViewById(R.id.listView);
		// The empty view is shown while the adapter has no rows, including before the first load
		// finishes.
		listView.setEmptyView(v.findViewById(R.id.empty_view));

		Project project = (Project) getArguments().getSerializable("project");
		mContentUriRecordsByProject = Uri.parse("content://eu.galrezo.primaerp.attendance.android/recordsbyproject/"
				+ project.getId());

		// Created with no cursor; rows appear only once onLoadFinished swaps one in.
		adapter = new TimeRecordAdapterProjects(getActivity(), null, true, false);
		listView.setAdapter(adapter);

		// restartLoader discards any loader already under this id, so each new view queries with
		// the URI just built instead of reusing an older loader's results.
		LoaderManager.getInstance(this).restartLoader(LOADER_ID, null, this);
		return v;
	}

	/**
	 * The column order here must match the positions the adapter reads; adding or moving a column
	 * shifts every later index.
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The adapter reads the columns by position, in the dashboard's order.
		String[] projection = {
				DatabaseHelper.TABLE_TIME_RECORDS + "." + "_id",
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
		// Records waiting to be deleted are left out, as on the dashboard.
		return new CursorLoader(getActivity(), mContentUriRecordsByProject, projection,
				DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_STATE + " != ?", new String[]{"todelete"},
				DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_TIME_RECORDS_START + " DESC");
	}

	/**
	 * The loader owns the cursor it delivers; the adapter only displays it until the next swap.
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		adapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// The loader is about to close its cursor, so the adapter must drop it first or it would
		// read a closed cursor.
		adapter.swapCursor(null);
	}
}
