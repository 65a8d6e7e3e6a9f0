/*
 * Shows a work type in a detail fragment and swaps in an edit fragment, and back again, in the
 * same container. mEdit decides whether onPrepareOptionsMenu inflates the save menu or the edit
 * menu, and invalidateOptionsMenu is called after each swap so the menu follows. Every fragment
 * receives the "Activity" serializable extra from the launching intent. The screen closes itself
 * whenever no account remains.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

public class WorkTypeDetailActivity extends FragmentActivity {

    private FragmentManager fragmentManager;
    private boolean mEdit = false;

    @Override
    public void onResume(){
        super.onResume();

        // The check runs on every resume, so removing the last account while away closes this
        // screen.
        if(AccountUtil.getAccounts(this).length == 0){
            finish();
        }
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_view_fragment);

		getActionBar().setDisplayHomeAsUpEnabled(true);

        fragmentManager = getSupportFragmentManager();

        Bundle arguments = new Bundle();
        arguments.putSerializable("Activity", getIntent().getSerializableExtra("Activity"));

        WorkTypeDetailFragment fragment = new WorkTypeDetailFragment();
        fragment.setArguments(arguments);

        fragmentManager.beginTransaction().replace(R.id.detailView, fragment).commit();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_edit:
            // mEdit must be set before invalidateOptionsMenu so the rebuilt menu shows save
            // instead of edit.
            mEdit = true;
            Bundle arguments = new Bundle();
            arguments.putSerializable("Activity", getIntent().getSerializableExtra("Activity"));
            EditWorkTypeFragment fragment = new EditWorkTypeFragment();
            fragment.setArguments(arguments);

            fragmentManager.beginTransaction().replace(R.id.detailView, fragment).commit();

            invalidateOptionsMenu();
			return true;
        case R.id.action_save:
            // mEdit is cleared only when editWorkType() succeeds; after a failure the edit
            // fragment stays visible and the menu keeps save.

            if(((EditWorkTypeFragment) fragmentManager.findFragmentById(R.id.detailView)).editWorkType()) {
                // After a successful save the detail fragment is rebuilt from the same intent
                // extra and the edit menu comes back.
                mEdit = false;
                Bundle args = new Bundle();
                args.putSerializable("Activity", getIntent().getSerializableExtra("Activity"));
                WorkTypeDetailFragment detailFragment = new WorkTypeDetailFragment();
                detailFragment.setArguments(args);

                fragmentManager.beginTransaction().replace(R.id.detailView, detailFragment).commit();

                invalidateOptionsMenu();
            }
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Without the "time:worktype:update" permission neither menu is inflated, so edit and save
        // cannot be reached from the menu.
        if (Helper.isPermitted(this, "time:worktype:update")) {
	        if (mEdit)
	        	inflater.inflate(R.menu.add_check, menu);
	        else
	        	inflater.inflate(R.menu.edit, menu);
        }

        return super.onPrepareOptionsMenu(menu);
    }
}
