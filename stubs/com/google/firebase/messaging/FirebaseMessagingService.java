/*
 * Stand-in for Google's Firebase Cloud Messaging, which needs Google Play services and Google's
 * servers that no machine here has. The service base class the app extends: a plain Service whose
 * callbacks receive a new token and incoming messages (built with RemoteMessage.Builder).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Nothing in this stub calls these callbacks, unlike Firebase's service, which calls them for
 * incoming pushes.
 */
public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
