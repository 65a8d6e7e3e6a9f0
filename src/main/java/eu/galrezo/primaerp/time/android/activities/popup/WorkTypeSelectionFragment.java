/*
 * Lists work types in the pop-up activity and behaves in one of two ways, depending on
 * activity.recordEditation. While a record is being edited, it shows all work types with the
 * current one highlighted and offers back; a tap stores the choice on the activity and returns to
 * the record editor. Otherwise it shows close, leaves out the stored default work type and the
 * first three sorted rows, and a tap returns the chosen WorkType as the "object" extra with
 * RESULT_OK and ends the activity. Loading uses the same init-or-restart pattern on loader id 33
 * as the time records list.
 */
package eu.galrezo.primaerp.time.android.activities.popup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.adapters.AttWorkTypeSelectionAdapter;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;

public class WorkTypeSelectionFragment extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	private ListView listView;

	private static final int LOADER_ID = 33;
	private PopUpActivity activity;

	private AttWorkTypeSelectionAdapter adapter;

	private TextView title;
	private ImageView btnBack;
	private ImageView btnClose;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		View rootView = vi.inflate(R.layout.fragment_list_selection, null);
		activity = (PopUpActivity) getActivity();

		btnBack = (ImageView) rootView.findViewById(R.id.btnBack);
		btnClose = (ImageView) rootView.findViewById(R.id.btnClose);
		listView = (ListView) rootView.findViewById(R.id.listViewTasks);
		title = (TextView) rootView.findViewById(R.id.title);
		
		// Close and back are never both active: editing keeps back only, otherwise close only.
		if(activity.recordEditation)
			btnClose.setVisibility(View.GONE);
		else
			btnClose.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					activity.finish();
				}
			});
		if (!(activity.recordEditation)) {
			btnBack.setVisibility(View.GONE);
		} else {
			btnBack.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// back to the time record overview
					activity.shiftFragment(PopUpActivity.FRAGMENT_TYPE_RECORD_EDITATION, false);
				}
			});
		}
		// Outside editing, the title keeps whatever text the layout gives it.
		if (activity.recordEditation)
			title.setText(getString(R.string.choose_activity));

		Loader<Cursor> loader = activity.getSupportLoaderManager().getLoader(
				LOADER_ID);
		if (loader == null) {
			activity.getSupportLoaderManager().initLoader(LOADER_ID, null, this);
		} else {
			activity.getSupportLoaderManager().restartLoader(LOADER_ID, null,
					this);
		}

		adapter = new AttWorkTypeSelectionAdapter(activity, null);
		// Outside editing no id is set, so the adapter's equalsIgnoreCase against null highlights
		// nothing.
		if (activity.recordEditation)
			adapter.setSelectedId(activity.getWorkTypeId());
		listView.setAdapter(adapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The tag is the WorkType that AttWorkTypeSelectionAdapter.bindView put on the row
				// view.
				WorkType workType = (WorkType) view.getTag();
				if (activity.recordEditation) {
					activity.setWorkType(workType);
					activity.shiftFragment(PopUpActivity.FRAGMENT_TYPE_RECORD_EDITATION, false);
				} else {
					// The caller reads the chosen work type from the "object" extra of its
					// activity result.
					Intent data = new Intent();
					data.putExtra("object", workType);
					activity.setResult(Activity.RESULT_OK, data);
					activity.finish();
				}
			}
		});
		return rootView;
	}

	/*
	 * LOADER
	 */
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String[] projection = new String[] { "_id",
				DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_CREATEDAT,
				DatabaseHelper.COLUMN_UPDATEDAT, DatabaseHelper.COLUMN_OBJECT,
				DatabaseHelper.COLUMN_STATE };
		Uri uri = Uri
				.parse("content://eu.galrezo.primaerp.attendance.android/worktypes");

		// In the non-editing query below, this sort string also carries the row limit.
		String sortOrder = DatabaseHelper.COLUMN_NAME + Helper.IGNORE_CASE;
		//get default worktype
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// An empty stored id leaves no row out.
		String wtId = settings.getString("attendace_working_worktype_id", "");
		// outside of record editing the default worktype is left out
		String selection = DatabaseHelper.COLUMN_ID+" NOT LIKE ? ";
		String[] selectionArgs = new String[]{wtId};
		
		// In SQLite, LIMIT 3,100 means skip 3 rows and return at most 100. With 110 matching work
		// types sorted by name, rows 4 to 103 are listed.
		return (activity.recordEditation)? new CursorLoader(activity, uri,
				projection, null, null, sortOrder):new CursorLoader(activity, uri,
				projection, selection, selectionArgs, sortOrder+" LIMIT 3,100");
	}

	/*
	 * LOADING FINISHED
	 */
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// The loader keeps ownership of the cursor, so the old one is not closed here.
		adapter.swapCursor(cursor);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		adapter.swapCursor(null);
	}

}
