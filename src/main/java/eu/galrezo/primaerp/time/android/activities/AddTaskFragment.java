package eu.galrezo.primaerp.time.android.activities;

import android.os.Bundle;

import java.util.UUID;

import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.Task;

/**
 * The task form for a new task in the project passed under the "project" argument:
 * EditTaskFragment on a fresh task (state "new"), which is inserted instead of updated.
 */
public class AddTaskFragment extends EditTaskFragment {

	private Task mNewTask;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		// A task already kept in the arguments is reused, so a recreated fragment keeps the same
		// task and id.
		mNewTask = (Task) args.getSerializable("task");
		if (mNewTask == null) {
			mNewTask = new Task(UUID.randomUUID().toString());
			// The project id goes into the row, which the project's task list selects on.
			mNewTask.setProject((Project) args.getSerializable("project"));
			// The task is stored back under "task" so that a restored fragment finds this same
			// task.
			args.putSerializable("task", mNewTask);
		}
	}

	/**
	 * Returns true when the task was stored, false after the form showed its error.
	 */
	public boolean addTask() {
		// The form edits this same task; it has no row yet, so update writes nothing and add
		// stores it.
		return editTask() && mNewTask.add(getActivity());
	}

	public Task getTask() {
		return mNewTask;
	}
}
