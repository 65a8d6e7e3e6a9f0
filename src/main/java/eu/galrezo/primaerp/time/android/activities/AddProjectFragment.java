package eu.galrezo.primaerp.time.android.activities;

import android.os.Bundle;

import java.util.UUID;

import eu.galrezo.primaerp.time.android.beans.Project;

/**
 * The project form for a new project: EditProjectFragment on a fresh project (state "new"), which
 * is inserted instead of updated.
 */
public class AddProjectFragment extends EditProjectFragment {

	public AddProjectFragment() {
		Bundle args = new Bundle();
		args.putSerializable("project", new Project(UUID.randomUUID().toString()));
		setArguments(args);
	}

	/**
	 * Returns true when the project was stored, false after the form showed its error.
	 */
	public boolean addProject() {
		// The new project has no row yet, so the form's update writes nothing and add stores it.
		return editProject() && getProject().add(getActivity());
	}
}
