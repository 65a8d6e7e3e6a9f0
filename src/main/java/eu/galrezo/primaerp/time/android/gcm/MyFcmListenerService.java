/*
 * Receives Firebase push messages that describe changes on the server and turns them into local
 * work. A refreshed token that differs from the stored registration id clears that id and
 * schedules a full sync. Data messages are first filtered by account. DELETE operations then
 * remove the row locally through the content provider. Other operations, and deletions of link
 * types that carry no id, request a single-object sync through sendToApi. sendToApi runs that sync
 * at once when an account exists and the device is online, and otherwise hands it to SyncWorker.
 */
package eu.galrezo.primaerp.time.android.gcm;

import android.accounts.Account;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eu.galrezo.primaerp.time.android.activities.MainActivity;
import eu.galrezo.primaerp.time.android.common.Helper;
import eu.galrezo.primaerp.time.android.providers.DatabaseHelper;
import eu.galrezo.primaerp.time.android.providers.MegaProvider;
import eu.galrezo.primaerp.time.android.sync.SyncUtils;
import eu.galrezo.primaerp.time.android.sync.SyncWorker;
import eu.galrezo.primaerp.time.android.sync.accounts.AccountUtil;
import eu.galrezo.primaerp.time.android.widget.WidgetStopwatches;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyFcmListenerService";


    @Override
    public void onNewToken(String refreshedToken) {
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // An empty or null token is ignored and leaves the stored id as it is.
        if (TextUtils.isEmpty(refreshedToken)) {
            return;
        }

        // The refreshed token is only logged, not stored. A mismatch clears the stored id and
        // schedules a full sync; an equal token does nothing.
        if (!refreshedToken.equals(GcmHelper.getRegistrationId(this))) {
            GcmHelper.setRegistrationId(this, "");
            SyncWorker.scheduleFull(this, false);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        String from = message.getFrom();
        Map<String, String> data = message.getData();
        // Messages with an empty data map are only logged.
        if (data.isEmpty()) {
            Log.d(TAG, String.format("Message From: %s, No Data", from));
            return;
        }

        Log.d(TAG, String.format("Message From: %s, Data: %s", from, data));

        String urlPrefix = data.get("urlPrefix");
        // A DELETE operation removes the row with this id through the content resolver, matching
        // DatabaseHelper.COLUMN_ID in the provider URI for its class. This covers Impulse, Client,
        // Project, Task, TimeRecord, WorkType and Lock. ProjectWorkTypeLink and ProjectMember
        // instead request a full UPDATE of their link type. Under DELETE, User, Account,
        // AttendanceSettingsChange, AuthorizationChange and unknown classes match nothing and are
        // ignored.
        String operation = data.get("operation");
        String clazz = data.get("class");
        // Any key may be missing and give null. A null operation goes to the non-DELETE branch,
        // and a null class matches no case.
        String id = data.get("id");

        // When urlPrefix is present, the message is handled only if it matches the first account's
        // name ignoring case, and is dropped when no account exists. Without urlPrefix, it applies
        // to whatever account is set up.
        if (urlPrefix != null) {
            Account account = AccountUtil.getAccountFirst(getApplicationContext());
            if (account == null) {
                return;
            }
            String accountName = SyncUtils.getAccountName(account, this);
            if (!urlPrefix.equalsIgnoreCase(accountName)) {
                // not for our account
                return;
            }
        }

        // delete objects locally after notification from server
        if ("DELETE".equalsIgnoreCase(operation)) {
            // check object type and delete locally
            if ("Impulse".equalsIgnoreCase(clazz)) {
                // delete Impulse/Timer
                getApplicationContext().getContentResolver().delete(
                        MegaProvider.CONTENT_URI_STOPWATCHES,
                        DatabaseHelper.COLUMN_ID + " = ?",
                        new String[] {id}
                );
            } else if ("Client".equalsIgnoreCase(clazz)) {
                // delete Client
                getApplicationContext().getContentResolver().delete(
                        MegaProvider.CONTENT_URI_CLIENTS,
                        DatabaseHelper.COLUMN_ID + "= ?",
                        new String[] {id}
                );
            } else if ("Project".equalsIgnoreCase(clazz)) {
                // delete Project
                getApplicationContext().getContentResolver().delete(
                        MegaProvider.CONTENT_URI_PROJECTS,
                        DatabaseHelper.COLUMN_ID + "= ?",
                        new String[] {id}
                );
            } else if ("Task".equalsIgnoreCase(clazz)) {
                // delete Task
                getApplicationContext().getContentResolver().delete(
                        MegaProvider.CONTENT_URI_TASKS,
                        DatabaseHelper.COLUMN_ID + "= ?",
                        new String[] {id}
                );
            } else if ("TimeRecord".equalsIgnoreCase(clazz)) {
                // delete TimeRecord
                getApplicationContext().getContentResolver().delete(
                        MegaProvider.CONTENT_URI_TIME_RECORDS,
                        DatabaseHelper.COLUMN_ID + "= ?",
                        new String[] {id}
                );
            } else if ("WorkType".equalsIgnoreCase(clazz)) {
                // delete WorkType
                getApplicationContext().getContentResolver().delete(
                        MegaProvider.CONTENT_URI_WORK_TYPES,
                        DatabaseHelper.COLUMN_ID + "= ?",
                        new String[] {id}
                );
            } else if ("Lock".equalsIgnoreCase(clazz)) {
                // delete Lock
                getApplicationContext().getContentResolver().delete(
                        MegaProvider.CONTENT_URI_LOCKS,
                        DatabaseHelper.COLUMN_ID + "=?",
                        new String[] {id}
                );
            } else if ("ProjectWorkTypeLink".equalsIgnoreCase(clazz)) {
                // delete of ProjectWorkTypeLink not possible here (no id)
                // => but UPDATE of all ProjectWorkTypeLinks = all remaining links were local-only
                sendToApi(MainActivity.TYPE_WORK_TYPE_LINK, "UPDATE", /*id*/ null);
            } else if ("ProjectMember".equalsIgnoreCase(clazz)) {
                // delete of ProjectMember not possible here (no id)
                // => but UPDATE of all ProjectMembers = all remaining links were local-only
                sendToApi(MainActivity.TYPE_PROJECT_MEMBER, "UPDATE", /*id*/ null);
            }
        } else {
            // Any non-DELETE operation, e.g. an update, is passed on unchanged with the object's
            // id and the matching MainActivity type. ProjectWorkTypeLink, AttendanceSettingsChange
            // and AuthorizationChange ignore the operation and id, and always request UPDATE with
            // a null id.
            if ("Impulse".equalsIgnoreCase(clazz)) {
                // Impulse/Stopwatch changed
                sendToApi(MainActivity.TYPE_SW, operation, id);
                // Only stopwatch changes also ask the stopwatch widget to refresh, right after the
                // sync request.
                WidgetStopwatches.requestUpdate(getApplicationContext());
            } else if ("User".equalsIgnoreCase(clazz)) {
                // User changed
                sendToApi(MainActivity.TYPE_USER, operation, id);
            } else if ("Account".equalsIgnoreCase(clazz)) {
                // Account changed
                sendToApi(MainActivity.TYPE_ACCOUNT, operation, id);
            } else if ("Client".equalsIgnoreCase(clazz)) {
                // Client changed
                sendToApi(MainActivity.TYPE_CLIENT, operation, id);
            } else if ("Project".equalsIgnoreCase(clazz)) {
                // Project changed
                sendToApi(MainActivity.TYPE_PROJECT, operation, id);
            } else if ("Task".equalsIgnoreCase(clazz)) {
                // Task changed
                sendToApi(MainActivity.TYPE_TASK, operation, id);
            } else if ("TimeRecord".equalsIgnoreCase(clazz)) {
                // TimeRecord changed
                sendToApi(MainActivity.TYPE_TR, operation, id);
            } else if ("WorkType".equalsIgnoreCase(clazz)) {
                // WorkType changed
                sendToApi(MainActivity.TYPE_WORK_TYPE, operation, id);
            } else if ("Lock".equalsIgnoreCase(clazz)) {
                // Lock changed
                sendToApi(MainActivity.TYPE_LOCK, operation, id);
            } else if ("ProjectWorkTypeLink".equalsIgnoreCase(clazz)) {
                // ProjectWorkTypeLink changed
                // => have to send UPDATE of all links as otherwise not all local-only links could get removed
                sendToApi(MainActivity.TYPE_WORK_TYPE_LINK, "UPDATE", /*id*/ null);
            } else if ("AttendanceSettingsChange".equalsIgnoreCase(clazz)) {
                // AttendanceSettingsChange => Account changed
                // => have to send UPDATE of ATTENDANCE_SETTINGS
                sendToApi(MainActivity.TYPE_ATT_SETTINGS, "UPDATE", /*id*/ null);
            } else if ("AuthorizationChange".equalsIgnoreCase(clazz)) {
                // AuthorizationChange => force refresh permissions
                sendToApi(MainActivity.TYPE_AUTHORIZATION, "UPDATE", /*id*/ null);
            }
        }
    }

    /**
     * Uses the first account only. With an account and a connection, the single-object bundle goes
     * straight to the sync adapter. Otherwise, including when no account exists, SyncWorker queues
     * the same operation, type and id, with Helper.syncOnlyViaWifi passed as its last argument.
     */
    private void sendToApi(int updateType, String operation, String id) {
        Account account = AccountUtil.getAccountFirst(this);
        if (account != null && Helper.isOnline(this)) {
            // send to SyncAdapter
            Log.d(TAG, "Immediately run synchronization of single object");
            Bundle bundle = SyncUtils.prepareSingleSyncBundle(operation, updateType, id);
            SyncUtils.triggerSingle(account, bundle);
        } else {
            // send to SyncWorker to run later
            SyncWorker.scheduleSingle(this,
                    operation, updateType, id,
                    Helper.syncOnlyViaWifi(this));
        }
    }
}
