package eu.galrezo.primaerp.time.android.activities;

import android.os.Bundle;
import android.widget.TextView;

import java.util.UUID;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.User;
import eu.galrezo.primaerp.time.android.common.Helper;

/**
 * The project form for a new project: EditProjectFragment on a fresh project (state "new"), which
 * is inserted instead of updated.
 */
public class AddProjectFragment extends EditProjectFragment {

	/**
	 * Every form instance starts from a project with a new random UUID, kept under "project",
	 * which AddProjectActivity reads back.
	 */
	public AddProjectFragment() {
		Bundle args = new Bundle();
		args.putSerializable("project", new Project(UUID.randomUUID().toString()));
		setArguments(args);
	}

	/**
	 * The owner is set here, after the view exists, because its nick name is written into the
	 * owner field.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The signed-in user owns the new project; the sync adds the owner as its member.
		User user = new User();
		user.setId(Helper.getUserId(getActivity()));
		user.setNickName(Helper.getNickNameId(getActivity()));
		getProject().setOwner(user);
		((TextView) getView().findViewById(R.id.owner)).setText(user.getNickName());
	}

	/**
	 * Returns true when the project was stored, false after the form showed its error.
	 */
	public boolean addProject() {
		// The new project has no row yet, so the form's update writes nothing and add stores it.
		return editProject() && getProject().add(getActivity());
	}
}
