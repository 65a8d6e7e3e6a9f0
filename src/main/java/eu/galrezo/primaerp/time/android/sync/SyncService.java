/*
 * A bound service that creates one sync adapter when it is created and returns that adapter's
 * binder to the system sync framework on each bind.
 */
package eu.galrezo.primaerp.time.android.sync;

import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Intent;
import android.os.IBinder;

import eu.galrezo.primaerp.time.android.BuildConfig;

/**
 * Hosts the sync adapter of the program that was built: attendance or time tracking.
 */
public class SyncService extends Service {

    private AbstractThreadedSyncAdapter mSyncAdapter;

    @Override
    public void onCreate() {
        // Chosen once per service instance; any flavor other than "attendance" gets the
        // time-tracking adapter.
        mSyncAdapter = "attendance".equals(BuildConfig.FLAVOR)
                ? new SyncAttendance(getApplicationContext(), true)
                : new SyncTimeTracking(getApplicationContext(), true);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mSyncAdapter.getSyncAdapterBinder();
    }
}
