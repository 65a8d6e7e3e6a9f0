package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

/**
 * Screen for a new client. Saving returns it to the caller as RESULT_OK with the CLIENT extra.
 */
public class AddClientActivity extends FragmentActivity {

    public static final String CLIENT = "eu.galrezo.primaerp.attendance.android.CLIENT";

    private AddClientFragment mFragment;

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
        mFragment = new AddClientFragment();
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
                if (mFragment.addClient()) {
                    Intent result = new Intent();
                    result.putExtra(CLIENT, mFragment.getClient());
                    setResult(RESULT_OK, result);
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
