package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.ContentObserver;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Steps that every screen test takes: running the main looper, waiting for loaders, reading texts,
 * and going between screens (a started screen is built from the intent the app started, and its
 * answer handed back as Android would).
 */
abstract class ScreenTestSteps {

    /**
     * Runs only the tasks due now, without advancing the clock.
     */
    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds (loaders query on background threads). */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // The limit is 10 seconds. The looper idles before each check, so it runs at least once
        // even when the condition already holds.
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Classes of the app's own observers of the provider's paths (cursors' observers are left out). */
    static List<String> appObservers(String... paths) {
        List<String> observers = new ArrayList<>();
        for (String path : paths) {
            Uri uri = Uri.parse("content://eu.galrezo.primaerp.attendance.android/" + path);
            for (ContentObserver observer : shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getContentObservers(uri)) {
                String name = observer.getClass().getName();
                // Keeping only the app's own classes leaves out framework and cursor observers. A
                // class that observes several of the paths is listed once per path.
                if (name.startsWith("eu.galrezo")) {
                    observers.add(name.substring(name.lastIndexOf('.') + 1));
                }
            }
        }
        return observers;
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The screen the given one started last, which must be of the given class. */
    static Intent started(Activity from, Class<? extends Activity> screen) {
        // getNextStartedActivity removes the intent it returns, so the next call sees the screen
        // started after it.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", next);
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return next;
    }

    static <T extends Activity> T launch(Class<T> screen, Intent intent) {
        T started = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return started;
    }

    /** Hands the result of a screen started for a result back to its caller. */
    static void answer(Activity caller, Intent request, int resultCode, Intent data) {
        // The request should be the intent the caller started for a result, so the result reaches
        // the matching request.
        shadowOf(caller).receiveResult(request, resultCode, data);
        idle();
    }
}
