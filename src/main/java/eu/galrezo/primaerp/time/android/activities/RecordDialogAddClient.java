/*
 * Lets the user pick a client for the record being edited: from a searchable list of active
 * clients, by choosing no client, or by creating a new one. A CursorLoader queries the clients
 * content URI, filtered by the active flag and by an optional name search held in mQuery, and each
 * result cursor is swapped into a ClientAdapter that feeds the ListView. Every choice goes back to
 * the host RecordDialogActivity. A tap calls setClient then home(true), and a long press calls
 * setClient, showGuideForProject and setBackToClient(true). The search listeners and
 * onCreateLoader share mQuery, so it must be set before restartLoader runs.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.adapters.ClientAdapter;
import eu.galrezo.primaerp.time.android.beans.Client;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;
import eu.galrezo.primaerp.time.android.widgets.SearchViewDialog;

public class RecordDialogAddClient extends Fragment implements
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Key of this fragment's loader in the activity's loader manager; RecordDialogAddProject uses
	 * 25, so both loaders can live in the same manager.
	 */
	private static final int LOADER_ID = 1;
	/**
	 * Request code that onActivityResult matches to recognise the AddClientActivity result.
	 */
	private static final int NEW_CLIENT_REQUEST = 100;

	private RecordDialogActivity mActivity;
	/**
	 * Null means no name filter; any other value adds a LIKE clause in onCreateLoader.
	 */
	private String mQuery;
	private CursorAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_record_dialog_add_client,
				null);

		// Throws ClassCastException if the host is not a RecordDialogActivity; every listener
		// below relies on this reference.
		mActivity = (RecordDialogActivity) getActivity();
		// Id of the client currently chosen, handed to ClientAdapter; getArguments() must not be
		// null here.
		String clientId = getArguments().getString("ClientId");

		// back button
		((ImageView) view.findViewById(R.id.btnBack))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						mActivity.home(true);
					}
				});

		// add client
		final ImageView btnAdd = (ImageView) view.findViewById(R.id.btnAdd);
		// Only the button's visibility depends on the permission; the click listener is still
		// attached.
		if (!Helper.isPermitted(mActivity, "time:client:create")) {
			btnAdd.setVisibility(View.GONE);
		}
		btnAdd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mActivity, AddClientActivity.class);
				startActivityForResult(intent, NEW_CLIENT_REQUEST);
			}
		});

		// Impulse without client
		final View without = view.findViewById(R.id.without);
		final View withoutNext = view.findViewById(R.id.withoutNext);
		without.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mActivity.setClient(null);
				mActivity.home(true);
			}
		});
		// A long press on the no-client row skips to the project step; setBackToClient(true) makes
		// the project screen's back button return here rather than refreshing.
		without.setHapticFeedbackEnabled(false);
		without.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				mActivity.setClient(null);
				mActivity.showGuideForProject();
				mActivity.setBackToClient(true);
				return true;
			}
		});

		// Highlights the no-client row and reuses its long-press path, so both controls move on to
		// the project step in the same way.
		withoutNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				without.setBackgroundColor(getResources().getColor(
						R.color.selector_stop));
				without.performLongClick();
			}
		});

		// search client
		final SearchViewDialog searchView = (SearchViewDialog) view
				.findViewById(R.id.searchView);
		searchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// Only the search key is handled; returning false for other actions leaves them to
				// the default handling.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					String query = searchView.getText().toString();
					// An empty box clears the filter, so the loader returns all active clients.
					if (query.equalsIgnoreCase("")) {
						mQuery = null;
					} else {
						mQuery = query;
					}
					mActivity.getSupportLoaderManager().restartLoader(LOADER_ID,
							null, RecordDialogAddClient.this);
					return true;
				}
				return false;
			}
		});
		searchView.addTextChangedListener(new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			// Runs on every edit but only clears mQuery when the box is empty. A non-empty edit
			// reloads with the last submitted query: after submitting "ab" and typing "abc", the
			// list stays filtered by "ab" until search is pressed again.
			public void afterTextChanged(Editable s) {
				String query = searchView.getText().toString();
				if (query.equalsIgnoreCase("")) {
					mQuery = null;
				}
				mActivity.getSupportLoaderManager().restartLoader(LOADER_ID,
						null, RecordDialogAddClient.this);
			}
		});

		// loader
		mAdapter = new ClientAdapter(mActivity, null, clientId);
		// The loader outlives this view in the activity's manager, so a recreated view restarts it
		// to deliver a fresh cursor built from the current mQuery.
		if (mActivity.getSupportLoaderManager().getLoader(LOADER_ID) == null) {
			mActivity.getSupportLoaderManager().initLoader(LOADER_ID, null,
					RecordDialogAddClient.this);
		} else {
			mActivity.getSupportLoaderManager().restartLoader(LOADER_ID, null,
					RecordDialogAddClient.this);
		}

		LinearLayout emptyView = (LinearLayout) view
				.findViewById(R.id.empty_view);
		ImageView placeholder = (ImageView) view
				.findViewById(R.id.placeholder_image);
		placeholder.setImageResource(R.drawable.placeholder_customer);
		TextView placeholderText = (TextView) view
				.findViewById(R.id.placeholder_text);
		placeholderText.setText(R.string.noClients);

		// list
		final ListView lv = (ListView) view.findViewById(R.id.listView);
		// The placeholder layout set up above is shown instead of the list while the adapter has
		// no rows.
		lv.setEmptyView(emptyView);
		lv.setAdapter(mAdapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each row view carries its Client as a tag, set by ClientAdapter. The cast
				// fails if the adapter stores anything else.
				Client client = (Client) view.getTag();
				mActivity.setClient(client);
				mActivity.home(true);
			}
		});
		lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A long press keeps the client and moves on to the project step, marking it so
				// that back returns to this screen.
				Client client = (Client) view.getTag();
				mActivity.setClient(client);
				mActivity.showGuideForProject();
				mActivity.setBackToClient(true);
				return true;
			}
		});

		return view;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled result or a missing extra leaves the current client unchanged.
		if (requestCode == NEW_CLIENT_REQUEST) {
			if (resultCode == Activity.RESULT_OK && data != null) {
				Client client = (Client) data.getSerializableExtra("eu.galrezo.primaerp.attendance.android.CLIENT");
				if (client != null) {
					mActivity.setClient(client);
					mActivity.home(true);
				}
			}
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// CursorAdapter needs the "_id" column; the Client itself is built from the stored object
		// column by the adapter.
		String[] projection = new String[] { "_id", DatabaseHelper.COLUMN_ID,
				DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.COLUMN_UPDATEDAT,
				DatabaseHelper.COLUMN_OBJECT };
		String selection = DatabaseHelper.COLUMN_ACTIVE + " = ?";
		// With mQuery "acme", the selection becomes COLUMN_ACTIVE = ? and COLUMN_NAME LIKE ? with
		// arguments {"1", "%acme%"}, which matches names containing "acme" anywhere.
		String selectionArgs[] = { "1" };
		if (mQuery != null) {
			selection += " and " + DatabaseHelper.COLUMN_NAME + " LIKE ? ";
			selectionArgs = new String[] { "1", "%" + mQuery + "%" };
		}
		// Uses the application context, and the order clause appends Helper.IGNORE_CASE to the
		// name column.
		return new CursorLoader(mActivity.getApplicationContext(),
				MegaProvider.CONTENT_URI_CLIENTS, projection, selection, selectionArgs,
				DatabaseHelper.COLUMN_NAME + Helper.IGNORE_CASE);

	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor does not close the old cursor, because the loader owns and closes the cursors
		// it delivers.
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference before the loader closes its cursor.
		mAdapter.swapCursor(null);

	}
}
