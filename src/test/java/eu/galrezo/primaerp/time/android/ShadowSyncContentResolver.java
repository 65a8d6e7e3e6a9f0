package eu.galrezo.primaerp.time.android;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.SyncStatusObserver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.ArrayList;
import java.util.List;

/**
 * Robolectric keeps no sync status listeners, and the screens register one (AttendanceActivity's
 * sync status observer). Here no sync is ever pending (a requested sync counts as active, as
 * Robolectric's isSyncActive has it, until AppTestSupport.runRequestedSync runs it), listeners are
 * kept, and {@link #statusChanged()} calls them as Android's sync manager does when a sync starts
 * or ends. Use with {@code @Config(shadows = ShadowSyncContentResolver.class)}.
 */
@Implements(ContentResolver.class)
public class ShadowSyncContentResolver extends ShadowContentResolver {

    /**
     * Static and shared by every resolver. reset clears it between tests.
     */
    private static final List<SyncStatusObserver> observers = new ArrayList<>();

    @Implementation
    protected static boolean isSyncPending(Account account, String authority) {
        // No sync is ever reported as pending.
        return false;
    }

    @Implementation
    protected static Object addStatusChangeListener(int mask, SyncStatusObserver callback) {
        observers.add(callback);
        // The callback itself serves as the handle, so removing by handle finds it in the list.
        return callback;
    }

    @Implementation
    protected static void removeStatusChangeListener(Object handle) {
        observers.remove(handle);
    }

    /** Tells the registered listeners that the sync status changed. */
    public static void statusChanged() {
        // The list is copied, so an observer may unregister while being notified.
        for (SyncStatusObserver observer : new ArrayList<>(observers)) {
            observer.onStatusChanged(ContentResolver.SYNC_OBSERVER_TYPE_ACTIVE);
        }
    }

    @Resetter
    public static void reset() {
        observers.clear();
        // The superclass's static sync state is reset as well.
        ShadowContentResolver.reset();
    }
}
