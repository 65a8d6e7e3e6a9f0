/*
 * Exercises the phone layout's projects section against a test server, after a sign-in and a sync.
 * openSection(2) reaches the section and rows are picked by their text. Each activity the section
 * starts is captured and then built with Robolectric from that intent, and openWebProject chains
 * these steps to open the Globex website detail. page() moves the detail's ViewPager and finds a
 * page fragment by class. Edits and additions are checked by reading the project back from
 * MegaProvider as JSON plus a state column.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.robolectric.Robolectric;

import java.util.List;

import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.TimeTracking;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.ProjectFactory;
import eu.galrezo.primaerp.time.android.beans.Task;
import eu.galrezo.primaerp.time.android.common.Utils;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The projects section (phone): the list with its filter and search, the project detail's four
 * pages, the edit form with the client picker, and the add form.
 */
@Category(TimeTracking.class)
public class ProjectsFragmentTest extends RecordsScreenTestBase {

    /**
     * The section and the detail pages keep their rows in a ListView with the same id, so one
     * lookup serves them all.
     */
    private ListView list(Fragment f) {
        return f.getView().findViewById(R.id.listView);
    }

    /**
     * Signs in, opens the projects section at index 2, taps the Globex website row and builds the
     * detail activity from the intent that was started. idle() lets the detail's loading settle
     * before any page is read.
     */
    private ProjectDetailActivityWrapper openWebProject() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        ProjectsFragment projects = (ProjectsFragment) openSection(2);
        clickRow(list(projects), R.id.project, "Globex website");
        Intent intent = nextStarted(host, ProjectDetailActivityWrapper.class);
        ProjectDetailActivityWrapper wrapper = Robolectric.buildActivity(ProjectDetailActivityWrapper.class, intent).setup().get();
        idle();
        return wrapper;
    }

    /**
     * Selecting the page and then idling lets the pager create that page's fragment. The first
     * fragment of the requested class is returned; if none exists, an AssertionError names the
     * class.
     */
    private <T extends Fragment> T page(ProjectDetailActivityWrapper wrapper, int index, Class<T> type) {
        ViewPager pager = wrapper.findViewById(R.id.pager);
        pager.setCurrentItem(index);
        idle();
        for (Fragment f : wrapper.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    @Test
    public void listsProjectsByFilterAndSearch() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        String[] row = row(MegaProvider.CONTENT_URI_PROJECTS, "p-attendance");
        // Attendance is made inactive locally. Its JSON is parsed, the stored state is carried
        // over so update() keeps it, and active is set to false.
        Project attendance = new ProjectFactory(row[0]).getProjectFromJSON();
        attendance.setState(row[1]);
        attendance.setActive(false);
        attendance.update(app);

        ProjectsFragment projects = (ProjectsFragment) openSection(2);
        // The list loads asynchronously, so the test waits for rows; the default filter then hides
        // the inactive project.
        waitFor(() -> list(projects).getAdapter().getCount() > 0);
        assertFalse(rowTexts(list(projects), R.id.project).contains("Attendance"));
        assertTrue(rowTexts(list(projects), R.id.project).contains("Globex website"));

        projects.setFilter(ProjectsFragment.INACTIVE_PROJECTS);
        // The inactive filter must leave exactly one row, Attendance.
        waitFor(() -> rowTexts(list(projects), R.id.project).equals(List.of("Attendance")));

        projects.setFilter(ProjectsFragment.ALL_PROJECTS);
        // With all projects shown, the query "web" matches only the website project, and its row
        // shows the client.
        projects.newQuery("web");
        waitFor(() -> rowTexts(list(projects), R.id.project).equals(List.of("Globex website")));
        assertEquals(List.of("Globex Corporation"), rowTexts(list(projects), R.id.client));
    }

    @Test
    public void theDetailShowsSummaryProjectTasksAndRecords() throws Exception {
        ProjectDetailActivityWrapper wrapper = openWebProject();
        ViewPager pager = wrapper.findViewById(R.id.pager);
        // The detail has four pages, and index 2 is the tasks page.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(wrapper.getString(R.string.detail_project_tasks), pager.getAdapter().getPageTitle(2));

        // summary: the report totals of the project
        JSONObject totals = new JSONObject(Utils.convertStreamToString(
                AppTestSupport.requests(app, account).getProjectSummary(new Project("p-web")))).getJSONObject("p-web");
        // The summary is fetched straight from the server for p-web. Its time is treated as
        // milliseconds and cut to whole seconds.
        long time = totals.getLong("time") / 1000;
        // Formats hours and zero-padded minutes and drops any leftover seconds. For example,
        // 5,430,000 ms is 5430 s: 5430/3600 = 1 hour and 1830/60 = 30 minutes, giving 1:30.
        String expected = (time / 3600) + ":" + String.format("%02d", time % 3600 / 60);
        // The summary loads after the page is shown, so the test waits for the total before
        // comparing.
        waitFor(() -> text(wrapper, R.id.reportTotalTimeText).length() > 0);
        assertEquals("Globex website", text(wrapper, R.id.reportTitleText));
        assertEquals(expected, text(wrapper, R.id.reportTotalTimeText));

        ProjectDetailFragment project = page(wrapper, 1, ProjectDetailFragment.class);
        assertEquals("Globex website", ((TextView) project.getView().findViewById(R.id.name)).getText().toString());
        assertTrue(((CheckBox) project.getView().findViewById(R.id.billableCheckbox)).isChecked());

        ProjectDetailTasksFragment tasks = page(wrapper, 2, ProjectDetailTasksFragment.class);
        waitFor(() -> list(tasks).getAdapter().getCount() == 2);
        assertEquals(List.of("Backend", "Design"), rowTexts(list(tasks), R.id.task));
        android.view.View designRow = list(tasks).getAdapter().getView(1, null, list(tasks));
        // The row's front opens the task detail with the task as a serializable extra. Its context
        // buttons open the record dialog with state 1 for add and state 2 for start.
        designRow.findViewById(R.id.front).performClick();
        Intent open = nextStarted(wrapper, TaskDetailActivity.class);
        assertEquals("t-design", ((Task) open.getSerializableExtra("task")).getId());
        designRow.findViewById(R.id.context_add).performClick();
        assertEquals(1, nextStarted(wrapper, RecordDialogActivity.class).getIntExtra("state", 0));
        designRow.findViewById(R.id.context_start).performClick();
        assertEquals(2, nextStarted(wrapper, RecordDialogActivity.class).getIntExtra("state", 0));

        ProjectDetailRecordsFragment records = page(wrapper, 3, ProjectDetailRecordsFragment.class);
        // The expected count comes from the local time records of p-web. There must be at least
        // one, so the wait below really checks something.
        android.database.Cursor c = app.getContentResolver().query(MegaProvider.CONTENT_URI_TIME_RECORDS,
                new String[]{"TimeRecords.id"}, "TimeRecords.projectId = ?", new String[]{"p-web"}, null);
        int count = c.getCount();
        c.close();
        assertTrue(count > 0);
        waitFor(() -> list(records).getAdapter().getCount() == count);
    }

    @Test
    public void theSummaryTellsWhenTheServerCannotBeReached() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        ProjectsFragment projects = (ProjectsFragment) openSection(2);
        clickRow(list(projects), R.id.project, "Globex website");
        Intent intent = nextStarted(host, ProjectDetailActivityWrapper.class);
        // The server is stopped after the intent is taken but before the detail is built, so the
        // summary request fails and the detail starts a message saying there is no connection.
        server.stop();
        ProjectDetailActivityWrapper wrapper = Robolectric.buildActivity(ProjectDetailActivityWrapper.class, intent).setup().get();
        // The failure is reported asynchronously, so the test waits until an activity has been
        // started.
        waitFor(() -> shadowOf(wrapper).peekNextStartedActivity() != null);
        assertEquals(wrapper.getString(R.string.noInternet), nextMessage(wrapper));
    }

    @Test
    public void editStoresTheProjectWithThePickedClient() throws Exception {
        ProjectDetailActivityWrapper wrapper = openWebProject();
        assertTrue(hasMenuItem(wrapper, R.id.action_edit_project));
        clickMenu(wrapper, R.id.action_edit_project);
        assertEquals("Globex website", text(wrapper, R.id.name));

        wrapper.findViewById(R.id.clientLayout).performClick();
        Intent pick = nextStarted(wrapper, DialogSelectClient.class);
        // The picker is opened with the project's current client id.
        assertEquals("c-globex", pick.getStringExtra("ClientId"));
        DialogSelectClient dialog = Robolectric.buildActivity(DialogSelectClient.class, pick).setup().get();
        ListView clients = dialog.findViewById(R.id.listViewClients);
        // Two clients are listed. Tapping Initech finishes the dialog, and its result is passed
        // back to the detail by hand.
        waitFor(() -> clients.getAdapter().getCount() == 2);
        clickRow(clients, R.id.name, "Initech");
        assertTrue(dialog.isFinishing());
        shadowOf(wrapper).receiveResult(pick, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        assertEquals("Initech", text(wrapper, R.id.client));

        type(wrapper, R.id.name, "Globex web");
        clickMenu(wrapper, R.id.action_save);

        // The saved project is read back: its row state is waitingforsync, and its JSON holds the
        // new name and the new client id.
        String[] row = row(MegaProvider.CONTENT_URI_PROJECTS, "p-web");
        Project stored = new ProjectFactory(row[0]).getProjectFromJSON();
        assertEquals("waitingforsync", row[1]);
        assertEquals("Globex web", stored.getName());
        assertEquals("c-initech", stored.getClient().getId());
        // After saving, the detail view shows the project fragment again instead of the edit form.
        assertTrue(wrapper.getSupportFragmentManager().findFragmentById(R.id.detailView) instanceof ProjectDetailActivity);
    }

    @Test
    public void editRefusesAnEmptyName() throws Exception {
        ProjectDetailActivityWrapper wrapper = openWebProject();
        clickMenu(wrapper, R.id.action_edit_project);
        type(wrapper, R.id.name, "");
        clickMenu(wrapper, R.id.action_save);
        // An empty name is refused with a message, and the edit form stays on screen.
        assertEquals(wrapper.getString(R.string.error_empty_name_field), nextMessage(wrapper));
        assertTrue(wrapper.getSupportFragmentManager().findFragmentById(R.id.detailView) instanceof EditProjectFragment);
    }

    @Test
    public void aUserWithOnlyThePersonalRightAddsPrivateProjects() throws Exception {
        // BOB has only the personal right, so the add form's private checkbox is ticked, and both
        // the checkbox and its row are disabled.
        signInAndSync(BOB, BOB_PASSWORD);
        ProjectsFragment projects = (ProjectsFragment) openSection(2);
        projects.getView().findViewById(R.id.sticky).performClick();
        AddProjectActivity add = Robolectric.buildActivity(AddProjectActivity.class,
                nextStarted(host, AddProjectActivity.class)).setup().get();
        idle();
        CheckBox personal = add.findViewById(R.id.privateCheckbox);
        assertTrue(personal.isChecked());
        assertFalse(personal.isEnabled());
        assertFalse(add.findViewById(R.id.privateLayout).isEnabled());

        type(add, R.id.name, "Side project");
        clickMenu(add, R.id.action_save);

        assertTrue(add.isFinishing());
        // The created project comes back as a serializable extra under this key. Its local row is
        // in the new state and its JSON marks it personal.
        Project created = (Project) shadowOf(add).getResultIntent().getSerializableExtra("eu.galrezo.primaerp.attendance.android.PROJECT");
        String[] row = row(MegaProvider.CONTENT_URI_PROJECTS, created.getId());
        assertEquals("new", row[1]);
        assertTrue(new ProjectFactory(row[0]).getProjectFromJSON().getPersonal());
    }
}
