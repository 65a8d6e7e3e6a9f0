/*
 * Shows one client on its own screen, swapping a single container between a read-only
 * ClientDetailFragment and an EditClientFragment. Both fragments get the same serialized client,
 * taken from the launching intent's "Client" extra. The mEdit flag records which fragment is shown
 * and decides which menu onPrepareOptionsMenu inflates, so every swap is followed by
 * invalidateOptionsMenu. The activity closes when home is pressed or when no account exists on
 * resume.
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

public class ClientDetailActivity extends FragmentActivity {

	private FragmentManager fragmentManager;
	/**
	 * True while the edit fragment fills detailView; onPrepareOptionsMenu reads it to choose
	 * between the save and edit menus.
	 */
	private boolean mEdit = false;

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so if the last account is removed while this screen is in the
		// background, the screen closes when the user returns.
		if (AccountUtil.getAccounts(this).length == 0) finish();
	}

	// Create the basic layout of the activity
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_view_fragment);
        getActionBar().setDisplayHomeAsUpEnabled(true);

		// Get the clientFragment and fill the content with its layout.
		fragmentManager = getSupportFragmentManager();

		Bundle bundle = new Bundle();
		// Passes the client on unchanged, under the same key the fragments read it from.
		bundle.putSerializable("Client", getIntent().getSerializableExtra("Client"));

		ClientDetailFragment clientFragment = new ClientDetailFragment();
		clientFragment.setArguments(bundle);
		fragmentManager.beginTransaction().replace(R.id.detailView, clientFragment).commit();

	}

	// Handles events from the menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_edit:
			mEdit = true;
			Bundle bundle = new Bundle();
			bundle.putSerializable("Client", getIntent().getSerializableExtra("Client"));
			EditClientFragment editFragment = new EditClientFragment();
			editFragment.setArguments(bundle);
			// The replace discards the detail fragment; invalidateOptionsMenu then makes
			// onPrepareOptionsMenu run again with mEdit true, so the edit item becomes the save
			// item.
			fragmentManager.beginTransaction().replace(R.id.detailView, editFragment).commit();
			invalidateOptionsMenu();
			return true;
		case R.id.action_save:
			// The cast relies on save being offered only while mEdit is true, when the container
			// holds an EditClientFragment.
			EditClientFragment myFragment =
					(EditClientFragment)fragmentManager.findFragmentById(R.id.detailView);
			// The form stays open if editClient returns false, and the menu keeps save, so the
			// user can correct the input and save again.
			if (myFragment.editClient()){
				mEdit = false;
				Bundle detailBundle = new Bundle();
				// The new detail fragment still gets the intent's original client; it uses only
				// its id and reloads the stored data from the content provider, so the saved edits
				// appear.
				detailBundle.putSerializable("Client", getIntent().getSerializableExtra("Client"));
				ClientDetailFragment detailFragment = new ClientDetailFragment();
				detailFragment.setArguments(detailBundle);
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
		// The menu is inflated here so that it follows mEdit after each invalidateOptionsMenu;
		// users without the update permission get neither the edit nor the save item.
		MenuInflater inflater = getMenuInflater();

		if (Helper.isPermitted(this, "time:client:update")) {

			if (mEdit) {
				inflater.inflate(R.menu.add_check, menu);
			} else {
				inflater.inflate(R.menu.edit, menu);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}
}
