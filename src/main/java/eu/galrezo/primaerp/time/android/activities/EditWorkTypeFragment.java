/*
 * Edits one work type, which the caller passes in the arguments under the key "Activity".
 * onCreateView stores the host activity and binds a name field and an active-checkbox row.
 * onActivityCreated needs that stored activity to get the content resolver, so the view must be
 * created first. It registers an observer on the row URI and loads the stored row into the form.
 * editWorkType writes the name and active flag back and saves through update, showing errors in a
 * MessageBoxActivity. The observer is unregistered in onDestroyView.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.beans.WorkTypeFactory;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;

public class EditWorkTypeFragment extends Fragment {

	private FragmentActivity activity;
	private ContentResolver mCr;
	
	/**
	 * loadWorkType reads by position: index 4 must stay COLUMN_OBJECT and index 5 COLUMN_STATE.
	 */
	private String[] projection = { 
			BaseColumns._ID,
			DatabaseHelper.COLUMN_ID,
			DatabaseHelper.COLUMN_CREATEDAT,
			DatabaseHelper.COLUMN_UPDATEDAT,
			DatabaseHelper.COLUMN_OBJECT,
			DatabaseHelper.COLUMN_STATE
			};
	private Uri mWorkTypeURI;
	/**
	 * Created and registered in onActivityCreated; onDestroyView unregisters it, so that pairing
	 * has to stay in place.
	 */
	private WorkTypeObserver mObserver;
	private RelativeLayout activeLayout;
	private CheckBox activeCheckbox;
	private WorkType mWorkType;
	private EditText name;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		activity = getActivity();
		LayoutInflater li = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = li.inflate(R.layout.activity_add_worktype, null);
		name = (EditText)rootView.findViewById(R.id.name);
		activeCheckbox = (CheckBox)rootView.findViewById(R.id.activeCheckbox);
		activeLayout = (RelativeLayout)rootView.findViewById(R.id.activeLayout);
		// Tapping the row toggles the checkbox, so the whole row acts as the touch target.
		activeLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				activeCheckbox.toggle();
			}
		});

		// The host's work type menu is refreshed only when the host is a MainActivity.
		if (activity instanceof MainActivity) {
			((MainActivity) getActivity()).refreshMenuWorkType();
		}
		return rootView;
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Bundle extras = getArguments();
        mWorkType = (WorkType)extras.getSerializable("Activity");
		// The row URI is the worktypes path followed by the work type id.
		mWorkTypeURI = Uri.parse("content://eu.galrezo.primaerp.attendance.android/worktypes/" + mWorkType.getId());
		mObserver = new WorkTypeObserver(new Handler());
		// Uses the activity stored in onCreateView rather than calling getActivity again.
		mCr = activity.getContentResolver();
		// Its callbacks are empty; it is unregistered in onDestroyView.
		mCr.registerContentObserver(mWorkTypeURI, true, mObserver);
		loadWorkType();
	}

	@Override
	public void onDestroyView() {
		mCr.unregisterContentObserver(mObserver);
		super.onDestroyView();
	}

	private void loadWorkType() {
		Cursor cursor =	mCr.query(mWorkTypeURI, projection, null, null, BaseColumns._ID + " DESC");
		// Only the first row is used; with no row, the name and checkbox stay as inflated and
		// mWorkType keeps the argument's values.
		if (cursor.moveToFirst() && cursor.getCount() > 0) {
			String json = cursor.getString(4);
			WorkType workType = new WorkTypeFactory(json).getWorkTypeFromJSON();
			// Index 5 is COLUMN_STATE, which is applied after the JSON at index 4 is parsed.
			String state = cursor.getString(5);
			workType.setState(state);
			name.setText(workType.getName());
			activeCheckbox.setChecked(workType.isActive());
			mWorkType = workType;
		}
		cursor.close();
	}

	/**
	 * Returns true once saved and false after an error has been shown. Only an empty name is
	 * rejected; the name is not trimmed, so a name of spaces passes.
	 */
	public boolean editWorkType(){
		try
		{
			if (name.getText().length() == 0) {
				throw new Exception(getString(R.string.error_empty_name_field));
			}
			mWorkType.setName(name.getText().toString());
			mWorkType.setActive(activeCheckbox.isChecked());
			mWorkType.setVersion(mWorkType.getVersion());
			// "new" (in any letter case) is kept, any other non-null state becomes
			// "waitingforsync", and null stays null.
			if (mWorkType.getState() != null) {
				if (!mWorkType.getState().equalsIgnoreCase("new")) {
					mWorkType.setState("waitingforsync");
				}
			}
			mWorkType.update(activity);
			return true;
		} catch (Exception e) {
			// The exception message becomes the "question" extra and the app name the "title".
			Intent messageBox = new Intent(activity, MessageBoxActivity.class);
			messageBox.putExtra("question", e.getMessage());
			messageBox.putExtra("title", getString(R.string.app_name));
			startActivity(messageBox);
			return false;
		}
	}

	public WorkType getWorkType() {
		return mWorkType;
	}

	/**
	 * Define an observer class to get notified when 
	 * content in the database changes
	 *
	 */
	class WorkTypeObserver extends ContentObserver {
		/**
		 * Creates a content observer.
		 * @param handler The handler to run {@link #onChange} on, or null if none.
		 */
		public WorkTypeObserver(Handler handler) {
			// The handler passed in onActivityCreated decides which thread onChange runs on.
			super(handler);
		}
		/*
		 * Define a method that's called when data in the
		 * observed content provider changes.
		 */
		@Override
		public void onChange(boolean selfChange) {
			// Forwards to the two-argument form with a null URI, whose body is empty.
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
