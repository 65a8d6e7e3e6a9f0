/*
 * Application subclass that hands out the Firebase Analytics instance tied to this application's
 * context on each call.
 */
package eu.galrezo.primaerp.time.android;

import android.app.Application;

import com.google.firebase.analytics.FirebaseAnalytics;

public class PrimaTimeApplication extends Application {

    public FirebaseAnalytics getDefaultGaTracker() {
        return FirebaseAnalytics.getInstance(this);
    }
}
