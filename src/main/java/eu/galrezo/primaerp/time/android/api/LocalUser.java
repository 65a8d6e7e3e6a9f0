package eu.galrezo.primaerp.time.android.api;

/**
 * Who calls the API: the login e-mail (the Android account's name) and the tenant, whose name is
 * the prefix of the API's host.
 */
public class LocalUser {
    private final String mLogin;
    private final String mAccountName;

    /**
     * Both arguments are plain strings, so swapping login and account name still compiles.
     */
    public LocalUser(String login, String accountName) {
        mLogin = login;
        mAccountName = accountName;
    }

    public String getLogin() {
        return mLogin;
    }

    public String getAccountName() {
        return mAccountName;
    }
}
