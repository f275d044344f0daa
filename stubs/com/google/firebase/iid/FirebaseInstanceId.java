/*
 * Stand-in for Firebase's FirebaseInstanceId (Firebase builds that fit the support library are not
 * served here). The push token comes from the host: the stand-in FirebaseMessagingService hands
 * each token given to onNewToken to setToken. getInstanceId answers with the latest one, and fails
 * while the host has given none.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

public class FirebaseInstanceId {
    private static FirebaseInstanceId sInstance;

    private volatile String mToken;

    public static synchronized FirebaseInstanceId getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseInstanceId();
        }
        return sInstance;
    }

    public void setToken(String token) {
        mToken = token;
    }

    public Task<InstanceIdResult> getInstanceId() {
        final String token = mToken;
        if (token == null) {
            return new Task<InstanceIdResult>(null, new IllegalStateException("no push token yet"));
        }
        return new Task<InstanceIdResult>(new InstanceIdResult() {
            @Override
            public String getToken() {
                return token;
            }
        }, null);
    }
}
