/*
 * Walks the tooltips tour from its two entry points: the main screen's menu item, and the settings
 * broadcast that the main screen receives after a sync. Both tests sign in and sync, open the main
 * screen, and hand the intent it started for the tour to tourToTheEnd. They then check what the
 * finished tour started next. Whether the welcome wizard follows depends on the stored first name,
 * which the second test removes before the screen opens.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.Button;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.ShadowSyncContentResolver;
import eu.galrezo.primaerp.time.android.TimeTracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The tooltips tour: from the menu or when the sync asks for the settings; four pages, and the
 * welcome wizard after the last page when no name is stored.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
@Category(TimeTracking.class)
public class TooltipsActivityTest extends TimeTrackingTestBase {

    /**
     * Launches the tour from the given intent and presses its single button until the tour
     * finishes. Three presses labelled NEXT move the pager from page 0 to page 3, and the fourth,
     * labelled DONE, finishes it. The tour is returned so callers can check what it started.
     */
    private TooltipsActivity tourToTheEnd(Intent request) {
        TooltipsActivity tour = launch(TooltipsActivity.class, request);
        Button button = tour.findViewById(R.id.closeButton);
        ViewPager pager = tour.findViewById(R.id.pager);
        String[] pages = tour.getResources().getStringArray(R.array.tooltips);
        assertEquals(pages[0], text(pager.getChildAt(0), R.id.tooltipText));
        for (int page = 0; page < 3; page++) {
            assertEquals(page, pager.getCurrentItem());
            assertEquals(tour.getString(R.string.NEXT), button.getText().toString());
            click(root(tour), R.id.closeButton);
        }
        assertEquals(3, pager.getCurrentItem());
        assertEquals(tour.getString(R.string.DONE), button.getText().toString());
        click(root(tour), R.id.closeButton);
        assertTrue(tour.isFinishing());
        return tour;
    }

    @Test
    public void tourFromTheMenuEndsWithoutWizardWhenTheNameIsKnown() throws Exception {
        signInAndSync();
        open();
        shadowOf(activity).clickMenuItem(R.id.action_tooltip);

        TooltipsActivity tour = tourToTheEnd(started(activity, TooltipsActivity.class));

        // With the first name from the sync stored, nothing follows the tour, and finishing it
        // records that the tooltips were shown.
        assertNull(shadowOf(tour).getNextStartedActivity());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("tooltip_shown", false));
    }

    @Test
    public void settingsRequestOpensTheTourThenTheWizardWithoutAName() throws Exception {
        signInAndSync();
        // Both the stored name and its pending edit are removed, so the app finds no name when the
        // tour ends.
        PreferenceManager.getDefaultSharedPreferences(app).edit().remove("first_name").remove("first_name_new").apply();
        open();

        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("ShowUserAndAccountSettings"));
        idle();
        TooltipsActivity tour = tourToTheEnd(started(activity, TooltipsActivity.class));

        started(tour, WelcomeActivity.class);
    }
}
