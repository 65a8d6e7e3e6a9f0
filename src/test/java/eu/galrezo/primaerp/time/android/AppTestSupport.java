package eu.galrezo.primaerp.time.android;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Process;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import apiserver.ApiServer;
import eu.galrezo.primaerp.time.android.api.LocalUser;
import eu.galrezo.primaerp.time.android.api.Requests;
import eu.galrezo.primaerp.time.android.beans.Login;
import eu.galrezo.primaerp.time.android.beans.SecretKey;
import eu.galrezo.primaerp.time.android.sync.SyncService;
import eu.galrezo.primaerp.time.android.sync.SyncUtils;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

/**
 * Test support. {@link #startServer()} starts the API replacement (stubs/apiserver, seeded from
 * stubs/apiserver/seed.json) on a free loopback port and points the app's API setting at it;
 * {@link #stopServer} undoes both. {@link #signIn} signs a user in as the sign-in screen does and
 * returns the app's Android account; {@link #requests} builds the API client as the sync adapters
 * do. {@link #sync} and {@link #runRequestedSync} play Android's sync manager: they run the
 * adapter that the app's sync service binds, for an account and extras, through the adapter's
 * binder as the framework does, and wait until it finishes (then the main looper is idled, so the
 * adapter's local broadcasts are delivered). Seed: tenant "acme"; alice@acme.example / alice-secret (every permission);
 * bob@acme.example / bob-secret (only time:project:create:personal).
 */
public final class AppTestSupport {

    public static final String TENANT = "acme";
    public static final String EMAIL = "alice@acme.example";
    public static final String PASSWORD = "alice-secret";

    private AppTestSupport() {
    }

    public static ApiServer startServer() {
        startWorkManager();
        ApiServer server = new ApiServer(Paths.get("stubs/apiserver/seed.json"));
        // The server's start returns its base address. The app takes its API address from this
        // property.
        System.setProperty("primaerp.api.url", server.start());
        return server;
    }

    /**
     * Creates the manifest's startup provider, which starts WorkManager, as Android does when the
     * process starts (Robolectric creates providers only when they are first used). WorkManager
     * and androidx.startup keep their instances in statics, which outlive one test's application: they are cleared first.
     */
    public static void startWorkManager() {
        try {
            // Each entry is "Class.field". The prefix picks the owner class, and the part after
            // the dot is the static field that is set to null.
            for (String name : new String[]{"WorkManagerImpl.sDelegatedInstance", "WorkManagerImpl.sDefaultInstance", "AppInitializer.sInstance"}) {
                Class<?> owner = name.startsWith("App") ? androidx.startup.AppInitializer.class : androidx.work.impl.WorkManagerImpl.class;
                java.lang.reflect.Field field = owner.getDeclaredField(name.substring(name.indexOf('.') + 1));
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        // This is the authority of the manifest's androidx.startup provider. Creating the provider
        // runs its initializers.
        Robolectric.setupContentProvider(androidx.startup.InitializationProvider.class,
                "eu.galrezo.primaerp.time.android.androidx-startup");
    }

    public static void stopServer(ApiServer server) {
        // The property is cleared before stopping, so later code does not reach a stopped server
        // through it.
        System.clearProperty("primaerp.api.url");
        server.stop();
    }

    public static Account signIn(Context ctx, String email, String password) throws Exception {
        Login login = AccountUtil.login(ctx, email, password, TENANT);
        SecretKey secretKey = AccountUtil.createSecretKey(ctx, login, TENANT);
        SyncUtils.createSyncAccount(ctx, new LocalUser(email, TENANT), login, secretKey);
        // The first account is returned, which is the one just created when no other account
        // exists.
        return AccountUtil.getAccountFirst(ctx);
    }

    public static Requests requests(Context ctx, Account account) {
        LocalUser localUser = new LocalUser(account.name, SyncUtils.getAccountName(account, ctx));
        return new Requests(ctx, localUser, SyncUtils.getLoginInfoByAccount(account, ctx),
                AccountManager.get(ctx).getPassword(account));
    }

    /**
     * This authority is used for startSync and for the requested-sync status, so both must match
     * the adapter's authority.
     */
    public static final String AUTHORITY = "eu.galrezo.primaerp.attendance.android";

    public static SyncResult sync(Account account, Bundle extras) throws Exception {
        IBinder binder = Robolectric.setupService(SyncService.class).onBind(new Intent("android.content.SyncAdapter"));
        return sync(binder, account, extras);
    }

    /** Runs the sync that the app last requested with ContentResolver.requestSync for the account. */
    public static SyncResult runRequestedSync(Account account) throws Exception {
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(account, AUTHORITY);
        // The test fails when the app asked for no sync.
        if (status == null || status.syncRequests == 0) {
            throw new AssertionError("No sync was requested");
        }
        // The count is reset, so a second call needs a new request.
        status.syncRequests = 0;
        return sync(account, status.syncExtras);
    }

    public static SyncResult sync(IBinder adapterBinder, Account account, Bundle extras) throws Exception {
        final CountDownLatch finished = new CountDownLatch(1);
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals.
        final SyncResult[] result = new SyncResult[1];
        ISyncContext syncContext = new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult syncResult) {
                result[0] = syncResult;
                finished.countDown();
            }
        };
        // Binder calls appear to come from the system process, as the sync manager's do. The uid
        // is reset in finally, so later calls in the test get the default.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        try {
            ISyncAdapter.Stub.asInterface(adapterBinder).startSync(syncContext, AUTHORITY, account, extras);
        } finally {
            ShadowBinder.reset();
        }
        // The test fails after 60 s instead of hanging when onFinished is never called.
        if (!finished.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("The sync did not finish");
        }
        ShadowLooper.idleMainLooper();
        // This is set before countDown, so after await it holds the adapter's result.
        return result[0];
    }
}
