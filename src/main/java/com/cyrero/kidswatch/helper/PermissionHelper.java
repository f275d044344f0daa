package com.cyrero.kidswatch.helper;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v7.app.AlertDialog;

/**
 * Asks the user for permissions the app can't request by itself.
 */
public class PermissionHelper {

    /**
     * When the app's notifications are turned off, asks the user to turn them on; OK opens the
     * app's notification settings (requestCode comes back in onActivityResult).
     */
    public static void getNotificationPermission(final Activity activity, String title, String message,
                                                 String ok, String cancel, final int requestCode) {
        if (NotificationManagerCompat.from(activity).areNotificationsEnabled()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                    .putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                        } else {
                            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", activity.getPackageName(), null));
                        }
                        activity.startActivityForResult(intent, requestCode);
                    }
                })
                .setNegativeButton(cancel, null)
                .show();
    }
}
