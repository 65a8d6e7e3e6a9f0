/*
 * Drives the task edit form and the add form of a project's tasks page after a sign-in and sync,
 * then reads the stored rows back through the content provider. A saved edit is kept as task JSON
 * with the state "waitingforsync". An empty name opens a message box and keeps the screen open. A
 * task added from the project's tasks page is stored with the state "new" and is listed under that
 * project's tasksbyproject path.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.experimental.categories.Category;
import org.robolectric.Robolectric;

import eu.galrezo.primaerp.time.android.AppTestSupport;
import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.TimeTracking;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.Task;
import eu.galrezo.primaerp.time.android.beans.TaskFactory;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A task's screen (edit form) and the add form of a project's tasks page.
 */
@Category(TimeTracking.class)
public class TaskDetailActivityTest extends RecordsScreenTestBase {

    /**
     * The sign-in and sync must come first, because the screen finds task "t-design" by its id in
     * the synced data, where its name is "Design".
     */
    private TaskDetailActivity open() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        TaskDetailActivity detail = Robolectric.buildActivity(TaskDetailActivity.class,
                new Intent(app, TaskDetailActivity.class).putExtra("task", new Task("t-design"))).setup().get();
        idle();
        return detail;
    }

    @Test
    public void savingTheFormStoresTheTaskForUpload() throws Exception {
        TaskDetailActivity detail = open();
        assertEquals("Design", text(detail, R.id.name));
        type(detail, R.id.name, "Visual design");
        // Tapping the done row is expected to mark the task done, which isDone checks below.
        detail.findViewById(R.id.doneLayout).performClick();
        clickMenu(detail, R.id.action_save);

        assertTrue(detail.isFinishing());
        // The row is {object JSON, state}, so row[0] is rebuilt into a Task to read the saved
        // fields.
        String[] row = row(MegaProvider.CONTENT_URI_TASKS, "t-design");
        Task stored = new TaskFactory(row[0]).getTaskFromJSON();
        assertEquals("Visual design", stored.getName());
        assertTrue(stored.isDone());
        assertEquals("waitingforsync", row[1]);
    }

    @Test
    public void anEmptyNameIsRefused() throws Exception {
        TaskDetailActivity detail = open();
        type(detail, R.id.name, "");
        clickMenu(detail, R.id.action_save);
        // nextMessage also asserts that the next screen started was the message box.
        assertEquals(detail.getString(R.string.error_empty_name_field), nextMessage(detail));
        assertTrue(!detail.isFinishing());
    }

    @Test
    public void theTasksPageAddBarStoresANewTaskInTheProject() throws Exception {
        signInAndSync(AppTestSupport.EMAIL, AppTestSupport.PASSWORD);
        ProjectDetailActivityWrapper wrapper = Robolectric.buildActivity(ProjectDetailActivityWrapper.class,
                new Intent(app, ProjectDetailActivityWrapper.class).putExtra("project", new Project("p-web"))).setup().get();
        androidx.viewpager.widget.ViewPager pager = wrapper.findViewById(R.id.pager);
        // The tasks page is pager item 2; the pager creates its fragments, so the fragment is
        // found by its type among the wrapper's fragments.
        pager.setCurrentItem(2);
        idle();
        ProjectDetailTasksFragment tasks = null;
        for (androidx.fragment.app.Fragment f : wrapper.getSupportFragmentManager().getFragments()) {
            if (f instanceof ProjectDetailTasksFragment) tasks = (ProjectDetailTasksFragment) f;
        }
        ListView list = tasks.getView().findViewById(R.id.listView);
        tasks.getView().findViewById(R.id.sticky).performClick();
        // The add screen is built from the intent the wrapper started, so it gets the extras the
        // tasks page put on it.
        AddTaskActivity add = Robolectric.buildActivity(AddTaskActivity.class,
                nextStarted(wrapper, AddTaskActivity.class)).setup().get();
        idle();
        type(add, R.id.name, "Testing");
        clickMenu(add, R.id.action_save);

        assertTrue(add.isFinishing());
        // The new task's id comes from the result the add screen set before finishing.
        Task created = (Task) shadowOf(add).getResultIntent().getSerializableExtra("eu.galrezo.primaerp.attendance.android.TASK");
        assertEquals("new", row(MegaProvider.CONTENT_URI_TASKS, created.getId())[1]);
        // Querying the project's tasksbyproject path by the new id, and getting one row, shows the
        // task is linked to "p-web".
        android.database.Cursor c = app.getContentResolver().query(
                android.net.Uri.parse("content://eu.galrezo.primaerp.attendance.android/tasksbyproject/p-web"),
                new String[]{"id"}, "id = ?", new String[]{created.getId()}, null);
        assertEquals(1, c.getCount());
        c.close();
    }
}
