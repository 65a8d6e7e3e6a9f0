package eu.galrezo.primaerp.time.android.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

/**
 * Shows one task, passed under the "task" extra, in its edit form; save writes it back and closes
 * the screen.
 */
public class TaskDetailActivity extends FragmentActivity {

	private FragmentManager fragmentManager;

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
		// Up is handled in onOptionsItemSelected as a close without saving.
		getActionBar().setDisplayHomeAsUpEnabled(true);

		fragmentManager = getSupportFragmentManager();
		// Only on first creation. After a restore the fragment manager already holds the edit
		// fragment, and a second transaction would replace it with a fresh form.
		if (savedInstanceState == null) {
			Bundle bundle = new Bundle();
			// The extra is passed on unchanged; when it is missing, the fragment's "task" argument
			// is null.
			bundle.putSerializable("task", getIntent().getSerializableExtra("task"));
			EditTaskFragment editFragment = new EditTaskFragment();
			editFragment.setArguments(bundle);
			fragmentManager.beginTransaction().replace(R.id.detailView, editFragment).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.add_check, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case R.id.action_save:
			// The form stays open when editTask returns false, after it showed the error.
			if (((EditTaskFragment) fragmentManager.findFragmentById(R.id.detailView)).editTask()) {
				finish();
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
