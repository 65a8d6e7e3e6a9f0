/*
 * Hosts the login flow, in which a single container swaps between a provider-choice fragment, a
 * login-form fragment and an error fragment. Credentials or a token are checked on a background
 * AsyncTask that logs in, confirms the attendance access permission and creates a secret key. On
 * success, onPostExecute creates the sync account, stores the tenant URL and triggers a refresh.
 * The main activity opens only when a local broadcast reports the end of the first
 * synchronization. Failures go to badLogin with a message chosen by exception type, and an intent
 * from createAutoLoginIntent starts a login by itself in onStart.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import eu.galrezo.primaerp.time.android.BuildConfig;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.api.ApiException;
import eu.galrezo.primaerp.time.android.api.Exception401;
import eu.galrezo.primaerp.time.android.api.LocalUser;
import eu.galrezo.primaerp.time.android.api.Requests;
import eu.galrezo.primaerp.time.android.beans.Login;
import eu.galrezo.primaerp.time.android.beans.SecretKey;
import eu.galrezo.primaerp.time.android.common.GoogleAnalyticsHelper;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.IntercomHelper;
import eu.galrezo.primaerp.time.android.common.MyGaTracker;
import eu.galrezo.primaerp.time.android.common.Utils;
import eu.galrezo.primaerp.time.android.oauth.GoogleAccount;
import eu.galrezo.primaerp.time.android.sync.NoInternetConnectionException;
import eu.galrezo.primaerp.time.android.sync.SyncUtils;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;
import eu.galrezo.primaerp.time.android.sync.accounts.PermissionException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Date;

public class LoginActivity extends FragmentActivity {

    private FragmentManager fragmentManager;
    /**
     * Login form type passed to LoginBoxBeforeClick; setTypeOfLogin updates it so that againLogin
     * can rebuild the same form after an error.
     */
    private int mTypeLogin = 0;    // 0 - normalLogin

    /**
     * Application context set in onCreate; onPostExecute uses it to look up the first account.
     */
    Context context;

    /**
     * Intent extra keys read in onStart; createAutoLoginIntent fills all four.
     */
    public static final String EXTRA_AUTOLOGIN = "autologin";
    public static final String EXTRA_EMAIL = "email";
    public static final String EXTRA_PASSWORD = "password";
    public static final String EXTRA_URL = "url";

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        context = this.getApplicationContext();

        fragmentManager = getSupportFragmentManager();
        Fragment loginBoxProviders = new LoginBoxProviders();
        // The provider list is the first box shown; commitAllowingStateLoss lets the replace go
        // ahead even if the state was already saved.
        fragmentManager.beginTransaction().replace(R.id.login_box_fragment, loginBoxProviders).commitAllowingStateLoss();

        // Auto-login intents set this flag, so the form replaces the provider list at once.
        boolean moveTo = getIntent().getBooleanExtra("moveToNormalLogin", false);
        if(moveTo) {
            setTypeOfLogin(0);
        }

        // Registered here and unregistered in onDestroy; the main activity opens when this
        // broadcast arrives, not when the login task itself succeeds.
        LocalBroadcastManager.getInstance(this).registerReceiver(firstSyncFinished, new IntentFilter("EndOfFirstSynchronization"));
    }

    private final BroadcastReceiver firstSyncFinished = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // startApp also finishes this activity after launching the main one.
            startApp(LoginActivity.this);
        }

    };


    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(firstSyncFinished);

        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on each onStart, so an auto-login intent calls normalLogin again whenever the
        // activity restarts with that same intent.
        boolean autologin = this.getIntent().getBooleanExtra(EXTRA_AUTOLOGIN, false);
        if(autologin) {
            normalLogin(this.getIntent().getStringExtra(EXTRA_EMAIL), this.getIntent().getStringExtra(EXTRA_PASSWORD),
                    this.getIntent().getStringExtra(EXTRA_URL));
        }
    }
    /**
     * Called from the error box's back button; rebuilds the form with the last used type and a
     * grow/shrink animation.
     */
    public void againLogin() {
        Fragment loginBoxBeforeClick = new LoginBoxBeforeClick();

        Bundle bundle = new Bundle();
        bundle.putInt("type", mTypeLogin);
        loginBoxBeforeClick.setArguments(bundle);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.grow_from_middle,R.anim.shrink_to_middle);
        transaction.replace(R.id.login_box_fragment, loginBoxBeforeClick).commitAllowingStateLoss();
    }


    public void badLogin(final String message) {
        // isDestroyed exists only from API 17, so older devices skip the check; on newer ones, a
        // late task result for a destroyed activity is dropped here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed()) {
            return;
        }

        // The text travels as the "message" argument, which LoginBoxAfterClick shows when it is
        // present.
        Fragment loginBoxAfterClick = new LoginBoxAfterClick();
        Bundle bundle = new Bundle();
        bundle.putString("message", message);

        loginBoxAfterClick.setArguments(bundle);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.grow_from_middle,R.anim.shrink_to_middle);
        transaction.replace(R.id.login_box_fragment, loginBoxAfterClick).commitAllowingStateLoss();
    }

    public static void startApp(Activity activity) {
        // The main activity class comes from the build configuration, so each build can open its
        // own screen.
        Intent main = new Intent(activity, BuildConfig.TYPE_MAIN_ACTIVITY);
        activity.startActivity(main);
        activity.finish();
    }

    /**
     * Builds an intent that opens the form directly and then logs in with the given values in
     * onStart; the password travels as a plain string extra.
     */
    public static Intent createAutoLoginIntent(Context context, final String url, final String email, final String password) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.putExtra("moveToNormalLogin", true);
        intent.putExtra(LoginActivity.EXTRA_AUTOLOGIN, true);
        intent.putExtra(LoginActivity.EXTRA_URL, url);
        intent.putExtra(LoginActivity.EXTRA_EMAIL, email);
        intent.putExtra(LoginActivity.EXTRA_PASSWORD, password);
        return intent;
    }

    public void normalLogin(final String email, final String password, String url) {
        Date dateS = new Date();

        // An empty email, password or URL fails at once, with no network call; comparing with ""
        // is just an emptiness test.
        if (email.equalsIgnoreCase("") || password.equalsIgnoreCase("") || url.equalsIgnoreCase("")) {
            badLogin(getString(R.string.badInput));
            return;
        }

        // The url argument becomes the account (tenant) name of LocalUser; the tasks later join it
        // to a fixed host to check it as a URL.
        LocalUser lc = new LocalUser(email, url);
        // Last login and tenant are saved before the network attempt, so they stay stored even if
        // the login fails.
        Helper.setLastLogin(this, email);
        Helper.setLastTenant(this, url);

        // Timing logs record elapsed milliseconds for each step under SYNC/ tags.
        Log.v("SYNC/START LOGIN", String.valueOf(new Date().getTime() - dateS.getTime()));
        Date asyncS = new Date();

        (new AsyncLogin(lc)).execute(password);

        // Measures only the start of the task, since execute returns at once and the work runs in
        // the background.
        Log.v("SYNC/ASYNC LOGIN", String.valueOf(new Date().getTime() - asyncS.getTime()));
    }


    /**
     * Token-based login: there is no password, and the token goes to the task, where it is
     * exchanged for an account.
     */
    public void googleLogin( String token, String accountName, String tenant ) {
        // The Google account name becomes the LocalUser login and the tenant its account name.
        LocalUser lc = new LocalUser(accountName, tenant );
        Helper.setLastTenant( this, tenant );

        (new AsyncLoginOauth(lc, token)).execute();
    }

    /**
     * Stores the type for againLogin and shows the form with a slide-in animation.
     */
    public void setTypeOfLogin(int type) {
        mTypeLogin = type;
        Fragment loginBoxBeforeClick = new LoginBoxBeforeClick();

        Bundle bundle = new Bundle();
        bundle.putInt("type", type);
        loginBoxBeforeClick.setArguments(bundle);

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
        transaction.replace(R.id.login_box_fragment, loginBoxBeforeClick).commitAllowingStateLoss();
    }


    /**
     * Background login for the token path. It validates the tenant, resolves the account from the
     * token, logs in with an MD5 hash of that account's id, checks the attendance permission and
     * creates a secret key. error holds the message shown on failure; it starts as the
     * unknown-error text and is replaced for each known cause.
     */
    private class AsyncLoginOauth extends AsyncTask<String, Void, Login> {

        private LocalUser lc;
        private String token;
        private String error = getString(R.string.unknownError);
        private SecretKey mSk;

        private AsyncLoginOauth(LocalUser localUser, String token) {
            lc = localUser;
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
            if (Helper.isAnalyticsAllowed(LoginActivity.this)) {
                MyGaTracker.getInstance(LoginActivity.this).send("ui_action", "login_task", "google", null);
            }

            // Switches the form to its progress state only if the form box is the one currently
            // shown.
            Fragment fragment = fragmentManager.findFragmentById(R.id.login_box_fragment);
            if (fragment instanceof LoginBoxBeforeClick) {
                ((LoginBoxBeforeClick) fragment).setProgress();
            }
        }

        @Override
        protected Login doInBackground(String... params) {
            // An empty tenant name is rejected before the URL check.
            if (TextUtils.isEmpty(lc.getAccountName())) {
                error = getString(R.string.badNameAccount);
                return null;
            }

            // The tenant is checked by building a full URL from it; a name that cannot form a
            // valid URI, such as one with a space, fails here.
            if (!isValidURL("http://" + lc.getAccountName() + ".primatime.com")) {
                error = getString(R.string.badNameAccount);
                return null;
            }

            try {
                GoogleAccount googleAccount = AccountUtil.getGoogleAccount(LoginActivity.this, token);

                // No account for the token returns null, leaving the unknown-error message.
                if(googleAccount == null) {
                    return null;
                }

                // The hashed account id is passed as the credential in the login call.
                Login login = AccountUtil.login(LoginActivity.this, Utils.getMd5Hash(googleAccount.getId()), lc.getAccountName());
                if (login == null) return null;

                Requests request = new Requests(getApplicationContext(), lc, login, null);
                // A login without the attendance access permission is turned into a
                // PermissionException, so it gets the module-access message in the catch below.
                if (!request.hasPermission("attendance:access")) {
                    throw new PermissionException("Product Access Denied");
                }

                // mSk is set only after every step succeeds, and onPostExecute needs both login
                // and mSk to be non-null.
                mSk = AccountUtil.createSecretKey(LoginActivity.this, login, lc.getAccountName());

                return login;

            } catch (Exception401 e) {
                error = getString(R.string.incorrectCredentials);

            } catch (NoInternetConnectionException e) {
                error = getString(R.string.noInternet);

            } catch (PermissionException e) {
                error = getString(R.string.error_module_access, "ATTENDANCE");

            } catch (ApiException | IOException e) {
            }
            // Reached after any caught exception; ApiException and IOException keep the
            // unknown-error message.
            return null;
        }

        @Override
        protected void onPostExecute(Login login) {
            if (login != null && mSk != null) {
                // The sync account is created before triggerRefresh, which then looks up the first
                // account by name.
                SyncUtils.createSyncAccount(LoginActivity.this, lc, login, mSk);
                // Stores the https form of the tenant address under "url_address"; the http form
                // above served only as a syntax check.
                PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                        .edit()
                        .putString("url_address", "https://" + lc.getAccountName() + ".primatime.com")
                        .commit();
                Log.v("SYNC/END OnPostExecute", "Google");
                SyncUtils.triggerRefresh(AccountUtil.getAccountFirst(context).name);
                IntercomHelper.registerIntercomUser(LoginActivity.this, mSk.getUser());
                // Tags analytics with the tenant name and the logged-in user's id taken from the
                // secret key.
                GoogleAnalyticsHelper.setGaDimensions(MyGaTracker.getInstance(LoginActivity.this), lc.getAccountName(),
                        mSk.getUser().getId());

                if (Helper.isAnalyticsAllowed(LoginActivity.this)) {
                    MyGaTracker.getInstance(LoginActivity.this).send("inapp", "login", "mobileAndroidAttendance", null);
                }

            } else {
                // Any failure replaces the form with the error box, which shows the collected
                // message.
                badLogin(error);
            }
        }
    }

    /**
     * Same flow as AsyncLoginOauth but with email and password: params[0] is the password given to
     * execute. There is no separate empty-tenant check here, because normalLogin already rejects
     * an empty URL.
     */
    private class AsyncLogin extends AsyncTask<String, Void, Login> {

        private LocalUser lc;
        private String error = getString(R.string.unknownError);
        private SecretKey mSk;

        private AsyncLogin(LocalUser localUser) {
            lc = localUser;
        }

        @Override
        protected void onPreExecute() {
            if (Helper.isAnalyticsAllowed(LoginActivity.this)) {
                MyGaTracker.getInstance(LoginActivity.this).send("ui_action", "login_task", "email", null);
            }

            Fragment fragment = fragmentManager.findFragmentById(R.id.login_box_fragment);
            if (fragment instanceof LoginBoxBeforeClick) {
                ((LoginBoxBeforeClick) fragment).setProgress();
            }
        }

        @Override
        protected Login doInBackground(String... params) {
            Date validationS = new Date();
            if (!isValidURL("http://" + lc.getAccountName() + ".primatime.com")) {
                error = getString(R.string.badNameAccount);
                return null;
            }
            Log.v("SYNC/VALIDATION", String.valueOf(new Date().getTime() - validationS.getTime()));
            Date loginS = new Date();
            try {
                // Logs in with the stored email, the password and the tenant name.
                Login login = AccountUtil.login(LoginActivity.this, lc.getLogin(), params[0], lc.getAccountName());
                Log.v("SYNC/CREATE LOGIN", String.valueOf(new Date().getTime() - loginS.getTime()));
                Date checkPer = new Date();
                // A null login returns with the unknown-error message.
                if (login == null) return null;

                Requests request = new Requests(getApplicationContext(), lc, login, null);
                if (!request.hasPermission("attendance:access")) {
                    throw new PermissionException("Product Access Denied");
                }
                Log.v("SYNC/CHECK PERMISSION", String.valueOf(new Date().getTime() - checkPer.getTime()));
                Date secretK = new Date();
                mSk = AccountUtil.createSecretKey(LoginActivity.this, login, lc.getAccountName());
                Log.v("SYNC/CREATE SECRET KEY", String.valueOf(new Date().getTime() - secretK.getTime()));
                return login;

            } catch (Exception401 e) {
                error = getString(R.string.incorrectCredentials);

            } catch (NoInternetConnectionException e) {
                error = getString(R.string.noInternet);

            } catch (PermissionException e) {
                error = getString(R.string.error_module_access, "ATTENDANCE");

            } catch (ApiException | IOException e) {
            }
            // Reached after any caught exception; ApiException and IOException keep the
            // unknown-error message.
            return null;
        }


        @Override
        protected void onPostExecute(Login login) {
            // Success needs both the login and the secret key; otherwise the error box is shown.
            if (login != null && mSk != null) {
                Date startCreateSyncAcc = new Date();
                SyncUtils.createSyncAccount(LoginActivity.this, lc, login, mSk);
                Log.v("SYNC/CREATE SYNC ACC", String.valueOf(new Date().getTime() - startCreateSyncAcc.getTime()));
                PreferenceManager.getDefaultSharedPreferences(LoginActivity.this)
                        .edit()
                        .putString("url_address", "https://" + lc.getAccountName() + ".primatime.com")
                        .commit();
                Log.v("SYNC/END OnPostExecute", "primaERP");
                // Refreshes the first account, which is the one just created above.
                SyncUtils.triggerRefresh(AccountUtil.getAccountFirst(context).name);
                IntercomHelper.registerIntercomUser(LoginActivity.this, mSk.getUser());
                GoogleAnalyticsHelper.setGaDimensions(MyGaTracker.getInstance(LoginActivity.this), lc.getAccountName(),
                        mSk.getUser().getId());

                if (Helper.isAnalyticsAllowed(LoginActivity.this)) {
                    MyGaTracker.getInstance(LoginActivity.this).send("inapp", "login", "mobileAndroidAttendance", null);
                }
            } else {
                badLogin(error);
            }
        }
    }

    public boolean isValidURL(String url) {
        try {
            new URL(url).toURI();
            return true;

        } catch (final MalformedURLException e) {
            return false;

        } catch (final URISyntaxException e) {
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        back();
    }

    /**
     * On the provider box, back opens FirstLaunch and finishes this activity; in every case the
     * box is then replaced by a new provider list with a slide-back animation.
     */
    public void back() {
        Fragment box = fragmentManager.findFragmentById(R.id.login_box_fragment);

        if(box instanceof LoginBoxProviders) {
            startActivity(new Intent(this, FirstLaunch.class));
            finish();
        }

        Fragment loginBoxProviders = new LoginBoxProviders();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setCustomAnimations(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        transaction.replace(R.id.login_box_fragment, loginBoxProviders).commitAllowingStateLoss();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Re-checks the play services state through Helper on each resume.
        Helper.checkPlayServices(this);
    }

}
