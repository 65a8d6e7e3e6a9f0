/*
 * Shows one project read-only by querying its row from the content provider and parsing the stored
 * JSON object into a Project. The URI is built once, from the id in the "project" argument, when
 * the view is created. A content observer is registered on that URI and reloads the fields
 * whenever the provider reports a change. The observer is unregistered when the view is destroyed,
 * so it only works while the views it writes to exist.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.ContentResolver;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.ProjectFactory;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;

/**
 * The project page of the project detail: a read-only view of the project passed under the
 * "project" argument, reloaded whenever its row changes.
 */
public class ProjectDetailFragment extends Fragment {

	/**
	 * Only COLUMN_OBJECT is read when loading; the other columns are selected but not used here.
	 */
	private static final String[] PROJECTION = new String[] {
		BaseColumns._ID,
		DatabaseHelper.COLUMN_ID,
		DatabaseHelper.COLUMN_CREATEDAT,
		DatabaseHelper.COLUMN_UPDATEDAT,
		DatabaseHelper.COLUMN_OBJECT };

	private ContentResolver mContentResolver;
	private Uri mProjectURI;
	private ProjectObserver mObserver;

	private TextView mName;
	private TextView mClient;
	private TextView mOwner;
	private TextView mNote;
	private CheckBox mPrivate;
	private CheckBox mBillable;
	private CheckBox mEffective;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
		View mainLayout = inflater.inflate(R.layout.activity_project_detail, container, false);
		mName = (TextView) mainLayout.findViewById(R.id.name);
		mClient = (TextView) mainLayout.findViewById(R.id.client);
		mOwner = (TextView) mainLayout.findViewById(R.id.owner);
		mNote = (TextView) mainLayout.findViewById(R.id.note);
		mPrivate = (CheckBox) mainLayout.findViewById(R.id.privateCheckbox);
		mBillable = (CheckBox) mainLayout.findViewById(R.id.billableCheckbox);
		mEffective = (CheckBox) mainLayout.findViewById(R.id.effectiveCheckbox);

		// Built from the argument's id only, so later changes to the project reach this page
		// through the provider, not through the argument.
		mProjectURI = Uri.parse("content://eu.galrezo.primaerp.attendance.android/projects/"
				+ ((Project) getArguments().getSerializable("project")).getId());
		mContentResolver = getActivity().getContentResolver();
		mObserver = new ProjectObserver(new Handler());
		// With notifyForDescendants true, changes reported for URIs below this one also trigger a
		// reload.
		mContentResolver.registerContentObserver(mProjectURI, true, mObserver);

		loadProject();
		return mainLayout;
	}

	@Override
	public void onDestroyView() {
		// Pairs with the register call in onCreateView; without it the observer would keep running
		// after the views are gone.
		mContentResolver.unregisterContentObserver(mObserver);
		super.onDestroyView();
	}

	private class ProjectObserver extends ContentObserver {
		ProjectObserver(Handler h) {
			super(h);
		}

		/**
		 * Older callers use the one-argument form; forwarding it keeps a single reload path.
		 */
		@Override
		public void onChange(boolean selfChange) {
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			// A change can arrive after the fragment has left its activity; reloading then would
			// use a detached fragment.
			if (isAdded()) {
				loadProject();
			}
		}
	}

	private void loadProject() {
		// Sorted by _ID descending so moveToFirst takes the row with the highest _id if the URI
		// matches more than one.
		Cursor cursor = mContentResolver.query(mProjectURI, PROJECTION, null, null, BaseColumns._ID + " DESC");
		// A null cursor leaves the fields showing whatever they held before.
		if (cursor == null) {
			return;
		}
		// With no matching row the fields keep their previous text and check states.
		if (cursor.moveToFirst()) {
			Project project = new ProjectFactory(cursor.getString(
					cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_OBJECT))).getProjectFromJSON();
			mName.setText(project.getName());
			// A project without a client or owner shows an empty field rather than failing on
			// null.
			mClient.setText(project.getClient() != null ? project.getClient().getName() : "");
			mOwner.setText(project.getOwner() != null ? project.getOwner().getNickName() : "");
			mNote.setText(project.getNote());
			mPrivate.setChecked(project.getPersonal());
			mBillable.setChecked(project.getBillable());
			mEffective.setChecked(project.getEffective());
		}
		cursor.close();
	}
}
