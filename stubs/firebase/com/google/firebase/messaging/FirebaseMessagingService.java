/*
 * Plain stand-in for Firebase Cloud Messaging's service base class. The firebase-messaging
 * versions served (20.0.1 and later) are built on AndroidX, whose resources clash with support
 * library 28's in Debian's aapt, so the real library can't be built here. Tests call the hooks directly.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Unlike Firebase's class, this one never calls its hooks itself; tests call them.
 */
public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
