/*
 * Stand-in for Firebase Cloud Messaging's service base class (called members only). On a phone the
 * library calls onNewToken and onMessageReceived; here the host running the app does.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }
    public void onNewToken(String token) {}
    public void onMessageReceived(RemoteMessage message) {}
}
