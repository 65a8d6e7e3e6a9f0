/*
 * Edits one task passed in the arguments under "task". onCreateView binds the name, note and owner
 * fields and two checkbox rows that toggle on tap. onActivityCreated queries the provider row for
 * the task id and fills them. editTask writes the form back into the task and saves it with
 * update, showing any error in a MessageBoxActivity. Unlike the other edit forms here, it
 * registers no content observer and refreshes no host menu.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.Task;
import eu.galrezo.primaerp.time.android.beans.TaskFactory;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;

public class EditTaskFragment extends Fragment {

	FragmentActivity activity;
	private ContentResolver mCr;
	
	/**
	 * loadTask reads columns by position: index 4 must remain COLUMN_OBJECT and index 5
	 * COLUMN_STATE.
	 */
	private String[] projection = { 
		BaseColumns._ID,
		DatabaseHelper.COLUMN_ID,
		DatabaseHelper.COLUMN_CREATEDAT,
		DatabaseHelper.COLUMN_UPDATEDAT,
		DatabaseHelper.COLUMN_OBJECT,
		DatabaseHelper.COLUMN_STATE,
		};
	private Uri mTaskURI;
	private RelativeLayout effectiveLayout;
	private RelativeLayout doneLayout;
	private CheckBox effectiveCheckbox;
	private CheckBox doneCheckbox;
	private TextView owner;
	private EditText note;
	private EditText name;
	private Task mTask;
	

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The activity is kept so editTask can pass it to update and use it for the message box
		// intent.
		activity = getActivity();
		LayoutInflater li = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = li.inflate(R.layout.activity_add_task, null);
		
		name = (EditText) rootView.findViewById(R.id.name);
		owner = (TextView) rootView.findViewById(R.id.owner);
        note = (EditText) rootView.findViewById(R.id.note);
        doneLayout = (RelativeLayout) rootView.findViewById(R.id.doneLayout);
        effectiveLayout = (RelativeLayout) rootView.findViewById(R.id.effectiveLayout);
        doneCheckbox = (CheckBox) rootView.findViewById(R.id.doneCheckbox);
        effectiveCheckbox = (CheckBox) rootView.findViewById(R.id.effectiveCheckbox);
        
        // Each row toggles its own checkbox, so tapping the label changes the box.
        doneLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doneCheckbox.toggle();
			}
		});
        effectiveLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				effectiveCheckbox.toggle();
			}
		});

        return rootView;
	}
	

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle extras = getArguments();
        mTask = (Task) extras.getSerializable("task");
		// The row URI is the tasks path followed by the task id.
		mTaskURI = Uri.parse("content://eu.galrezo.primaerp.attendance.android/tasks/" + mTask.getId());
		mCr = getActivity().getContentResolver();
		loadTask();
	}
	
	private void loadTask() {
		Cursor cursor =
				mCr.query(
	                mTaskURI, // The content URI of the task
	                projection,  // The columns to return for each row
	                null,        // Selection criteria
	                null,        // Selection arguments
	                BaseColumns._ID + " DESC"); // The sort order for the returned rows
		
		// Only the first row is used; with no row, the form stays empty and mTask keeps the
		// argument's values.
		if (cursor.moveToFirst() && cursor.getCount() > 0) {
			String json = cursor.getString(4);
			Task task = new TaskFactory(json).getTaskFromJSON();
			// Index 5 is COLUMN_STATE; the state is applied to the parsed task after the JSON is
			// read.
			String state = cursor.getString(5);
			task.setState(state);
			name.setText(task.getName());
			note.setText(task.getNote());
			// A task without an owner leaves the owner label unset.
			if (task.getOwner() != null)
				owner.setText(task.getOwner().getNickName());
			doneCheckbox.setChecked(task.isDone());
			effectiveCheckbox.setChecked(task.isEffective());
			mTask = task;
		}
		cursor.close();
	}
	
	/**
	 * Returns true once saved and false after an error has been shown. Only an empty name is
	 * rejected; the name is not trimmed, so whitespace passes. The note is saved as typed.
	 */
	public boolean editTask(){
		try
		{
			if (name.getText().length() == 0) {
				throw new Exception(getString(R.string.error_empty_name_field));
			}
			mTask.setName(name.getText().toString());
			mTask.setDone(doneCheckbox.isChecked());
			mTask.setEffective(effectiveCheckbox.isChecked());
			mTask.setNote(note.getText().toString());
			mTask.setVersion(mTask.getVersion());
			// "new" (in any letter case) is kept, any other non-null state becomes
			// "waitingforsync", and null stays null.
			if (mTask.getState() != null) {
				if (!mTask.getState().equalsIgnoreCase("new")) {
					mTask.setState("waitingforsync");
				}
			}
			mTask.update(activity);
			return true;
		} catch (Exception e) {
			// The message box receives the exception text as "question" and the app name as
			// "title".
			Intent messageBox = new Intent(activity, MessageBoxActivity.class);
	        messageBox.putExtra("question", e.getMessage());
	        messageBox.putExtra("title", getString(R.string.app_name));
	        startActivity(messageBox);
			return false;
		}
	}
}
