/*
 * Reads a push payload from a Bundle and logs its fields. Only while the app reports both a
 * network connection and an account does it pass them to sendNotification; otherwise it logs both
 * conditions. It is a plain class, not an Android service, so a caller must create it and call
 * onMessageReceived itself.
 */
package com.cyrero.kidswatch.gcm;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.cyrero.kidswatch.KidsWatchApp;

import java.util.Random;

public class MessageListenerService {

    public static final String TAG = "MessageListenerService";

    Random mIdRandom = new Random();


    public void onMessageReceived(String from, Bundle data) {
        String informId = data.getString("inform_id");
        String message = data.getString("message");
        String kidId = data.getString("kid");
        String type = data.getString("type");

        Log.v("yhd-", "onMessageReceived: informID:" + informId + " message:" + message + "kid_id:" + kidId + " type:" + type);

        Log.d(TAG, data.toString());
        Log.d(TAG, "type: " + type);
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
        if (KidsWatchApp.getInstance().isNetworkConnected() && KidsWatchApp.getInstance().hasAccount()) {
            sendNotification(informId, message, kidId, type);
            Intent notification = new Intent("fence_event");
            notification.putExtra("message", message);
        } else {
            Log.v("yhd-", "onMessageReceived: isNetworkConnected:" + KidsWatchApp.getInstance().isNetworkConnected() + " KidsWatchApp.getInstance().hasAccount():" + KidsWatchApp.getInstance().hasAccount());
        }
    }

    private void sendNotification(String informId, String message, String kidId, String type) {
        Log.v("yhd-sendNotification", "informId:" + informId + " message:" + message + " kid_id:" + kidId + " type:" + type);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // kidId must be non-null here, so a payload without "kid" throws at length(). For an id of
        // length 8 such as "ABCDEFGH", substring(2, 7) yields "CDEFG", the five characters before
        // the last one; ids of five characters or fewer leave nickName empty.
        int kidLen = kidId.length();
        String nickName = "";
        if (kidLen > 5) {
            nickName = kidId.substring(kidLen - 6, kidLen - 1);
        }

    }
}
