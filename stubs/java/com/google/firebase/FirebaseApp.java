// Stand-in for Firebase's FirebaseApp: holds the application context the Firebase stand-ins
// work in. On a phone Firebase's own start-up provider sets it up; here whoever starts the app
// (the start command, a test) calls initializeApp first, as Firebase's Robolectric users do.
package com.google.firebase;

import android.content.Context;

import androidx.annotation.NonNull;

public final class FirebaseApp {
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /**
     * Sets up the default app with this context's application, replacing an earlier one.
     */
    @NonNull
    public static synchronized FirebaseApp initializeApp(@NonNull Context context) {
        instance = new FirebaseApp(context.getApplicationContext());
        return instance;
    }

    /**
     * @throws IllegalStateException when initializeApp has not been called
     */
    @NonNull
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp is not initialized: call FirebaseApp.initializeApp(Context) first");
        }
        return instance;
    }

    @NonNull
    public Context getApplicationContext() {
        return applicationContext;
    }
}
