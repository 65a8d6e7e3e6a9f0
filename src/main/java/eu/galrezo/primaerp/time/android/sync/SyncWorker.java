/*
 * Schedules sync jobs through WorkManager and, when a job runs, hands it to the Android sync
 * framework through SyncUtils. All full syncs share one unique work name, so a new request
 * replaces a pending one. Each single-object sync gets its own unique name built from action, type
 * and id. doWork picks its path from the work tag in the input data and needs at least one app
 * account. A full sync is requested only when shouldTriggerSync approves and no sync is already
 * running or queued.
 */
package eu.galrezo.primaerp.time.android.sync;

import android.accounts.Account;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.gcm.GcmHelper;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;

import java.util.concurrent.TimeUnit;

public class SyncWorker extends Worker {

    private static final String TAG = "SyncWorker";

    /**
     * 5 * 60 * 1000 = 300000 ms, five minutes.
     */
    private static final long MIN_TIME_BETWEEN_FULL_SYNC = 5 * 60 * 1000;
    private static final String FULL_SYNC_WORK_NAME = "FullSync";
    private static final String SINGLE_SYNC_WORK_NAME = "SingleSync";
    public static final String WORK_TAG_KEY = "workTag";

    public static void scheduleFullOnUnMetered(Context context) {
        scheduleFull(context, true);
    }

    /**
     * UNMETERED waits for an unmetered network; CONNECTED accepts any connection. REPLACE cancels
     * a full sync that is still pending and enqueues this one.
     */
    public static void scheduleFull(Context context, boolean onlyUnMetered) {
        Log.d(TAG, "schedule full synchronization");
        Constraints c = new Constraints.Builder().setRequiredNetworkType(onlyUnMetered ? NetworkType.UNMETERED : NetworkType.CONNECTED).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .addTag(FULL_SYNC_WORK_NAME)
                .setInitialDelay(0L, TimeUnit.SECONDS)
                .setConstraints(c)
                .setInputData(new Data.Builder().putString(WORK_TAG_KEY, FULL_SYNC_WORK_NAME).build())
                .build();
        WorkManager
                .getInstance(context)
                .enqueueUniqueWork(FULL_SYNC_WORK_NAME, ExistingWorkPolicy.REPLACE, request);
    }

    public static void scheduleSingle(Context context, String action, int type, String id, boolean onlyUnMetered) {
        Log.d(TAG, "schedule synchronization of single object");
        // Example: action "update", type 3, id "42" gives "SingleSync:update:3:42". Equal requests
        // replace each other, while requests for different objects queue side by side.
        String workTag = SINGLE_SYNC_WORK_NAME + ":" + action + ":" + type + ":" + id;
        Constraints c = new Constraints.Builder().setRequiredNetworkType(onlyUnMetered ? NetworkType.UNMETERED : NetworkType.CONNECTED).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncWorker.class)
                .addTag(workTag)
                .setInitialDelay(0L, TimeUnit.SECONDS)
                .setConstraints(c)
                .setInputData(SyncUtils.prepareSingleSyncData(workTag, action, type, id))
                .build();
        WorkManager
                .getInstance(context)
                .enqueueUniqueWork(workTag, ExistingWorkPolicy.REPLACE, request);
    }

    public SyncWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public ListenableWorker.Result doWork() {
        Data inputData = getInputData();
        Log.d(TAG, "doWork(" + inputData.toString() + ")");
        Account account = AccountUtil.getAccountFirst(getApplicationContext());
        // Without an app account there is nothing to sync, so the work fails.
        if (account == null) return ListenableWorker.Result.failure();
        String workTag = inputData.getString(WORK_TAG_KEY);
        // A full sync returns success even when it decides not to request a sync.
        if (FULL_SYNC_WORK_NAME.equals(workTag)) {
            if (shouldTriggerSync()) {
                if (!SyncUtils.isSyncActiveOrPending(account)) {
                    Log.d(TAG, "Request Synchronization");
                    SyncUtils.triggerRefresh(account.name);
                }
            }
        } else if (workTag.startsWith(SINGLE_SYNC_WORK_NAME)) {
            // The Data input is converted to sync extras and sent to the framework for the first
            // account.
            Bundle singleSyncBundle = SyncUtils.bundleFromSingleSyncData(inputData);
            SyncUtils.triggerSingle(account, singleSyncBundle);
        } else {
            // Any other tag fails the work.
            return ListenableWorker.Result.failure();
        }
        return ListenableWorker.Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        Log.d(TAG, "onStopped");
    }

    /**
     * All three conditions must hold: the Wi-Fi-only setting allows the current network, the last
     * sync is older than MIN_TIME_BETWEEN_FULL_SYNC, and doSync is true. Example: with Wi-Fi only
     * set and mobile data active the result is false, and a last sync four minutes ago also gives
     * false.
     */
    private boolean shouldTriggerSync() {
        Context context = getApplicationContext();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Throwing here ends the work with an exception instead of a result.
        if (cm == null)
            throw new RuntimeException("No Connectivity Manager");
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        long lastSync = Helper.getLastSyncTime(context);
        boolean syncViaWifiOnly = Helper.syncOnlyViaWifi(context);
        // A sync cancelled for want of a suitable network, or a push token still to register.
        boolean doSync = Helper.isSyncCancelled(context) || TextUtils.isEmpty(GcmHelper.getRegistrationId(context));
        return (!syncViaWifiOnly || (activeNetwork != null && activeNetwork.getType() == ConnectivityManager.TYPE_WIFI))
                && lastSync < (System.currentTimeMillis() - MIN_TIME_BETWEEN_FULL_SYNC)
                && doSync;
    }

}
