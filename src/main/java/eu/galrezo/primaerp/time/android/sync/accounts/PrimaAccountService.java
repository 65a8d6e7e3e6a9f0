/*
 * A bound service that exposes an account authenticator for ACCOUNT_TYPE; the system talks to it
 * through the binder from getIBinder(). GetAccount builds the Account handle for a name under that
 * type. In the authenticator, addAccount and confirmCredentials return null, and the other five
 * methods throw UnsupportedOperationException.
 */
package eu.galrezo.primaerp.time.android.sync.accounts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.NetworkErrorException;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * The authenticator of the app's account type. Accounts are added by the sign-in screen, so the
 * authenticator itself offers nothing.
 */
public class PrimaAccountService extends Service {
    /**
     * Every Account built by GetAccount carries this type, so all of them belong to this
     * authenticator.
     */
    public static final String ACCOUNT_TYPE = "eu.galrezo.primaerp.attendance.android";

    private Authenticator mAuthenticator;

    /**
     * Only builds the handle; it neither adds the account nor checks that it exists. Account
     * throws IllegalArgumentException for an empty name.
     */
    public static Account GetAccount(String accountName) {
        return new Account(accountName, ACCOUNT_TYPE);
    }

    @Override
    public void onCreate() {
        // Created once per service instance and reused by every bind.
        mAuthenticator = new Authenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mAuthenticator.getIBinder();
    }

    private static class Authenticator extends AbstractAccountAuthenticator {
        Authenticator(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
                                 String[] requiredFeatures, Bundle options) throws NetworkErrorException {
            // Returns null rather than a Bundle, so no account or intent is handed back from here.
            return null;
        }

        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
            // Null here too: no credential check is made.
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                   Bundle options) throws NetworkErrorException {
            // The unchecked exception reaches the caller in place of an error Bundle; the same
            // holds for the methods below.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getAuthTokenLabel(String authTokenType) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
                                        Bundle options) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
            throw new UnsupportedOperationException();
        }
    }
}
