/*
 * Runs one time-tracking sync pass for an account against the server API and mirrors the results
 * into the local content provider and shared preferences. onPerformSync checks connectivity, logs
 * in through Requests, and then takes one of three paths chosen by the extras: a push-driven
 * insert or update of a single object keyed by TYPE_OF_OBJECT, ACTION and ID; a single-type
 * refresh for STRATEGY_SINGLE; or a full sync. The full sync refreshes settings, runs the add
 * steps for each entity type and for stopwatches, and then downloads everything changed since
 * sync_last_time and merges it into local data by version. The sync_last_time preference is both
 * the delta cursor and the login-refresh clock, and in this method only a full sync that reaches
 * its end without a caught exception advances it. Progress and failures reach the UI as local
 * broadcasts, while the base-class fields stageStart and stageEnd time each stage for the log.
 */
package eu.galrezo.primaerp.time.android.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.JsonIOException;

import eu.galrezo.primaerp.time.android.activities.MainActivity;
import eu.galrezo.primaerp.time.android.api.ApiException;
import eu.galrezo.primaerp.time.android.api.ApiJsonParseException;
import eu.galrezo.primaerp.time.android.api.Exception401;
import eu.galrezo.primaerp.time.android.api.LocalUser;
import eu.galrezo.primaerp.time.android.api.Requests;
import eu.galrezo.primaerp.time.android.beans.Accounts;
import eu.galrezo.primaerp.time.android.beans.Client;
import eu.galrezo.primaerp.time.android.beans.Clients;
import eu.galrezo.primaerp.time.android.beans.Lock;
import eu.galrezo.primaerp.time.android.beans.Locks;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.Projects;
import eu.galrezo.primaerp.time.android.beans.Task;
import eu.galrezo.primaerp.time.android.beans.Tasks;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.TimeRecords;
import eu.galrezo.primaerp.time.android.beans.User;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.beans.WorkTypes;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.common.IntercomHelper;
import eu.galrezo.primaerp.time.android.common.LocalBroadcast;
import eu.galrezo.primaerp.time.android.gcm.GcmHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

import java.io.IOException;
import java.util.Date;

/**
 * Sync adapter whose behaviour here lives entirely in onPerformSync. mShPref, stageStart, stageEnd
 * and checkConnectionAndReschedule are used without being declared in this class, so they come
 * from PrimaErpAbstractSyncAdapter.
 */
public class SyncTimeTracking extends PrimaErpAbstractSyncAdapter {

    /**
     * Forwards to the base adapter unchanged.
     */
    public SyncTimeTracking(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Same as the two-argument form, but also passes allowParallelSyncs through to the base
     * adapter.
     */
    public SyncTimeTracking(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras,
                              String authority, ContentProviderClient providerClient,
                              SyncResult syncResult) {
        // The base class runs first, before any timing or connectivity check in this method.
        super.onPerformSync(account, extras, authority, providerClient, syncResult);

        // stageStart and stageEnd only time each stage for the verbose log. Each log line prints the
        // milliseconds since the previous reset of stageStart.
        stageStart = new Date();

        //Chyba spojení lze uvést pouze pokud neproběhla jeho strategie
        if (!checkConnectionAndReschedule()) {
            // Returning here leaves every preference untouched. It also skips the end log and the
            // first-synchronization broadcast at the bottom of the method.
            return;
        }

        // Read before anything can change it, so the check at the end still knows whether a full
        // sync had completed before this run; 0 means it never had.
        long oldSyncTime = mShPref.getLong("sync_last_time", 0);

        try {
            stageEnd = new Date();
            Log.v("SYNC/START", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();


            final LocalUser localUser = new LocalUser(account.name, SyncUtils.getAccountName(account, getContext()));
            final AccountManager am = (AccountManager) getContext().getSystemService(Context.ACCOUNT_SERVICE);
            // Every server call below goes through this Requests instance, which carries the
            // stored login info and the account password taken from AccountManager.
            Requests requests = new Requests(getContext(), localUser, SyncUtils.getLoginInfoByAccount(account, getContext()), am.getPassword(account));

            // Chooses the login refresh by the age of the last full sync. For example, 5 hours is
            // 18,000,000 ms, which is within the 43,200,000 ms limit, so refreshLogin runs. 13
            // hours is 46,800,000 ms, over the limit, so refreshLoginFirst runs, as it also does
            // when no time has been stored yet.
            if (mShPref.getLong("sync_last_time", 0) != 0) {
                long now = (new Date()).getTime();
                long last = mShPref.getLong("sync_last_time", 0);
                // pokud je menší jak 720 minut
                if (now - last <= 43200000) {
                    requests.refreshLogin(account);
                } else {
                    requests.refreshLoginFirst(account);
                }
            } else {
                requests.refreshLoginFirst(account);
            }

            stageEnd = new Date();
            Log.v("SYNC/Login after", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();

            // A secret key is requested from the server only while no push registration id is
            // stored locally.
            if (TextUtils.isEmpty(GcmHelper.getRegistrationId(getContext()))) {
                requests.createSecretKey();
            }

            // Push-driven path: the extras name one object by type and id, which is fetched and
            // written locally without touching the rest of the data. An ACTION other than INSERT
            // or UPDATE changes no data, yet the online time below is still stamped.
            if (extras.containsKey("STRATEGY_SINGLE_GCM")) {

                Log.v("SYNC_ADAPTER","STRATEGY_SINGLE_GCM");
                // Bundle.getInt reads a missing key as 0, so without TYPE_OF_OBJECT the switch
                // goes to whichever case equals 0, or else to the default warning.
                int typeOfObject = extras.getInt("TYPE_OF_OBJECT");
                String action = extras.getString("ACTION");
                String id = extras.getString("ID");

                // The action is matched ignoring case, so "insert" and "INSERT" both take this
                // branch.
                if ("INSERT".equalsIgnoreCase(action)) {

                    switch (typeOfObject) {
                        case MainActivity.TYPE_PROJECT: {
                            //Založen nebo aktualizován project
                            Project p = requests.getProject(id);
                            // A null result leaves local data as it is, which happens when the
                            // server returns nothing for this id.
                            if (p != null) {
                                // Editability costs a separate request, made on this path only for
                                // the single pushed id.
                                p.setEditable(requests.isProjectEditable(id));
                                p.setState("last");
                                p.add(getContext());
                            }
                            break;
                        }
                        case MainActivity.TYPE_TR: {
                            //Založen nebo aktualizován timerecord
                            TimeRecord record = requests.getTimeRecord(id);
                            // Only the signed-in user's records are stored: the record's user id
                            // must equal the stored user_id, ignoring case. When no user_id is
                            // stored, the default empty string matches only an empty id.
                            if (record != null && record.getUser() != null && record.getUser().getId().equalsIgnoreCase(mShPref.getString("user_id", ""))) {
                                record.setState("last");
                                record.add(getContext());
                            }
                            break;
                        }
                        case MainActivity.TYPE_CLIENT: {
                            //Založen nebo aktualizován client
                            Client client = requests.getClient(id);

                            if (client != null) {
                                client.setState("last");
                                client.add(getContext());
                            }
                            break;
                        }
                        case MainActivity.TYPE_TASK: {
                            //Založen nebo aktualizován task
                            Task task = requests.getTask(id);

                            if (task != null) {
                                task.setState("last");
                                task.add(getContext());
                            }

                            break;
                        }
                        case MainActivity.TYPE_WORK_TYPE: {
                            //Založen nebo aktualizován worktype
                            WorkType wt = requests.getWorkType(id);

                            if (wt != null) {
                                wt.setState("last");
                                wt.add(getContext());
                            }

                            break;
                        }
                        case MainActivity.TYPE_LOCK: {
                            Lock lock = requests.getLock(id);
                            if (lock != null) {
                                lock.setState("last");
                                lock.add(getContext());
                            }
                            break;
                        }
                        case MainActivity.TYPE_SW: {
                            // Stopwatches are reconciled as a whole by solveStopWatches rather
                            // than by the pushed id, in both the insert and update branches.
                            solveStopWatches(requests, mShPref);
                            break;
                        }

                        default: {
                            Log.w("SyncAdapter", "Unknown type of object");
                            break;
                        }

                    }
                }else if("UPDATE".equalsIgnoreCase(action)) {
                    // Mirrors the insert branch but calls update instead of add. It also handles
                    // user, account, project-member and authorization types, which the insert
                    // branch sends to the default warning.
                    switch (typeOfObject) {

                        case MainActivity.TYPE_PROJECT: {
                            //Založen nebo aktualizován project
                            Project p = requests.getProject(id);
                            if (p != null) {
                                p.setEditable(requests.isProjectEditable(id));
                                p.setState("last");
                                p.update(getContext());
                            }
                            break;
                        }
                        case MainActivity.TYPE_TR: {
                            //Založen nebo aktualizován timerecord
                            TimeRecord record = requests.getTimeRecord(id);
                            if (record != null && record.getUser() != null && record.getUser().getId().equalsIgnoreCase(mShPref.getString("user_id", ""))) {
                                record.setState("last");
                                record.update(getContext());
                            }
                            break;
                        }
                        case MainActivity.TYPE_CLIENT: {
                            //Založen nebo aktualizován client
                            Client client = requests.getClient(id);

                            if (client != null) {
                                client.setState("last");
                                client.update(getContext());
                            }
                            break;
                        }
                        case MainActivity.TYPE_TASK: {
                            //Založen nebo aktualizován task
                            Task task = requests.getTask(id);

                            if (task != null) {
                                task.setState("last");
                                task.update(getContext());
                            }

                            break;
                        }
                        case MainActivity.TYPE_WORK_TYPE: {
                            //Založen nebo aktualizován worktype
                            WorkType wt = requests.getWorkType(id);

                            if (wt != null) {
                                wt.setState("last");
                                wt.update(getContext());
                            }

                            break;
                        }
                        case MainActivity.TYPE_LOCK: {
                            Lock lock = requests.getLock(id);
                            if (lock != null) {
                                lock.setState("last");
                                lock.update(getContext());
                            }
                            break;
                        }
                        case MainActivity.TYPE_USER: {
                            // The profile is fetched as a whole instead of by the pushed id, and
                            // its fields overwrite the cached user keys. A null profile leaves
                            // those keys as they were.
                            User user = requests.getUserProfile();
                            if (user == null) break;
                            SharedPreferences.Editor editor = mShPref.edit();
                            editor.putString("user_id", user.getId());
                            editor.putString("first_name", user.getFirstName());
                            editor.putString("last_name", user.getLastName());
                            editor.putString("nick_name", user.getNickName());
                            editor.putString("position", user.getPosition());
                            editor.putString("phone", user.getPhone());
                            editor.putString("email", user.getEmail());
                            editor.putString("user_timezone", user.getTimeZone());
                            editor.apply();
                            break;
                        }
                        case MainActivity.TYPE_ACCOUNT: {
                            // Same call the single-type and full paths use for account settings.
                            updateAccount(requests, mShPref);
                            break;
                        }
                        case MainActivity.TYPE_PROJECT_MEMBER: {
                            // Passing 0 as the since-time requests the whole project list. Each
                            // local project that list does not contain is deleted locally.
                            Projects remoteProjects = requests.getProjects(0);
                            for (Project project : getLocalProjects()) {
                                if (!remoteProjects.contains(project))
                                    project.delete(getContext());
                            }
                            break;
                        }
                        case MainActivity.TYPE_SW: {
                            solveStopWatches(requests, mShPref);
                            break;
                        }
                        case MainActivity.TYPE_AUTHORIZATION: {
                            final String permissions = requests.getPermissions();
                            // apply updates the in-memory preferences at once, so receivers of
                            // PermissionsSynced already read the new value even while the disk
                            // write is pending.
                            mShPref.edit().putString("userPermissions", permissions).apply();

                            LocalBroadcastManager.getInstance(getContext())
                                    .sendBroadcast(new Intent("PermissionsSynced"));
                            break;
                        }
                        default: {
                            Log.w("SyncAdapter", "Unknown type of object");
                            break;
                        }
                    }
                }

                stageEnd = new Date();
                Log.v("SYNC/SINGLE GCM", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
                stageStart = new Date();

                // Only the online time is written, and commit makes it synchronous. sync_last_time
                // stays put, so the next full sync still downloads everything changed since the
                // last full sync.
                mShPref.edit().putLong("sync_last_time_with_online", (new Date()).getTime()).commit();

                // Returning from inside the try skips the end log and the first-synchronization
                // broadcast below.
                return;
            }

            //Strategie jednoho/více updatu
            if (extras.containsKey("STRATEGY_SINGLE")) {
                // Single-type path: runs one entity's add step and then passes every local row of
                // that type through its handle...State method, with no download of remote changes.
                // TYPE_USER and TYPE_ACCOUNT refresh only their settings, and TYPE_WELCOME
                // refreshes account and then user settings.
                Log.v("SYNC_ADAPTER","STRATEGY_SINGLE");
                switch (extras.getInt("TYPE_OF_OBJECT")) {
                    case MainActivity.TYPE_PROJECT: {
                        addProjects(requests);
                        for (Project project : getLocalProjects()) {
                            handleProjectState(project, requests);
                        }
                        break;
                    }
                    case MainActivity.TYPE_TR: {
                        addTimeRecords(requests);
                        for (TimeRecord record : getLocalTimeRecords()) {
                            handleTimeRecordState(record, requests);
                        }
                        break;
                    }
                    case MainActivity.TYPE_CLIENT: {
                        addClients(requests);
                        for (Client client : getLocalClients()) {
                            handleClientState(client, requests);
                        }
                        break;
                    }
                    case MainActivity.TYPE_SW: {
                        solveStopWatches(requests, mShPref);
                        break;
                    }
                    case MainActivity.TYPE_TASK: {
                        addTasks(requests);
                        for (Task task : getLocalTasks()) {
                            handleTaskState(task, requests);
                        }
                        break;
                    }
                    case MainActivity.TYPE_WORK_TYPE: {
                        addWorkTypes(requests);
                        for (WorkType worktype : getLocalWorkTypes()) {
                            handleWorkTypeState(worktype, requests);
                        }
                        break;
                    }
                    case MainActivity.TYPE_USER: {
                        updateUserSettings(requests, mShPref);
                        break;
                    }
                    case MainActivity.TYPE_ACCOUNT: {
                        updateAccount(requests, mShPref);
                        break;
                    }
                    case MainActivity.TYPE_WELCOME: {
                        updateAccount(requests, mShPref);

                        updateUserSettings(requests, mShPref);
                        break;
                    }
                    default: {
                        Log.w("SyncAdapter", "Unknown type of object");
                        break;
                    }
                }

                stageEnd = new Date();
                Log.v("SYNC/SIGNLE", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
                stageStart = new Date();

                // As on the push path, only the online time advances, and the method returns
                // before the full sync starts.
                mShPref.edit().putLong("sync_last_time_with_online", (new Date()).getTime()).commit();

                return;
            }

            //Kontrola nastavení

            //jednou za den stahuju zemi a časové pásmo
            if ((new Date()).getTime() - mShPref.getLong("sync_last_time", 0) > 86400000) {

                //Stažení barev
                try {
                    // This daily block runs when more than 86,400,000 ms have passed since the
                    // last full sync, and always on the first one, since the stored default is 0.
                    // A failing colors download is swallowed so it cannot stop the sync.
                    String colors = requests.getColors();
                    final SharedPreferences.Editor editor = mShPref.edit();
                    editor.putString("colors",colors).commit();
                }catch (Exception ex){
                    //Chyba stažení barev se ignoruje
                }

                //countries a time zones
                Accounts accounts = requests.getGeneralPreferences();

                // Only the first entry of the general preferences is read, and each key goes
                // through its own synchronous commit.
                mShPref.edit().putString("company_name", accounts.get(0).getName()).commit();

                mShPref.edit().putString("time_zone", accounts.get(0).getTimeZone()).commit();
                mShPref.edit().putString("time_format", accounts.get(0).getTimeFormat()).commit();
                mShPref.edit().putString("date_format", accounts.get(0).getDateFormat()).commit();
                mShPref.edit().putString("language", accounts.get(0).getLanguage()).commit();
                mShPref.edit().putString("country", accounts.get(0).getCountryCode()).commit();
                mShPref.edit().putInt("week_start", accounts.get(0).getWeekStart()).commit();
                mShPref.edit().putString("currency", accounts.get(0).getCurrency()).commit();

                // Set only after every account field above has been stored.
                mShPref.edit().putString("state_of_settings_account", "LAST").commit();

                // Fetches the profile again, separately from the single-object path, to fill the
                // same cached user keys.
                User user = requests.getUserProfile();

                if (user != null) {
                    SharedPreferences.Editor editor = mShPref.edit();
                    editor.putString("user_id", user.getId());
                    editor.putString("first_name", user.getFirstName());
                    editor.putString("last_name", user.getLastName());
                    editor.putString("nick_name", user.getNickName());
                    editor.putString("position", user.getPosition());
                    editor.putString("phone", user.getPhone());
                    editor.putString("email", user.getEmail());
                    editor.putString("user_timezone", user.getTimeZone());
                    // Written through the same editor as the profile fields, so the marker is
                    // stored together with them.
                    editor.putString("state_of_settings_user", "LAST");
                    editor.apply();

                    // Passes the fresh profile and the first account entry to Intercom under this
                    // account name.
                    IntercomHelper.updateIntercomUser(getContext(), localUser.getAccountName(), user, accounts.get(0));

                    // An empty first name makes a local broadcast ask the UI to show the user and
                    // account settings.
                    if (TextUtils.isEmpty(user.getFirstName())) {
                        LocalBroadcastManager.getInstance(getContext())
                                .sendBroadcast(new Intent("ShowUserAndAccountSettings"));
                    }
                }
            }

            // Account and user settings are refreshed on every full sync, not only inside the
            // daily block.
            updateAccount(requests, mShPref);

            updateUserSettings(requests, mShPref);

            stageEnd = new Date();
            Log.v("SYNC/PREFERENCES", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();

            //Synchronizace clientů
            addClients(requests);

            // The add steps for clients, projects, tasks and work types, then stopwatches and time
            // records, run in this order and all finish before any download below begins.
            stageEnd = new Date();
            Log.v("SYNC/ADD CLIENTS", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();

            //Synchronizace projektů
            addProjects(requests);

            stageEnd = new Date();
            Log.v("SYNC/ADD PROJECTS", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();

            //Synchronizace tasků
            addTasks(requests);

            stageEnd = new Date();
            Log.v("SYNC/ADD TASKS", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();

            //Synchronizace worktype
            addWorkTypes(requests);

            stageEnd = new Date();
            Log.v("SYNC/ADD WORKTYPES", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();

            //Synchronizace stopky
            solveStopWatches(requests, mShPref);

            stageEnd = new Date();
            Log.v("SYNC/STOPWATCHES", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();

            //Synchronizace timerecordů
            addTimeRecords(requests);

            stageEnd = new Date();
            Log.v("SYNC/ADD TR", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();

            //Nahrání Worktypů
            WorkTypes wts = requests.getWorkTypes(mShPref.getLong("sync_last_time", 0));
            // Merge pattern used for each entity type below. Remote rows changed since
            // sync_last_time are fetched, then local rows are loaded, and each local row first
            // passes through its handle...State method. A remote row missing locally is added, and
            // one found locally is updated only if its version is higher; for example, local
            // version 3 against remote 4 updates, while remote 3 is skipped. The versions compared
            // are those loaded before the handle step ran.
            WorkTypes oldWts = getLocalWorkTypes();

            //nahrání nového WK
            for (WorkType wt : oldWts) {
                handleWorkTypeState(wt, requests);
            }

            //aktualizace worktypů podle novějších z remote updatuji nebo přidám nové
            for (WorkType wt : wts) {
                if (oldWts.contains(wt)) {
                    // contains and indexOf each scan the local list, so every matched remote row
                    // costs two linear searches.
                    if (wt.getVersion() > oldWts.get(oldWts.indexOf(wt)).getVersion()) {
                        wt.setState("last");
                        wt.update(getContext());
                    }
                } else {
                    wt.setState("last");
                    wt.add(getContext());
                }
            }

            stageEnd = new Date();
            Log.v("SYNC/WK UPDATE/GET", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();


            //Přidání Clientů
            Clients clients = requests.getClients(mShPref.getLong("sync_last_time", 0));
            // Same merge as for work types, applied to clients.
            Clients oldClients = getLocalClients();
            //Aktualizace Clientů

            for (Client client : oldClients) {
                handleClientState(client, requests);
            }

            for (Client client : clients) {
                if (oldClients.contains(client)) {
                    if (client.getVersion() > oldClients.get(oldClients.indexOf(client)).getVersion()) {
                        client.setState("last");
                        client.update(getContext());
                    }
                } else {
                    client.setState("last");
                    client.add(getContext());
                }
            }

            stageEnd = new Date();
            Log.v("SYNC/CLIENTS UPDATE/GET", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();

            //Zjištění projektů
            Projects projects = requests.getProjects(mShPref.getLong("sync_last_time", 0));
            // Starts empty, so the editable lookups below still work when no request is made.
            Projects oldProjects = getLocalProjects();
            Projects editableProjects = new Projects();
            //Aktualizace projektů

            if (!projects.isEmpty()) {
                // The editable list is requested only when there are changed projects to mark.
                editableProjects = requests.getEditableProjects();
            }

            for (Project project : oldProjects) {
                handleProjectState(project, requests);
            }

            for (Project project : projects) {
                if (oldProjects.contains(project)) {
                    if (project.getVersion() > oldProjects.get(oldProjects.indexOf(project)).getVersion()) {
                        project.setState("last");
                        // Editability comes from that single list instead of from one request per
                        // project, as on the push path.
                        project.setEditable(editableProjects.contains(project));
                        project.update(getContext());
                    }
                } else {
                    project.setState("last");
                    project.setEditable(editableProjects.contains(project));
                    project.add(getContext());
                }
            }

            stageEnd = new Date();
            Log.v("SYNC/PROJECTS UPDT/GET", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();

            //Zjištění tasků
            Tasks tasks = requests.getTasks(mShPref.getLong("sync_last_time", 0));

            stageEnd = new Date();
            Log.v("SYNC/GET REMOTE TASKS", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();

            //Aktualizace tasků
            Tasks oldTasks = getLocalTasks();

            stageEnd = new Date();
            Log.v("SYNC/GET LOCAL TASKS", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();

            // Local tasks go through the handle step before remote tasks are merged, as with the
            // other types.
            for (Task task : oldTasks) {
                handleTaskState(task, requests);
            }

            stageEnd = new Date();
            Log.v("SYNC/TASKS UP", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();


            // Unlike the other merges, a matched task is rewritten whatever its version. Every
            // remote task fetches its summary in its own request to fill desc1, so this loop grows
            // with the number of changed tasks.
            for (Task task : tasks) {
                int position = oldTasks.indexOf(task);
                if (position != -1) {
                    if (task.getVersion() > oldTasks.get(position).getVersion()) {
                        task.setState("last");
                    }
                    task.setState("last");
                    task.setDesc1(Helper.convertStreamToString(requests.getTaskSummary(task)));
                    task.update(getContext());
                } else {
                    task.setState("last");
                    task.setDesc1(Helper.convertStreamToString(requests.getTaskSummary(task)));
                    task.add(getContext());
                }
            }

            stageEnd = new Date();
            Log.v("SYNC/TASKS SYNC", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();

            //Zjištění TimeRecord
            TimeRecords timeRecords = requests.getTimeRecords(mShPref.getString("user_id", ""), mShPref.getLong("sync_last_time", (new Date()).getTime() - 1778065408));

            //Aktualizace TimeRecord
            TimeRecords oldTimeRecords = getLocalTimeRecords();
            // Time records are fetched for the stored user_id and follow the same
            // handle-then-merge pattern; indexOf is called once per remote row and its result
            // reused.
            for (TimeRecord tr : oldTimeRecords) {
                handleTimeRecordState(tr, requests);
            }
            for (TimeRecord tr : timeRecords) {
                int position = oldTimeRecords.indexOf(tr);
                if (position != -1) {
                    if (tr.getVersion() > oldTimeRecords.get(position).getVersion()) {
                        tr.setState("last");
                        tr.update(getContext());
                    }
                } else {
                    tr.setState("last");
                    // New records use addNoRefresh, and the four notifyChange calls after the loop
                    // tell observers of the time-record URIs once for the whole batch.
                    tr.addNoRefresh(getContext());
                }
            }

            // Sent for all four time-record views even when nothing changed, because the calls do
            // not depend on the loop result.
            getContext().getContentResolver().notifyChange(MegaProvider.CONTENT_URI_TIME_RECORDS_BY_PROJECT, null);
            getContext().getContentResolver().notifyChange(MegaProvider.CONTENT_URI_TIME_RECORDS, null);
            getContext().getContentResolver().notifyChange(MegaProvider.CONTENT_URI_TIME_RECORDS_BY_TASK, null);
            getContext().getContentResolver().notifyChange(MegaProvider.CONTENT_URI_TIME_RECORDS_DAY, null);

            stageEnd = new Date();
            Log.v("SYNC/TR UPDATE/GET", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();

            //Zjištění oprávnění
            final String permissions = requests.getPermissions();
            // The full sync stores permissions the same way as the authorization push, but sends
            // no PermissionsSynced broadcast.
            mShPref.edit().putString("userPermissions", permissions).apply();

            stageEnd = new Date();
            Log.v("SYNC/PERMISSIONS", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();

            //Zjištění Locků
            Locks locks = requests.getLocks(mShPref.getLong("sync_last_time", 0));

            // Locks have no handle step: only remote changes flow into local data, using the same
            // version rule.
            Locks oldLocks = getLocalLocks();

            for (Lock lock : locks) {
                int position = oldLocks.indexOf(lock);
                if (position >= 0) {
                    if (lock.getVersion() > oldLocks.get(position).getVersion()) {
                        lock.setState("last");
                        lock.update(getContext());
                    }
                } else {
                    lock.setState("last");
                    lock.add(getContext());
                }
            }

            stageEnd = new Date();
            Log.v("SYNC/LOCKS UPDATE/GET", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();

            // Reached only when every stage above succeeded. Any caught exception skips this line,
            // so the next full sync fetches again from the older time. The two timestamps come
            // from separate Date calls and can differ slightly.
            mShPref.edit().putLong("sync_last_time", (new Date()).getTime()).commit();
            mShPref.edit().putLong("sync_last_time_with_online", (new Date()).getTime()).commit();

        } catch (Exception401 e) {
            // A 401 from the API is reported as UnAuth rather than through the generic error
            // intent.
            Log.v("SYNC/ERROR", String.valueOf(e.getClass().getSimpleName()));
            LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(new Intent("UnAuth"));
            e.printStackTrace();
        } catch (NoInternetConnectionException | ApiException | ApiJsonParseException | JsonIOException | IOException e) {
            // The other listed failures send an error intent carrying the exception message, and
            // the method then continues to the end log.
            Log.v("SYNC/ERROR", String.valueOf(e.getClass().getSimpleName()));
            LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(LocalBroadcast.getErrorIntent(e.getMessage()));

            e.printStackTrace();
        }

        // Measures from the last stage reset, so after a failure it covers the unfinished stage.
        Log.v("SYNC/END", String.valueOf((new Date()).getTime() - stageStart.getTime()));
        stageStart = new Date();

        // Sent whenever no full sync had completed before this run, including a run that ended in
        // one of the caught exceptions, because this follows the catch blocks.
        if (oldSyncTime == 0)
            LocalBroadcastManager.getInstance(getContext())
                    .sendBroadcast(new Intent("EndOfFirstSynchronization"));
    }



}
