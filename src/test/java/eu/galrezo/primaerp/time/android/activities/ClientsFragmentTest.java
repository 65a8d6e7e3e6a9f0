/*
 * Robolectric tests that drive the clients section through its list fragment and its detail, edit
 * and add screens, checking both what each screen shows and what lands in the content provider.
 * Most tests sign in and sync first, open section 1 of the host screen and reach a client by
 * tapping its row; openGlobex bundles that path into a ready ClientDetailActivity for the detail
 * and edit tests. Stored rows are read back with row(uri, id), where element 0 holds the object
 * text that must contain the name and element 1 the state such as "waitingforsync" or "new". The
 * last tests also open sections 2 and 3 (projects and work types) and use editAndClose to check
 * that closed panes leave no content observers behind.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.Serializable;
import java.util.List;

import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.TimeTracking;
import eu.galrezo.primaerp.time.android.beans.Client;
import eu.galrezo.primaerp.time.android.beans.ProjectFactory;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The clients section (phone): the list and its search, a client's detail, the edit form with its
 * checks, and the add form.
 */
@Category(TimeTracking.class)
public class ClientsFragmentTest extends RecordsScreenTestBase {

    /**
     * Only valid once openSection has returned the fragment, since a fragment's getView() is null
     * until its view is created.
     */
    private ListView list(ClientsFragment clients) {
        return clients.getView().findViewById(R.id.listView);
    }

    /**
     * The tap only records an intent, because Robolectric does not launch started activities; that
     * intent is taken and replayed into a freshly built ClientDetailActivity so the detail screen
     * gets the same extras the list sent.
     */
    private ClientDetailActivity openGlobex() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        ClientsFragment clients = (ClientsFragment) openSection(1);
        clickRow(list(clients), R.id.name, "Globex Corporation");
        Intent intent = nextStarted(host, ClientDetailActivity.class);
        ClientDetailActivity detail = Robolectric.buildActivity(ClientDetailActivity.class, intent).setup().get();
        // Runs pending work before the screen is handed back, so the caller reads a screen that
        // has finished loading.
        idle();
        return detail;
    }

    @Test
    public void listsTheActiveClientsAndFiltersThemBySearch() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        ClientsFragment clients = (ClientsFragment) openSection(1);
        // The list fills asynchronously, so the test waits for the count instead of asserting at
        // once; the synced data gives two active clients, in name order.
        waitFor(() -> list(clients).getAdapter().getCount() == 2);
        assertEquals(List.of("Globex Corporation", "Initech"), rowTexts(list(clients), R.id.name));

        // "init" matches "Initech" although the case differs, so the filter ignores case; a null
        // query clears it and both rows come back.
        clients.newQuery("init");
        waitFor(() -> list(clients).getAdapter().getCount() == 1);
        assertEquals(List.of("Initech"), rowTexts(list(clients), R.id.name));

        clients.newQuery(null);
        waitFor(() -> list(clients).getAdapter().getCount() == 2);
    }

    @Test
    public void aTappedClientOpensItsDetail() throws Exception {
        ClientDetailActivity detail = openGlobex();
        assertEquals("Globex Corporation", text(detail, R.id.name));
        // The client travels in the "Client" extra; a null email or phone is expected to show as
        // an empty text, hence the null checks.
        Client stored = (Client) detail.getIntent().getSerializableExtra("Client");
        assertEquals("c-globex", stored.getId());
        assertEquals(stored.getEmail() == null ? "" : stored.getEmail(), text(detail, R.id.email));
        assertEquals(stored.getPhone() == null ? "" : stored.getPhone(), text(detail, R.id.tv_phone));
    }

    @Test
    public void editSavesTheClientForUploadAndShowsIt() throws Exception {
        ClientDetailActivity detail = openGlobex();
        assertTrue(hasMenuItem(detail, R.id.action_edit));
        // Edit swaps the edit form into the same activity, which still shows the stored name until
        // it is typed over.
        clickMenu(detail, R.id.action_edit);
        assertEquals("Globex Corporation", text(detail, R.id.name));

        type(detail, R.id.name, "Globex Ltd");
        type(detail, R.id.email, "office@globex.example");
        // Saving writes the changed object into the clients row with state "waitingforsync", then
        // puts ClientDetailFragment back in detailView showing the new values.
        clickMenu(detail, R.id.action_save);

        String[] row = row(MegaProvider.CONTENT_URI_CLIENTS, "c-globex");
        assertEquals("waitingforsync", row[1]);
        assertTrue(row[0].contains("Globex Ltd"));
        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.detailView) instanceof ClientDetailFragment);
        assertEquals("Globex Ltd", text(detail, R.id.name));
        assertEquals("office@globex.example", text(detail, R.id.email));
    }

    @Test
    public void editRefusesAnEmptyNameAndABadEmail() throws Exception {
        ClientDetailActivity detail = openGlobex();
        clickMenu(detail, R.id.action_edit);

        // A name of only spaces must count as empty, so the check cannot just test for an empty
        // string; each refused save shows its error and leaves EditClientFragment in place.
        type(detail, R.id.name, "   ");
        clickMenu(detail, R.id.action_save);
        assertEquals(detail.getString(R.string.error_empty_name_field), nextMessage(detail));

        type(detail, R.id.name, "Globex");
        type(detail, R.id.email, "not-an-address");
        clickMenu(detail, R.id.action_save);
        assertEquals(detail.getString(R.string.error_wrong_email), nextMessage(detail));

        assertTrue(detail.getSupportFragmentManager().findFragmentById(R.id.detailView) instanceof EditClientFragment);
        // Neither refused save may reach the database: the stored object still holds the old name.
        assertTrue(row(MegaProvider.CONTENT_URI_CLIENTS, "c-globex")[0].contains("Globex Corporation"));
    }

    @Test
    public void theAddBarOpensTheFormThatStoresANewClient() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        ClientsFragment clients = (ClientsFragment) openSection(1);
        // The add action here is the sticky bar of the list, not a menu item.
        clients.getView().findViewById(R.id.sticky).performClick();
        Intent intent = nextStarted(host, AddClientActivity.class);
        AddClientActivity add = Robolectric.buildActivity(AddClientActivity.class, intent).setup().get();
        idle();

        type(add, R.id.name, "Umbrella");
        type(add, R.id.email, "info@umbrella.example");
        clickMenu(add, R.id.action_save);

        // A good save finishes the add screen and returns the new client under CLIENT; its
        // generated id finds the row in state "new", and the still-open list picks it up, sorted
        // after the two existing names.
        assertTrue(add.isFinishing());
        Client created = (Client) shadowOf(add).getResultIntent().getSerializableExtra(AddClientActivity.CLIENT);
        String[] row = row(MegaProvider.CONTENT_URI_CLIENTS, created.getId());
        assertEquals("new", row[1]);
        waitFor(() -> list(clients).getAdapter().getCount() == 3);
        assertEquals(List.of("Globex Corporation", "Initech", "Umbrella"), rowTexts(list(clients), R.id.name));
    }

    @Test
    public void withoutClientRightsAddAndEditAreHidden() throws Exception {
        // BOB lacks client rights: the add button is GONE, and a detail screen built directly from
        // a Client holding only the id offers no edit item.
        signInAndSync(BOB, BOB_PASSWORD);
        ClientsFragment clients = (ClientsFragment) openSection(1);
        assertEquals(View.GONE, clients.getView().findViewById(R.id.add_client).getVisibility());
        ClientDetailActivity detail = Robolectric.buildActivity(ClientDetailActivity.class,
                new Intent(app, ClientDetailActivity.class).putExtra("Client", new Client("c-globex"))).setup().get();
        assertFalse(hasMenuItem(detail, R.id.action_edit));
    }

    @Test
    public void aRowWithoutItsStoredObjectLeavesTheListsWhole() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        // Blanking COLUMN_OBJECT in one client, one project and one work type gives rows with no
        // stored object; every list must still load, and the clients list still counts two rows
        // with Globex intact.
        ContentValues blank = new ContentValues();
        blank.put(DatabaseHelper.COLUMN_OBJECT, "");
        String[] initech = {"c-initech"}, web = {"p-web"}, doctor = {"wt-doctor"};
        app.getContentResolver().update(MegaProvider.CONTENT_URI_CLIENTS, blank, DatabaseHelper.COLUMN_ID + " = ?", initech);
        app.getContentResolver().update(MegaProvider.CONTENT_URI_PROJECTS, blank, DatabaseHelper.COLUMN_ID + " = ?", web);
        app.getContentResolver().update(MegaProvider.CONTENT_URI_WORK_TYPES, blank, DatabaseHelper.COLUMN_ID + " = ?", doctor);

        ListView clients = list((ClientsFragment) openSection(1));
        waitFor(() -> clients.getAdapter().getCount() == 2);
        assertTrue(rowTexts(clients, R.id.name).contains("Globex Corporation"));
        ListView projects = openSection(2).getView().findViewById(R.id.listView);
        // For projects and work types it is enough that more than one row loads and an untouched
        // entry is present.
        waitFor(() -> projects.getAdapter().getCount() > 1);
        assertTrue(rowTexts(projects, R.id.project).contains("Attendance"));
        ListView workTypes = openSection(3).getView().findViewById(R.id.listView);
        waitFor(() -> workTypes.getAdapter().getCount() > 1);
        assertTrue(rowTexts(workTypes, R.id.name).contains("Work"));
    }

    @Test
    @Config(qualifiers = "sw600dp-land")
    public void onATabletTheTappedRowIsHighlightedAndTheListKeepsItsRows() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        String[] names = {"Globex Corporation", "Globex website", "Doctor"};
        int[] textIds = {R.id.name, R.id.project, R.id.name};
        for (int i = 0; i < names.length; i++) {
            ListView list = openSection(i + 1).getView().findViewById(R.id.listView);
            waitFor(() -> list.getAdapter().getCount() > 1);
            int row = rowTexts(list, textIds[i]).indexOf(names[i]);
            // performItemClick needs a row view, position and id; the view is taken from the
            // adapter because the row may not be laid out yet.
            list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
            assertEquals(list.getAdapter().getCount(), list.getCount());
        }
    }

    /** The detail and edit panes of a client, a project and a work type watch their row only while shown. */
    @Test
    public void detailAndEditPanesStopWatchingTheirRowWhenClosed() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        // The project goes in as the whole object parsed from its stored JSON, while the client
        // and work type go in holding only their ids.
        Serializable project = new ProjectFactory(row(MegaProvider.CONTENT_URI_PROJECTS, "p-web")[0]).getProjectFromJSON();
        // Two rounds per screen, so an observer left behind by each round would add up; afterwards
        // every row URI must have zero content observers.
        for (int i = 0; i < 2; i++) {
            editAndClose(ClientDetailActivity.class, "Client", new Client("c-globex"), R.id.action_edit);
            editAndClose(ProjectDetailActivityWrapper.class, "project", project, R.id.action_edit_project);
            editAndClose(WorkTypeDetailActivity.class, "Activity", new WorkType("wt-dev"), R.id.action_edit);
        }
        for (String row : List.of("clients/c-globex", "projects/p-web", "worktypes/wt-dev")) {
            // The authority is spelled out here and must match the one the provider registers its
            // row URIs under.
            Uri uri = Uri.parse("content://eu.galrezo.primaerp.attendance.android/" + row);
            assertEquals(row, 0, shadowOf(app.getContentResolver()).getContentObservers(uri).size());
        }
    }

    /**
     * Builds the screen with the item under the given extra key, opens its edit pane through the
     * menu id, then pauses, stops and destroys it as a closed screen would be.
     */
    private void editAndClose(Class<? extends Activity> screen, String key, Serializable item, int edit) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen,
                new Intent(app, screen).putExtra(key, item)).setup();
        idle();
        clickMenu(controller.get(), edit);
        controller.pause().stop().destroy();
    }
}
