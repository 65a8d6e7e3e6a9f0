package eu.galrezo.primaerp.time.android.activities;

import android.os.Bundle;

import java.util.UUID;

import eu.galrezo.primaerp.time.android.beans.WorkType;

/**
 * The work type form for a new work type: EditWorkTypeFragment on a fresh work type (state
 * "new"), which is inserted instead of updated.
 */
public class AddWorkTypeFragment extends EditWorkTypeFragment {

	public AddWorkTypeFragment() {
		Bundle args = new Bundle();
		// The new work type with a fresh random UUID is kept under the "Activity" argument.
		args.putSerializable("Activity", new WorkType(UUID.randomUUID().toString()));
		setArguments(args);
	}

	/**
	 * Returns true when the work type was stored, false after the form showed its error.
	 */
	public boolean addWorkType() {
		// The new work type has no row yet, so the form's update writes nothing and add stores it.
		return editWorkType() && getWorkType().add(getActivity());
	}
}
