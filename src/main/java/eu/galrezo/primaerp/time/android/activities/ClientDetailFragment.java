/*
 * Shows a client's name, email, phone and website, read from the content provider; the Client
 * passed in the arguments is used only for its id. onCreateView builds the client URI, registers a
 * ClientObserver on it and does the first load, and the observer calls loadClient again on each
 * change while the fragment is attached. loadClient queries that URI, parses the JSON in the
 * object column into a Client and fills the four text views. The observer registered in
 * onCreateView is removed in onDestroyView.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.Client;
import eu.galrezo.primaerp.time.android.beans.ClientFactory;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;

public class ClientDetailFragment extends Fragment {

	private ContentResolver mContentResolver;
	private Uri mClientURI;
	private ClientObserver mObserver;

	/**
	 * Columns requested for the client row; only COLUMN_OBJECT is read, and it is looked up by
	 * name.
	 */
	private static final String[] PROJECTION = new String[] {
		"_id",
		DatabaseHelper.COLUMN_ID,
		DatabaseHelper.COLUMN_CREATEDAT,
		DatabaseHelper.COLUMN_UPDATEDAT,
		DatabaseHelper.COLUMN_OBJECT };

	private TextView mName;
	private TextView mEmail;
	private TextView mPhone;
	private TextView mWeb;

	// Create basic layout
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle state) {

		// Inflate
		View mainLayout = inflater.inflate(R.layout.activity_customer_detail,
				container, false);
		mName = (TextView)mainLayout.findViewById(R.id.name);
		mEmail = (TextView)mainLayout.findViewById(R.id.email);
		mPhone = (TextView)mainLayout.findViewById(R.id.tv_phone);
		mWeb = (TextView)mainLayout.findViewById(R.id.tv_web);

		// Only when hosted by MainActivity is refreshMenuProject called; inside
		// ClientDetailActivity this step is skipped.
		if (getActivity() instanceof MainActivity) {
			MainActivity myActivity = (MainActivity)getActivity();
			myActivity.refreshMenuProject();
		}

		// Base URI
		mClientURI = Uri.parse("content://eu.galrezo.primaerp.attendance.android/clients/" + ((Client) getArguments().getSerializable("Client")).getId());

		// ContentProvider
		mContentResolver = getActivity().getContentResolver();
		// Observes descendants too, so a change to any URI under this client reloads the fields.
		// Unregistered in onDestroyView.
		mObserver = new ClientObserver(new Handler());
		mContentResolver.registerContentObserver(mClientURI, true, mObserver);

		loadClient();

		return mainLayout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onDestroyView() {
		mContentResolver.unregisterContentObserver(mObserver);
		super.onDestroyView();
	}

	// Reloads the client when its content URI changes
	private class ClientObserver extends ContentObserver {
		ClientObserver(Handler h) {
			super(h);
		}

		@Override
		public void onChange(boolean selfChange) {
			// Routes the one-argument callback into the two-argument one, so both paths reload the
			// same way.
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// Changes can arrive after the fragment is detached; skipping them then keeps
			// loadClient from running for a fragment that is no longer shown.
			if (isAdded()) {
				loadClient();
			}
		}
	}

	private void loadClient() {
		// Sorted by _id descending, so if several rows match, the one with the highest _id is
		// shown.
		Cursor clientCursor = mContentResolver.query(mClientURI, PROJECTION, null, null, "_id DESC");

		// A null cursor leaves the text views as they were.
		if (clientCursor == null) {
			return;
		}

		// If no row matches, the views keep their previous text; the cursor is still closed below.
		if (clientCursor.moveToFirst() && clientCursor.getCount() > 0) {
			String jsonString = clientCursor.getString(
					clientCursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_OBJECT));
			
			Client client = new ClientFactory(jsonString).getClientFromJSON();

			mName.setText(client.getName());
			mEmail.setText(client.getEmail());
			mPhone.setText(client.getPhone());
			mWeb.setText(client.getWebsite());
		}

		clientCursor.close();
	}
}
