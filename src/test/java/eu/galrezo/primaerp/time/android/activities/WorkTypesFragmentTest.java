/*
 * Tests the work types section on a phone layout through the helpers of RecordsScreenTestBase. The
 * section is opened by its drawer position, and started activities are taken from the recorded
 * intents and built by hand. The list is polled with waitFor because it fills asynchronously.
 * Saved changes are checked in the provider's work type rows, where index 0 holds the stored JSON
 * and index 1 the sync state. A second user without work type rights sees neither the add bar nor
 * the edit action.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.robolectric.Robolectric;

import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.TimeTracking;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The work types section (phone): the list, a work type's detail, its edit form and the add form.
 */
@Category(TimeTracking.class)
public class WorkTypesFragmentTest extends RecordsScreenTestBase {

    private ListView list(WorkTypesFragment f) {
        return f.getView().findViewById(R.id.listView);
    }

    @Test
    public void editingAWorkTypeInactiveDropsItFromTheList() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        // Position 3 of the drawer is the work types section; the cast fails if another fragment
        // is shown.
        WorkTypesFragment workTypes = (WorkTypesFragment) openSection(3);
        waitFor(() -> list(workTypes).getAdapter().getCount() > 0);
        assertTrue(rowTexts(list(workTypes), R.id.name).contains("Doctor"));
        workTypes.newQuery("doc");
        // The query narrows the list to the one matching work type before its row is clicked.
        waitFor(() -> list(workTypes).getAdapter().getCount() == 1);

        clickRow(list(workTypes), R.id.name, "Doctor");
        Intent intent = nextStarted(host, WorkTypeDetailActivity.class);
        // Robolectric only records the activities the host starts, so the detail screen is built
        // from that recorded intent.
        WorkTypeDetailActivity detail = Robolectric.buildActivity(WorkTypeDetailActivity.class, intent).setup().get();
        idle();
        assertEquals("Doctor", text(detail, R.id.name));

        clickMenu(detail, R.id.action_edit);
        CheckBox active = detail.findViewById(R.id.activeCheckbox);
        assertTrue(active.isChecked());
        // Clicking the layout toggles the checked box off, making the work type inactive.
        detail.findViewById(R.id.activeLayout).performClick();
        clickMenu(detail, R.id.action_save);

        // Saving marks the row as waiting for sync, and the detail shows the inactive state in the
        // dialog title colour.
        assertEquals("waitingforsync", row(MegaProvider.CONTENT_URI_WORK_TYPES, "wt-doctor")[1]);
        assertEquals(detail.getColor(R.color.dialog_title_text), ((android.widget.TextView) detail.findViewById(R.id.txtActiveWorkType)).getCurrentTextColor());
        // Inactive work types leave the list, so the filtered list empties and the placeholder
        // with the no-work-types text appears.
        waitFor(() -> list(workTypes).getAdapter().getCount() == 0);
        assertEquals(View.VISIBLE, workTypes.getView().findViewById(R.id.empty_view).getVisibility());
        assertEquals(detail.getString(R.string.noWorkTypes), ((android.widget.TextView) workTypes.getView().findViewById(R.id.placeholder_text)).getText().toString());
    }

    @Test
    public void editRefusesAnEmptyName() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        WorkTypeDetailActivity detail = Robolectric.buildActivity(WorkTypeDetailActivity.class,
                new Intent(app, WorkTypeDetailActivity.class).putExtra("Activity", new WorkType("wt-dev"))).setup().get();
        clickMenu(detail, R.id.action_edit);
        type(detail, R.id.name, "");
        clickMenu(detail, R.id.action_save);
        assertEquals(detail.getString(R.string.error_empty_name_field), nextMessage(detail));
        // The stored JSON still carries the old name, so the refused edit left the row untouched.
        assertEquals("Development", new eu.galrezo.primaerp.time.android.beans.WorkTypeFactory(
                row(MegaProvider.CONTENT_URI_WORK_TYPES, "wt-dev")[0]).getWorkTypeFromJSON().getName());
    }

    @Test
    public void theAddBarOpensTheFormThatStoresANewWorkType() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        WorkTypesFragment workTypes = (WorkTypesFragment) openSection(3);
        workTypes.getView().findViewById(R.id.sticky).performClick();
        AddWorkTypeActivity add = Robolectric.buildActivity(AddWorkTypeActivity.class,
                nextStarted(host, AddWorkTypeActivity.class)).setup().get();
        idle();
        type(add, R.id.name, "Training");
        clickMenu(add, R.id.action_save);

        assertTrue(add.isFinishing());
        // The new work type comes back to the caller in the result intent. Its id then finds a row
        // in state new, not yet synced.
        WorkType created = (WorkType) shadowOf(add).getResultIntent().getSerializableExtra("eu.galrezo.primaerp.attendance.android.WORK_TYPE");
        assertEquals("new", row(MegaProvider.CONTENT_URI_WORK_TYPES, created.getId())[1]);
        waitFor(() -> rowTexts(list(workTypes), R.id.name).contains("Training"));
    }

    @Test
    public void withoutWorkTypeRightsAddAndEditAreHidden() throws Exception {
        signInAndSync(BOB, BOB_PASSWORD);
        WorkTypesFragment workTypes = (WorkTypesFragment) openSection(3);
        assertEquals(View.GONE, workTypes.getView().findViewById(R.id.add_worktype).getVisibility());
        WorkTypeDetailActivity detail = Robolectric.buildActivity(WorkTypeDetailActivity.class,
                new Intent(app, WorkTypeDetailActivity.class).putExtra("Activity", new WorkType("wt-work"))).setup().get();
        assertFalse(hasMenuItem(detail, R.id.action_edit));
    }
}
