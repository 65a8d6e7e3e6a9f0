package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.Serializable;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

/**
 * Screen for a new item, hosting its form. Saving returns the item to the caller as RESULT_OK
 * under the subclass's extra; the form stays open when it refused the input.
 */
abstract class AddItemActivity<F extends Fragment> extends FragmentActivity {

    protected F mFragment;

    /**
     * This builds the form shown in detailView and is called on every onCreate.
     */
    protected abstract F createForm();

    /** Stores the form's item; false when the form refused the input. */
    protected abstract boolean addItem();

    protected abstract String getResultExtra();

    protected abstract Serializable getItem();

    @Override
    public void onResume() {
        super.onResume();
        // This is checked on every resume, so the screen also closes when the last account went
        // away while it was in the background.
        if (AccountUtil.getAccounts(this).length == 0) finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.detail_view_fragment);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        // The form is made anew on each onCreate and replaces whatever detailView holds, so
        // mFragment is always the form on screen.
        mFragment = createForm();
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
                // When the form refuses the input, no result is set and the screen stays open with
                // the form's error.
                if (addItem()) {
                    Intent result = new Intent();
                    result.putExtra(getResultExtra(), getItem());
                    setResult(RESULT_OK, result);
                    finish();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
