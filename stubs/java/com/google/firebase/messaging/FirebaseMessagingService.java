// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service. The push
// service (whoever plays it: the start command, a test) calls onNewToken and onMessageReceived.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(@NonNull String token) {
    }

    public void onMessageReceived(@NonNull RemoteMessage message) {
    }
}
