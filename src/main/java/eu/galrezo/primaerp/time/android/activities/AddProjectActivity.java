package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import eu.galrezo.primaerp.time.android.beans.Client;
import eu.galrezo.primaerp.time.android.beans.Project;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

/**
 * Screen for a new project, under the client passed in the CLIENT extra when there is one. Saving
 * returns it to the caller as RESULT_OK with the PROJECT extra.
 */
public class AddProjectActivity extends FragmentActivity {

    public static final String PROJECT = "eu.galrezo.primaerp.attendance.android.PROJECT";

    private AddProjectFragment mFragment;

    @Override
    public void onResume() {
        super.onResume();
        if (AccountUtil.getAccounts(this).length == 0) finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_view_fragment);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        mFragment = new AddProjectFragment();
        Client client = (Client) getIntent().getSerializableExtra(AddClientActivity.CLIENT);
        ((Project) mFragment.getArguments().getSerializable("project")).setClient(client);
        getSupportFragmentManager().beginTransaction().replace(R.id.detailView, mFragment).commit();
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
                // The form stays open when it refused the input.
                if (mFragment.addProject()) {
                    Intent result = new Intent();
                    result.putExtra(PROJECT, mFragment.getProject());
                    setResult(RESULT_OK, result);
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
