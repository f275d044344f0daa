/*
 * Stand-in for Firebase's RemoteMessage (Firebase builds that fit the support library are not
 * served here): a push message with its data map and, when it has one, a notification body. The
 * host (a test) builds it and hands it to FirebaseMessagingService.onMessageReceived.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> mData;
    private final Notification mNotification;

    /** notificationBody null means a data-only message, whose getNotification is null. */
    public RemoteMessage(Map<String, String> data, String notificationBody) {
        mData = data == null ? Collections.<String, String>emptyMap() : new HashMap<String, String>(data);
        mNotification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        private final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
