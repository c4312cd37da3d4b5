// Stand-in for Firebase Crashlytics (not served here): reports go to android.util.Log.
package com.google.firebase.crashlytics;

import android.util.Log;

/**
 * Nothing is uploaded, unlike Crashlytics, which sends recorded exceptions and custom keys to
 * Firebase.
 */
public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void recordException(Throwable throwable) {
        Log.e(TAG, "recordException", throwable);
    }

    public void setCustomKey(String key, boolean value) {
        Log.i(TAG, "setCustomKey " + key + " = " + value);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "setCustomKey " + key + " = " + value);
    }
}
