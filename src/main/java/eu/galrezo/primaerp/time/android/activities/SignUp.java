/*
 * Collects URL, e-mail and password, and starts nothing while a field is empty. A background task
 * then checks the URL, then the e-mail, and only then registers; meanwhile the progress view
 * stands in for the button. With a tenant back, the screen hands the credentials to the login
 * screen and closes itself. Otherwise it brings the button back and puts the error on the URL or
 * e-mail field.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.api.ApiException;
import eu.galrezo.primaerp.time.android.sync.NoInternetConnectionException;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

/**
 * Registration of a new company: its URL, the owner's e-mail and password. On success the owner is
 * signed in through the login screen's auto-login.
 */
public class SignUp extends Activity
{
    private EditText mUrl, mEmail, mPassword;
    private Button mSignUp;
    private View mProgress;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up);

        mUrl = (EditText) findViewById(R.id.url);
        mEmail = (EditText) findViewById(R.id.email);
        mPassword = (EditText) findViewById(R.id.password);
        mSignUp = (Button) findViewById(R.id.sign_up);
        mProgress = findViewById(R.id.progress);

        mSignUp.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // Fields are checked in this order and the loop returns at the first empty one, so
                // only that field shows the error and no task starts.
                for (EditText field : new EditText[]{mUrl, mEmail, mPassword})
                {
                    if (TextUtils.isEmpty(field.getText()))
                    {
                        field.setError(getString(R.string.badInput));
                        return;
                    }
                }
                new SignUpTask(mUrl.getText().toString(), mEmail.getText().toString(), mPassword.getText().toString()).execute();
            }
        });
    }

    /**
     * Shows either the progress view or the sign-up button, never both, so the button cannot be
     * tapped again while a task runs.
     */
    private void showProgress(boolean show)
    {
        mProgress.setVisibility(show ? View.VISIBLE : View.GONE);
        mSignUp.setVisibility(show ? View.GONE : View.VISIBLE);
    }

    /**
     * Checks that the URL and the e-mail are still free (the server answers an error status when
     * they are not), then registers; the result is the new company's tenant.
     */
    class SignUpTask extends AsyncTask<Void, Void, String>
    {
        private final String url, email, password;
        /**
         * These defaults are what a failed run shows: the URL field with the generic error text.
         * doInBackground overwrites them to match the failure it meets.
         */
        private EditText errorField = mUrl;
        private String error = getString(R.string.unknownError);

        SignUpTask(String url, String email, String password)
        {
            this.url = url;
            this.email = email;
            this.password = password;
        }

        @Override
        protected void onPreExecute()
        {
            showProgress(true);
        }

        @Override
        protected String doInBackground(Void... params)
        {
            try
            {
                // The URL is checked first, so when both URL and e-mail are taken only the URL
                // error is shown.
                if (!isFree(true))
                {
                    error = getString(R.string.signup_url_used);
                    return null;
                }
                if (!isFree(false))
                {
                    errorField = mEmail;
                    error = getString(R.string.signup_email_used);
                    return null;
                }
                return AccountUtil.signUp(SignUp.this, url, email, password);
            }
            catch (NoInternetConnectionException e)
            {
                error = getString(R.string.noInternet);
            }
            catch (ApiException e)
            {
            }
            // An ApiException from signUp leaves the defaults, so the unknown-error text lands on
            // the URL field.
            return null;
        }

        /**
         * Any ApiException from the check counts as not free, so it is reported as a used URL or
         * e-mail. A missing connection is passed up instead and shown as the no-internet error.
         */
        private boolean isFree(boolean checkUrl) throws NoInternetConnectionException
        {
            try
            {
                return checkUrl ? AccountUtil.checkUrl(SignUp.this, url) : AccountUtil.checkEmail(SignUp.this, email);
            }
            catch (ApiException e)
            {
                return false;
            }
        }

        @Override
        protected void onPostExecute(String tenant)
        {
            // Both a null result, which every failure path returns, and an empty tenant are
            // treated as failure.
            if (!TextUtils.isEmpty(tenant))
            {
                startActivity(LoginActivity.createAutoLoginIntent(SignUp.this, tenant, email, password));
                finish();
            }
            else
            {
                showProgress(false);
                errorField.setError(error);
            }
        }
    }
}
