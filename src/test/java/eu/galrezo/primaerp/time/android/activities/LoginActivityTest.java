/*
 * Signs in through the start screen against a local API server that is started before each test
 * and stopped after it. The tests cover e-mail sign-in, Google sign-in with a device account, the
 * error box's messages, and an auto-login that fails again when the screen returns. The login
 * screen swaps fragments in one container: the provider choice, a form (LoginBoxBeforeClick) and a
 * result box (LoginBoxAfterClick). The helpers read whichever fragment sits there at the moment.
 * Network work runs on background threads, so waitFor polls a condition while idling the main
 * looper, and settle lets posted work and animations end; the static helpers are also used by the
 * lost-URL test.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.BuildConfig;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.sync.SyncUtils;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sign-in from the start screen against the API replacement: e-mail and password, Google, and
 * what the error box shows.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * Token type under which the Google account's token is stored; only a token request for this
     * same type finds it.
     */
    private static final String GOOGLE_SCOPE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Started in startServer and stopped in stopServer, so no server state passes from one test to
     * the next.
     */
    private ApiServer server;

    @Before
    public void startServer() {
        server = AppTestSupport.startServer();
    }

    @After
    public void stopServer() {
        AppTestSupport.stopServer(server);
    }

    @Test
    public void emailSignInCreatesTheAccountAndOpensTheMainScreenWhenTheFirstSyncEnds() throws Exception {
        LoginActivity login = openLogin();
        View form = choose(login, R.id.primaerp_login);

        fill(form, AppTestSupport.TENANT, AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        form.findViewById(R.id.login).performClick();
        // Sign-in runs off the main thread, so the test polls until the account exists instead of
        // asserting at once.
        waitFor(() -> AccountUtil.isExistAnyAccount(ctx));

        Account account = AccountUtil.getAccountFirst(ctx);
        assertEquals(AppTestSupport.EMAIL, account.name);
        // The account's name holds the e-mail, while the tenant is read separately through
        // SyncUtils.
        assertEquals(AppTestSupport.TENANT, SyncUtils.getAccountName(account, ctx));
        assertFirstSyncRequested(account);
        // Nothing is started yet: the main screen is expected only once the first sync has ended,
        // which the next two steps bring about.
        assertNull(shadowOf(login).getNextStartedActivity());

        AppTestSupport.runRequestedSync(account);
        settle();

        Intent main = shadowOf(login).getNextStartedActivity();
        assertEquals(BuildConfig.TYPE_MAIN_ACTIVITY.getName(), main.getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void failuresShowInTheBoxAndBackReturnsToTheForm() {
        LoginActivity login = openLogin();
        View form = choose(login, R.id.primaerp_login);

        // Each failure starts from the fresh form the previous one returns. An empty password
        // gives badInput, a wrong password gives incorrectCredentials, and an e-mail the server
        // answers with a module error gives error_module_access.
        form = failWith(login, form, AppTestSupport.TENANT, AppTestSupport.EMAIL, "", R.string.badInput);
        form = failWith(login, form, AppTestSupport.TENANT, AppTestSupport.EMAIL, "wrong-secret", R.string.incorrectCredentials);
        form = failWith(login, form, AppTestSupport.TENANT, "bob@acme.example", "bob-secret", R.string.error_module_access);
        // Clearing the active network produces the offline case, noInternet; it stays off for the
        // rest of this test.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        failWith(login, form, AppTestSupport.TENANT, AppTestSupport.EMAIL, AppTestSupport.PASSWORD, R.string.noInternet);

        // None of the four failures may leave an account behind.
        assertFalse(AccountUtil.isExistAnyAccount(ctx));
    }

    @Test
    public void googleSignInUsesTheDevicesGoogleAccount() {
        Account google = new Account("alice.novak@gmail.example", "com.google");
        AccountManager accountManager = AccountManager.get(ctx);
        // The device needs a Google account, a token stored under the scope and the GET_ACCOUNTS
        // permission before the screen opens.
        shadowOf(accountManager).addAccount(google);
        accountManager.setAuthToken(google, GOOGLE_SCOPE, "ya29.alice-google-access");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);

        LoginActivity login = openLogin();
        View form = choose(login, R.id.google_login);
        ((EditText) form.findViewById(R.id.url)).setText(AppTestSupport.TENANT);
        // Only the company URL is typed on the Google form; the account name asserted below comes
        // from the device account.
        form.findViewById(R.id.login).performClick();
        waitFor(() -> AccountUtil.isExistAnyAccount(ctx));

        Account account = AccountUtil.getAccountFirst(ctx);
        assertEquals(google.name, account.name);
        assertEquals(AppTestSupport.TENANT, SyncUtils.getAccountName(account, ctx));
        assertFirstSyncRequested(account);
    }

    @Test
    public void aFailedAutologinFailsAgainInTheBoxWhenTheScreenComesBack() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                LoginActivity.createAutoLoginIntent(ctx, AppTestSupport.TENANT, AppTestSupport.EMAIL, "wrong-secret")).setup();
        LoginActivity login = controller.get();
        // The auto-login intent starts sign-in during setup, so the result box is awaited without
        // any click.
        waitFor(() -> box(login) instanceof LoginBoxAfterClick);
        settle();
        // Kept so that the wait after the restart can tell a new result box from this one.
        Fragment first = box(login);

        // Pausing, stopping, restarting and resuming must run the auto-login again, producing a
        // different LoginBoxAfterClick with the same credentials error.
        controller.pause().stop().restart().resume();
        waitFor(() -> box(login) != first && box(login) instanceof LoginBoxAfterClick);
        settle();

        assertEquals(login.getString(R.string.incorrectCredentials),
                ((TextView) box(login).getView().findViewById(R.id.message)).getText().toString());
    }

    /** Types into the form, signs in, checks the box's message, and goes back to a fresh form. */
    private View failWith(LoginActivity login, View form, String url, String email, String password, int message) {
        fill(form, url, email, password);
        form.findViewById(R.id.login).performClick();
        waitFor(() -> box(login) instanceof LoginBoxAfterClick);
        settle();

        View errorBox = box(login).getView();
        // The module-access string is a format that takes the app name, so it is filled with
        // "ATTENDANCE"; the other messages take no arguments.
        String expected = message == R.string.error_module_access
                ? login.getString(message, "ATTENDANCE") : login.getString(message);
        assertEquals(expected, ((TextView) errorBox.findViewById(R.id.message)).getText().toString());

        // Back replaces the box with a new form, and the old form view is gone, so callers must go
        // on with the view returned here.
        errorBox.findViewById(R.id.backLogin).performClick();
        settle();
        assertTrue(box(login) instanceof LoginBoxBeforeClick);
        View again = box(login).getView();
        assertEquals(View.VISIBLE, again.findViewById(R.id.login).getVisibility());
        return again;
    }

    private void assertFirstSyncRequested(Account account) {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AppTestSupport.AUTHORITY);
        // syncRequests counts requests for this account and authority, and the first one must
        // carry the manual flag.
        assertTrue(status.syncRequests > 0);
        assertTrue(status.syncExtras.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL));
    }

    // --- shared by the sign-in screens' tests ---

    /** The start screen, then Sign in. */
    static LoginActivity openLogin() {
        // Going through the start screen's Sign in gives the login screen the same intent it gets
        // in the app.
        FirstLaunch first = Robolectric.buildActivity(FirstLaunch.class).setup().get();
        first.findViewById(R.id.sign_in).performClick();
        Intent intent = shadowOf(first).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        settle();
        return login;
    }

    /** Taps a provider and returns the form it opens. */
    static View choose(LoginActivity login, int provider) {
        // The provider's form replaces the choice after a transition, so settle runs before the
        // new fragment is read.
        box(login).getView().findViewById(provider).performClick();
        settle();
        assertTrue(box(login) instanceof LoginBoxBeforeClick);
        return box(login).getView();
    }

    static void fill(View form, String url, String email, String password) {
        ((EditText) form.findViewById(R.id.url)).setText(url);
        ((EditText) form.findViewById(R.id.email)).setText(email);
        ((EditText) form.findViewById(R.id.password)).setText(password);
    }

    static Fragment box(LoginActivity login) {
        // Returns whatever fragment fills the login box container, or null if there is none. Each
        // step replaces it, so callers re-read it instead of keeping it.
        return login.getSupportFragmentManager().findFragmentById(R.id.login_box_fragment);
    }

    /** Runs posted work and lets the box animations end. */
    static void settle() {
        // Advances the paused main looper's clock by one second, running every task due within
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Waits for work on background threads (the app's AsyncTasks), running the main looper. */
    static void waitFor(BooleanSupplier done) {
        // Gives up after 15 seconds of wall-clock time. Each round sleeps 20 ms so background
        // threads can progress, then idles the main looper so results they posted, such as an
        // AsyncTask's onPostExecute, are delivered before the condition is checked again.
        long end = System.currentTimeMillis() + 15_000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
