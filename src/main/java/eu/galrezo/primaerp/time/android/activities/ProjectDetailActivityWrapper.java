package eu.galrezo.primaerp.time.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

/**
 * Phone host of the project detail (ProjectDetailActivity, a fragment) for the project passed
 * under the "project" extra; it switches the detail pane to the edit form and back, and offers
 * the task search while the detail shows the tasks page.
 */
public class ProjectDetailActivityWrapper extends FragmentActivity {

	private FragmentManager fragmentManager;
	/**
	 * This is true while the edit form fills the detail pane. It picks the menu with the save
	 * action instead of edit and search.
	 */
	private boolean mEdit = false;
	/**
	 * This controls whether the search item shows. It is set through showSearch and applied when
	 * the menu is rebuilt.
	 */
	private boolean mSearch = false;

	@Override
	public void onResume() {
		super.onResume();
		// Closes the screen once no account is left on the device.
		if (AccountUtil.getAccounts(this).length == 0) finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.detail_view_fragment);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		fragmentManager = getSupportFragmentManager();
		// After recreation the fragment manager restores the pane it had, so the detail is only
		// added on first creation.
		if (savedInstanceState == null) {
			Bundle bundle = new Bundle();
			bundle.putSerializable(ProjectDetailActivity.PROJECT, getIntent().getSerializableExtra(ProjectDetailActivity.PROJECT));
			ProjectDetailActivity detail = new ProjectDetailActivity();
			detail.setArguments(bundle);
			fragmentManager.beginTransaction().replace(R.id.detailView, detail).commit();
		}
	}

	/**
	 * Shows or hides the search; the detail calls it when its page changes.
	 */
	public void showSearch(boolean show) {
		mSearch = show;
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (mEdit) {
			getMenuInflater().inflate(R.menu.add_check, menu);
		} else {
			getMenuInflater().inflate(R.menu.project_detail, menu);
			MenuItem searchItem = menu.findItem(R.id.action_search);
			searchItem.setVisible(mSearch);
			SearchView searchView = (SearchView) searchItem.getActionView();
			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					// Queries go only to the detail fragment; if anything else fills the pane, a
					// submit is dropped.
					Fragment detail = fragmentManager.findFragmentById(R.id.detailView);
					if (detail instanceof ProjectDetailActivity) {
						((ProjectDetailActivity) detail).newQuery(query);
					}
					// Returning true marks the submit as handled, so the SearchView does no
					// default search.
					return true;
				}

				@Override
				public boolean onQueryTextChange(String newText) {
					// Typing runs no query; a search starts only on submit.
					return false;
				}
			});
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_edit_project: {
			Fragment detail = fragmentManager.findFragmentById(R.id.detailView);
			// The edit action does nothing unless the detail is showing, since the form takes its
			// project from the detail's arguments.
			if (!(detail instanceof ProjectDetailActivity)) {
				return true;
			}
			mEdit = true;
			EditProjectFragment editFragment = new EditProjectFragment();
			// The form is given the detail's own argument bundle, with the project under the same
			// key.
			editFragment.setArguments(detail.getArguments());
			fragmentManager.beginTransaction().replace(R.id.detailView, editFragment).commit();
			invalidateOptionsMenu();
			return true;
		}
		case R.id.action_save: {
			// Save exists only in the edit menu, so while mEdit is set the pane holds the edit
			// form.
			EditProjectFragment editFragment = (EditProjectFragment) fragmentManager.findFragmentById(R.id.detailView);
			// The form stays open when editProject returns false, after it showed the error.
			if (editFragment.editProject()) {
				mEdit = false;
				Bundle bundle = new Bundle();
				// The new detail gets the project as the form left it.
				bundle.putSerializable(ProjectDetailActivity.PROJECT, editFragment.getProject());
				ProjectDetailActivity detail = new ProjectDetailActivity();
				detail.setArguments(bundle);
				fragmentManager.beginTransaction().replace(R.id.detailView, detail).commit();
				invalidateOptionsMenu();
			}
			return true;
		}
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
