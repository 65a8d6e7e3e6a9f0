/*
 * Lists active clients from the content provider through a CursorLoader, optionally filtered by a
 * name search set through newQuery. A chosen client opens either in the layout's detailView pane
 * (tablet) or in ClientDetailActivity. Tablet mode is detected by whether the inflated layout
 * contains detailView. onCreateView sets up the views and the add button, onActivityCreated starts
 * the loader and binds the adapter and item clicks, and onLoadFinished hands each cursor to the
 * adapter. On tablets, onLoadFinished also auto-selects the first row by posting to handler, which
 * simulates a click on row 0.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import eu.galrezo.primaerp.time.android.adapters.ClientAdapter;
import eu.galrezo.primaerp.time.android.beans.Client;
import eu.galrezo.primaerp.time.android.beans.ClientFactory;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

/**
 * 
 * Displays a list of clients; on tablets the selected client is shown in the detail pane.
 */
public class ClientsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> ,ISearch {

	private FragmentActivity activity;
	private boolean isTablet;
	/**
	 * Loader id in the activity's LoaderManager, so a recreated fragment finds the existing loader
	 * under the same id.
	 */
	private static final int LOADER_ID = 3;

	private ListView	listClients;

	/**
	 * Name search text; null means no filter.
	 */
	private String mQuery = null;
	private ClientAdapter adapter;

	protected final static String CLIENT = "Client";
	/**
	 * True until the handler has auto-selected a row, so the first non-empty tablet load selects
	 * the first client.
	 */
	private boolean isNew = true;
	private Client mClient;

	/**
	 * Row count of the previous load; 0 means no count is known yet, so moving from 0 rows does
	 * not count as a change.
	 */
	private long lastCount = 0;

	private LinearLayout mAddButton;

	/**
	 * Selection is deferred through this handler so the click runs after onLoadFinished returns;
	 * it builds the row view for position 0 through the adapter and clicks it, and onItemClick
	 * then takes the client from that view's tag.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// A message can arrive after the fragment is removed; the click is skipped then.
			if (isAdded()) {
				listClients.performItemClick(adapter.getView(0, null, null), 0, 0);
				isNew = false;
			}
		}
	};

	// Creates the list view
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d("CURSOR LOADER", "INIT");
		activity = getActivity();

		LayoutInflater layoutInflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = layoutInflater.inflate(R.layout.activity_customers, null);

		// Only the tablet layout contains detailView, so its presence decides between showing the
		// detail pane and starting an activity.
		isTablet = view.findViewById(R.id.detailView) != null;
		listClients = (ListView) view.findViewById(R.id.listView);
		mAddButton = (LinearLayout) view.findViewById(R.id.sticky);

		LinearLayout empty = (LinearLayout) view.findViewById(R.id.empty_view);

		ImageView emptyImage = (ImageView) view.findViewById(R.id.placeholder_image);
		emptyImage.setImageResource(R.drawable.placeholder_customer);

		TextView emptyText = (TextView) view.findViewById(R.id.placeholder_text);
		emptyText.setText(R.string.noClients);

		listClients.setEmptyView(empty);

		// Without the create permission, the add_client view is hidden.
		if (!Helper.isPermitted(activity, "time:client:create")) {
			view.findViewById(R.id.add_client).setVisibility(View.GONE);
		}

		mAddButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isTablet) {
					FragmentManager manager = getFragmentManager();
					AddClientFragment addFragment = new AddClientFragment();
					manager.beginTransaction().replace(R.id.detailView, addFragment).commit();
				} else {
					Intent intent = new Intent(activity, AddClientActivity.class);
					startActivity(intent);
				}
			}
		});

		return view;
	}

	// initialise Loader
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// An existing loader is restarted so that a fresh query runs with the current mQuery and
		// this instance as its callback.
		Loader<Cursor> loader = activity.getSupportLoaderManager().getLoader(LOADER_ID);
		if (loader == null) {
			activity.getSupportLoaderManager().initLoader(LOADER_ID, null, this);
		} else {
			activity.getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
		}
		// The adapter starts without a cursor; onLoadFinished supplies one.
		adapter = new ClientAdapter(activity, null, "");
		listClients.setAdapter(adapter);

		if (isTablet) {
			listClients.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}

		listClients.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent,
					View view, int position, long id) {

				// The Client is read from the clicked row's tag, so this depends on ClientAdapter
				// storing one there.
				mClient = (Client) view.getTag();

				Bundle args = new Bundle();
				args.putSerializable(CLIENT, mClient);

				if (isTablet) {
					FragmentManager manager = getFragmentManager();
					ClientDetailFragment detailFragment = new ClientDetailFragment();
					detailFragment.setArguments(args);
					manager.beginTransaction().replace(R.id.detailView, detailFragment).commit();

					// Passes the shown client's id to the adapter as the selected one.
					adapter.setSelectedId(mClient.getId());
				} else {
					Intent intent = new Intent(activity, ClientDetailActivity.class);
					intent.putExtra(CLIENT, mClient);
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
		String[] projection = new String[] {
				"_id",
				DatabaseHelper.COLUMN_ID,
				DatabaseHelper.COLUMN_CREATEDAT,
				DatabaseHelper.COLUMN_UPDATEDAT,
				DatabaseHelper.COLUMN_OBJECT
		};

		// Only active clients are listed; the value is bound as an argument.
		String selection = DatabaseHelper.COLUMN_ACTIVE + " = ?";
		String[] selectionArgs = new String[] {"1"};

		if (mQuery != null) {
			selection += " and " + DatabaseHelper.COLUMN_NAME + " LIKE ? ";
			// The search text is wrapped in %, so LIKE matches it anywhere in the name; for
			// example, the query "ab" becomes "%ab%" and matches "Cabot".
			selectionArgs = new String[] {"1", "%" + mQuery + "%" };
		}

		return new CursorLoader(
				activity,
				MegaProvider.CONTENT_URI_CLIENTS,
				projection,
				selection,
				selectionArgs,
				DatabaseHelper.COLUMN_NAME + Helper.IGNORE_CASE
				);
	}

	// Display Data if sync ends
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// swapCursor gives the adapter the new cursor without closing the old one; the loader owns
		// both.
		adapter.swapCursor(data);

		// Moves to the first row so that getString(4) below reads the first client in name order.
		data.moveToFirst();

		// On tablets with rows, this selects when nothing has been auto-selected yet, or when the
		// count differs from a previous nonzero count. For example, lastCount 5 followed by a load
		// of 6 rows after an add selects the first row.
		if (((isTablet && data.getCount() > 0 && isNew) || (lastCount != data.getCount() && lastCount != 0 && isTablet)) && data.getCount() > 0) {
			// column 4 of the projection holds the JSON object
			String jsonString = data.getString(4);
			mClient = new ClientFactory(jsonString).getClientFromJSON();
			// handleMessage does not read the message's what value; sending it only schedules the
			// click.
			handler.sendEmptyMessage(2);
		}

		// Stored after the check, so the next load is compared against this one.
		lastCount  = data.getCount();
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Drops the adapter's reference to the cursor before the loader closes it.
		adapter.swapCursor(null);
	}

	@Override
	public void newQuery(String query) {
		mQuery = query;
		// Restarting runs onCreateLoader again, which reads the new mQuery.
		activity.getSupportLoaderManager().restartLoader(LOADER_ID, null, this);
	}
}
