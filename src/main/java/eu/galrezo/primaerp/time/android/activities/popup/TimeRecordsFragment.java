/*
 * Shows one day's time records inside the pop-up activity, with buttons to delete or close.
 * onCreateView wires the header, the buttons and an empty AttTimeRecordAdapter, then starts or
 * restarts loader 33 on the activity's loader manager. onCreateLoader queries that day's records,
 * and onLoadFinished hands each new cursor to the adapter. The delete button depends on the
 * attendance:record:delete permission, and both delete and close call back into PopUpActivity.
 */
package eu.galrezo.primaerp.time.android.activities.popup;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.adapters.AttTimeRecordAdapter;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;

public class TimeRecordsFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private ListView listView;

	/**
	 * WorkTypeSelectionFragment uses the same id on the same activity-level loader manager, so the
	 * getLoader check in onCreateView can find a loader that either fragment created.
	 */
	private static final int LOADER_ID = 33;
	private PopUpActivity activity;

	private AttTimeRecordAdapter adapter;

	private TextView title;
	private ImageView btnBack;
	private ImageView btnClose;
	private ImageView btnDelete;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so the layout params on the layout's root element are not
		// applied.
		View rootView = vi.inflate(R.layout.fragment_list_selection, null);
		activity = (PopUpActivity) getActivity();

		title = (TextView) rootView.findViewById(R.id.title);
		btnBack = (ImageView) rootView.findViewById(R.id.btnBack);
		btnClose = (ImageView) rootView.findViewById(R.id.btnClose);
		btnDelete = (ImageView) rootView.findViewById(R.id.deleteImageLeft);
		listView = (ListView) rootView.findViewById(R.id.listViewTasks);

		title.setText(getString(R.string.timesheet_overview_header));
		btnBack.setVisibility(View.GONE);
		btnClose.setVisibility(View.VISIBLE);

		// Shown here, but loadPermissions at the end of onCreateView decides the final visibility.
		btnDelete.setVisibility(View.VISIBLE);
		btnDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.showDeleteConfirmation();
			}
		});

		btnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});

		// If a loader with this id already exists, it is restarted so that onCreateLoader runs
		// again with this fragment as callbacks and the current day; on a first visit it is only
		// initialised.
		Loader<Cursor> loader = activity.getSupportLoaderManager().getLoader(
				LOADER_ID);
		if (loader == null) {
			activity.getSupportLoaderManager().initLoader(LOADER_ID, null, this);
		} else {
			activity.getSupportLoaderManager().restartLoader(LOADER_ID, null,
					this);
		}

		// The day header is added before setAdapter, which older ListView versions require for
		// header views.
		View header = vi.inflate(R.layout.activity_dashboard_list_view_header,
				null);
		TextView day = (TextView) header.findViewById(R.id.day);
		day.setText(Helper.getDayReadableTimeStamp(activity
				.getTimeRecordsDay()));
		listView.addHeaderView(header);
		listView.setFooterDividersEnabled(false);

		// Starts with no cursor; rows appear once onLoadFinished swaps in the loader's cursor.
		adapter = new AttTimeRecordAdapter(activity, null);
		listView.setAdapter(adapter);
		loadPermissions();
		return rootView;
	}

	@Override
	public void onDestroy() {
		// Unlike swapCursor, changeCursor closes the current cursor, so the adapter releases it
		// when the fragment is destroyed.
		adapter.changeCursor(null);
		super.onDestroy();
	}

	/**
	 * Hides delete unless Helper.isPermitted grants attendance:record:delete; it runs after
	 * btnDelete has been looked up, because it needs that view.
	 */
	protected void loadPermissions() {
		if (!Helper.isPermitted(activity, "attendance:record:delete"))
			btnDelete.setVisibility(View.GONE);
		else
			btnDelete.setVisibility(View.VISIBLE);
	}

	/*
	 * LOADER
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Columns are qualified by table because the query spans the records, work type, task and
		// project tables, and each of the last three has a name column. The order is a contract
		// with AttTimeRecordAdapter, which reads by index: 4 object JSON, 5 price, 6 duration, 8
		// project id, 9 work type name, 10 task name, 11 project name, 12 state.
		String[] projection = new String[] {
				DatabaseHelper.TABLE_TIME_RECORDS + "._id",
				DatabaseHelper.TABLE_TIME_RECORDS + "."
						+ DatabaseHelper.COLUMN_ID,
				DatabaseHelper.TABLE_TIME_RECORDS + "."
						+ DatabaseHelper.COLUMN_CREATEDAT,
				DatabaseHelper.TABLE_TIME_RECORDS + "."
						+ DatabaseHelper.COLUMN_UPDATEDAT,
				DatabaseHelper.TABLE_TIME_RECORDS + "."
						+ DatabaseHelper.COLUMN_OBJECT,
				DatabaseHelper.TABLE_TIME_RECORDS + "."
						+ DatabaseHelper.COLUMN_TIME_RECORDS_PRICE,
				DatabaseHelper.TABLE_TIME_RECORDS + "."
						+ DatabaseHelper.COLUMN_TIME_RECORDS_DURATION,
				DatabaseHelper.TABLE_TIME_RECORDS + "."
						+ DatabaseHelper.COLUMN_TIME_RECORDS_START,
				DatabaseHelper.TABLE_TIME_RECORDS + "."
						+ DatabaseHelper.COLUMN_TIME_RECORDS_PROJECT_ID,
				DatabaseHelper.TABLE_TIME_WORKTYPES + "."
						+ DatabaseHelper.COLUMN_NAME,
				DatabaseHelper.TABLE_TIME_TASKS + "."
						+ DatabaseHelper.COLUMN_NAME,
				DatabaseHelper.TABLE_TIME_PROJECTS + "."
						+ DatabaseHelper.COLUMN_NAME,
				DatabaseHelper.TABLE_TIME_RECORDS + "."
						+ DatabaseHelper.COLUMN_STATE,
				DatabaseHelper.TABLE_TIME_RECORDS + "."
						+ DatabaseHelper.COLUMN_TIME_RECORDS_WORKTYPE_ID };

		// state != todelete
		String selection = DatabaseHelper.TABLE_TIME_RECORDS+"."+DatabaseHelper.COLUMN_STATE+" != ?";

		// the day range is part of the uri, the provider filters by it
		Uri uri = Uri.parse("content://eu.galrezo.primaerp.attendance.android/recordsbydaterange/"+Helper.getDayRange(activity.getDayOfTimeRecords()));
		// Fills the ? so that records in the todelete state are left out.
		String[] selectionArgs = new String[] {
				"todelete",
		};

		String sortOrder = DatabaseHelper.COLUMN_TIME_RECORDS_START
				+ Helper.IGNORE_CASE;
		return new CursorLoader(activity, uri, projection, selection,
				selectionArgs, sortOrder);
	}

	/*
	 * LOADING FINISHED
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// swapCursor leaves closing the old cursor to the loader, which owns it.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the cursor before the loader closes it, so the list never reads a closed cursor.
		adapter.swapCursor(null);
	}

}
