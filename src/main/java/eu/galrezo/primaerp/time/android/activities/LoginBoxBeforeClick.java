/*
 * Builds one of two login forms from the integer "type" argument and hands the entered data to the
 * hosting LoginActivity. Type 0 reads email, password and tenant URL and calls normalLogin. Type 1
 * reads only the tenant and runs a device-account token flow through googleLogin. That flow saves
 * the tenant and asks for GET_ACCOUNTS if needed. It then opens the system account chooser,
 * reports a missing account, requests a token directly, or shows a picker when there are several
 * accounts. The token, account name and tenant reach LoginActivity.googleLogin through
 * OnTokenAcquiredGoogle, and failures go to badLogin. Permission and chooser results both re-enter
 * googleLogin.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * First of the fragments of the login room. Provide possible logins.
 */
public class LoginBoxBeforeClick extends Fragment
{
    /**
     * Request code that onRequestPermissionsResult matches to resume the account flow after the
     * permission prompt.
     */
    private static final int PERMISSIONS_REQUEST_GET_ACCOUNTS = 1;
    /**
     * Request codes for the two screens started from here; onActivityResult tells their results
     * apart by these values, so they must stay different.
     */
    private static final int REQUEST_LOST_AUTH = 123;
    private static final int REQUEST_CHOOSE_ACCOUNT = 124;
    /**
     * Set in onCreateView from getActivity(); every listener and callback below uses it, so the
     * host must be a LoginActivity or the cast throws.
     */
    private LoginActivity loginActivity;

    /**
     * Filled from whichever layout was inflated; a field missing from that layout stays null,
     * which is why url and email are null-checked before prefilling.
     */
    private EditText email, password, url;
    private ProgressBar progress;
    private Button login;
    /**
     * Login kind from the "type" argument: 0 for credential login, 1 for account-token login. It
     * picks the layout, the submit-on-Enter field and the button's action.
     */
    private int mType;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        loginActivity = (LoginActivity) getActivity();
        View v = new View(loginActivity);

        // getArguments() must be non-null; a missing "type" key reads as 0 and gives the
        // credential form.
        mType = getArguments().getInt("type");

        LayoutInflater layoutInflater = (LayoutInflater) loginActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (mType == 0)
        {
            v = layoutInflater.inflate(R.layout.activity_login_box_before_login_prima, null);
        }
        else if (mType == 1)
        {
            v = layoutInflater.inflate(R.layout.activity_login_box_before_login_google, null);
        }

        View forgotUrl = v.findViewById(R.id.forgotUrl);
        progress = (ProgressBar) v.findViewById(R.id.progress);
        login = (Button) v.findViewById(R.id.login);
        url = (EditText) v.findViewById(R.id.url);
        email = (EditText) v.findViewById(R.id.email);
        password = (EditText) v.findViewById(R.id.password);

        // Enter or the IME Done action submits by clicking the login button. For type 0 this is on
        // the password field, otherwise on the tenant field. Returning false keeps the editor's
        // default handling as well.
        if (mType == 0)
        {
            password.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
                {
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        login.performClick();
                    }
                    return false;
                }
            });
        }
        else
        {
            url.setOnEditorActionListener(new TextView.OnEditorActionListener()
            {
                @Override
                public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
                {
                    if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE)
                    {
                        login.performClick();
                    }
                    return false;
                }
            });
        }
        // Prefill from the last stored tenant and login, the same values LostAuthActivity saves
        // through Helper on success.
        if (url != null)
        {
            url.setText(Helper.getLastTenant(loginActivity));
        }
        if (email != null)
        {
            email.setText(Helper.getLastLogin(loginActivity));
        }

        // Opens LostAuthActivity for a result; an OK result makes onActivityResult reload url and
        // email from storage.
        forgotUrl.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                Intent lostAuthIntent = new Intent(loginActivity, LostAuthActivity.class);
                startActivityForResult(lostAuthIntent, REQUEST_LOST_AUTH);
            }
        });

        login.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // The soft keyboard is hidden through url's window token before dispatching on
                // mType; a type other than 0 or 1 does nothing.
                InputMethodManager inputManager =
                        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(url.getWindowToken(), 0);
                switch (mType)
                {
                    case 1:
                        googleLogin();
                        break;
                    case 0:
                        loginActivity.normalLogin(email.getText().toString(), password.getText().toString(), url.getText().toString());
                        break;
                }
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Shows the progress bar and removes the login button from the layout, so it cannot be pressed
     * again while hidden.
     */
    public void setProgress()
    {
        progress.setVisibility(View.VISIBLE);
        login.setVisibility(View.GONE);
    }

    /**
     * Can run more than once per attempt: first from the button, then again after the permission
     * prompt is granted or the account chooser returns OK. An empty tenant fails at once.
     * Otherwise the tenant is stored before anything else, so later passes still have it.
     */
    private void googleLogin()
    {
        if (url.getText().toString().equalsIgnoreCase(""))
        {
            loginActivity.badLogin(getString(R.string.badInput));
        }
        else
        {
            Helper.setLastTenant(loginActivity, url.getText().toString());

            if (!Helper.hasPermission(loginActivity, Manifest.permission.GET_ACCOUNTS))
            {
                // The answer arrives in onRequestPermissionsResult, which calls this method again
                // when granted.
                requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS}, PERMISSIONS_REQUEST_GET_ACCOUNTS);
            }
            else
            {
                AccountManager acMan = (AccountManager) loginActivity.getSystemService(Context.ACCOUNT_SERVICE);
                final Account[] accounts = acMan.getAccountsByType("com.google");
                // With no account on API 23 or later, the system chooser lets the user pick or add
                // one, and its OK result re-enters this method. Older versions report the missing
                // account instead.
                if (accounts.length == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                {
                    startActivityForResult(AccountManager.newChooseAccountIntent(null, null, new String[]{"com.google"}, null, null, null, null), REQUEST_CHOOSE_ACCOUNT);
                }
                else if (accounts.length == 0)
                {
                    loginActivity.badLogin(getString(R.string.googleAccountMissing));
                }
                // One account goes straight to the token request; several accounts produce a
                // picker dialog whose rows follow the order of accounts, so position indexes it
                // directly.
                if (accounts.length == 1)
                {
                    final Account a = accounts[0];
                    // Passing loginActivity lets AccountManager start any consent screen itself;
                    // the outcome is delivered to OnTokenAcquiredGoogle.
                    AccountManager.get(loginActivity).getAuthToken(a, "oauth2:https://www.googleapis.com/auth/userinfo.profile", new Bundle(), loginActivity, new OnTokenAcquiredGoogle(), new Handler(new OnError()));
                }
                else if (accounts.length > 1)
                {
                    final List<String> accountNames = new ArrayList<>();
                    accountNames.clear();

                    for (Account a : accounts)
                    {
                        accountNames.add(a.name);
                    }
                    // The dialog gets a ListView as its content, so a row click can both start the
                    // token request for that account and dismiss the dialog.
                    final AlertDialog dialog = new AlertDialog.Builder(loginActivity).create();
                    dialog.setTitle(R.string.googleAccountChoose);
                    ListView view = new ListView(loginActivity);
                    view.setAdapter(new ArrayAdapter<>(loginActivity, android.R.layout.simple_list_item_1, android.R.id.text1, accountNames));
                    view.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id)
                        {
                            final Account a = accounts[position];
                            final AccountManager acMan = AccountManager.get(loginActivity);
                            acMan.getAuthToken(a, "oauth2:https://www.googleapis.com/auth/userinfo.profile", new Bundle(), loginActivity, new OnTokenAcquiredGoogle(), new Handler(new OnError()));
                            dialog.dismiss();
                        }
                    });
                    dialog.setView(view);
                    dialog.show();
                }
            }
        }
    }

    /**
     * Only OK results act; a cancelled lost-tenant screen or chooser leaves the form unchanged.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            if (requestCode == REQUEST_LOST_AUTH)
            {
                if (url != null)
                {
                    url.setText(Helper.getLastTenant(loginActivity));
                }
                if (email != null)
                {
                    email.setText(Helper.getLastLogin(loginActivity));
                }
            }
            else if (requestCode == REQUEST_CHOOSE_ACCOUNT)
            {
                // Re-enter the flow so the account list is read again after the chooser closes.
                googleLogin();
            }
        }
    }

    /**
     * When any result arrives, the prompt is recorded as answered; LoginBoxProviders reads this to
     * hide its account option after a lasting refusal. A grant resumes googleLogin. A denial or an
     * empty result (an interrupted prompt) calls back() on the host.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            final String[] permissions,
            final int[] grantResults)
    {
        if (requestCode == PERMISSIONS_REQUEST_GET_ACCOUNTS)
        {
            if (grantResults.length > 0)
            {
                Preferences.setPermissionRequested(loginActivity, Manifest.permission.GET_ACCOUNTS);
            }
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                googleLogin();
            }
            else
            {
                loginActivity.back();
            }
        }
    }

    /**
     * Runs when the token request completes; getResult() throws if it failed. A bundle holding
     * both a token and an account name is passed on with the current tenant text, otherwise
     * nothing happens. Cancellation and authenticator errors are only logged. A network error
     * shows the offline message, but only while the fragment is attached, because getString needs
     * an attached fragment.
     */
    private class OnTokenAcquiredGoogle implements AccountManagerCallback<Bundle>
    {
        @Override
        public void run(final AccountManagerFuture<Bundle> result)
        {
            try
            {
                Bundle bundle = result.getResult();
                String token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
                String accountName = bundle.getString(AccountManager.KEY_ACCOUNT_NAME);
                if (token != null && accountName != null)
                {
                    loginActivity.googleLogin(token, accountName, url.getText().toString());
                }
            }
            catch (OperationCanceledException | AuthenticatorException e)
            {
                e.printStackTrace();
            }
            catch (IOException e)
            {
                if (isAdded())
                {
                    loginActivity.badLogin(getString(R.string.noInternet));
                }
            }
        }

    }

    /**
     * Shows the missing-account message for any message it receives; returning false leaves the
     * message to the Handler's own dispatch.
     */
    public class OnError implements Handler.Callback
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            loginActivity.badLogin(getString(R.string.googleAccountMissing));
            return false;
        }
    }

}
