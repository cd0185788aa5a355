// Stand-in for Firebase Crashlytics: custom keys and recorded exceptions are kept in memory and
// logged instead of being sent to a crash-report server.
package com.google.firebase.crashlytics;

import android.util.Log;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private final List<Throwable> recordedExceptions = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    @NonNull
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public synchronized void setCustomKey(@NonNull String key, @NonNull String value) {
        customKeys.put(key, value);
        Log.i(TAG, "custom key " + key + " = " + value);
    }

    public synchronized void recordException(@NonNull Throwable throwable) {
        recordedExceptions.add(throwable);
        Log.w(TAG, "recorded exception", throwable);
    }

    /**
     * The custom keys set so far, for a run or a test to read.
     */
    @NonNull
    public synchronized Map<String, String> getCustomKeys() {
        return new LinkedHashMap<>(customKeys);
    }

    /**
     * The exceptions recorded so far, oldest first, for a run or a test to read.
     */
    @NonNull
    public synchronized List<Throwable> getRecordedExceptions() {
        return new ArrayList<>(recordedExceptions);
    }
}
