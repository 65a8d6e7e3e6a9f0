/*
 * Edits one stored client. The caller passes a Client in the fragment arguments under "Client".
 * onCreateView binds four text fields, and onActivityCreated then reads the provider row for that
 * client's id and fills them, so the view must exist before loading. editClient copies the trimmed
 * field values back into the same Client and persists it through update. Validation and save
 * errors are shown in a MessageBoxActivity rather than thrown. getClient exposes whichever
 * instance is current after loading or editing.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.ContentResolver;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.Client;
import eu.galrezo.primaerp.time.android.beans.ClientFactory;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;

public class EditClientFragment extends Fragment {

	/**
	 * loadClient looks up COLUMN_OBJECT and COLUMN_STATE by name, so reordering these columns does
	 * not affect it.
	 */
	private static final String[] PROJECTION = new String[] {
		BaseColumns._ID,
		DatabaseHelper.COLUMN_ID,
		DatabaseHelper.COLUMN_CREATEDAT,
		DatabaseHelper.COLUMN_UPDATEDAT,
		DatabaseHelper.COLUMN_OBJECT,
		DatabaseHelper.COLUMN_STATE
		};
	/**
	 * Starts as the client from the arguments. It is replaced by the parsed stored copy when the
	 * provider returns a row, and editClient mutates and saves that instance.
	 */
	private Client mClient;
	private Uri mClientURI;
	private EditText mPhone;
	private EditText mEmail;
	private EditText mName;
	private EditText mWeb;
	private FragmentActivity mActivity;
	private ContentResolver mContentResolver;
	private ClientObserver mObserver;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.activity_add_client, container, false);
		
		mName  = (EditText) rootView.findViewById(R.id.name);
		mEmail = (EditText) rootView.findViewById(R.id.email);
		mPhone = (EditText) rootView.findViewById(R.id.et_phone);
		mWeb   = (EditText) rootView.findViewById(R.id.et_web);

		mActivity = getActivity();
        // The host's client menu is refreshed only when the host is a MainActivity; any other host
        // skips it.
        if (mActivity instanceof MainActivity) {
        	((MainActivity)mActivity).refreshMenuClient();
        }	
		return rootView;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle extras = getArguments();
        mClient = (Client) extras.getSerializable("Client");
		// The row URI is the clients path followed by the client id; for example, id "42" ends the
		// URI in "/clients/42".
		mClientURI = Uri.parse("content://eu.galrezo.primaerp.attendance.android/clients/" + mClient.getId());
		mObserver = new ClientObserver(new Handler());
		mContentResolver = getActivity().getContentResolver();
		// The observer's callbacks do nothing, so provider changes do not reload the form; it is
		// unregistered in onDestroyView.
		mContentResolver.registerContentObserver(mClientURI, true, mObserver);
		loadClient();
	}

	@Override
	public void onDestroyView() {
		mContentResolver.unregisterContentObserver(mObserver);
		super.onDestroyView();
	}
	
	private void loadClient() {
		Client client = null;
		Cursor cursor =
				mContentResolver.query(
	                mClientURI, // The content URI of the client
	                PROJECTION,  // The columns to return for each row
	                null,                      // Selection criteria
	                null,                      // Selection arguments
	                BaseColumns._ID + " DESC");          // The sort order for the returned rows
		
		// With no cursor, the form stays empty and mClient keeps the argument's values.
		if (cursor == null) {
			return;
		}
		// Only the first row is used; with the descending _ID sort, that is the row with the
		// highest local _ID when several match.
		if (cursor.moveToFirst() && cursor.getCount() > 0) {
			String json = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_OBJECT));
			String state = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_STATE));
			// The state is held in its own column, so it is set on the parsed client after the
			// JSON is turned into an object.
			client = new ClientFactory(json).getClientFromJSON();
			client.setState(state);
			mClient = client;
			mName.setText(mClient.getName());
			mEmail.setText(mClient.getEmail());
			mPhone.setText(mClient.getPhone());
			mWeb.setText(mClient.getWebsite());
		}
		cursor.close();
	}

	/**
	 * Returns true once the client is saved and false after an error has been shown. The name is
	 * required after trimming, so "   " is rejected. Email is optional but must pass
	 * Helper.isValidEmail when non-empty, and phone and web are stored trimmed without checks.
	 */
	public boolean editClient(){
		try
		{
			String name = mName.getText().toString().trim();
			if (name.length() == 0) {
				throw new Exception(getString(R.string.error_empty_name_field));
			}
			String email = mEmail.getText().toString().trim();
			if (email.length() > 0) {
				if (!Helper.isValidEmail(email)) {
					throw new Exception(getString(R.string.error_wrong_email));
				}
			}
			String phone = mPhone.getText().toString().trim();
			String web = mWeb.getText().toString().trim();
			mClient.setName(name);
			mClient.setEmail(email);
			mClient.setPhone(phone);
			mClient.setWebsite(web);
			mClient.setVersion(mClient.getVersion());
			// A client whose state is "new" (in any letter case) keeps that state. Any other
			// non-null state becomes "waitingforsync", and a null state stays null.
			if (mClient.getState() != null) {
				if (!mClient.getState().equalsIgnoreCase("new")) {
					mClient.setState("waitingforsync");
				}
			}
			mClient.update(mActivity);
			return true;
		} catch (Exception e) {
			Intent messageBox = new Intent(mActivity, MessageBoxActivity.class);
	        messageBox.putExtra("question", e.getMessage());
	        messageBox.putExtra("title", getString(R.string.app_name));
	        startActivity(messageBox);
			return false;
		}
	}

	public Client getClient() {
		return mClient;
	}

	/**
	 * Declared static, so it holds no reference to the fragment.
	 */
	private static class ClientObserver extends ContentObserver {
	    /**
	     * Creates a content observer.
	     * @param handler The handler to run {@link #onChange} on, or null if none.
	     */
	    ClientObserver(Handler handler) {
	        super(handler);
	    }
	    /*
	     * Define a method that's called when data in the
	     * observed content provider changes.
	     */
	    @Override
	    public void onChange(boolean selfChange) {
	    	// The one-argument callback forwards to the two-argument form with a null URI, so both
	    	// paths end in the same handler.
	    	onChange(selfChange, null);
	    }
	    /*
	     * Define a method that's called when data in the
	     * observed content provider changes.
	     */
	    @Override
	    public void onChange(boolean selfChange, Uri changeUri) {
	    }
	}

}
