package eu.galrezo.primaerp.time.android.activities;

import java.io.Serializable;

import eu.galrezo.primaerp.time.android.beans.Client;
import eu.galrezo.primaerp.time.android.beans.Project;

/**
 * Screen for a new project, under the client passed in the CLIENT extra when there is one. Saving
 * returns it to the caller as RESULT_OK with the PROJECT extra.
 */
public class AddProjectActivity extends AddItemActivity<AddProjectFragment> {

    public static final String PROJECT = "eu.galrezo.primaerp.attendance.android.PROJECT";

    @Override
    protected AddProjectFragment createForm() {
        // The form's constructor has already put a fresh project under "project", so the client is
        // set before the form is shown.
        AddProjectFragment form = new AddProjectFragment();
        // The extra may be absent; the new project then gets a null client.
        Client client = (Client) getIntent().getSerializableExtra(AddClientActivity.CLIENT);
        ((Project) form.getArguments().getSerializable("project")).setClient(client);
        return form;
    }

    @Override
    protected boolean addItem() {
        return mFragment.addProject();
    }

    @Override
    protected String getResultExtra() {
        return PROJECT;
    }

    @Override
    protected Serializable getItem() {
        return mFragment.getProject();
    }
}
