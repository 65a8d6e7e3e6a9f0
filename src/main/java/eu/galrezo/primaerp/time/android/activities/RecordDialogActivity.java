/*
 * Hosts a multi-step dialog for creating or editing a time record or a stopwatch, kept in
 * mImpulse, showing one fragment at a time. onCreate builds or loads mImpulse from intent extras
 * and picks the start step, then replaceFragment shows the fragment for mPosition and passes it
 * mImpulse plus the ids of its client, project, task and work type. Fragments read and change the
 * model through this activity's getters and setters and move between steps with showGuideFor*,
 * home and the back-to flags. onBackPressed uses those flags to go back through the client,
 * project and task pickers. The static splitSolveTimeRecord saves a record, cutting it into one
 * record per calendar day when it spans midnight.
 */
package eu.galrezo.primaerp.time.android.activities;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.beans.Client;
import eu.galrezo.primaerp.time.android.beans.Impulse;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.beans.Task;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.User;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Calendar;
import java.util.Date;
import java.util.UUID;

public class RecordDialogActivity extends FragmentActivity {

    /**
     * Values 1 to 4 are home screens that each show one main fragment, and 10 to 14 are pick or
     * time steps opened from them; mPosition holds one of these values.
     */
    public static final int EDITING = 1;
    public static final int TIME_WATCHES = 2;
    public static final int TIME_WATCHES_SAVE = 3;
    public static final int TIME_WATCHES_EDIT = 4;
    public static final int ADD_TIME = 10;
    public static final int CLIENT = 11;
    public static final int PROJECT = 12;
    public static final int TASK = 13;
    public static final int WORK_TYPE = 14;
    //to fragments:
    public static final String KEY_EXTRA_POSITION = "state";
    //deprecated:
    private int editType;
    @Deprecated
    public static final int DEPRECATED_DATE_PICKER = 21;
    @Deprecated
    public static final int DEPRECATED_EDIT_TIME = 20;
    @Deprecated
    public static final int EDIT_TIME_START = 1;
    @Deprecated
    public static final int EDIT_TIME_FINISH = 2;
    /**
     * Optional record passed in by the caller; its fields prefill a new stopwatch or time record.
     */
    private TimeRecord timeRecordTemplate;
    /**
     * Set only when a stopwatch is turned into a time record; that stopwatch has already been
     * given the "todelete" state.
     */
    private StopWatches timeRecordForDelete;
    //model:
    private Impulse mImpulse;
    /**
     * Current step: replaceFragment picks the fragment from it and onBackPressed picks the way
     * back from it.
     */
    private int mPosition;
    //model bonus:
    private boolean mIsNew = true;
    /**
     * When true, going back from the next step returns to the client, project or task picker
     * instead of the home screen, and the picker reopens with the default backward slide.
     */
    private boolean mBackToClient = false;
    private boolean mBackToProject = false;
    private boolean mBackToTask = false;
    /**
     * Set only when an existing record is edited, so getHeader returns null in every other case.
     */
    private String title = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_dialog);

        // A "TimeRecord" extra means edit mode, and it outranks every other extra, including the
        // position.
        mImpulse = (TimeRecord) getIntent().getSerializableExtra("TimeRecord");
        timeRecordTemplate = (TimeRecord) getIntent().getSerializableExtra("TimeRecordTemplate");
        //shortcut
        Project timeRecordTemplateProject = (Project) getIntent().getSerializableExtra("ProjectTemplate");
        Task timeRecordTemplateTask = (Task) getIntent().getSerializableExtra("TaskTemplate");
        //date shortcut
        Calendar calendar = (Calendar) getIntent().getSerializableExtra("DefaultCalendar");

        if (mImpulse != null) {
            mIsNew = false;
            title = getString(R.string.edit_time_record);
            selectItem(EDITING);
        } else {
            // With no position extra, the dialog opens as a new stopwatch.
            int state = getIntent().getIntExtra(KEY_EXTRA_POSITION, TIME_WATCHES);

            if (state == TIME_WATCHES_SAVE) {

                // The stopwatch being stopped; an extra of any other type fails the cast here.
                mImpulse = (StopWatches) getIntent().getSerializableExtra("Impulse");

                // A null extra also ends here, because setTimeRecordForDelete throws for anything
                // that is not a stopwatch.
                setTimeRecordForDelete(mImpulse);

                //prepare time record:
                TimeRecord timeRecord = new TimeRecord(UUID.randomUUID().toString());
                timeRecord.setClient(mImpulse.getClient());
                timeRecord.setProject(mImpulse.getProject());
                timeRecord.setTask(mImpulse.getTask());
                timeRecord.setStart(mImpulse.getStartClassic());
                timeRecord.setStop(mImpulse.getStopClassic());
                timeRecord.setWorkType(mImpulse.getWorkType());
                timeRecord.setDescription(mImpulse.getDescription());
                timeRecord.setBillable(mImpulse.getBillable());
                //user prepare:
                User user = new User();
                // The copy gets the current user's id and nickname rather than the stopwatch's
                // user.
                user.setId(Helper.getUserId(this));
                user.setNickName(Helper.getNickNameId(this));
                timeRecord.setUser(user);

                // From here on mImpulse is a TimeRecord, so home() and the ADD_TIME step treat
                // this screen as record editing.
                mImpulse = timeRecord;
                setNew(true);
                // The stopwatch's stop time is replaced by the moment the dialog opens.
                setStopTime(new Date().getTime());//now

            } else if (state == TIME_WATCHES_EDIT) {
                // The stopwatch is edited in place and keeps its own id and times.
                mImpulse = (StopWatches) getIntent().getSerializableExtra("Impulse");
                mIsNew = false;
            } else if (state == TIME_WATCHES) {

                //check stopwatches:
                if (StopWatches.checkRunningStopwatch(this)) {
                    // finish() does not leave onCreate, so the steps below still run after the
                    // message is started.
                    Intent intentMessageBox = new Intent(this, MessageBoxActivity.class);
                    intentMessageBox.putExtra("title", getString(R.string.time_watches));
                    intentMessageBox.putExtra("question", getString(R.string.stopwatchesRunning));
                    startActivity(intentMessageBox);
                    finish();
                }

                mImpulse = new StopWatches(UUID.randomUUID().toString());
                // Only the user id is set here, not the nickname.
                User user = new User();
                user.setId(Helper.getUserId(this));
                mImpulse.setUser(user);
                //only TIME_WATCHES
                if (timeRecordTemplate != null) {
                    // A full template outranks a task template; a project template is not used for
                    // stopwatches.
                    mImpulse.setClient(timeRecordTemplate.getClient());
                    mImpulse.setProject(timeRecordTemplate.getProject());
                    mImpulse.setTask(timeRecordTemplate.getTask());
                    mImpulse.setWorkType(timeRecordTemplate.getWorkType());
                    mImpulse.setDescription(timeRecordTemplate.getDescription());
                    mImpulse.setBillable(timeRecordTemplate.getBillable());
                } else if (timeRecordTemplateTask != null) {
                    // The project is taken from the task so that the task and project stay
                    // consistent.
                    mImpulse.setProject(timeRecordTemplateTask.getProject());
                    mImpulse.setTask(timeRecordTemplateTask);
                }
                mIsNew = true;

                // The stopwatch starts counting from the moment the dialog opens.
                init();

            } else {

                mIsNew = true;
                // Any position other than the four home values, such as ADD_TIME, creates a new
                // time record and opens that step directly.
                mImpulse = new TimeRecord(UUID.randomUUID().toString());
                //default:
                if (calendar != null) {
                    // Default length is one hour (AlarmManager.INTERVAL_HOUR, 3,600,000 ms), e.g.
                    // a calendar at 09:00 gives 09:00 to 10:00.
                    mImpulse.setStartInLong(calendar.getTimeInMillis());
                    mImpulse.setStopInLong(calendar.getTimeInMillis() + AlarmManager.INTERVAL_HOUR);
                } else {
                    mImpulse.setStartInLong(System.currentTimeMillis());
                    mImpulse.setStopInLong(System.currentTimeMillis() + AlarmManager.INTERVAL_HOUR);
                }

                // The template's start and stop overwrite the calendar or now-based defaults set
                // just above.
                if (timeRecordTemplate != null) {
                    mImpulse.setClient(timeRecordTemplate.getClient());
                    mImpulse.setProject(timeRecordTemplate.getProject());
                    mImpulse.setTask(timeRecordTemplate.getTask());
                    mImpulse.setWorkType(timeRecordTemplate.getWorkType());
                    mImpulse.setStart(timeRecordTemplate.getStartClassic());
                    mImpulse.setStop(timeRecordTemplate.getStopClassic());
                    mImpulse.setDescription(timeRecordTemplate.getDescription());
                    mImpulse.setBillable(timeRecordTemplate.getBillable());
                } else if (timeRecordTemplateTask != null) {
                    mImpulse.setProject(timeRecordTemplateTask.getProject());
                    mImpulse.setTask(timeRecordTemplateTask);
                } else if (timeRecordTemplateProject != null) {
                    // Templates take precedence in the order full record, then task, then project.
                    mImpulse.setProject(timeRecordTemplateProject);
                    // The client is copied only when the project has one, so a project without a
                    // client leaves the client unset.
                    if (timeRecordTemplateProject.getClient() != null) {
                        mImpulse.setClient(timeRecordTemplateProject.getClient());
                    }
                }
            }
            // Each branch stores its own state, so a save or edit stopwatch keeps its 3 or 4
            // value, which replaceFragment maps to the same fragment as the matching home screen.
            selectItem(state);
        }
        // refresh is false here, so a home screen appears with a fade rather than a slide.
        replaceFragment(false);

    }

    @Override
    public void onResume() {
        super.onResume();
        // With no synced account the dialog closes each time it returns to the foreground.
        if (AccountUtil.getAccounts(this).length == 0) {
            finish();
        }
    }

    @Deprecated
    public void loadFragment() {
        replaceFragment(true);
    }

    /**
     * Builds a new fragment for mPosition and swaps it into content_frame. refresh decides the
     * animation only for home screens: false fades, true slides. Pick steps slide in from the
     * right, except when their back flag is set, where the default backward slide is kept.
     */
    public void replaceFragment(boolean refresh) {
        Fragment fragment = null;
        // Default slide direction, used when returning to a home screen with refresh true or to a
        // picker through a back flag.
        int animOut = android.R.anim.slide_out_right;
        int animIn = android.R.anim.slide_in_left;

        switch (mPosition) {
            case EDITING:
            case TIME_WATCHES_SAVE:
                fragment = new RecordDialogEditingFragment();
                // The first display from onCreate fades in; returns from a step use the slide.
                if (!refresh) {
                    animOut = android.R.anim.fade_out;
                    animIn = android.R.anim.fade_in;
                }
                break;
            case TIME_WATCHES:
            case TIME_WATCHES_EDIT:
                fragment = new RecordDialogTimeWatchesFragment();
                if (!refresh) {
                    animOut = android.R.anim.fade_out;
                    animIn = android.R.anim.fade_in;
                }
                break;
            case WORK_TYPE:
                fragment = new RecordDialogAddWorkType();
                animIn = R.anim.slide_in_right;
                animOut = R.anim.slide_out_left;
                break;
            case CLIENT:
                fragment = new RecordDialogAddClient();
                // The back flag is still true when onBackPressed calls this, which is why that
                // code clears the flag only after the call.
                if (isBackToClient()) break;
                animIn = R.anim.slide_in_right;
                animOut = R.anim.slide_out_left;
                break;
            case PROJECT:
                fragment = new RecordDialogAddProject();
                if (isBackToProject()) break;
                animIn = R.anim.slide_in_right;
                animOut = R.anim.slide_out_left;
                break;
            case TASK:
                fragment = new RecordDialogAddTask();
                if (isBackToTask()) break;
                animIn = R.anim.slide_in_right;
                animOut = R.anim.slide_out_left;
                break;
            case ADD_TIME:
                // The duration fragment is used for time records and the add-time fragment for
                // stopwatches.
                if (mImpulse instanceof TimeRecord) {
                    fragment = new RecordDialogSetDurationFragment();
                } else {
                    fragment = new RecordDialogAddTimeFragment();
                }
                animIn = R.anim.slide_in_right;
                animOut = R.anim.slide_out_left;
                break;
        }

        // A position with no case here, such as a state extra with an unknown value, leaves the
        // current fragment in place.
        if (fragment == null) return;//unknown position

        Bundle args = new Bundle();
        // The fragment receives the live model object, so its changes reach this activity through
        // the setters rather than through these arguments.
        args.putSerializable("TimeRecord", mImpulse);

        // An empty string stands for "not set"; "ActivityId" carries the work type id.
        args.putSerializable("TaskId", mImpulse.getTask() != null ? mImpulse.getTask().getId() : "");
        args.putSerializable("ClientId", mImpulse.getClient() != null ? mImpulse.getClient().getId() : "");
        args.putSerializable("ProjectId", mImpulse.getProject() != null ? mImpulse.getProject().getId() : "");
        args.putSerializable("ActivityId", mImpulse.getWorkType() != null ? mImpulse.getWorkType().getId() : "");

        fragment.setArguments(args);
        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().setCustomAnimations(animIn, animOut)
                .replace(R.id.content_frame, fragment).commit();
    }

    /**
     * Only stores the step; replaceFragment must be called afterwards to show it.
     */
    public void selectItem(int position) {
        mPosition = position;
    }

    @Deprecated
    public void refresh() {
        home(true);
    }

    /**
     * Returns to the home screen that matches the model's type, so a converted stopwatch
     * (TIME_WATCHES_SAVE) comes back as EDITING. A model of any other type does nothing.
     */
    public void home(boolean refresh) {
        if (mImpulse instanceof TimeRecord) {
            loadEditing(refresh);
        } else if (mImpulse instanceof StopWatches) {
            loadTimeWatches(refresh);
        }
    }

    public void loadTimeWatches(boolean refresh) {
        selectItem(TIME_WATCHES);
        replaceFragment(refresh);
    }

    public void loadEditing(boolean refresh) {
        selectItem(EDITING);
        replaceFragment(refresh);
    }

    public void showGuideForWorkType() {
        selectItem(WORK_TYPE);
        replaceFragment(true);
    }

    public void showGuideForTask() {
        selectItem(TASK);
        replaceFragment(true);
    }

    public void showGuideForProject() {
        selectItem(PROJECT);
        replaceFragment(true);
    }

    public void showGuideForClient() {
        selectItem(CLIENT);
        replaceFragment(true);
    }

    @Deprecated
    public void setEditType(int type) {
        editType = type;
    }

    @Deprecated
    public int getEditType() {
        return editType;
    }

    /**
     * A change of client drops the project and task. E.g. client A with project P, then client B,
     * leaves project and task null; setting A again keeps P, and null to null keeps both.
     */
    public void setClient(Client client) {
        boolean isReset = false;
        // Clients are compared by id. Any change clears project and task, since they belong to
        // the old client.
        if (client == null ? getClient() != null : !client.equals(getClient())) {//is different?
            isReset = true;
        }
        mImpulse.setClient(client);
        if (isReset) {//if different, reset next model:
            mImpulse.setProject(null);
            mImpulse.setTask(null);
        }
    }

    public Client getClient() {
        return mImpulse.getClient();
    }

    /**
     * A new project also sets the client to that project's client and clears the task. Setting
     * null clears the task but keeps the client.
     */
    public void setProject(Project project) {
        boolean isReset = false;
        if (project == null ? getProject() != null : !project.equals(getProject())) {//is different?
            isReset = true;
        }
        mImpulse.setProject(project);
        if (isReset) {//if different, reset next, and set upper model:
            if (project != null) {
                // The model setter is called directly because setClient would clear the project
                // that was just set.
                mImpulse.setClient(project.getClient());
            }
            mImpulse.setTask(null);
        }
    }

    public Project getProject() {
        return mImpulse.getProject();
    }

    /**
     * Unlike client and project, a task change updates no other field.
     */
    public void setTask(Task task) {
        mImpulse.setTask(task);
    }

    public Task getTask() {
        return mImpulse.getTask();
    }

    public void setWorkType(WorkType workType) {
        mImpulse.setWorkType(workType);
    }

    /**
     * Returns the text form of the time; the long form comes from getStartTime.
     */
    public String getStartTimeClassic() {
        return mImpulse.getStart();
    }

    public String getStopTimeClassic() {
        return mImpulse.getStop();
    }

    public long getStartTime() {
        return mImpulse.getStartInLong();
    }

    public void setStartTime(long time) {
        mImpulse.setStartInLong(time);
    }

    public long getStopTime() {
        return mImpulse.getStopInLong();
    }

    public void setStopTime(long time) {
        mImpulse.setStopInLong(time);
    }

    /**
     * Sets only the start time, to now; the stop time is left as it was.
     */
    public void init() {
        mImpulse.setStartInLong(new Date().getTime());
    }

    public Impulse getImpulse() {
        return mImpulse;
    }

    /**
     * Accepts only a TimeRecord, so a stopwatch cannot be set through this method.
     */
    public void setImpulse(TimeRecord impulse) {
        this.mImpulse = impulse;
    }

    public Impulse getTimeRecordTemplate() {
        return timeRecordTemplate;
    }

    public Impulse getTimeRecordForDelete() {
        return timeRecordForDelete;
    }

    /**
     * Marks the stopwatch with the "todelete" state before keeping it; null or a time record
     * throws.
     */
    public void setTimeRecordForDelete(Impulse timeRecord) {
        if (timeRecord instanceof StopWatches) {
            timeRecord.setState("todelete");
            this.timeRecordForDelete = (StopWatches) timeRecord;
        } else {
            throw new IllegalArgumentException("Not stopwatches!");
        }
    }


    public boolean isNew() {
        return mIsNew;
    }

    public void setNew(boolean value) {
        mIsNew = value;
    }

    public String getHeader() {
        return title;
    }

    public boolean isBackToClient() {
        return mBackToClient;
    }

    public void setBackToClient(boolean backToClient) {
        this.mBackToClient = backToClient;
    }

    public boolean isBackToProject() {
        return mBackToProject;
    }

    @Deprecated
    public void setBackToProjectFalse() {
        mBackToProject = false;
    }

    @Deprecated
    public void setBackToProjectTrue() {
        mBackToProject = true;
    }

    public void setBackToProject(boolean backToProject) {
        this.mBackToProject = backToProject;
    }

    @Deprecated
    public void setBackToTaskFalse() {
        mBackToTask = false;
    }

    @Deprecated
    public void setBackToTaskTrue() {
        mBackToTask = true;
    }

    public void setBackToTask(boolean backToTask) {
        this.mBackToTask = backToTask;
    }

    public boolean isBackToTask() {
        return mBackToTask;
    }

    /**
     * Home screens close the activity. Each pick step goes back to the previous picker when its
     * flag is set, otherwise to the home screen.
     */
    @Override
    public void onBackPressed() {
        switch (mPosition) {
            case EDITING:
            case TIME_WATCHES:
            case TIME_WATCHES_SAVE:
            case TIME_WATCHES_EDIT:
                super.onBackPressed();
                break;
            case CLIENT:
            case ADD_TIME:
                home(true);
                break;
            case PROJECT:
                if (isBackToClient()) {
                    // The picker is shown before the flag is cleared so that replaceFragment still
                    // sees the flag and uses the backward slide.
                    showGuideForClient();
                    setBackToClient(false);
                } else {
                    home(true);
                }
                break;
            case TASK:
                if (isBackToProject()) {
                    showGuideForProject();
                    setBackToProject(false);
                } else {
                    home(true);
                }
                break;
            case WORK_TYPE:
                // Returns to the project picker only when neither a project nor a task has been
                // chosen yet.
                if (isBackToProject() && getTask() == null && getProject() == null) {
                    showGuideForProject();
                    setBackToProject(false);
                } else if (isBackToTask()) {
                    showGuideForTask();
                    setBackToTask(false);
                } else {
                    home(true);
                }
                break;
            default:
                super.onBackPressed();
                break;
        }
    }

    /**
     * Saves newTimeRecord as it is when it lies within one calendar day. Otherwise newTimeRecord
     * is cut to end at midnight and saved, and each later day is added as a new record with a
     * fresh id and the current user. isBackToOldTimeRecord chooses update or add only for
     * newTimeRecord itself.
     */
    public static void splitSolveTimeRecord(Context context, TimeRecord newTimeRecord, boolean isBackToOldTimeRecord) {

        Calendar startCalendar = Calendar.getInstance();
        Calendar stopCalendar = Calendar.getInstance();
        startCalendar.setTime(new Date(newTimeRecord.getStartInLong()));
        stopCalendar.setTime(new Date(newTimeRecord.getStopInLong()));

        // Both year and day of year are compared, so 31 Dec to 1 Jan counts as two days.
        boolean isSameDay = startCalendar.get(Calendar.YEAR) == stopCalendar.get(Calendar.YEAR) && startCalendar.get(Calendar.DAY_OF_YEAR) == stopCalendar.get(Calendar.DAY_OF_YEAR);

        if (isSameDay) {
            if (isBackToOldTimeRecord) {
                newTimeRecord.update(context);
            } else {
                newTimeRecord.add(context);
            }
        } else {
            // Number of calendar days covered, e.g. Mon 22:00 to Tue 02:00 gives 2, so the loop
            // runs for i = 0 (first day) and i = 1 (last day).
            long difference = daysBetween(startCalendar, stopCalendar);
            Calendar stopCalendarLast = Calendar.getInstance();
            stopCalendarLast.setTimeInMillis(stopCalendar.getTimeInMillis());
            for (int i = 0; i < difference; i++) {
                if (i == 0) {
                    // startCalendar is left unchanged in this pass; later passes move it forward
                    // from its original time of day.
                    stopCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
                    stopCalendar.set(Calendar.MINUTE, 0);
                    stopCalendar.set(Calendar.SECOND, 0);
                    // The lenient Calendar turns hour 24 into 00:00 of the next day, so Mon 22:00
                    // gets a stop of Tue 00:00.
                    stopCalendar.set(Calendar.HOUR_OF_DAY, 24);
                    newTimeRecord.setStopInLong(stopCalendar.getTimeInMillis());
                    if (isBackToOldTimeRecord) {
                        newTimeRecord.update(context);
                    } else {
                        newTimeRecord.add(context);
                    }
                } else if (i + 1 == difference) {
                    // Moves to the next day and truncates to midnight, e.g. Mon 22:00 becomes Tue
                    // 00:00.
                    startCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    startCalendar.set(Calendar.MINUTE, 0);
                    startCalendar.set(Calendar.SECOND, 0);
                    startCalendar.set(Calendar.HOUR_OF_DAY, 0);
                    stopCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
                    // The last piece ends at the original stop time of day, e.g. Tue 00:00 to Tue
                    // 02:00.
                    stopCalendar.set(Calendar.MINUTE, stopCalendarLast.get(Calendar.MINUTE));
                    stopCalendar.set(Calendar.SECOND, stopCalendarLast.get(Calendar.SECOND));
                    stopCalendar.set(Calendar.HOUR_OF_DAY, stopCalendarLast.get(Calendar.HOUR_OF_DAY));

                    // Later pieces copy client, project, task, work type, billable and
                    // description, but get a new id and the current user.
                    TimeRecord timeRecord = new TimeRecord(UUID.randomUUID().toString());
                    timeRecord.setClient(newTimeRecord.getClient());
                    timeRecord.setProject(newTimeRecord.getProject());
                    timeRecord.setTask(newTimeRecord.getTask());
                    timeRecord.setWorkType(newTimeRecord.getWorkType());

                    timeRecord.setStartInLong(startCalendar.getTimeInMillis());
                    timeRecord.setStopInLong(stopCalendar.getTimeInMillis());
                    timeRecord.setBillable(newTimeRecord.getBillable());
                    timeRecord.setDescription(newTimeRecord.getDescription());

                    //user prepare:
                    User user = new User();
                    user.setId(Helper.getUserId(context));
                    user.setNickName(Helper.getNickNameId(context));
                    timeRecord.setUser(user);
                    timeRecord.add(context);

                } else {
                    // Middle days span 00:00 to the next 00:00, e.g. Mon 22:00 to Wed 02:00 gives
                    // Tue 00:00 to Wed 00:00 here.
                    startCalendar.add(Calendar.DAY_OF_MONTH, 1);
                    startCalendar.set(Calendar.MINUTE, 0);
                    startCalendar.set(Calendar.SECOND, 0);
                    startCalendar.set(Calendar.HOUR_OF_DAY, 0);

                    stopCalendar.setTimeInMillis(startCalendar.getTimeInMillis());
                    stopCalendar.set(Calendar.MINUTE, 0);
                    stopCalendar.set(Calendar.SECOND, 0);
                    stopCalendar.set(Calendar.HOUR_OF_DAY, 24);

                    TimeRecord timeRecord = new TimeRecord(UUID.randomUUID().toString());
                    timeRecord.setClient(newTimeRecord.getClient());
                    timeRecord.setProject(newTimeRecord.getProject());
                    timeRecord.setTask(newTimeRecord.getTask());
                    timeRecord.setWorkType(newTimeRecord.getWorkType());

                    timeRecord.setStartInLong(startCalendar.getTimeInMillis());
                    timeRecord.setStopInLong(stopCalendar.getTimeInMillis());
                    timeRecord.setBillable(newTimeRecord.getBillable());
                    timeRecord.setDescription(newTimeRecord.getDescription());

                    //user prepare:
                    User user = new User();
                    user.setId(Helper.getUserId(context));
                    user.setNickName(Helper.getNickNameId(context));
                    timeRecord.setUser(user);
                    timeRecord.add(context);
                }
            }
        }
    }

    /**
     * Counts whole-day steps from startDate until it reaches midnight after endDate's day. E.g.
     * Mon 22:00 to Wed 02:00: the end becomes Thu 00:00, and the steps Tue 22:00, Wed 22:00 and
     * Thu 22:00 give 3. If the end is before the start, the loop never runs and 0 is returned.
     */
    public static long daysBetween(Calendar startDate, Calendar endDate) {
        Calendar date = (Calendar) startDate.clone();
        Calendar endDateClone = (Calendar) endDate.clone();
        endDateClone.set(Calendar.MINUTE, 0);
        endDateClone.set(Calendar.SECOND, 0);
        // Rounds the end up to the next midnight, so the day the end falls on is always counted.
        endDateClone.set(Calendar.HOUR_OF_DAY, 24);
        long daysBetween = 0;
        while (date.before(endDateClone)) {
            date.add(Calendar.DAY_OF_MONTH, 1);
            daysBetween++;
        }
        return daysBetween;

    }

    /**
     * A source-only marker annotation with no elements; it is removed at compile time.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface DialogPosition {

    }

}
