/*
 * Keeps the local content-provider tables and the remote service in step. Each local row holds a
 * JSON object column and a state column, and the helpers read both into beans. They then push rows
 * marked "new", send updates for rows marked "waitingforsync", replace "conflict" rows with a
 * fresh copy from the server, and delete rows marked "todelete". The constructor stores a content
 * resolver and the default shared preferences; the preferences supply the user id and hold the
 * account and user settings. Stopwatch reconciliation threads the current running stopwatch
 * through a state-driven decision per local entry. A separate check gates syncing on the network
 * and reschedules the sync when no suitable network is connected.
 */
package eu.galrezo.primaerp.time.android.sync;

import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import eu.galrezo.primaerp.time.android.R;
import eu.galrezo.primaerp.time.android.api.ApiException;
import eu.galrezo.primaerp.time.android.api.Exception401;
import eu.galrezo.primaerp.time.android.api.ExceptionBadRequest;
import eu.galrezo.primaerp.time.android.api.ExceptionForbidden;
import eu.galrezo.primaerp.time.android.api.Requests;
import eu.galrezo.primaerp.time.android.beans.Account;
import eu.galrezo.primaerp.time.android.beans.Accounts;
import eu.galrezo.primaerp.time.android.beans.Client;
import eu.galrezo.primaerp.time.android.beans.ClientFactory;
import eu.galrezo.primaerp.time.android.beans.Clients;
import eu.galrezo.primaerp.time.android.beans.Lock;
import eu.galrezo.primaerp.time.android.beans.Locks;
import eu.galrezo.primaerp.time.android.beans.Project;
import eu.galrezo.primaerp.time.android.beans.ProjectFactory;
import eu.galrezo.primaerp.time.android.beans.Projects;
import eu.galrezo.primaerp.time.android.beans.StopWatches;
import eu.galrezo.primaerp.time.android.beans.StopWatchesFactory;
import eu.galrezo.primaerp.time.android.beans.StopWatchesList;
import eu.galrezo.primaerp.time.android.beans.Task;
import eu.galrezo.primaerp.time.android.beans.TaskFactory;
import eu.galrezo.primaerp.time.android.beans.Tasks;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.TimeRecords;
import eu.galrezo.primaerp.time.android.beans.TimeRecordsFactory;
import eu.galrezo.primaerp.time.android.beans.User;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.beans.WorkTypeFactory;
import eu.galrezo.primaerp.time.android.beans.WorkTypes;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.notifications.NotificationHelper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Date;

/**
 * Shared sync helpers. onPerformSync has an empty body, so callers must run these helpers in their
 * own order. The state strings are compared case-insensitively throughout.
 */
public class PrimaErpAbstractSyncAdapter extends AbstractThreadedSyncAdapter {
    public static final String TAG = "SyncAdapter";
    /**
     * Content resolver, for performing database operations.
     */
    private final ContentResolver mContentResolver;
    /**
     * Project specific shared preferences.
     */
    protected final SharedPreferences mShPref;
    public Date stageStart, stageEnd;

    /**
     * Constructor. Obtains handle to content resolver for later use.
     */
    public PrimaErpAbstractSyncAdapter(Context context, boolean autoInitialize) {
        // The framework's autoInitialize flag is passed through unchanged.
        super(context, autoInitialize);
        // Get shared pref
        mShPref = PreferenceManager.getDefaultSharedPreferences(context);
        // This resolver serves every local read in this class. The local writes go through the
        // beans' own add, update and delete calls, using getContext().
        mContentResolver = context.getContentResolver();

    }

    /**
     * Same setup as the other constructor. The extra flag tells the framework whether syncs of
     * several accounts may run in parallel.
     */
    public PrimaErpAbstractSyncAdapter(Context context, boolean autoInitialize,
                                       boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
        // Get shared pref
        mShPref =  PreferenceManager.getDefaultSharedPreferences(context);
        mContentResolver = context.getContentResolver();
    }

    @Override
    public void onPerformSync(android.accounts.Account account, Bundle bundle, String authority, ContentProviderClient contentProviderClient, SyncResult syncResult) {

    }

    /**
     * Reconciles the user's running stopwatch between the server and the device. It fetches the
     * remote running stopwatches for the "user_id" preference, which defaults to an empty string.
     * It then reduces them to at most one and walks the local entries oldest-updated first, with a
     * "new" entry moved to the end. The private overload works out which stopwatch is running
     * after each step. A final pass re-reads the local table and cleans up what is left.
     */
    public void solveStopWatches(Requests requests, SharedPreferences sharedPreferences) throws IllegalStateException, ApiException, NoInternetConnectionException, IOException{
        StopWatchesList stopWatches = requests.getRunningStopWatches(sharedPreferences.getString("user_id", ""));
        // Local entries come from getLocalStopWatches, ordered by updatedAt ascending, and are
        // then narrowed by relatedStopWatches().
        StopWatchesList localStopWatches = getLocalStopWatches().relatedStopWatches();
        StopWatches runningStopWatches = null;
        StopWatches newLastLocalStopWatch = null;

        // Runs when the server reports at least one running stopwatch.
        if(stopWatches != null && (stopWatches == null || stopWatches.size() != 0)){
            if(stopWatches.size() == 1){
                runningStopWatches = stopWatches.get(0);
            } else {
                // Only the first remote stopwatch is kept. Every later one is deleted on the
                // server, so at most one stays running. Example: with three remote entries, index
                // 0 is kept and indexes 1 and 2 are deleted.
                runningStopWatches = stopWatches.get(0);
                for( int i = 1; i<stopWatches.size(); i++){
                    requests.deleteRunningStopWatches(stopWatches.get(i));
                }
            }
        } else {
            // No remote stopwatch is running, so local "conflict" entries have nothing to resolve
            // against and are deleted locally. The loop iterates over a clone so that removing
            // from the original list cannot break the iteration.
            for( StopWatches one: (StopWatchesList)localStopWatches.clone()){
                if(one.getState().equalsIgnoreCase("conflict")){
                    one.delete(getContext());
                    localStopWatches.remove(one);
                }
            }
        }

        // No local entries are left. The remote stopwatch, if there is one, is stored locally as
        // "last" so the device mirrors the server.
        if( localStopWatches.size() == 0 ) {
            if(runningStopWatches != null) {
                runningStopWatches.setState("last");
                runningStopWatches.add(getContext());
            }
        } else {

            // Pulls "new" entries out of the list and keeps a reference to the last one met. That
            // entry is appended back at the end so it is reconciled after every other state.
            StopWatchesList cloneLocalStopWatches = (StopWatchesList)localStopWatches.clone();
            for( StopWatches one: cloneLocalStopWatches){
                if(one.getState().equalsIgnoreCase("new")){
                    newLastLocalStopWatch = one;
                    localStopWatches.remove(one);
                }
            }
            if(newLastLocalStopWatch != null) {
                localStopWatches.add(newLastLocalStopWatch);
            }

            // Each entry is compared with the stopwatch currently believed to be running, and the
            // result feeds the next iteration. Example: if the first entry is "todelete", the call
            // returns null, so the next entry takes the path with no running stopwatch and is
            // posted.
            for (StopWatches one : localStopWatches) {
                runningStopWatches = solveStopWatches(one, runningStopWatches, requests);
            }

            //check they were synced fine
            localStopWatches = getLocalStopWatches().relatedStopWatches();
            // A single leftover "conflict" is dropped locally, and the whole reconciliation runs
            // again from the server's current state.
            if(localStopWatches.size() == 1 && localStopWatches.get(0).getState().equalsIgnoreCase("conflict")){
                localStopWatches.get(0).delete(getContext());
                solveStopWatches(requests, sharedPreferences);
            }
            // Runs when more than one entry remains, or when a single "new" entry remains. Every
            // non-"new" entry is deleted locally, and each "new" one is reconciled again against
            // the current running stopwatch.
            if((localStopWatches.size() > 1) || (localStopWatches.size() == 1 && localStopWatches.get(0).getState().equalsIgnoreCase("new"))) {
                cloneLocalStopWatches = (StopWatchesList)localStopWatches.clone();
                for( StopWatches one: cloneLocalStopWatches){
                    if(!one.getState().equalsIgnoreCase("new")){
                        deleteLocalStopWatches(one, getContext());
                    } else{
                        solveStopWatches(one, runningStopWatches, requests);
                    }
                }
            }
        }
    }

    /**
     * Decides what to do with one local stopwatch, given the remote running one, and returns the
     * stopwatch that should count as running afterwards. It returns null after a deletion. Every
     * server response that is stored locally gets the state "last" through changeStopWatches.
     */
    private StopWatches solveStopWatches(StopWatches stopWatches, StopWatches runningStopWatches, Requests requests ) throws IllegalStateException, ApiException, NoInternetConnectionException, IOException{
        if((runningStopWatches != null) && (stopWatches != null)){

            // Same stopwatch on both sides, so the version numbers decide which copy wins.
            if(runningStopWatches.getId().equalsIgnoreCase(stopWatches.getId())){
                // The server copy is newer and wins, and the local row is overwritten as "last".
                // Example: remote version 5 against local version 4 keeps the remote copy.
                if(runningStopWatches.getVersion() > stopWatches.getVersion()){
                    runningStopWatches.setState("last");
                    runningStopWatches.update(getContext());
                    return runningStopWatches;
                } else {
                    // The local copy is the same version or newer, so the local state decides.
                    // "new" and "conflict" delete the remote copy and post the local one.
                    // "waitingforsync" sends an update. "todelete" removes both copies. "last"
                    // keeps the remote copy as it is.
                    if(stopWatches.getState().equalsIgnoreCase("new")) {
                        //deleteAndFix:
                        deleteRemoteStopWatches(runningStopWatches, requests);
                        runningStopWatches = postStopWatches(stopWatches, requests);
                        return runningStopWatches;
                    } else if(stopWatches.getState().equalsIgnoreCase("waitingforsync")) {
                        runningStopWatches = putStopWatches(stopWatches, requests);
                        return runningStopWatches;
                    } else if(stopWatches.getState().equalsIgnoreCase("todelete")) {
                        deleteRemoteStopWatches(runningStopWatches, requests);
                        deleteLocalStopWatches(stopWatches, getContext());
                        return null;
                    } else if(stopWatches.getState().equalsIgnoreCase("conflict")) {
                        //deleteAndFix:
                        deleteRemoteStopWatches(runningStopWatches, requests);
                        runningStopWatches = postStopWatches(stopWatches, requests);
                        return runningStopWatches;
                    } else if(stopWatches.getState().equalsIgnoreCase("last")){
                        return runningStopWatches;
                    }
                }

            } else {
                // The IDs differ. When both creation times are known and the local stopwatch
                // started earlier, the later remote one wins. Example: local createdAt 1000
                // against remote 2000 deletes the local row and stores the remote one as "last".
                if(stopWatches.getCreatedAt() != null && runningStopWatches.getCreatedAt() != null
                        && stopWatches.getCreatedAtInLong() < runningStopWatches.getCreatedAtInLong()){
                    deleteLocalStopWatches(stopWatches, getContext());
                    runningStopWatches.setState("last");
                    runningStopWatches.add(getContext());
                    return runningStopWatches;
                }

                // Otherwise the local stopwatch replaces the remote one. Every state except
                // "todelete" deletes the remote copy and posts the local one, so the server ends
                // with only one running stopwatch.
                if(stopWatches.getState().equalsIgnoreCase("new")) {
                    //deleteAndFix:
                    deleteRemoteStopWatches(runningStopWatches, requests);
                    runningStopWatches = postStopWatches(stopWatches, requests);
                    return runningStopWatches;
                } else if(stopWatches.getState().equalsIgnoreCase("waitingforsync")) {
                    //deleteAndFix:
                    deleteRemoteStopWatches(runningStopWatches, requests);
                    runningStopWatches = postStopWatches(stopWatches, requests);
                    return runningStopWatches;
                } else if(stopWatches.getState().equalsIgnoreCase("todelete")) {
                    deleteRemoteStopWatches(runningStopWatches, requests);
                    deleteLocalStopWatches(stopWatches, getContext());
                    return null;
                } else if(stopWatches.getState().equalsIgnoreCase("conflict")) {
                    //deleteAndFix:
                    deleteRemoteStopWatches(runningStopWatches, requests);
                    runningStopWatches = postStopWatches(stopWatches, requests);
                    return runningStopWatches;
                } else if(stopWatches.getState().equalsIgnoreCase("last")){
                    //deleteAndFix:
                    deleteRemoteStopWatches(runningStopWatches, requests);
                    runningStopWatches = postStopWatches(stopWatches, requests);
                    return runningStopWatches;
                }
            }
        } else if(( stopWatches != null)) {
            // The "new" and "last" branches fall through to the final return, which returns the
            // same posted result.
            if(stopWatches.getState().equalsIgnoreCase("new")) {
                runningStopWatches = postStopWatches(stopWatches, requests);
            } else if(stopWatches.getState().equalsIgnoreCase("waitingforsync")) {
                runningStopWatches = postStopWatches(stopWatches, requests );
                return runningStopWatches;
            } else if(stopWatches.getState().equalsIgnoreCase("todelete")) {
                deleteLocalStopWatches(stopWatches, getContext());
                return null;
            } else if(stopWatches.getState().equalsIgnoreCase("conflict")) {
                runningStopWatches = postStopWatches(stopWatches, requests );
                return runningStopWatches;
            }  else if(stopWatches.getState().equalsIgnoreCase("last")){
                runningStopWatches = postStopWatches(stopWatches, requests );
            }
        }
        // Reached when both arguments are null, or when no state branch matched. In either case
        // the running stopwatch passed in is returned.
        return runningStopWatches;
    }

    /**
     * Removes only the local row; the server is not contacted.
     */
    private void deleteLocalStopWatches(StopWatches stopWatches, Context context) throws UnsupportedEncodingException, IllegalStateException, Exception401, NoInternetConnectionException, ExceptionBadRequest, IOException, ExceptionForbidden{
        stopWatches.delete(getContext());
    }

    /**
     * Removes only the server copy; the local table is untouched.
     */
    private void deleteRemoteStopWatches(StopWatches stopWatches, Requests requests) throws UnsupportedEncodingException, IllegalStateException, Exception401, NoInternetConnectionException, ExceptionBadRequest, IOException, ExceptionForbidden {
        requests.deleteRunningStopWatches(stopWatches);
    }

    /**
     * Sends the stopwatch as an update to the existing running stopwatch.
     */
    private StopWatches putStopWatches( StopWatches stopWatches, Requests requests ) throws IllegalStateException, ApiException, NoInternetConnectionException, IOException{
        return changeStopWatches(stopWatches, requests, false);
    }

    /**
     * Sends the stopwatch as a newly created running stopwatch.
     */
    private StopWatches postStopWatches( StopWatches stopWatches, Requests requests ) throws IllegalStateException, ApiException, NoInternetConnectionException, IOException{
        return changeStopWatches(stopWatches, requests, true);
    }

    /**
     * Sends the stopwatch to the server, then stores the returned object locally as "last" and
     * returns it. If the request returns null, nothing is written and null is returned. On
     * ExceptionForbidden, the user gets notification 3, and the local object itself is marked
     * "last" and updated so it is not sent again. Any other exception propagates.
     */
    private StopWatches changeStopWatches( StopWatches stopWatches, Requests requests, boolean post ) throws IllegalStateException, ApiException, NoInternetConnectionException, IOException {
        try {
            if(post) {
                stopWatches = requests.postRunningStopWatches(stopWatches);
            } else {
                stopWatches = requests.putRunningStopWatches(stopWatches);
            }
        } catch (ExceptionForbidden e){
            // A null description is shown as an empty string in the notification text.
            sendNotificationError(getContext().getString(R.string.error_permission_tr) + " "
                            + (stopWatches.getDescription() == null ? "" : stopWatches.getDescription()),
                    3);
        }
        if(stopWatches != null) {
            stopWatches.setState("last");
            stopWatches.update(getContext());
        }
        return stopWatches;
    }

    /**
     * @return local clients
     */
    public Clients getLocalClients(){
        // Reads every client row. With this projection, index 4 is the JSON object and index 5 is
        // the sync state, which overrides whatever state the JSON carried. An empty table yields
        // an empty list.
        Clients clients = new Clients();
        String[] projection = { "_id", DatabaseHelper.COLUMN_ID,
                DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.COLUMN_UPDATEDAT,
                DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.COLUMN_STATE };
        android.database.Cursor cursor = mContentResolver.query(MegaProvider.CONTENT_URI_CLIENTS, projection, null, null, null);
        // moveToFirst() already returns false on an empty cursor, so the loop body never runs for
        // zero rows.
        if (cursor.moveToFirst() && cursor.getCount()>0) {
            do {
                ClientFactory clientFactory = new ClientFactory(cursor.getString(4));
                Client client = clientFactory.getClientFromJSON();
                client.setState(cursor.getString(5));
                clients.add(client);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return clients;
    }


    /**
     * @return local TimeRecords with 'todelete' or 'waitingforsync' states
     */
    public TimeRecords getLocalTimeRecordsUpState(){
        // Returns only the rows that still need pushing to the server: local deletions and local
        // edits.
        TimeRecords timeRecords = new TimeRecords();
        // Every column is qualified with the time-records table name, and the same index layout
        // applies: 4 is the object and 5 is the state.
        String[] projection = { DatabaseHelper.TABLE_TIME_RECORDS+"._id", DatabaseHelper.TABLE_TIME_RECORDS+"."+DatabaseHelper.COLUMN_ID,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_UPDATEDAT,
                DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.TABLE_TIME_RECORDS + "." + DatabaseHelper.COLUMN_STATE };

        // The two placeholders bind in order, so the filter reads state = "todelete" or state =
        // "waitingforsync".
        android.database.Cursor cursor = mContentResolver.query( MegaProvider.CONTENT_URI_TIME_RECORDS, projection,
                DatabaseHelper.TABLE_TIME_RECORDS + "."+DatabaseHelper.COLUMN_STATE+" = ?"
                        + " or " + DatabaseHelper.TABLE_TIME_RECORDS + "."+DatabaseHelper.COLUMN_STATE + " = ?",
                new String[] { "todelete", "waitingforsync" }, null);
        if (cursor.moveToFirst() && cursor.getCount()>0) {
            do {
                TimeRecordsFactory timeRecordsFactory = new TimeRecordsFactory(cursor.getString(4));
                TimeRecord timeRecord = timeRecordsFactory.getTimeRecordFromJSON();
                timeRecord.setState(cursor.getString(5));
                timeRecords.add(timeRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return timeRecords;
    }

    /**
     * @return local time records
     */
    public TimeRecords getLocalTimeRecords(){
        // Reads all time records regardless of state, using the same column layout as
        // getLocalTimeRecordsUpState.
        TimeRecords timeRecords = new TimeRecords();
        String[] projection = { DatabaseHelper.TABLE_TIME_RECORDS+"._id", DatabaseHelper.TABLE_TIME_RECORDS+"."+DatabaseHelper.COLUMN_ID,
                DatabaseHelper.TABLE_TIME_RECORDS+"."+DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.TABLE_TIME_RECORDS+"."+DatabaseHelper.COLUMN_UPDATEDAT,
                DatabaseHelper.TABLE_TIME_RECORDS+"."+DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.TABLE_TIME_RECORDS+"."+DatabaseHelper.COLUMN_STATE };

        android.database.Cursor cursor = mContentResolver.query( MegaProvider.CONTENT_URI_TIME_RECORDS, projection, null, null, null );
        if (cursor.moveToFirst() && cursor.getCount()>0) {
            do {
                TimeRecordsFactory timeRecordsFactory = new TimeRecordsFactory(cursor.getString(4));
                TimeRecord timeRecord = timeRecordsFactory.getTimeRecordFromJSON();
                timeRecord.setState(cursor.getString(5));
                timeRecords.add(timeRecord);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return timeRecords;
    }

    /**
     * @return local work types
     */
    public WorkTypes getLocalWorkTypes(){
        // Reads all work types. Index 4 is parsed as JSON and index 5 becomes the object's state.
        WorkTypes workTypes = new WorkTypes();
        String[] projection = { "_id", DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.COLUMN_UPDATEDAT, DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.COLUMN_STATE };
        android.database.Cursor cursor = mContentResolver.query( MegaProvider.CONTENT_URI_WORK_TYPES, projection, null, null, null);
        if (cursor.moveToFirst() && cursor.getCount()>0) {
            do {
                WorkTypeFactory workTypeFactory = new WorkTypeFactory(cursor.getString(4));
                WorkType workType = workTypeFactory.getWorkTypeFromJSON();
                workType.setState(cursor.getString(5));
                workTypes.add(workType);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return workTypes;
    }



    /**
     * @return local projects
     */
    public Projects getLocalProjects(){
        // Reads all projects in the same way, with the stored state replacing the parsed one.
        Projects projects = new Projects();
        String[] projection = { "_id", DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.COLUMN_UPDATEDAT, DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.COLUMN_STATE };

        android.database.Cursor cursor = mContentResolver.query( MegaProvider.CONTENT_URI_PROJECTS, projection, null, null, null );
        if (cursor.moveToFirst() && cursor.getCount()>0) {
            do {
                ProjectFactory projectFactory = new ProjectFactory(cursor.getString(4));
                Project project = projectFactory.getProjectFromJSON();
                project.setState(cursor.getString(5));
                projects.add(project);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return projects;
    }

    /**
     * @return local tasks
     */
    public Tasks getLocalTasks(){
        // Reads all tasks in the same way, with the stored state replacing the parsed one.
        Tasks tasks = new Tasks();
        String[] projection = { "_id", DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.COLUMN_UPDATEDAT, DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.COLUMN_STATE };

        android.database.Cursor cursor = mContentResolver.query( MegaProvider.CONTENT_URI_TASKS, projection, null, null, null );
        if (cursor.moveToFirst() && cursor.getCount()>0) {
            do {
                TaskFactory taskFactory = new TaskFactory(cursor.getString(4));
                Task task = taskFactory.getTaskFromJSON();
                task.setState(cursor.getString(5));
                tasks.add(task);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return tasks;
    }

    /**
     * Reads every lock row. Unlike the other readers, it resolves the columns by name and parses
     * them directly with Gson. A null cursor returns an empty list.
     */
    public Locks getLocalLocks(){
        String[] projection = { "_id", DatabaseHelper.COLUMN_ID, DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.COLUMN_STATE };
        android.database.Cursor locksCursor = mContentResolver.query(MegaProvider.CONTENT_URI_LOCKS, projection, null, null, null );
        Locks localLocks = new Locks();
        if(locksCursor == null){
            return localLocks;
        }

        int objectIdx = locksCursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_OBJECT);
        int stateIdx = locksCursor.getColumnIndexOrThrow(DatabaseHelper.COLUMN_STATE);
        // A fresh cursor sits before the first row, so moveToNext() visits each row once and
        // visits none on an empty result.
        while(locksCursor.moveToNext()){
            Lock lock = new Gson().fromJson(locksCursor.getString(objectIdx), Lock.class);
            lock.setState(locksCursor.getString(stateIdx));
            localLocks.add(lock);
        }
        locksCursor.close();
        return localLocks;
    }

    /**
     * Sends every local time record in state "new" to the server. A forbidden response raises
     * notification 3 and the loop moves on to the next row. Any other exception ends the loop, and
     * the cursor is left unclosed. This method does not change the local state of any row.
     */
    public void addTimeRecords(Requests requests) throws IllegalStateException, ApiException, NoInternetConnectionException, IOException{
        String[] projection = { DatabaseHelper.TABLE_TIME_RECORDS+"._id", DatabaseHelper.TABLE_TIME_RECORDS+"."+DatabaseHelper.COLUMN_ID,
                DatabaseHelper.TABLE_TIME_RECORDS+"."+DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.TABLE_TIME_RECORDS+"."+DatabaseHelper.COLUMN_UPDATEDAT,
                DatabaseHelper.TABLE_TIME_RECORDS+"."+DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.TABLE_TIME_RECORDS+"."+DatabaseHelper.COLUMN_STATE };
        android.database.Cursor cursorNew = mContentResolver.query( MegaProvider.CONTENT_URI_TIME_RECORDS, projection,
                DatabaseHelper.TABLE_TIME_RECORDS+"."+DatabaseHelper.COLUMN_STATE + " = ?", new String[] {"new" }, null );
        if(cursorNew.moveToFirst() && cursorNew.getCount() > 0) {
            do {
                TimeRecordsFactory timeRecordsFactory = new TimeRecordsFactory(cursorNew.getString(4));
                TimeRecord timeRecord = timeRecordsFactory.getTimeRecordFromJSON();
                try {
                    requests.addTimeRecord(timeRecord);
                }catch (ExceptionForbidden e){
                    sendNotificationError(getContext().getString(R.string.error_permission_tr) + " "
                            + (timeRecord.getDescription() == null ? "" : timeRecord.getDescription()),
                            3);
                }
            } while (cursorNew.moveToNext());
        }
        cursorNew.close();
    }

    /**
     * Sends every client in state "new" to the server. A forbidden response raises notification 2
     * with the client name, and the loop continues.
     */
    public void addClients(Requests requests) throws IllegalStateException, NoInternetConnectionException, ApiException, IOException{
        String[] projection = { "_id", DatabaseHelper.COLUMN_ID,
                DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.COLUMN_UPDATEDAT,
                DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.COLUMN_STATE };
        android.database.Cursor cursorNew = mContentResolver.query(MegaProvider.CONTENT_URI_CLIENTS, projection,
                DatabaseHelper.COLUMN_STATE+" = ?", new String[] {"new" }, null );
        if(cursorNew.moveToFirst() && cursorNew.getCount() > 0) {
            do {
                ClientFactory clientFactory = new ClientFactory(cursorNew.getString(4));
                Client client = clientFactory.getClientFromJSON();
                try {
                    requests.addClients(client);
                } catch (ExceptionForbidden e){
                    sendNotificationError(getContext().getString(R.string.error_permission_client) + " "
                            + client.getName(), 2);
                }
            } while (cursorNew.moveToNext());
        }
        cursorNew.close();
    }

    /**
     * Sends every task in state "new" to the server. A forbidden response raises notification 5,
     * and a bad request is skipped.
     */
    public void addTasks(Requests requests) throws IllegalStateException, NoInternetConnectionException, ApiException, IOException{
        String[] projection = { "_id", DatabaseHelper.COLUMN_ID,
                DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.COLUMN_UPDATEDAT,
                DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.COLUMN_STATE };
        android.database.Cursor cursorNew = mContentResolver.query(MegaProvider.CONTENT_URI_TASKS, projection,
                DatabaseHelper.COLUMN_STATE+" = ?", new String[] {"new" }, null);
        if(cursorNew.moveToFirst() && cursorNew.getCount() > 0) {
            do {
                TaskFactory taskFactory = new TaskFactory(cursorNew.getString(4));
                Task task = taskFactory.getTaskFromJSON();
                try {
                    requests.addTasks(task);
                } catch (ExceptionForbidden e ){
                    sendNotificationError(getContext().getString(R.string.error_permission_task) + " "
                            + task.getName(), 5);
                }catch (ExceptionBadRequest e ){
                    // In a do-while loop, continue jumps to the moveToNext() condition, so the
                    // cursor still advances and the loop cannot repeat the same row.
                    continue;
                }
            } while (cursorNew.moveToNext());
        }
        cursorNew.close();
    }

    /**
     * Sends every work type in state "new" to the server. A forbidden response raises notification
     * 6 with the type name.
     */
    public void addWorkTypes(Requests requests) throws IllegalStateException, NoInternetConnectionException, ApiException, IOException{
        String[] projection = { "_id", DatabaseHelper.COLUMN_ID,
                DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.COLUMN_UPDATEDAT,
                DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.COLUMN_STATE };
        android.database.Cursor cursorNew = mContentResolver.query(MegaProvider.CONTENT_URI_WORK_TYPES, projection,
                DatabaseHelper.COLUMN_STATE+" = ?", new String[] {"new" }, null);
        if(cursorNew.moveToFirst() && cursorNew.getCount() > 0) {
            do {
                WorkTypeFactory workTypeFactory = new WorkTypeFactory(cursorNew.getString(4));
                WorkType workType = workTypeFactory.getWorkTypeFromJSON();
                try {
                    requests.addWorkTypes(workType);
                } catch (ExceptionForbidden e ){
                    sendNotificationError(getContext().getString(R.string.error_permission_worktype) + " "
                            + workType.getName(), 6);
                }
            } while (cursorNew.moveToNext());
        }
        cursorNew.close();
    }

    /**
     * Sends every project in state "new" to the server. A forbidden response raises notification 1
     * with the project name.
     */
    public void addProjects(Requests requests) throws IllegalStateException, NoInternetConnectionException, ApiException, IOException{
        String[] projection = { "_id", DatabaseHelper.COLUMN_ID,
                DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.COLUMN_UPDATEDAT,
                DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.COLUMN_STATE };
        android.database.Cursor cursorNew = mContentResolver.query(MegaProvider.CONTENT_URI_PROJECTS, projection,
                DatabaseHelper.COLUMN_STATE+" = ?", new String[] {"new" }, null );
        if(cursorNew.moveToFirst() && cursorNew.getCount() > 0) {
            do {
                ProjectFactory projectFactory = new ProjectFactory(cursorNew.getString(4));
                Project project = projectFactory.getProjectFromJSON();
                try {
                    requests.addProjects(project);
                } catch( ExceptionForbidden e ){
                    sendNotificationError(getContext().getString(R.string.error_permission_project) + " "
                            + project.getName(), 1);
                }
            } while (cursorNew.moveToNext());
        }
        cursorNew.close();
    }

    /**
     * Returns all local stopwatches with their stored state, oldest updatedAt first.
     * solveStopWatches relies on this order when it reconciles entries one by one.
     */
    public StopWatchesList getLocalStopWatches(){
        StopWatchesList localStopWatches = new StopWatchesList();
        String[] projection = { "_id", DatabaseHelper.COLUMN_ID,
                DatabaseHelper.COLUMN_CREATEDAT, DatabaseHelper.COLUMN_UPDATEDAT,
                DatabaseHelper.COLUMN_OBJECT, DatabaseHelper.COLUMN_STATE };
        // The ascending sort is on COLUMN_UPDATEDAT, so later local edits come later in the list.
        android.database.Cursor cursor = mContentResolver.query(MegaProvider.CONTENT_URI_STOPWATCHES, projection, null, null, DatabaseHelper.COLUMN_UPDATEDAT + " ASC" );
        if (cursor.moveToFirst() && cursor.getCount()>0) {
            do {
                StopWatchesFactory stopWatchesFactory = new StopWatchesFactory(cursor.getString(4));
                StopWatches stopWatches = stopWatchesFactory.getStopWatchesLocalFromJSON();
                stopWatches.setState(cursor.getString(5));
                localStopWatches.add(stopWatches);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return localStopWatches;
    }

    /**
     * Syncs the account-wide settings. When local changes are pending, it pushes them to the first
     * cloud account, stores the server's answer in preferences, clears the pending "_new" values
     * and marks the settings "LAST". Otherwise the cloud values overwrite the local preferences.
     * An empty or null account list changes nothing in the pending-changes path.
     */
    public void updateAccount(Requests requests, SharedPreferences sharedPreferences) throws IllegalStateException, ApiException, NoInternetConnectionException, IOException {
        if (eu.galrezo.primaerp.time.android.beans.Account.isReadyToUpdate(getContext())) {
            // get selected Accounts from the cloud
            Accounts cloudAccounts = requests.getGeneralPreferences();
            if(cloudAccounts == null || cloudAccounts.size() == 0){
                return;
            }
            // Only the first account returned is used. Its id is the target of the update, and its
            // newUpdateJsonString builds the request body from the device's state.
            Account cloudAccount = cloudAccounts.get(0);

            // update the preference information to the cloud
            Account updatedAccount = requests.putGeneralPreferences(cloudAccount.getId(),
                    cloudAccount.newUpdateJsonString(getContext()));
            if(updatedAccount != null) {
                // Update also the preference information of the local application
                SharedPreferences.Editor editLocal = sharedPreferences.edit();
                editLocal.putString("time_zone", updatedAccount.getTimeZone());
                editLocal.putString("time_format", updatedAccount.getTimeFormat());
                editLocal.putString("date_format", updatedAccount.getDateFormat());
                editLocal.putString("language", updatedAccount.getLanguage());
                editLocal.putString("country", updatedAccount.getCountryCode());
                editLocal.putInt("week_start", updatedAccount.getWeekStart());
                editLocal.putString("currency", updatedAccount.getCurrency());

                // Clear the preference information
                editLocal.putString("time_zone_new", "");
                editLocal.putString("time_format_new", "");
                editLocal.putString("date_format_new", "");
                editLocal.putString("language_new", "");
                editLocal.putString("country_new", "");
                editLocal.putInt("week_start_new", -1);
                editLocal.putString("currency_new", "");

                editLocal.putString("state_of_settings_account", "LAST");

                // apply() commits the whole batch at once and writes it to disk asynchronously.
                editLocal.apply();
            }
        }else {
            // No local changes are pending, so the cloud account is treated as the source of truth
            // and its values are copied into the same preference keys.
            Accounts accounts = requests.getGeneralPreferences();
            // Check null account and number of account
            if (accounts != null && accounts.size() > 0) {
                // Get first changed account
                Account cloudChangedAccount = accounts.get(0);
                SharedPreferences.Editor editLocal = sharedPreferences.edit();

                editLocal.putString("time_zone", cloudChangedAccount.getTimeZone());
                editLocal.putString("time_format", cloudChangedAccount.getTimeFormat());
                editLocal.putString("date_format", cloudChangedAccount.getDateFormat());
                editLocal.putString("language", cloudChangedAccount.getLanguage());
                editLocal.putString("country", cloudChangedAccount.getCountryCode());
                editLocal.putInt("week_start", cloudChangedAccount.getWeekStart());
                editLocal.putString("currency", cloudChangedAccount.getCurrency());

                editLocal.putString("state_of_settings_account", "LAST");

                editLocal.apply();

            }
        }
    }

    /**
     * Pushes pending user-profile edits. It fetches the profile, sends the update to its id, then
     * stores the server's answer and clears the "_new" keys. It does nothing when no edits are
     * pending, and it stops early when the profile or its id is missing or empty.
     */
    public void updateUserSettings(Requests requests, SharedPreferences sharedPreferences) throws IllegalStateException, ApiException, NoInternetConnectionException, IOException{
        if (User.isReadyToUpdate(getContext())){
            User cloudUser = requests.getUserProfile();
            if (cloudUser == null || TextUtils.isEmpty(cloudUser.getId())) {
                return;
            }
            User updatedUser = requests.putUserProfile(cloudUser.getId(),
                    cloudUser.newUpdateJsonString(getContext()));

            if(updatedUser != null) {
                // Update also the preference information of the local application
                SharedPreferences.Editor editLocal = sharedPreferences.edit();
                editLocal.putString("first_name", updatedUser.getFirstName());
                editLocal.putString("last_name", updatedUser.getLastName());
                editLocal.putString("position", updatedUser.getPosition());
                editLocal.putString("phone", updatedUser.getPhone());
                editLocal.putString("user_timezone", updatedUser.getTimeZone());

                // Clear the preference information
                editLocal.putString("position_new", "");
                editLocal.putString("phone_new", "");
                editLocal.putString("first_name_new", "");
                editLocal.putString("last_name_new", "");
                editLocal.putString("user_timezone_new", "");

                // Clear the sync state
                editLocal.putString("state_of_settings_user", "LAST");

                editLocal.apply();
            }
        }
    }

    /**
     * Posts a synchronization notification carrying the description under the given id. The
     * callers use one id per entity kind: 1 for projects, 2 for clients, 3 for time records and
     * stopwatches, 5 for tasks and 6 for work types.
     */
    private void sendNotificationError(String description, int notificationId){
        final NotificationHelper notificationHelper = NotificationHelper.from(getContext());
        notificationHelper.notify(notificationId, notificationHelper.getSynchronization(description));
    }

    /**
     * Applies a local work type's sync state. "waitingforsync" sends the edit, and a forbidden
     * response raises notification 6. "conflict" discards the local copy and stores the server
     * copy as "last". A null state or any other state does nothing.
     */
    protected void handleWorkTypeState(WorkType workType, Requests requests) throws ApiException, IOException, NoInternetConnectionException {
        if(workType.getState() != null) {
            if(workType.getState().equalsIgnoreCase("waitingforsync")) {
                try {
                    requests.updateWorkType(workType);
                } catch (ExceptionForbidden e ){
                    sendNotificationError(getContext().getString(R.string.error_permission_worktype) + " "
                            + workType.getName(), 6);
                }
            }
            if(workType.getState().equalsIgnoreCase("conflict")){
                // The id is read before the delete so that the server copy can still be fetched
                // once the local row is gone.
                String id = workType.getId();
                workType.delete(getContext());
                WorkType localWorkTypeAfterConflict = requests.getWorkType(id);

                if(localWorkTypeAfterConflict != null) {
                    localWorkTypeAfterConflict.setState("last");
                    localWorkTypeAfterConflict.add(getContext());
                }
            }
        }
    }

    /**
     * Applies the same state handling to projects. On a conflict, the refetched project also gets
     * its editable flag from a second request before it is stored.
     */
    protected void handleProjectState(Project project, Requests requests) throws ApiException, IOException, NoInternetConnectionException {
        if( project.getState() != null ){
            if (project.getState().equalsIgnoreCase("waitingforsync")){
                try {
                    requests.updateProjects(project);
                } catch( ExceptionForbidden e ){
                    sendNotificationError(getContext().getString(R.string.error_permission_project) + " "
                            + project.getName(), 1);
                }
            }
            if (project.getState().equalsIgnoreCase("conflict")){
                String id = project.getId();
                project.delete(getContext());
                Project projectAfterConflict = requests.getProject(id);
                if(projectAfterConflict != null) {
                    projectAfterConflict.setEditable(requests.isProjectEditable(id));
                    projectAfterConflict.setState("last");
                    projectAfterConflict.add(getContext());
                }
            }
        }
    }

    /**
     * Applies the same state handling to clients, using notification 2 when the edit is forbidden.
     */
    protected void handleClientState(Client client, Requests requests) throws ApiException, IOException, NoInternetConnectionException {
        if( client.getState() != null ){
            if (client.getState().equalsIgnoreCase("waitingforsync")){
                try {
                    requests.updateClient(client);
                } catch (ExceptionForbidden e){
                    sendNotificationError(getContext().getString(R.string.error_permission_client) + " "
                            + client.getName(), 2);
                }
            }
            if (client.getState().equalsIgnoreCase("conflict")){
                String id = client.getId();
                client.delete(getContext());
                Client clientAfterConflict = requests.getClient(id);
                if(clientAfterConflict != null) {
                    clientAfterConflict.setState("last");
                    clientAfterConflict.add(getContext());
                }
            }
        }
    }

    /**
     * Applies the same state handling to tasks, using notification 5 when the edit is forbidden.
     */
    protected void handleTaskState(Task task, Requests requests) throws ApiException, IOException, NoInternetConnectionException {
        if( task.getState() != null ){
            if (task.getState().equalsIgnoreCase("waitingforsync")){
                try {
                    requests.updateTask(task);
                } catch (ExceptionForbidden e ){
                    sendNotificationError(getContext().getString(R.string.error_permission_task) + " "
                            + task.getName(), 5);
                }
            }
            if (task.getState().equalsIgnoreCase("conflict")){
                String id = task.getId();
                task.delete(getContext());
                Task taskAfterConflict = requests.getTask(id);
                if(taskAfterConflict != null) {
                    taskAfterConflict.setState("last");
                    taskAfterConflict.add(getContext());
                }
            }
        }
    }

    /**
     * Applies the same state handling to time records, plus "todelete". Notification 3 covers a
     * forbidden edit.
     */
    protected void handleTimeRecordState(TimeRecord timeRecord, Requests requests) throws ApiException, IOException, NoInternetConnectionException {
        if( timeRecord.getState() != null ) {
            if(timeRecord.getState().equalsIgnoreCase("todelete")) {
                // The server delete runs first. If it throws, the local row keeps its "todelete"
                // state and is retried on a later sync.
                requests.deleteTimeRecord(timeRecord);
                timeRecord.delete(getContext());
            }
            if(timeRecord.getState().equalsIgnoreCase("waitingforsync")) {
                try{
                    requests.updateTimeRecord(timeRecord);
                } catch (ExceptionForbidden e ){
                    sendNotificationError(getContext().getString(R.string.error_permission_tr) + " "
                                    + (timeRecord.getDescription() == null ? "" : timeRecord.getDescription()),
                            3);
                }
            }
            if (timeRecord.getState().equalsIgnoreCase("conflict")){
                String id = timeRecord.getId();
                timeRecord.delete(getContext());
                TimeRecord timeRecordAfterConflict = requests.getTimeRecord(id);
                if(timeRecordAfterConflict != null) {
                    timeRecordAfterConflict.setState("last");
                    timeRecordAfterConflict.add(getContext());
                }
            }
        }
    }


    /**
     * Locks are read-only on the device. A local lock in state "waitingforsync" or "conflict"
     * raises an unchecked RuntimeException, which passes through the declared checked exceptions
     * to the caller. Any other state is ignored.
     */
    protected void handleLockState(Lock lock, Requests requests) throws ExceptionBadRequest, Exception401, IOException, NoInternetConnectionException, ExceptionForbidden {
        if(lock.getState() != null){
            if(lock.getState().equalsIgnoreCase("waitingforsync")){
                throw new RuntimeException("Period lock can not be changed in mobile app.");
            }
            if (lock.getState().equalsIgnoreCase("conflict")){
                throw new RuntimeException("Period lock can not be changed in mobile app.");
            }
        }
    }

    /**
     * Gates a sync on the network. Without a suitable network it records the sync as cancelled,
     * schedules a full sync for an unmetered network and returns false. Otherwise it clears the
     * cancelled flag and returns true.
     */
    protected boolean checkConnectionAndReschedule(){
        if(!isSuitableNetworkConnected()) {
            Log.v("SYNC/CANCEL", "No suitable network connection");
            Helper.setSyncCancelled(getContext(), true);
            SyncWorker.scheduleFullOnUnMetered(getContext());
            return false;
        }else {
            Helper.setSyncCancelled(getContext(), false);
            return true;
        }
    }

    /**
     * True when some network is connected, and either Wi-Fi-only sync is off or Wi-Fi is
     * connected. Example: with Wi-Fi-only sync on and only mobile data connected, the result is
     * false.
     */
    private boolean isSuitableNetworkConnected(){
        return Helper.isNetworkConnected(getContext()) && ((!Helper.syncOnlyViaWifi(getContext()))
                || (Helper.isWifiNetworkConnected(getContext())));
    }
}
