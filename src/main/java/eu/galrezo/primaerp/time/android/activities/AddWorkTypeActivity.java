package eu.galrezo.primaerp.time.android.activities;

import java.io.Serializable;

/**
 * Screen for a new work type. Saving returns it to the caller as RESULT_OK with the WORK_TYPE extra.
 */
public class AddWorkTypeActivity extends AddItemActivity<AddWorkTypeFragment> {

    /**
     * This is the key of the returned work type in the result intent.
     */
    public static final String WORK_TYPE = "eu.galrezo.primaerp.attendance.android.WORK_TYPE";

    @Override
    protected AddWorkTypeFragment createForm() {
        return new AddWorkTypeFragment();
    }

    @Override
    protected boolean addItem() {
        return mFragment.addWorkType();
    }

    @Override
    protected String getResultExtra() {
        return WORK_TYPE;
    }

    @Override
    protected Serializable getItem() {
        return mFragment.getWorkType();
    }
}
