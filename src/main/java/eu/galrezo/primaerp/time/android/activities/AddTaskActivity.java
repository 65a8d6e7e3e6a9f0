package eu.galrezo.primaerp.time.android.activities;

import android.os.Bundle;

import java.io.Serializable;

/**
 * Screen for a new task of the project passed in the "project" extra. Saving returns it to the
 * caller as RESULT_OK with the TASK extra.
 */
public class AddTaskActivity extends AddItemActivity<AddTaskFragment> {

    public static final String TASK = "eu.galrezo.primaerp.attendance.android.TASK";

    @Override
    protected AddTaskFragment createForm() {
        AddTaskFragment form = new AddTaskFragment();
        // The arguments are set before the form is added; AddTaskFragment reads the project from
        // them in onCreate.
        Bundle args = new Bundle();
        // The caller's project is passed on as given, and the new task is attached to it.
        args.putSerializable("project", getIntent().getSerializableExtra("project"));
        form.setArguments(args);
        return form;
    }

    @Override
    protected boolean addItem() {
        return mFragment.addTask();
    }

    @Override
    protected String getResultExtra() {
        return TASK;
    }

    @Override
    protected Serializable getItem() {
        return mFragment.getTask();
    }
}
