package eu.galrezo.primaerp.time.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.nio.file.Paths;

import apiserver.ApiServer;
import eu.galrezo.primaerp.time.android.api.LocalUser;
import eu.galrezo.primaerp.time.android.api.Requests;
import eu.galrezo.primaerp.time.android.beans.Login;
import eu.galrezo.primaerp.time.android.beans.SecretKey;
import eu.galrezo.primaerp.time.android.sync.SyncUtils;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

/**
 * Test support. {@link #startServer()} starts the API replacement (stubs/apiserver, seeded from
 * stubs/apiserver/seed.json) on a free loopback port and points the app's API setting at it;
 * {@link #stopServer} undoes both. {@link #signIn} signs a user in as the sign-in screen does and
 * returns the app's Android account; {@link #requests} builds the API client as the sync adapters
 * do. Seed: tenant "acme"; alice@acme.example / alice-secret (every permission);
 * bob@acme.example / bob-secret (only time:project:create:personal).
 */
public final class AppTestSupport {

    public static final String TENANT = "acme";
    public static final String EMAIL = "alice@acme.example";
    public static final String PASSWORD = "alice-secret";

    private AppTestSupport() {
    }

    public static ApiServer startServer() {
        ApiServer server = new ApiServer(Paths.get("stubs/apiserver/seed.json"));
        System.setProperty("primaerp.api.url", server.start());
        return server;
    }

    public static void stopServer(ApiServer server) {
        System.clearProperty("primaerp.api.url");
        server.stop();
    }

    public static Account signIn(Context ctx, String email, String password) throws Exception {
        Login login = AccountUtil.login(ctx, email, password, TENANT);
        SecretKey secretKey = AccountUtil.createSecretKey(ctx, login, TENANT);
        SyncUtils.createSyncAccount(ctx, new LocalUser(email, TENANT), login, secretKey);
        return AccountUtil.getAccountFirst(ctx);
    }

    public static Requests requests(Context ctx, Account account) {
        LocalUser localUser = new LocalUser(account.name, SyncUtils.getAccountName(account, ctx));
        return new Requests(ctx, localUser, SyncUtils.getLoginInfoByAccount(account, ctx),
                AccountManager.get(ctx).getPassword(account));
    }
}
