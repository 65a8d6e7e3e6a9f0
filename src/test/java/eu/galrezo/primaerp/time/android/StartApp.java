/*
 * Runs the app's first screen against the local API server. The server is started before the
 * activity so its URL is already set. The screen is built and the main looper idled, then the
 * visible texts are printed depth-first and the decor view is drawn into a PNG named after the
 * build flavour. The server is stopped in finally, even when a step throws.
 */
package eu.galrezo.primaerp.time.android;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import apiserver.ApiServer;
import eu.galrezo.primaerp.time.android.activities.FirstLaunch;

/**
 * The README's start command, not a test: with the API replacement running, it starts the
 * program at FirstLaunch in Robolectric, prints the texts on the screen and saves a screenshot
 * as target/start-FLAVOUR.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = AppTestSupport.startServer();
        try {
            Activity activity = Robolectric.buildActivity(FirstLaunch.class).setup().get();
            // Runs the work the activity posted during setup, so the screen is read in its settled
            // state.
            ShadowLooper.idleMainLooper();
            View screen = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getSimpleName() + " (" + BuildConfig.FLAVOR + ")");
            printTexts(screen);
            // setup has already laid out the decor view, so its size gives the bitmap. PNG is
            // lossless and ignores the quality argument.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            File file = new File("target/start-" + BuildConfig.FLAVOR + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            AppTestSupport.stopServer(server);
        }
    }

    private static void printTexts(View view) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons extend TextView, so their labels are printed too; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
