/*
 * Edits one project. The caller passes a Project in the arguments under "project". onCreateView
 * builds a form with name, note, owner and client labels and three tappable checkbox rows. The
 * permission check there forces the personal box on for users who may only create personal
 * projects. onActivityCreated loads the stored row for the project's id into the form. The client
 * is picked in DialogSelectClient, whose result arrives in onActivityResult and is kept in
 * mClient. editProject copies the form and mClient into mProject and saves it, reporting errors in
 * a MessageBoxActivity.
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
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.Client;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.ProjectFactory;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;

public class EditProjectFragment extends Fragment {
	
	FragmentActivity activity;
	private ContentResolver mCr;
	
	/**
	 * loadProject reads the JSON by position 4, so COLUMN_OBJECT must stay fifth in this array.
	 */
	private String[] projection = { 
		BaseColumns._ID,
		DatabaseHelper.COLUMN_ID,
		DatabaseHelper.COLUMN_CREATEDAT,
		DatabaseHelper.COLUMN_UPDATEDAT,
		DatabaseHelper.COLUMN_OBJECT,
		DatabaseHelper.COLUMN_STATE,
		};
	private Uri mProjectURI;
	private ProjectObserver mObserver;
	private RelativeLayout effectiveLayout;
	private RelativeLayout billableLayout;
	private RelativeLayout privateLayout;
	private RelativeLayout clientLayout;
	private CheckBox effectiveCheckbox;
	private CheckBox billableCheckbox;
	private CheckBox privateCheckbox;
	private TextView client;
	private TextView owner;
	private EditText note;
	private EditText name;
	private Project mProject;
	/**
	 * Holds the client to save with the project. It is set from the argument, overwritten by the
	 * stored row and by the picker result, and applied only in editProject.
	 */
	private Client mClient;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		activity = getActivity();
		LayoutInflater li = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rootView = li.inflate(R.layout.activity_add_project, null);
		
		client = (TextView) rootView.findViewById(R.id.client);
		clientLayout = (RelativeLayout) rootView.findViewById(R.id.clientLayout);
		name = (EditText) rootView.findViewById(R.id.name);
		owner = (TextView)  rootView.findViewById(R.id.owner);
		client = (TextView)  rootView.findViewById(R.id.client);
        note = (EditText)  rootView.findViewById(R.id.note);
        privateLayout = (RelativeLayout) rootView.findViewById(R.id.privateLayout);
        billableLayout = (RelativeLayout) rootView.findViewById(R.id.billableLayout);
        effectiveLayout = (RelativeLayout) rootView.findViewById(R.id.effectiveLayout);
        privateCheckbox = (CheckBox) rootView.findViewById(R.id.privateCheckbox);
        billableCheckbox = (CheckBox) rootView.findViewById(R.id.billableCheckbox);
        effectiveCheckbox = (CheckBox) rootView.findViewById(R.id.effectiveCheckbox);
        
        // Tapping anywhere on the row toggles its checkbox, so the label area also acts on the
        // box.
        privateLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				privateCheckbox.toggle();
			}
		});
        // Only a user allowed "time:project:create:personal" but not "time:project:create" gets
        // the box forced checked, with both box and row disabled; everyone else can toggle it
        // freely.
        if (Helper.isPermitted(activity, "time:project:create:personal"))
        	if (false == Helper.isPermitted(activity, "time:project:create")) {
        		privateCheckbox.setChecked(true);
        		privateCheckbox.setEnabled(false);
        		privateLayout.setEnabled(false);
        	}

        clientLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent(activity, DialogSelectClient.class);
				// An empty id is sent under "ClientId" when no client has been chosen yet.
				String clientId = "";
				if (mClient != null)
					clientId = mClient.getId();
		        i.putExtra("ClientId", clientId);
				// Request code 1000 is the one onActivityResult matches.
				startActivityForResult(i, 1000);				
			}
		});
        billableLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				billableCheckbox.toggle();
			}
		});
        effectiveLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				effectiveCheckbox.toggle();
			}
		});

        if (activity instanceof MainActivity) {
        	((MainActivity) getActivity()).refreshMenuProject();
        }
		return rootView;
	}
	
	@Override
	public void onActivityResult (int requestCode, int resultCode, Intent data) {    
	      // Only request 1000 with result code 1 changes the client. A null data intent in that
	      // case clears both mClient and the label, while other codes leave them unchanged.
	      if (requestCode == 1000)
	          if (resultCode == 1) {
	        	  if (data != null) {
	        		  Client selectedClient = (Client)data.getSerializableExtra("client");
	        		  mClient = selectedClient;
	        		  client.setText(selectedClient.getName());
	        	  } else {
	        		  mClient = null;
	        		  client.setText("");
	        	  }
	          }
	}

	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Bundle extras = getArguments();
        mProject = (Project) extras.getSerializable("project");
        // A new project keeps the client it was given; a stored one is loaded below.
        mClient = mProject.getClient();
		// The row URI is the projects path followed by the project id.
		mProjectURI = Uri.parse("content://eu.galrezo.primaerp.attendance.android/projects/" + mProject.getId());
		mObserver = new ProjectObserver(new Handler());
		mCr = getActivity().getContentResolver();
		// Its callbacks are empty; it is unregistered in onDestroyView.
		mCr.registerContentObserver(mProjectURI, true, mObserver);
		loadProject();
	}

	@Override
	public void onDestroyView() {
		mCr.unregisterContentObserver(mObserver);
		super.onDestroyView();
	}
	
	private void loadProject() {
		Cursor cursor =
				mCr.query(
	                mProjectURI, // The content URI of the project
	                projection,  // The columns to return for each row
	                null,        // Selection criteria
	                null,        // Selection arguments
	                BaseColumns._ID + " DESC"); // The sort order for the returned rows
		
		// Only the first row is used; if none is returned, mProject and mClient keep the
		// argument's values.
		if (cursor.moveToFirst() && cursor.getCount() > 0) {
			// Index 4 is COLUMN_OBJECT in the projection, which holds the project as JSON.
			String json = cursor.getString(4);
			Project project = new ProjectFactory(json).getProjectFromJSON();
			String state = cursor.getString(cursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_STATE));
			project.setState(state);
			name.setText(project.getName());
			// The owner and client labels are written only when those objects exist, so a missing
			// owner or client leaves the label as it was.
			if (project.getOwner() != null) 
				owner.setText(project.getOwner().getNickName());
			if (project.getClient() != null) 
				client.setText(project.getClient().getName());
			note.setText(project.getNote());
			privateCheckbox.setChecked(project.getPersonal());
			billableCheckbox.setChecked(project.getBillable());
			effectiveCheckbox.setChecked(project.getEffective());
			// The stored client replaces the one from the arguments, including null when the
			// stored project has none.
			mClient = project.getClient();
			mProject = project;
		}
		cursor.close();
	}
	
	/**
	 * Returns true once saved and false after an error has been shown. Only an empty name is
	 * rejected; the name is not trimmed, so whitespace passes. The note is saved as typed.
	 */
	public boolean editProject(){
		try
		{
			if (name.getText().length() == 0) {
				throw new Exception(getString(R.string.error_empty_name_field));
			}
			mProject.setName(name.getText().toString());
			mProject.setPersonal(privateCheckbox.isChecked());
			mProject.setBillable(billableCheckbox.isChecked());
			mProject.setEffective(effectiveCheckbox.isChecked());
			mProject.setNote(note.getText().toString());
			mProject.setVersion(mProject.getVersion());
			// mClient may be null here, which saves the project without a client.
			mProject.setClient(mClient);
			// "new" (in any letter case) is kept and any other state becomes "waitingforsync".
			// Unlike the other edit forms, a null state is also set to "waitingforsync".
			if (mProject.getState() != null) {
				if (!mProject.getState().equalsIgnoreCase("new")) {
					mProject.setState("waitingforsync");
				}
			} else {
				mProject.setState("waitingforsync");
			}
			mProject.update(activity);
			return true;
		} catch (Exception e) {
			// The exception message is shown as the "question", with the app name as the title.
			Intent messageBox = new Intent(activity, MessageBoxActivity.class);
	        messageBox.putExtra("question", e.getMessage());
	        messageBox.putExtra("title", getString(R.string.app_name));
	        startActivity(messageBox);
			return false;
		}
	}

	public Project getProject() {
		return mProject;
	}
	
	/**
	 * Define an observer class to get notified when 
	 * content in the database changes
	 *
	 */
	class ProjectObserver extends ContentObserver {
	    /**
	     * Creates a content observer.
	     * @param handler The handler to run {@link #onChange} on, or null if none.
	     */
	    public ProjectObserver(Handler handler) {
	        // The handler passed in onActivityCreated decides which thread onChange runs on.
	        super(handler);
	    }
	    /*
	     * Define a method that's called when data in the
	     * observed content provider changes.
	     */
	    @Override
	    public void onChange(boolean selfChange) {
	    	// Forwards to the two-argument form with a null URI, which has an empty body.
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
