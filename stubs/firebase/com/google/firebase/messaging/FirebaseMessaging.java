/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (called members only): the real one
 * needs Google Play services and Google's servers, which these machines lack. The install holds
 * one token until deleteToken; the next getToken makes a new one. Tasks complete at once and run
 * their listeners on the main thread.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final SecureRandom random = new SecureRandom();
    private String token;

    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() {
        Task<String> task = new Task<>();
        synchronized (this) {
            if (token == null) {
                StringBuilder value = new StringBuilder();
                for (int i = 0; i < 32; i++) value.append(Integer.toHexString(random.nextInt(16)));
                token = value.toString();
            }
            task.finish(token, null);
        }
        return task;
    }

    public Task<Void> deleteToken() {
        Task<Void> task = new Task<>();
        synchronized (this) { token = null; }
        task.finish(null, null);
        return task;
    }
}
