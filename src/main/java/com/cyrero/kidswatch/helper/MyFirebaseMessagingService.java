/*
 * Receives Firebase Cloud Messaging callbacks for the app. onNewToken fetches the current instance
 * token and saves it in default shared preferences under "token", where GcmRegisterService picks
 * it up to send to the server. onMessageReceived reads the data payload (inform id, message, kid
 * id, type). While the app reports a network connection and an account, it posts a system
 * notification and broadcasts a "fence_event" intent carrying the message text. Tapping the
 * notification opens KidListActivity in a new task with the kid id, type and inform id as extras.
 */
package com.cyrero.kidswatch.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.cyrero.kidswatch.KidsWatchApp;
import com.cyrero.kidswatch.R;
import com.cyrero.kidswatch.ui.KidInfo.KidListActivity;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    public static final String TAG = "MyFirebaseMessagingServ";

    /**
     * Supplies the PendingIntent request codes; distinct codes keep each notification's
     * PendingIntent, and so its extras, separate.
     */
    Random mIdRandom = new Random();

    @Override
    public void onNewToken(String token) {
        super.onNewToken( token );
        Log.v(TAG,"onNewToken");
        // The token passed in is not what gets stored: the current one is fetched again, and the
        // inner variable of the same name shadows the parameter.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // On failure nothing is saved, and any previously stored token stays in
                        // place.
                        if (!task.isSuccessful()) {
                            Log.e(TAG, "getInstanceId failed"+task.getException());
                            return;
                        }

                        InstanceIdResult result = task.getResult();
                        if( result != null )
                        {
                            String token = result.getToken();
                            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(MyFirebaseMessagingService.this);
                            sharedPreferences.edit().putString("token", token).apply();
                        }
                    }
                });
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Log.d(TAG, " onMessageReceived");

        // An empty data map skips straight to the notification check below.
        if (remoteMessage.getData().size() > 0) {
            Map<String, String> data = remoteMessage.getData();
            String informId = data.get("inform_id");
            String message = data.get("message");
            String kidId = data.get("kid");
            String type = data.get("type");
            String from = data.get("original");

            Log.d(TAG, "Message data Body: " + data.toString());
            Log.d(TAG, "informID: " + informId);
            Log.d(TAG, "message: " + message);
            Log.d(TAG, "kid_id: " + kidId);
            Log.d(TAG, "type: " + type);
            Log.d(TAG, "From: " + from);

            Log.v("yhd-", "onMessageReceived: informID:" + informId + " message:" + message + "kid_id:" + kidId + " type:" + type);
            if (KidsWatchApp.getInstance().isNetworkConnected() && KidsWatchApp.getInstance().hasAccount()) {
                sendNotification(informId, message, kidId, type);
                Intent notification = new Intent("fence_event");
                notification.putExtra("message", message);
                // Setting the package limits delivery to receivers inside this app.
                notification.setPackage(getPackageName());
                sendBroadcast(notification);
            } else {
                Log.v("yhd-", "onMessageReceived: isNetworkConnected:" + KidsWatchApp.getInstance().isNetworkConnected() + " KidsWatchApp.getInstance().hasAccount():" + KidsWatchApp.getInstance().hasAccount());
            }
        }

        if (remoteMessage.getNotification() != null) {
            Log.e(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    private void sendNotification(String informId, String message, String kidId, String type) {
        Log.v("yhd-sendNotification", "informId:" + informId + " message:" + message + " kid_id:" + kidId + " type:" + type);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The kid id is passed whole: KidListActivity compares it with the kids' full ids.
        String nickName = kidId;

        // Keeps only the low 32 bits of the clock, so the value may be negative. As the
        // notification id it keeps a later notification from replacing an earlier one; all of
        // them share one channel.
        int id_modify = (int) System.currentTimeMillis();
        String CHANNEL_ID = getPackageName();
        String CHANNEL_NAME = getString(R.string.app_name);

        // Android N and up build with the platform Notification.Builder, adding a channel on O and
        // up; older releases use NotificationCompat.Builder with no channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Notification.Builder notification = new Notification.Builder(this).setAutoCancel(true).setContentTitle(this.getString(R.string.information))
                    .setContentText(message).setSound(defaultSoundUri).setSmallIcon(R.drawable.notification);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O a notification without a valid channel id is not shown, so the id
                // set here must match the channel created below.
                notification.setChannelId(CHANNEL_ID);
                // 设置通知渠道重要性
                NotificationChannel notificationChannel;

                // Creating a channel whose id already exists does not change its importance or
                // other behaviour settings, so the settings below take effect only when the
                // channel is first made, and the user can change them afterwards.
                notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

                // bypass do not disturb
                notificationChannel.setBypassDnd(true);
                notificationChannel.canBypassDnd();
                int viewLevel = NotificationCompat.VISIBILITY_SECRET;
                // Secret visibility hides these notifications on a secure lock screen.
                notificationChannel.setLockscreenVisibility(viewLevel);
                notificationChannel.shouldShowLights();
                // 设置通知灯
                notificationChannel.enableLights(true);
                notificationChannel.canShowBadge();
                // 设置通知是否震动
                notificationChannel.enableVibration(true);
                notificationChannel.getAudioAttributes();
                notificationChannel.getGroup();
                // add channel
                mNotifyMgr.createNotificationChannel(notificationChannel);
            }

            Intent intent = new Intent(this, KidListActivity.class);
            intent.putExtra("notification_kid_id", nickName);
            intent.putExtra("notification_type", type);
            intent.putExtra("notification_inform_id", informId);
            // NEW_TASK is needed to start an activity from a service context; with CLEAR_TASK, any
            // activities already in that task are removed and KidListActivity becomes its root.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // PendingIntents that differ only in extras match each other, so FLAG_UPDATE_CURRENT
            // with a shared request code would overwrite the extras of earlier notifications; a
            // random code keeps them apart, barring a rare collision.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, mIdRandom.nextInt(),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setContentIntent(pendingIntent);

            mNotifyMgr.notify(id_modify, notification.build());
        } else {

            Intent intent = new Intent(this, KidListActivity.class);
            intent.putExtra("notification_kid_id", nickName);
            intent.putExtra("notification_type", type);
            intent.putExtra("notification_inform_id", informId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, mIdRandom.nextInt(),
                    intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // Below Android N the compatibility builder needs no channel, and the content intent
            // is attached inside the builder chain rather than afterwards.
            mNotifyMgr.notify(id_modify, new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.notification)
                    .setContentTitle(this.getString(R.string.information))
                    .setContentText(message).setAutoCancel(true).setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent).build());
        }
    }
}
