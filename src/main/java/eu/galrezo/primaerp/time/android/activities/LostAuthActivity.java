/*
 * Looks up a tenant from an email address on a background task. On success it saves the email and
 * tenant with Helper and finishes with RESULT_OK, carrying no data in the result.
 * LoginBoxBeforeClick answers that by rereading the saved values. Invalid input or a failed lookup
 * keeps the screen open with an error on the field. The no button cancels the latest task and
 * finishes with RESULT_CANCELED.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.api.ApiException;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.sync.NoInternetConnectionException;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

/**
 * When unable to login, this Activity will be showed.
 * <p/>
 * By knowing company's email address the user will be sent back with the new company tenant identifier.
 */
public class LostAuthActivity extends Activity
{
    private EditText mEmail;
    /**
     * Holds only the most recently started task, which is the one the no button cancels.
     */
    private GetTenantTask mGetTenantTask;
    private View mProgress;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_lost_auth);

        mEmail = (EditText) findViewById(R.id.email);
        mProgress = findViewById(R.id.progressLayout);

        final Button yesButton = (Button) findViewById(R.id.yesButton);
        final Button noButton = (Button) findViewById(R.id.noButton);

        yesButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                mGetTenantTask = new GetTenantTask();
                mGetTenantTask.execute(mEmail.getText().toString());
            }
        });

        noButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                if (mGetTenantTask != null)
                {
                    // cancel(false) lets a running lookup finish but skips onPostExecute, so a
                    // late result cannot save values or set RESULT_OK after leaving.
                    mGetTenantTask.cancel(false);
                }
                setResult(RESULT_CANCELED);
                finish();
            }
        });
    }

    /**
     * Disables the email field while a lookup runs; hideProgress uses INVISIBLE, so the progress
     * view keeps its space in the layout.
     */
    private void showProgress()
    {
        mEmail.setEnabled(false);
        mProgress.setVisibility(View.VISIBLE);
    }

    private void hideProgress()
    {
        mEmail.setEnabled(true);
        mProgress.setVisibility(View.INVISIBLE);
    }

    class GetTenantTask extends AsyncTask<String, Void, String>
    {
        /**
         * Set in doInBackground and read in onPostExecute, so the saved login is the address that
         * was looked up.
         */
        String email;

        @Override
        protected void onPreExecute()
        {
            showProgress();
        }

        @Override
        protected String doInBackground(String... params)
        {
            email = params[0];

            // Empty or malformed addresses are rejected without a network call; null leads
            // onPostExecute to the same error as an unknown address.
            if (TextUtils.isEmpty(email) || !Patterns.EMAIL_ADDRESS.matcher(email).matches())
            {
                return null;
            }

            try
            {
                return AccountUtil.getTenant(LostAuthActivity.this, email);
            }
            catch (NoInternetConnectionException | ApiException e)
            {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String tenant)
        {
            // TextUtils.isEmpty is true for both null and zero length, so either counts as
            // failure.
            if (!TextUtils.isEmpty(tenant))
            {
                Helper.setLastLogin(LostAuthActivity.this, email);
                Helper.setLastTenant(LostAuthActivity.this, tenant);
                setResult(RESULT_OK);
                finish();
            }
            else
            {
                mEmail.setError(getString(R.string.no_account_for_email));
                hideProgress();
            }
        }

    }
}
