/*
 * Registers the app's sync account with the Android account manager, stores the login tokens as
 * that account's user data, and asks the Android sync framework to run either a full sync or a
 * sync of one object. createSyncAccount has to run first, because the other account methods read
 * or overwrite user data under the keys it writes. A single-object request comes in two shapes: a
 * WorkManager Data built by prepareSingleSyncData, and a sync extras Bundle built by
 * prepareSingleSyncBundle. bundleFromSingleSyncData turns the first shape into the second. Every
 * sync request here targets the same content authority string.
 */
package eu.galrezo.primaerp.time.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.work.Data;

import eu.galrezo.primaerp.time.android.api.LocalUser;
import eu.galrezo.primaerp.time.android.beans.Login;
import eu.galrezo.primaerp.time.android.beans.SecretKey;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.sync.accounts.PrimaAccountService;

import java.util.Date;

public class SyncUtils {
    // Periodic sync interval in seconds
    private static final long SYNC_FREQUENCY = 60 * 60 * 3;
    private static final String PREF_SETUP_COMPLETE = "setup_complete";
    /**
     * User data keys for the account name and the login tokens; getLoginInfoByAccount and
     * getAccountName read back the same keys.
     */
    private static final String PRIMA_ERP_ACCOUNT = "prima_erp_account";
    private static final String LOGIN_INFO_TOKEN = "login_token";
    private static final String LOGIN_INFO_EXPIRATION = "login_expiration";
    private static final String LOGIN_INFO_REFRESH_TOKEN = "login_refresh_token";
    private static final String LOGIN_INFO_REFRESH_EXPIRATION = "login_refresh_expiration";
    /**
     * Keys for single-sync WorkManager input; the sync Bundle uses different upper-case keys, so
     * bundleFromSingleSyncData maps one set onto the other.
     */
    private static final String TYPE_KEY = "type";
    private static final String ID_KEY = "id";
    private static final String ACTION_KEY = "action";

    public static void createSyncAccount(Context context, LocalUser user, Login loginInfo, SecretKey secretKey) {
        Date now = new Date();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        boolean setupComplete = prefs.getBoolean(PREF_SETUP_COMPLETE, false); //Check this is first time setup or not
        // Create account, if it's required
        boolean isAccountCreated = false;
        // triggerRefresh also uses GetAccount, to rebuild an Account from a name.
        Account newAccount = PrimaAccountService.GetAccount(user.getLogin());
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // Timing log of elapsed milliseconds; now is reset after each log, so each log measures
        // only the step before it.
        Log.v("SYNC/START CREATESYNCAC", String.valueOf((new Date().getTime() - now.getTime())));
        now = new Date();
        //region create userData for account
        Bundle userData = new Bundle();
        // The tokens, their expirations and the account name go into the account's user data, so
        // they persist with the account and getLoginInfoByAccount can read them back.
        userData.putSerializable(LOGIN_INFO_TOKEN, loginInfo.getToken());
        userData.putSerializable(LOGIN_INFO_EXPIRATION, loginInfo.getExpiration());
        userData.putSerializable(LOGIN_INFO_REFRESH_TOKEN, loginInfo.getRefreshToken());
        userData.putSerializable(LOGIN_INFO_REFRESH_EXPIRATION, loginInfo.getRefreshExpiration());
        userData.putSerializable(PRIMA_ERP_ACCOUNT, user.getAccountName());
        //endregion
        Log.v("SYNC/FILL BUNDLE", String.valueOf((new Date().getTime() - now.getTime())));
        now = new Date();
        // addAccountExplicitly returns false when an account with this name and type already
        // exists, so the sync setup and database opening below run only when the account is first
        // added; the secret key is stored as the account password.
        if (accountManager.addAccountExplicitly(newAccount, secretKey.getSecretKey(), userData)) {
            //region enabling sync
            ContentResolver.setIsSyncable(newAccount, "eu.galrezo.primaerp.attendance.android", 1);
            ContentResolver.setSyncAutomatically(newAccount, "eu.galrezo.primaerp.attendance.android", true);
            ContentResolver.addPeriodicSync(newAccount, "eu.galrezo.primaerp.attendance.android", new Bundle(), SYNC_FREQUENCY);
            //endregion
            //open the database
            new DatabaseHelper(context).getWritableDatabase();
            isAccountCreated = true;
        }
        /*
         * Mark setup as complete if the account was just created
         * or setup has not been completed yet.
         */
        if (isAccountCreated || !setupComplete) {
            SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
            // commit writes synchronously, so the flag is on disk before the method returns.
            edit.putBoolean(PREF_SETUP_COMPLETE, true).commit();
        }
        // Covers only the time since the last reset, that is account creation and the preference
        // write.
        Log.v("SYNC/END CREATESYNCACC", String.valueOf((new Date().getTime() - now.getTime())));
    }

    /**
     * Overwrites the four token values on an existing account; the account name entry written by
     * createSyncAccount is left as it is.
     */
    public static void updateSyncAccount(Account acc, Context context, Login loginInfo){
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        //region create userData for account
        accountManager.setUserData(acc, LOGIN_INFO_TOKEN, loginInfo.getToken());
        accountManager.setUserData(acc, LOGIN_INFO_EXPIRATION, loginInfo.getExpiration());
        accountManager.setUserData(acc, LOGIN_INFO_REFRESH_EXPIRATION, loginInfo.getRefreshExpiration());
        accountManager.setUserData(acc, LOGIN_INFO_REFRESH_TOKEN, loginInfo.getRefreshToken());
        //endregion
    }

    /**
     * Rebuilds a Login from the account's user data; getUserData returns null for a key that was
     * never stored, so fields may be null for an account not set up by createSyncAccount.
     */
    public static Login getLoginInfoByAccount(Account acc, Context context)
    {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);

        Login loginInfo = new Login();
        loginInfo.setToken(accountManager.getUserData(acc, LOGIN_INFO_TOKEN));
        loginInfo.setExpiration(accountManager.getUserData(acc, LOGIN_INFO_EXPIRATION));
        loginInfo.setRefreshExpiration(accountManager.getUserData(acc, LOGIN_INFO_REFRESH_EXPIRATION));
        loginInfo.setRefreshToken(accountManager.getUserData(acc, LOGIN_INFO_REFRESH_TOKEN));

        return loginInfo;
    }

    public static String getAccountName(Account acc, Context context)
    {
        AccountManager accountManager = (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        // Returns the account name stored at creation, or null if it was never set.
        return accountManager.getUserData(acc, PRIMA_ERP_ACCOUNT);
    }


    /**
     * Requests a full sync now: the MANUAL and EXPEDITED extras make the framework start it at
     * once instead of waiting for the periodic schedule.
     */
    public static void triggerRefresh(String accountName) {
        Bundle b = new Bundle();
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                PrimaAccountService.GetAccount(accountName),
                "eu.galrezo.primaerp.attendance.android",
                b);
    }

    /**
     * Marks the extras with a single-object flag plus type, action and id, so the receiving sync
     * can tell them from full-sync extras, which carry only MANUAL and EXPEDITED.
     */
    public static Bundle prepareSingleSyncBundle(String action, int type, String id) {
        Bundle b = new Bundle();
        b.putBoolean("STRATEGY_SINGLE_GCM", true);
        b.putInt("TYPE_OF_OBJECT", type);
        b.putString("ACTION", action);
        b.putString("ID", id);
        return b;
    }

    public static void triggerSingle(Account acc, Bundle b) {
        // A null bundle returns without requesting any sync.
        if (b == null) {
            return;
        }
        // The caller's bundle is changed in place by adding the manual and expedited flags.
        b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        ContentResolver.requestSync(
                acc,
                "eu.galrezo.primaerp.attendance.android",
                b);
    }
    /**
     * True when a sync for this account and authority is queued or running; SyncWorker checks it
     * so it does not stack a second full sync.
     */
    public static boolean isSyncActiveOrPending(Account account) {
        return ContentResolver.isSyncPending(account, "eu.galrezo.primaerp.attendance.android")
                ||
                ContentResolver.isSyncActive(account, "eu.galrezo.primaerp.attendance.android");
    }

    /**
     * The work tag is stored in the input as well, so doWork can tell a single sync from a full
     * one.
     */
    public static Data prepareSingleSyncData(String workTag, String action, int type, String id) {
        return new Data.Builder()
                .putString(SyncWorker.WORK_TAG_KEY, workTag)
                .putString(ACTION_KEY, action)
                .putInt(TYPE_KEY, type)
                .putString(ID_KEY, id)
                .build();
    }

    public static Bundle bundleFromSingleSyncData(Data data) {
        // A missing type becomes -1, and a missing action or id stays null. Example: Data with
        // action "update", type 3 and id "42" becomes a bundle with ACTION "update",
        // TYPE_OF_OBJECT 3, ID "42" and the single flag set.
        return prepareSingleSyncBundle(data.getString(ACTION_KEY), data.getInt(TYPE_KEY, -1), data.getString(ID_KEY));
    }
}
