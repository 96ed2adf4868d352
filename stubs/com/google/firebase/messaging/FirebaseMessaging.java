/*
 * Stand-in for Google's Firebase Cloud Messaging, which needs Google Play services and Google's
 * servers that no machine here has. It hands out a registration token made in this process: a
 * random one, the same for every call until the process ends.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance = null;

    /**
     * Unlike Firebase, whose token outlives the process, this one is new on every run.
     */
    private final String token = UUID.randomUUID().toString();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
