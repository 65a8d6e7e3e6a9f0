package eu.galrezo.primaerp.time.android.activities;

import java.io.Serializable;

/**
 * Screen for a new client. Saving returns it to the caller as RESULT_OK with the CLIENT extra.
 */
public class AddClientActivity extends AddItemActivity<AddClientFragment> {

    /**
     * This is the key of the returned client. AddProjectActivity reads a passed-in client under
     * this same key.
     */
    public static final String CLIENT = "eu.galrezo.primaerp.attendance.android.CLIENT";

    @Override
    protected AddClientFragment createForm() {
        return new AddClientFragment();
    }

    @Override
    protected boolean addItem() {
        return mFragment.addClient();
    }

    @Override
    protected String getResultExtra() {
        return CLIENT;
    }

    @Override
    protected Serializable getItem() {
        return mFragment.getClient();
    }
}
