// Stand-in for the Firebase Analytics SDK: the members the app calls, kept in memory, no network.
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static FirebaseAnalytics sInstance;

    private String mUserId;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public void setUserProperty(String name, String value) {
        Log.v("FirebaseAnalytics", "user " + mUserId + ": " + name + "=" + value);
    }

    /**
     * Only prints the event to Logcat, unlike the Firebase SDK, which records it for upload.
     */
    public void logEvent(String name, Bundle params) {
        Log.v("FirebaseAnalytics", name + " " + params);
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.v("FirebaseAnalytics", "screen " + activity.getClass().getSimpleName());
    }
}
