package eu.galrezo.primaerp.time.android.activities;

import android.accounts.Account;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import apiserver.ApiServer;
import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.ShadowSyncContentResolver;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Shared steps of the clients, projects, work types and reports screens: a sign-in and a sync,
 * then MainActivity's drawer sections (1 clients, 2 projects, 3 work types, 4 reports).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
public abstract class RecordsScreenTestBase {

    static final String BOB = "bob@acme.example";
    static final String BOB_PASSWORD = "bob-secret";

    protected ApiServer server;
    protected Application app;
    protected Account account;
    protected MainActivity main;

    /**
     * Starts the API server before signing in, since the sign-in and the sync both talk to it.
     * Keeps it in the server field so stop() can shut it down.
     */
    protected void signInAndSync(String email, String password) throws Exception {
        server = AppTestSupport.startServer();
        app = RuntimeEnvironment.getApplication();
        account = AppTestSupport.signIn(app, email, password);
        AppTestSupport.sync(account, new Bundle());
    }

    @After
    public void stop() {
        // The server is null when a test ended before signInAndSync.
        if (server != null) {
            AppTestSupport.stopServer(server);
        }
    }

    /**
     * Advances the main looper's clock by two seconds, so tasks posted with a delay within that
     * time also run, not only those due now.
     */
    static void idle() {
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** Opens the section at that drawer position of the main screen, as the user does. */
    protected Fragment openSection(int position) {
        // This assigns the host field declared below, which the tests read after this call.
        host = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        DrawerLayout drawerLayout = host.findViewById(R.id.drawer_layout);
        // With false there is no animation, so the drawer is open once the looper idles.
        drawerLayout.openDrawer(GravityCompat.START, false);
        idle();
        ListView drawer = host.findViewById(R.id.left_drawer_list);
        // getChildAt only finds rows that are laid out. The position is passed as the item id too.
        drawer.performItemClick(drawer.getChildAt(position), position, position);
        // the section is swapped once the drawer has closed
        drawerLayout.closeDrawer(GravityCompat.START, false);
        idle();
        return host.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    protected MainActivity host;

    /** The texts of the given view in each row of the list. */
    static List<String> rowTexts(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Passing null as the convert view builds a fresh row for each index, so rows off screen
        // are read too.
        for (int i = 0; i < adapter.getCount(); i++) {
            texts.add(((TextView) adapter.getView(i, null, list).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    /** Taps the list row whose view with textId shows text, once the list's loader has filled it. */
    static void clickRow(ListView list, int textId, String text) throws InterruptedException {
        // A timeout is rethrown with the texts that were seen, so a failure shows which rows did
        // load.
        try {
            waitFor(() -> rowTexts(list, textId).contains(text));
        } catch (AssertionError e) {
            throw new AssertionError("no row " + text + " in " + rowTexts(list, textId));
        }
        ListAdapter adapter = list.getAdapter();
        // Rows are built fresh as in rowTexts. If the text shows in several rows, the first one is
        // tapped.
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            if (((TextView) row.findViewById(textId)).getText().toString().equals(text)) {
                list.performItemClick(row, i, adapter.getItemId(i));
                idle();
                return;
            }
        }
    }

    /** Runs the main looper until cond holds, while background tasks (AsyncTask) finish. */
    static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
        // The limit is 20 seconds of wall time, not looper time.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs only tasks that are already due. The sleep gives the background threads time to
            // post their results.
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
    }

    /** Whether the item is on the screen's options menu, as the screen prepares it. */
    static boolean hasMenuItem(Activity activity, int id) {
        org.robolectric.fakes.RoboMenu menu = new org.robolectric.fakes.RoboMenu(activity);
        // Both calls run, so items hidden in onPrepareOptionsMenu count as absent. A missing item
        // and a hidden one both give false.
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id) != null && menu.findItem(id).isVisible();
    }

    static void clickMenu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** The message of the message box the screen opened next. */
    static String nextMessage(Activity activity) {
        // Fails unless the next started screen is a MessageBoxActivity; the text is read from its
        // "question" extra.
        return nextStarted(activity, MessageBoxActivity.class).getStringExtra("question");
    }

    static Intent nextStarted(Activity activity, Class<?> expected) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void type(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /** {object, state} of the row with that id at uri, or null. */
    protected String[] row(Uri uri, String id) {
        Cursor c = app.getContentResolver().query(uri, new String[]{DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.COLUMN_STATE},
                DatabaseHelper.COLUMN_ID + " = ?", new String[]{id}, null);
        try {
            // Gives null when no row has that id. The cursor is closed on either path.
            return c.moveToFirst() ? new String[]{c.getString(0), c.getString(1)} : null;
        } finally {
            c.close();
        }
    }
}
