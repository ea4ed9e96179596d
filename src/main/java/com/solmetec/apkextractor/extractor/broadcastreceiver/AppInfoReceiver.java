/*
 * Handles a package broadcast by asking the user whether to back up the named app. When
 * AppActions.isOreo() holds, the question is a notification whose Dismiss and BackUp actions come
 * from NotificationActivity; otherwise it is a BackupNotificationDialog. Nothing is shown unless
 * the backup notification preference is on and the app's name resolves.
 */
package com.solmetec.apkextractor.extractor.broadcastreceiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.solmetec.apkextractor.extractor.R;
import com.solmetec.apkextractor.extractor.dialogs.BackupNotificationDialog;
import com.solmetec.apkextractor.extractor.ui.NotificationActivity;
import com.solmetec.apkextractor.extractor.utils.AppActions;
import com.solmetec.apkextractor.extractor.utils.AppPreferences;

public class AppInfoReceiver extends BroadcastReceiver {

    /**
     * Offers a backup of a newly received package when the "BackupNotificationOn" preference is
     * on. AppPreferences is initialized here too, so the preference read works when this receiver
     * is the entry point.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        AppPreferences.init(context);
        boolean backupNotification = AppPreferences.getBoolean(-1, "BackupNotificationOn", false);
        if (backupNotification) {
            // The data string has the form "package:<name>", so removing the prefix leaves the
            // bare package name used below.
            String packageName = intent.getDataString();
            packageName = packageName.replace("package:", "");
            String appName = AppActions.getAppName(packageName, context);
            if (packageName != null && appName != null) {
                // Notification id 0 is used for every offer, so cancelling 0 first removes any
                // earlier unanswered offer and only the latest app is shown; both pending intents
                // are created with the same id.
                if (AppActions.isOreo()) {
                    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                    manager.cancel(0);
                    PendingIntent cancelPendingIntent = NotificationActivity.createNotificationIntent(0, context);
                    PendingIntent okPendingIntent = NotificationActivity.createExtractIntent(0, context, packageName);
                    NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
                    builder.setPriority(NotificationCompat.PRIORITY_MAX)
                            .setDefaults(NotificationCompat.DEFAULT_ALL)
                            .setSmallIcon(R.drawable.notification_icon)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText("Can I take backup of " + appName + " App ?")
                            .setAutoCancel(true)
                            .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Dismiss", cancelPendingIntent)
                            .addAction(android.R.drawable.sym_def_app_icon, "BackUp", okPendingIntent);
                    manager.notify(0, builder.build());
                } else {
                    // When that check is false, the prompt is a dialog built from the receiver's
                    // context instead of a notification.
                    BackupNotificationDialog backupNotificationDialog = new BackupNotificationDialog(context);
                    backupNotificationDialog.createView(packageName);
                    backupNotificationDialog.show();
                }
            }
        }
    }
}
