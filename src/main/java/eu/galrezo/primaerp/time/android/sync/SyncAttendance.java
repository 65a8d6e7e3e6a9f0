/*
 * Runs one account sync against the remote attendance service, choosing among three paths from the
 * sync extras. A push-triggered path re-fetches only the object type named by the push, a single
 * path refreshes one area, and a full path refreshes account, user, stopwatch, time-record,
 * attendance-setting, work-type, lock and permission data in a fixed order. The steps share the
 * inherited preferences object, which holds the logged-in user id, the working project and work
 * type, and the last-sync timestamps that drive incremental downloads. Results reach the UI
 * through content-provider change notifications and local broadcasts.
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
import eu.galrezo.primaerp.time.android.beans.AttendaceSettings;
import eu.galrezo.primaerp.time.android.beans.Lock;
import eu.galrezo.primaerp.time.android.beans.Locks;
import eu.galrezo.primaerp.time.android.beans.TimeRecord;
import eu.galrezo.primaerp.time.android.beans.TimeRecords;
import eu.galrezo.primaerp.time.android.beans.User;
import eu.galrezo.primaerp.time.android.beans.WorkType;
import eu.galrezo.primaerp.time.android.beans.WorkTypes;
import eu.galrezo.primaerp.time.android.common.IntercomHelper;
import eu.galrezo.primaerp.time.android.common.LocalBroadcast;
import eu.galrezo.primaerp.time.android.gcm.GcmHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;

import java.io.IOException;
import java.util.Date;

/**
 * Sync adapter whose state (mShPref, stageStart, stageEnd) and local-database helpers are
 * inherited from PrimaErpAbstractSyncAdapter.
 */
public class SyncAttendance extends PrimaErpAbstractSyncAdapter {

    public SyncAttendance(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public SyncAttendance(Context context, boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }


    /**
     * Only the full path writes sync_last_time. The push and single paths stamp only
     * sync_last_time_with_online, so the next full sync still asks the server for everything
     * changed since the previous full sync.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        super.onPerformSync(account, extras, authority, provider, syncResult);
        stageStart = new Date();
        // When this returns false the sync ends at once, without the end-of-sync log or the
        // first-sync broadcast.
        if(!checkConnectionAndReschedule()){
            return;
        }
        // This is the stored timestamp of the last full sync, not a duration. It is read before
        // any step can reset it, so the check at the end sees the value as it was when this sync
        // started.
        long timeSinceLastSync = mShPref.getLong("sync_last_time", 0);
        try {
            stageEnd = new Date();
            // Logs how long the base setup and the connectivity check took, in milliseconds.
            Log.v("SYNC/START", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();
            LocalUser localUser = new LocalUser(account.name, SyncUtils.getAccountName(account, getContext()));
            AccountManager am = (AccountManager) getContext().getSystemService(Context.ACCOUNT_SERVICE);
            // The password comes from AccountManager, and the login info is looked up from the
            // account, so each sync builds a fresh Requests object.
            Requests requests = new Requests(getContext(), localUser, SyncUtils.getLoginInfoByAccount(account, getContext()), am.getPassword(account));
            // A stored zero means no full sync has ever finished, so the fuller login refresh is
            // used.
            if (mShPref.getLong("sync_last_time", 0) == 0){
                requests.refreshLoginFirst(account);
            } else {
                // 43200000 ms is 12 hours. For example, a last sync 13 hours ago gives 46800000,
                // which is larger, so refreshLoginFirst runs; a last sync 2 hours ago gives
                // 7200000, so refreshLogin runs.
                if((new Date().getTime() - mShPref.getLong("sync_last_time", 0)) > 43200000) {
                    requests.refreshLoginFirst(account);
                } else {
                    requests.refreshLogin(account);
                }
            }
            stageEnd = new Date();
            Log.v("SYNC/Login after", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
            stageStart = new Date();
            // A secret key is requested only while no push registration id is stored.
            if (TextUtils.isEmpty(GcmHelper.getRegistrationId(getContext()))){
                requests.createSecretKey();
            }
            // Push path: the extras carry the object type, the action and the server id of the
            // changed object. Only INSERT and UPDATE are handled; any other action skips both
            // switches but still reaches the timestamp below.
            if(extras.containsKey("STRATEGY_SINGLE_GCM")){
                Log.v("SYNC_ADAPTER", "STRATEGY_SINGLE_GCM");
                int type = extras.getInt("TYPE_OF_OBJECT");
                String action = extras.getString("ACTION");
                String id = extras.getString("ID");
                if(action.equalsIgnoreCase("INSERT")){
                    AttendaceSettings attendaceSettings;
                    switch (type){
                        case MainActivity.TYPE_TR: //TIMERECORD INSERT
                            TimeRecord timeRecord = requests.getTimeRecord(id);
                            // The record is stored only when it belongs to the stored user_id,
                            // compared without regard to case. A missing record or user leaves the
                            // database unchanged.
                            if(timeRecord!=null && timeRecord.getUser()!=null && timeRecord.getUser().getId().equalsIgnoreCase(mShPref.getString("user_id", ""))){
                                timeRecord.setState("last");
                                timeRecord.add(getContext());
                            }
                            break;
                        case MainActivity.TYPE_SW: //STOPWATCH INSERT
                            // Stopwatches are not fetched by id; the whole stopwatch set is
                            // reconciled.
                            solveStopWatches(requests, mShPref);
                            break;
                        case MainActivity.TYPE_WORK_TYPE: //ATTWORKTYPES INSERT
                            // Work types are fetched for the project and work type already saved
                            // in preferences, so no attendance-settings request is made here.
                            attendaceSettings = new AttendaceSettings();
                            attendaceSettings.setProjectId(mShPref.getString("attendace_working_project_id", ""));
                            attendaceSettings.setWorkTypeId(mShPref.getString("attendace_working_worktype_id", ""));
                            // The icons are fetched first; that call swallows its own errors, so
                            // it never prevents the work-type refresh.
                            updateAttWorkTypesIcons(mShPref, requests);
                            updateAttWorkTypes(attendaceSettings, requests);
                            break;
                        case MainActivity.TYPE_LOCK: //LOCK INSERT
                            updateLocks(mShPref, requests);
                            break;
                        default:
                            Log.w("SyncAdapter", "Unknown type of object");
                            break;
                    }
                } else if(action.equalsIgnoreCase("UPDATE")){
                    AttendaceSettings attendaceSettings;
                    switch (type){
                        case MainActivity.TYPE_TR: //TIMERECORD UPDATE
                            TimeRecord timeRecord = requests.getTimeRecord(id);
                            // Same ownership check as for an insert, but the existing local row is
                            // updated instead of a new one being added.
                            if(timeRecord!=null && timeRecord.getUser()!=null && timeRecord.getUser().getId().equalsIgnoreCase(mShPref.getString("user_id", ""))){
                                timeRecord.setState("last");
                                timeRecord.update(getContext());
                            }
                            break;
                        case MainActivity.TYPE_SW: //STOPWATCH UPDATE
                            solveStopWatches(requests, mShPref);
                            break;
                        case MainActivity.TYPE_WORK_TYPE: //ATTWORKTYPES UPDATE
                            attendaceSettings = new AttendaceSettings();
                            attendaceSettings.setProjectId(mShPref.getString("attendace_working_project_id", ""));
                            attendaceSettings.setWorkTypeId(mShPref.getString("attendace_working_worktype_id", ""));
                            updateAttWorkTypesIcons(mShPref, requests);
                            updateAttWorkTypes(attendaceSettings, requests);
                            break;
                        case MainActivity.TYPE_USER: //SETTINGS_USER UPDATE
                            User user = requests.getUserProfile();
                            // A null profile leaves every stored user field as it was.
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
                        case MainActivity.TYPE_ACCOUNT: //SETTINGS_ACCOUNT UPDATE
                            updateAccount(requests, mShPref);
                            break;
                        case MainActivity.TYPE_ATT_SETTINGS: //ATTSETTINGS UPDATE
                            attendaceSettings = requests.getAttendaceSettings();
                            // The dependent refreshes run only when the project or work type
                            // changed. A project change has already deleted local time records and
                            // reset sync_last_time, so updateTimeRecords downloads from a zero
                            // timestamp.
                            if(saveAttendanceSettings(attendaceSettings, mShPref)){
                                updateAttWorkTypesIcons(mShPref, requests);
                                updateAttWorkTypes(attendaceSettings, requests);
                                updateTimeRecords(attendaceSettings, mShPref, requests);
                                getContext().getContentResolver().notifyChange(MegaProvider.CONTENT_URI_ATT_SETTINGS, null);
                            }
                            break;
                        case MainActivity.TYPE_WORK_TYPE_LINK: //ATTWORKTYPES UPDATE
                            attendaceSettings = new AttendaceSettings();
                            attendaceSettings.setProjectId(mShPref.getString("attendace_working_project_id", ""));
                            attendaceSettings.setWorkTypeId(mShPref.getString("attendace_working_worktype_id", ""));
                            updateAttWorkTypesIcons(mShPref, requests);
                            updateAttWorkTypes(attendaceSettings, requests);
                            break;
                        case MainActivity.TYPE_AUTHORIZATION://USER PERMISSIONS
                            String permissions = requests.getPermissions();
                            // Permissions are saved before the broadcast so that receivers read
                            // the new value.
                            mShPref.edit().putString("userPermissions", permissions).apply();
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("PermissionsSynced"));
                            break;
                        case MainActivity.TYPE_LOCK://LOCK UPDATE
                            updateLocks(mShPref, requests);
                            break;
                        default:
                            Log.w("SyncAdapter", "Unknown type of object");
                            break;
                    }
                }
                stageEnd = new Date();
                Log.v("SYNC/SINGLE GCM", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
                stageStart = new Date();
                // Reached after either switch, including for unknown types or actions. It returns
                // before the end-of-sync log and the first-sync check.
                mShPref.edit().putLong("sync_last_time_with_online", new Date().getTime()).apply();
                return;
            }
            else if(extras.containsKey("STRATEGY_SINGLE")){
                Log.v("SYNC_ADAPTER", "STRATEGY_SINGLE");
                int type = extras.getInt("TYPE_OF_OBJECT");
                switch (type){
                    case MainActivity.TYPE_TR: //TIMERECORD
                        solveTimeRecords(requests);
                        break;
                    case MainActivity.TYPE_SW: //STOPWATCH
                        solveStopWatches(requests, mShPref);
                        break;
                    case MainActivity.TYPE_USER: //SETTINGS_USER
                        updateUserSettings(requests, mShPref);
                        break;
                    case MainActivity.TYPE_ACCOUNT: //SETTINGS_ACCOUNT
                        updateAccount(requests, mShPref);
                        break;
                    case MainActivity.TYPE_WELCOME: //SETTINGS_CHANGE
                        updateAccount(requests, mShPref);
                        updateUserSettings(requests, mShPref);
                        break;
                    case MainActivity.TYPE_SW_TR: //TIMERECORD AND STOPWATCH
                        solveStopWatches(requests, mShPref);
                        // Stopwatches are reconciled before time records.
                        solveTimeRecords(requests);
                        break;
                    // Unknown types do nothing but still stamp sync_last_time_with_online.
                    default: //ANOTHER
                        break;
                }
                stageEnd = new Date();
                Log.v("SYNC/SIGNLE", String.valueOf(stageEnd.getTime() - stageStart.getTime()));
                stageStart = new Date();
                mShPref.edit().putLong("sync_last_time_with_online", new Date().getTime()).apply();
                return;
            }
            else {
                // 86400000 ms is 24 hours. On the first sync the stored value is 0, so the
                // difference is the whole current epoch time and the account and profile are
                // always fetched.
                if (new Date().getTime() - mShPref.getLong("sync_last_time", 0) > 86400000) {//sync_last_time - refresh account
                    Accounts accounts = requests.getGeneralPreferences();
                    // Only the first account returned is used; each preference is written with its
                    // own editor and apply call.
                    mShPref.edit().putString("company_name", accounts.get(0).getName()).apply();
                    mShPref.edit().putString("time_zone", accounts.get(0).getTimeZone()).apply();
                    mShPref.edit().putString("time_format", accounts.get(0).getTimeFormat()).apply();
                    mShPref.edit().putString("date_format", accounts.get(0).getDateFormat()).apply();
                    mShPref.edit().putString("language", accounts.get(0).getLanguage()).apply();
                    mShPref.edit().putString("country", accounts.get(0).getCountryCode()).apply();
                    mShPref.edit().putInt("week_start", accounts.get(0).getWeekStart()).apply();
                    mShPref.edit().putString("currency", accounts.get(0).getCurrency()).apply();
                    // These LAST markers are written only on this daily refresh, not by the
                    // per-type updates.
                    mShPref.edit().putString("state_of_settings_account", "LAST").apply();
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
                        editor.putString("state_of_settings_user", "LAST");
                        editor.apply();
                        // Runs only after the profile has been saved, using the same first
                        // account.
                        IntercomHelper.updateIntercomUser(getContext(), localUser.getAccountName(), user, accounts.get(0));
                        // An empty first name asks the UI to show the user and account settings.
                        if (TextUtils.isEmpty(user.getFirstName())) {
                            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("ShowUserAndAccountSettings"));
                        }
                    }
                }
                stageStart = new Date();
                // These steps run on every full sync, even when the daily block above was skipped.
                updateAccount(requests, mShPref);
                Log.v("SYNC/UPDATE ACCOUNT", String.valueOf(new Date().getTime() - stageStart.getTime()));
                stageStart = new Date();
                updateUserSettings(requests, mShPref);
                Log.v("SYNC/USER SETTINGS", String.valueOf(new Date().getTime() - stageStart.getTime()));
                stageStart = new Date();
                solveStopWatches(requests, mShPref);
                Log.v("SYNC/SOLVE STOPWATCHES", String.valueOf(new Date().getTime() - stageStart.getTime()));
                stageStart = new Date();
                addTimeRecords(requests);
                Log.v("SYNC/ADD TIMERECORDS", String.valueOf(new Date().getTime() - stageStart.getTime()));
                stageStart = new Date();
                // The settings are fetched once and reused by the work-type and time-record steps.
                // Saving them before updateTimeRecords means a project change clears local records
                // and resets sync_last_time before the download.
                AttendaceSettings attendaceSettings = requests.getAttendaceSettings();
                // Unlike the push path, a change here only triggers the notification, because the
                // work-type and time-record refreshes below run anyway.
                if (saveAttendanceSettings(attendaceSettings, mShPref)) {
                    getContext().getContentResolver().notifyChange(MegaProvider.CONTENT_URI_ATT_SETTINGS, null);
                }
                Log.v("SYNC/ATT SETTINGS", String.valueOf(new Date().getTime() - stageStart.getTime()));
                stageStart = new Date();
                updateAttWorkTypesIcons(mShPref, requests);
                Log.v("SYNC/ATT WORKTYPE ICONS", String.valueOf(new Date().getTime() - stageStart.getTime()));
                stageStart = new Date();
                updateAttWorkTypes(attendaceSettings, requests);
                Log.v("SYNC/ATT WORKTYPE", String.valueOf(new Date().getTime() - stageStart.getTime()));
                stageStart = new Date();
                updateTimeRecords(attendaceSettings, mShPref, requests);
                Log.v("SYNC/UPDATE TIMERECORDS", String.valueOf(new Date().getTime() - stageStart.getTime()));
                stageStart = new Date();
                // Reads sync_last_time after saveAttendanceSettings, so a project change also
                // makes the lock request use 0.
                updateLocks(mShPref, requests);
                Log.v("SYNC/LOCKS UPDATE/GET", String.valueOf(System.currentTimeMillis() - stageStart.getTime()));
                stageStart = new Date();
                String permissions = requests.getPermissions();
                mShPref.edit().putString("userPermissions", permissions).apply();
                Log.v("SYNC/PERMISSIONS", String.valueOf(new Date().getTime() - stageStart.getTime()));
                stageStart = new Date();
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("PermissionsSynced"));
                // Written only when every step above finished. Any exception skips it, so the next
                // full sync repeats the same incremental window.
                mShPref.edit().putLong("sync_last_time", new Date().getTime()).apply();
                mShPref.edit().putLong("sync_last_time_with_online", new Date().getTime()).apply();
            }
        } catch (Exception401 e){
            // A 401 is reported separately as "UnAuth"; the other listed failures go out as a
            // generic error intent carrying the exception message.
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("UnAuth"));
            e.printStackTrace();
        } catch (NoInternetConnectionException | ApiException | ApiJsonParseException | JsonIOException | IOException e){
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(LocalBroadcast.getErrorIntent(e.getMessage()));
            e.printStackTrace();
        }
        // Runs after a finished full sync and after a caught failure, but not after the push or
        // single paths, which return earlier.
        Log.v("SYNC/END", String.valueOf(System.currentTimeMillis() - stageStart.getTime()));
        stageStart = new Date();
        // Based on the value read at the start, so the broadcast fires once the first full sync
        // attempt ends, even if that attempt failed.
        if(timeSinceLastSync == 0){
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("EndOfFirstSynchronization"));
            Log.v("SYNC/END OF FIRST SYNC", String.valueOf(System.currentTimeMillis() - stageStart.getTime()));
        }
    }

    /**
     * Adds local records through addTimeRecords, then passes every local record to
     * handleTimeRecordState. No remote time records are downloaded here, unlike updateTimeRecords.
     */
    private void solveTimeRecords(Requests requests) throws ApiException, NoInternetConnectionException, IOException {
        this.addTimeRecords(requests);
        for (TimeRecord localTimeRecord : this.getLocalTimeRecords()){
            this.handleTimeRecordState(localTimeRecord, requests);
        }
    }

    /**
     * Returns true when the project or the work type differs from the stored one, and then stores
     * both new ids. Example: stored project "A" with settings project "B" deletes the local
     * records, writes sync_last_time 0 and returns true. A case-only difference counts as no
     * change.
     */
    private boolean saveAttendanceSettings(AttendaceSettings setting, SharedPreferences nPref){
        boolean result = false;
        if(!setting.getProjectId().equalsIgnoreCase(nPref.getString("attendace_working_project_id", ""))){
            //On project change invalidates all the timerecords for the user
            TimeRecords timeRecords = getLocalTimeRecords();
            for (TimeRecord record : timeRecords){
               record.delete(getContext());
            }
            // Resetting to 0 makes later incremental requests in this sync, and the next login,
            // act as on a first sync.
            nPref.edit().putLong("sync_last_time", 0).apply();
            result = true;
        }
        // Changing only the work type reports a change but keeps the local time records.
        if(!nPref.getString("attendace_working_worktype_id", "").equalsIgnoreCase(setting.getWorkTypeId())){
            result = true;
        }
        // Both ids are written even when nothing changed.
        nPref.edit().putString("attendace_working_project_id", setting.getProjectId()).apply();
        nPref.edit().putString("attendace_working_worktype_id", setting.getWorkTypeId()).apply();
        return result;
    }

    /**
     * Replaces all local work types with the server list for the given project and work type.
     */
    private void updateAttWorkTypes(AttendaceSettings attendaceSettings, Requests requests) throws ApiException, IOException, NoInternetConnectionException {
        // The remote list is fetched before anything is deleted, so a failing request throws and
        // leaves the local work types intact.
        WorkTypes workTypes = requests.getAttendaceWorktypes(attendaceSettings.getProjectId(), attendaceSettings.getWorkTypeId());
        WorkTypes workTypesFromDb = getLocalWorkTypes();
        for (WorkType workType : workTypesFromDb){
            workType.delete(getContext());
        }
        for (WorkType workType : workTypes){
            workType.setState("last");
            workType.add(getContext());
        }
        getContext().getContentResolver().notifyChange(MegaProvider.CONTENT_URI_ATT_WORK_TYPES, null);
    }

    /**
     * Stores the raw icon string returned by the server. Any exception is ignored, and the
     * previously stored icons stay in place.
     */
    private void updateAttWorkTypesIcons(SharedPreferences nPref, Requests requests) {
        try {
            String workTypeIcons = requests.getWorkTypeIcons();
            nPref.edit().putString("workTypeIcons", workTypeIcons).apply();
        } catch (Exception ign){}
    }

    /**
     * Handles local records first, then merges the remote download into the database and notifies
     * both time-record URIs.
     */
    private void updateTimeRecords(AttendaceSettings attendaceSettings, SharedPreferences nPref, Requests requests) throws ApiException, IOException, NoInternetConnectionException {
        stageStart = new Date();
        // The fallback value is used only when no sync_last_time is stored; a stored 0, as after a
        // project change, is passed as 0.
        TimeRecords timeRecordsRemote = requests.getTimeRecords(nPref.getString("user_id", ""), attendaceSettings.getProjectId(), nPref.getLong("sync_last_time", new Date().getTime() - 1778065408L));
        Log.v("SYNC/DOWNLOAD TR", String.valueOf(new Date().getTime() - stageStart.getTime()) + ", " + timeRecordsRemote.size() + " records");
        stageStart = new Date();
        // The local list is read once, before local handling, and is then used as the reference
        // for detecting collisions with remote records.
        TimeRecords timeRecordsLocal = getLocalTimeRecords();
        Log.v("SYNC/GET LOCAL TR", String.valueOf(new Date().getTime() - stageStart.getTime()) + ", " + timeRecordsLocal.size() + " records");
        stageStart = new Date();
        // Each local record goes through handleTimeRecordState before any remote record is
        // written.
        for (TimeRecord timeRecord : timeRecordsLocal) {
            this.handleTimeRecordState(timeRecord, requests);
        }
        Log.v("SYNC/UPLOAD LOCAL TR", String.valueOf(new Date().getTime() - stageStart.getTime()));
        stageStart = new Date();
        int i = 0;
        int remoteCount = timeRecordsRemote.size();
        for (TimeRecord timeRecord : timeRecordsRemote) {
            // containsObject returns the matching local record, or null when the remote record is
            // new.
            TimeRecord oldTimeRecord = timeRecordsLocal.containsObject(timeRecord);
            if (oldTimeRecord != null) {//KOLIZE
                // Only a strictly higher remote version overwrites the local row; an equal or
                // lower version is kept as it is.
                if (timeRecord.getVersion() > oldTimeRecord.getVersion()) {//z databaze je novejsi verze, pouzij tuto
                    timeRecord.setState("last");
                    timeRecord.update(getContext());
                }
            } else {
                timeRecord.setState("last");
                // only the last new record triggers a refresh
                if((i + 1) == remoteCount){
                    timeRecord.add(getContext());
                } else {
                    timeRecord.addNoRefresh(getContext());
                }
            }
            i++;
        }
        Log.v("SYNC/SAVE REMOTE TR", String.valueOf(new Date().getTime() - stageStart.getTime()));
        stageStart = new Date();
        // These notifications run even when no remote record was new, so observers refresh after
        // every merge.
        getContext().getContentResolver().notifyChange(MegaProvider.CONTENT_URI_TIME_RECORDS, null);
        getContext().getContentResolver().notifyChange(MegaProvider.CONTENT_URI_TIME_RECORDS_DAY, null);
    }

    /**
     * Fetches locks changed since sync_last_time (0 fetches from zero) and adds or updates them
     * locally. Locks missing from the response are never removed here.
     */
    private void updateLocks(SharedPreferences nPref, Requests requests) throws ApiException, IOException, NoInternetConnectionException {
        Locks locks = requests.getLocks(nPref.getLong("sync_last_time", 0));
        Locks localLocks = getLocalLocks();
        for (Lock lock : locks){
            // The match depends on Lock's equality through indexOf; -1 means the lock is new.
            int localLocation = localLocks.indexOf(lock);
            if(localLocation >= 0){ //Lock is already in DB
                // Same version rule as for time records: only a strictly newer version replaces
                // the stored lock.
                if(lock.getVersion() > localLocks.get(localLocation).getVersion()){ //new version updates | else outdated version, skipping
                    lock.setState("last");
                    lock.update(getContext());
                }
            } else { //new Lock
                lock.setState("last");
                // Unlike updateTimeRecords, each new lock is added with the refreshing add, and no
                // URI notification follows the loop.
                lock.add(getContext());
            }
        }
    }
}
