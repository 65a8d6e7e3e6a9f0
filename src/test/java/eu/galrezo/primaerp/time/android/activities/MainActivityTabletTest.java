/*
 * Runs the main screen with the large landscape qualifier, so the list and detail panes show side
 * by side. A client is edited through action bar items instead of a separate screen. The menu is
 * prepared again after each pane change, because item visibility follows the detail pane: edit
 * while viewing, save while editing. Saving returns the pane to the detail view and requests a
 * clients sync, and running that sync brings the new name to the server.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.view.Menu;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.ShadowSyncContentResolver;
import eu.galrezo.primaerp.time.android.TimeTracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen on a tablet: a client is edited and saved in the detail pane through the action
 * bar, and the change is pushed by the clients observer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSyncContentResolver.class, qualifiers = "sw600dp-land")
@Category(TimeTracking.class)
public class MainActivityTabletTest extends TimeTrackingTestBase {

    /**
     * Edit and save replace this fragment, so it is read again each time instead of being kept.
     */
    private Fragment detail() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.detailView);
    }

    @Test
    public void clientIsEditedInTheDetailPaneAndPushed() throws Exception {
        signInAndSync();
        open();
        // The phone-only view is absent, which shows that the tablet layout was chosen.
        assertNull(activity.findViewById(R.id.noTablet));
        openClients();
        waitUntil(() -> detail() instanceof ClientDetailFragment);

        Menu menu = shadowOf(activity).getOptionsMenu();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_edit_client).isVisible());
        assertFalse(menu.findItem(R.id.action_save_client).isVisible());

        shadowOf(activity).clickMenuItem(R.id.action_edit_client);
        idle();
        assertTrue(detail() instanceof EditClientFragment);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.action_save_client).isVisible());
        // Drops earlier sync requests so that the one read after saving comes from the save alone.
        clearRequestedSync();

        ((EditText) detail().getView().findViewById(R.id.name)).setText("Globex Corporation");
        shadowOf(activity).clickMenuItem(R.id.action_save_client);
        idle();

        assertTrue(detail() instanceof ClientDetailFragment);
        assertEquals(MainActivity.TYPE_CLIENT, requestedSync().getInt("TYPE_OF_OBJECT"));
        AppTestSupport.runRequestedSync(account);
        assertEquals("Globex Corporation", server.entity("acme", "clients", "c-globex").get("name").getAsString());
    }
}
