/*
 * Exercises AccountUtil against a running ApiServer: password and Google sign-in, the sync account
 * that sign-in leaves in AccountManager, tenant lookup by e-mail, and registration (address and
 * e-mail checks, sign-up, confirmation). Each test starts its own server in start and stops it in
 * stop. Failures are expected as specific exceptions: Exception401 for refused credentials,
 * NoInternetConnectionException when there is no network or nothing listens, and ApiException for
 * the server's other refusals.
 */
package eu.galrezo.primaerp.time.android.sync.accounts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import apiserver.ApiServer;
import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.api.Exception401;
import eu.galrezo.primaerp.time.android.api.LocalUser;
import eu.galrezo.primaerp.time.android.api.Requests;
import eu.galrezo.primaerp.time.android.beans.Login;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.Utils;
import eu.galrezo.primaerp.time.android.gcm.GcmHelper;
import eu.galrezo.primaerp.time.android.sync.NoInternetConnectionException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Sign-in, tenant lookup and registration against the API replacement. */
@RunWith(RobolectricTestRunner.class)
public class AccountUtilTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private ApiServer server;

    @Before
    public void start() {
        server = AppTestSupport.startServer();
    }

    @After
    public void stop() {
        AppTestSupport.stopServer(server);
    }

    @Test
    public void signingInWithEmailAndPasswordCreatesTheSyncAccount() throws Exception {
        // The Login alone is enough for a permission query, and the secret-key argument of
        // Requests may be null here.
        Login login = AccountUtil.login(ctx, AppTestSupport.EMAIL, AppTestSupport.PASSWORD, AppTestSupport.TENANT);
        assertTrue(new Requests(ctx, new LocalUser(AppTestSupport.EMAIL, AppTestSupport.TENANT), login, null)
                .hasPermission("attendance:access"));

        // signIn yields the Account whose stored password and user data are checked below.
        Account account = AppTestSupport.signIn(ctx, AppTestSupport.EMAIL, AppTestSupport.PASSWORD);

        assertEquals(AppTestSupport.EMAIL, account.name);
        AccountManager manager = AccountManager.get(ctx);
        // The account's password holds the device secret key, not the user's password. The last
        // step of this test compares a key from createSecretKey against it.
        String secret = manager.getPassword(account);
        assertNotNull(secret);
        // Sign-in also stores the Firebase token as the GCM registration id.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), GcmHelper.getRegistrationId(ctx));
        // The tenant is stored under prima_erp_account. The login token, its expiration in epoch
        // milliseconds (which must lie in the future) and the refresh token each have their own
        // key.
        assertEquals(AppTestSupport.TENANT, manager.getUserData(account, "prima_erp_account"));
        assertNotNull(manager.getUserData(account, "login_token"));
        assertTrue(Long.parseLong(manager.getUserData(account, "login_expiration")) > System.currentTimeMillis());
        assertNotNull(manager.getUserData(account, "login_refresh_token"));
        // Sync for the attendance authority is switched on: it is marked syncable (1) and set to
        // sync automatically.
        assertEquals(1, ContentResolver.getIsSyncable(account, "eu.galrezo.primaerp.attendance.android"));
        assertTrue(ContentResolver.getSyncAutomatically(account, "eu.galrezo.primaerp.attendance.android"));

        // The secret key signs the device in again, and a second sign-in reuses it.
        new Requests(ctx, new LocalUser(account.name, AppTestSupport.TENANT), login, secret).refreshLoginFirst(account);
        // A second sign-in must get the existing key back from createSecretKey. ApiServer answers
        // 412 to a new key whose fields all equal an existing key of the same user.
        Login again = AccountUtil.login(ctx, AppTestSupport.EMAIL, AppTestSupport.PASSWORD, AppTestSupport.TENANT);
        assertEquals(secret, AccountUtil.createSecretKey(ctx, again, AppTestSupport.TENANT).getSecretKey());
    }

    @Test
    public void aUserWithoutAttendanceAccessIsToldSo() throws Exception {
        // bob's sign-in succeeds, so only the permission answer tells him apart from a user with
        // attendance access.
        Login login = AccountUtil.login(ctx, "bob@acme.example", "bob-secret", AppTestSupport.TENANT);
        assertFalse(new Requests(ctx, new LocalUser("bob@acme.example", AppTestSupport.TENANT), login, null)
                .hasPermission("attendance:access"));
    }

    @Test
    public void aWrongPasswordOrNoServerFailsTheSignIn() throws Exception {
        try {
            // ApiServer answers wrong credentials with 401, which must surface as Exception401.
            AccountUtil.login(ctx, AppTestSupport.EMAIL, "wrong", AppTestSupport.TENANT);
            fail();
        } catch (Exception401 expected) {
        }
        // With no active network, login must fail with NoInternetConnectionException even though
        // the server is still running.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        try {
            AccountUtil.login(ctx, AppTestSupport.EMAIL, AppTestSupport.PASSWORD, AppTestSupport.TENANT);
            fail();
        } catch (NoInternetConnectionException expected) {
        }
    }

    @Test
    public void serverDownIsNoInternet() throws Exception {
        AppTestSupport.stopServer(server);
        // A fresh server is started only so that primaerp.api.url names a real address. Once that
        // server stops, the address refuses connections, and login must report this as no internet
        // rather than as an API error.
        server = AppTestSupport.startServer();
        String url = System.getProperty("primaerp.api.url");
        server.stop();
        // The property is set back to the saved URL, so login is aimed at the closed port.
        System.setProperty("primaerp.api.url", url);
        try {
            AccountUtil.login(ctx, AppTestSupport.EMAIL, AppTestSupport.PASSWORD, AppTestSupport.TENANT);
            fail();
        } catch (NoInternetConnectionException expected) {
        }
        // Leaves a running server for stop to shut down, as the other tests do.
        server = AppTestSupport.startServer();
    }

    @Test
    public void signingInWithGoogleUsesTheMd5OfTheGoogleId() throws Exception {
        // ApiServer answers the userinfo call by finding the user whose googleAccessToken equals
        // the access token.
        String googleId = AccountUtil.getGoogleAccount(ctx, "ya29.alice-google-access").getId();
        assertEquals("104857600000000000001", googleId);
        // Google sign-in sends the MD5 of the Google id. ApiServer compares it with the MD5 of
        // each user's googleId, ignoring case and leading zeros.
        Login login = AccountUtil.login(ctx, Utils.getMd5Hash(googleId), AppTestSupport.TENANT);
        assertNotNull(login.getToken());
        try {
            // An MD5 that matches no user's googleId is refused with 401.
            AccountUtil.login(ctx, Utils.getMd5Hash("someone else"), AppTestSupport.TENANT);
            fail();
        } catch (Exception401 expected) {
        }
    }

    @Test
    public void theTenantIsFoundForAKnownEmailOnly() throws Exception {
        // The tenant is found by searching every tenant's users for the e-mail. An unknown address
        // gets 404, which surfaces as ApiException.
        assertEquals(AppTestSupport.TENANT, AccountUtil.getTenant(ctx, AppTestSupport.EMAIL));
        try {
            AccountUtil.getTenant(ctx, "nobody@nowhere.example");
            fail();
        } catch (eu.galrezo.primaerp.time.android.api.ApiException expected) {
        }
    }

    @Test
    public void registrationChecksSignsUpAndConfirms() throws Exception {
        // Before sign-up, both the address newco and the owner's e-mail are free, and signUp
        // returns the address it created.
        assertTrue(AccountUtil.checkUrl(ctx, "newco"));
        assertTrue(AccountUtil.checkEmail(ctx, "owner@newco.example"));
        assertEquals("newco", AccountUtil.signUp(ctx, "newco", "owner@newco.example", "owner-secret"));
        // After sign-up, both checks must be refused (409 from ApiServer). fail(taken) names the
        // check that passed when it should not have.
        for (String taken : new String[]{"url", "email"}) {
            try {
                if (taken.equals("url")) AccountUtil.checkUrl(ctx, "newco");
                else AccountUtil.checkEmail(ctx, "owner@newco.example");
                fail(taken);
            } catch (eu.galrezo.primaerp.time.android.api.ApiException expected) {
            }
        }
        Login login = AccountUtil.login(ctx, "owner@newco.example", "owner-secret", "newco");
        // The profile answer hides confirmCode, so the owner's id is used to read the code from
        // the server's stored user instead.
        String ownerId = new Requests(ctx, new LocalUser("owner@newco.example", "newco"), login, null).getUserProfile().getId();
        String code = server.entity("newco", "users", ownerId).get("confirmCode").getAsString();
        try {
            // A wrong code gets 404 (ApiException). The right code removes the code from the user
            // and sets confirmedEmail to true.
            AccountUtil.confirm(ctx, "newco", "not-" + code);
            fail();
        } catch (eu.galrezo.primaerp.time.android.api.ApiException expected) {
        }
        assertTrue(AccountUtil.confirm(ctx, "newco", code));
        assertTrue(server.entity("newco", "users", ownerId).get("confirmedEmail").getAsBoolean());
    }
}
