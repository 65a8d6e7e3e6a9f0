/*
 * Drives the project filter through a full round trip from the main screen's menu. The menu action
 * must start the filter for a result, and the "all" row must stay in step with its two children.
 * Accepting must both return the choice and store it in default shared preferences, so that a
 * fresh launch shows it again. Signing in, syncing and opening the main screen come first, because
 * the filter is reached only from that screen's action.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.ShadowSyncContentResolver;
import eu.galrezo.primaerp.time.android.TimeTracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The project filter (all, active, inactive) opened from the main screen's menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class)
@Category(TimeTracking.class)
public class FilterActivityTest extends TimeTrackingTestBase {

    /**
     * Reads a check box's state by id; the cast throws if the id names any other kind of view.
     */
    private static boolean checked(Activity screen, int id) {
        return ((CheckBox) screen.findViewById(id)).isChecked();
    }

    @Test
    public void filterRowsToggleAndTheChoiceIsReturnedAndStored() throws Exception {
        signInAndSync();
        open();
        shadowOf(activity).clickMenuItem(R.id.action_filter);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FilterActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals(21, request.requestCode);

        FilterActivity filter = launch(FilterActivity.class, request.intent);
        // first time: active projects only
        assertTrue(checked(filter, R.id.activeCheckbox));
        assertFalse(checked(filter, R.id.allCheckbox));

        // Trace of the clicks: ticking inactive next to the already ticked active fills both
        // children, so all turns on. Tapping all then clears both children, and tapping inactive
        // again leaves only inactive, which accepting reports as 2 in the result extra and in the
        // "RESULT" preference.
        click(root(filter), R.id.inactiveProjects);
        assertTrue(checked(filter, R.id.allCheckbox)); // both children ticked
        click(root(filter), R.id.allProjects);
        assertFalse(checked(filter, R.id.activeCheckbox));
        assertFalse(checked(filter, R.id.inactiveCheckbox));
        click(root(filter), R.id.inactiveProjects);
        click(root(filter), R.id.acceptButton);

        assertTrue(filter.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertEquals(2, shadowOf(filter).getResultIntent().getIntExtra("RESULT", -1));
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(app).getInt("RESULT", -1));

        // This launch carries no extras, so the inactive-only ticks can only come from the stored
        // preference.
        FilterActivity again = launch(FilterActivity.class, new Intent(app, FilterActivity.class));
        assertTrue(checked(again, R.id.inactiveCheckbox));
        assertFalse(checked(again, R.id.activeCheckbox));
        click(root(again), R.id.closeButton);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(again).getResultCode());
    }
}
