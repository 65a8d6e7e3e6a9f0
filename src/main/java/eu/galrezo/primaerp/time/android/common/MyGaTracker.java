/*
 * Wraps one FirebaseAnalytics instance, taken from the application on first use, behind a lazily
 * created singleton. Callers set the user id and tenant, then send category/action events. Each
 * event is logged to Firebase under the name "event", with its parts as bundle parameters. The
 * deprecated methods are empty, except activityStart, which resets the current screen.
 */
package eu.galrezo.primaerp.time.android.common;

import android.app.Activity;
import android.os.Bundle;

import androidx.collection.ArrayMap;

import com.google.firebase.analytics.FirebaseAnalytics;

import eu.galrezo.primaerp.time.android.PrimaTimeApplication;

/**
 * Keep Google Analytics tracking logic in only one place
 */
public class MyGaTracker {

    /**
     * Created by the first getInstance call and reused afterwards; the activity passed to later
     * calls is ignored.
     */
    private static MyGaTracker sSingletonObject = null;
    private FirebaseAnalytics mTracker;

    public static MyGaTracker getInstance(Activity activity) {
        if (sSingletonObject == null) {
            // The activity's application must be a PrimaTimeApplication, otherwise the cast throws
            // ClassCastException.
            FirebaseAnalytics googleTracker = ((PrimaTimeApplication) activity.getApplication())
                    .getDefaultGaTracker();
            sSingletonObject = new MyGaTracker(googleTracker);
        }
        return sSingletonObject;
    }

    private MyGaTracker(FirebaseAnalytics googleTracker) {
        this.mTracker = googleTracker;
    }

    public void setUserIdAndTenant(String userId, String tenant) {
        mTracker.setUserId(userId);
        mTracker.setUserProperty("tenant", tenant);
    }

    /** Send event to Google Analytics */
    public void send(String category, String action, String label, Long value) {
        Bundle params = new Bundle();
        params.putString("category", category);
        params.putString("action", action);
        // A null label or value leaves its key out of the bundle rather than storing null.
        if (label != null) {
            params.putString("label", label);
        }
        if (value != null) {
            params.putLong("value", value);
        }

        mTracker.logEvent("event", params);
    }

    @Deprecated
    public void activityStart(Activity activity) {
        // Uses FirebaseAnalytics.getInstance instead of mTracker and passes null for both screen
        // name and class.
        FirebaseAnalytics.getInstance(activity).setCurrentScreen(activity, null, null);
    }



    @Deprecated
    public void setCustomDimensions(ArrayMap<Integer, String> customDimensions) {
    }

    @Deprecated
    public void activityStop(Activity activity) {
    }

    @Deprecated
    public void sendSessionEnd() {
    }



}
