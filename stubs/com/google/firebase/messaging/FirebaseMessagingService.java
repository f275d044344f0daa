/*
 * Stand-in for Firebase's FirebaseMessagingService (Firebase builds that fit the support library
 * are not served here): an Android Service whose onNewToken and onMessageReceived the host calls.
 * Here the host is a test; it starts the service and calls them. onNewToken keeps the token as
 * the instance id's current token, which FirebaseInstanceId.getInstanceId then hands over.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
        FirebaseInstanceId.getInstance().setToken(token);
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
