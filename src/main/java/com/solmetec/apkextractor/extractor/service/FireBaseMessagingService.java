/*
 * Handles incoming Firebase Cloud Messaging messages. Each message has its sender and notification
 * body logged. Only messages whose data payload contains a "VersionUpdate" key produce a system
 * notification. That notification uses the app name as its title and the message's notification
 * body, if there is one, as its text, and tapping it opens MainActivity.
 */
package com.solmetec.apkextractor.extractor.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.solmetec.apkextractor.extractor.R;
import com.solmetec.apkextractor.extractor.ui.MainActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FireBaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = FireBaseMessagingService.class.getSimpleName();

    private void sendNotification(RemoteMessage remoteMessage) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, which is updated in place rather than duplicated.
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is the current time truncated to int, so each notification gets its own id and
        // does not replace an earlier one; two posted in the same millisecond would share an id.
        notificationManager.notify((int) System.currentTimeMillis(), notBuilder.build());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, "Notification Message Body: " + (remoteMessage.getNotification() != null ? remoteMessage.getNotification().getBody() : null));
        // Only the presence of the key is tested; its value is never read.
        boolean isVersionUpdate = remoteMessage.getData().containsKey("VersionUpdate");
        if (isVersionUpdate) {
            sendNotification(remoteMessage);
        }
    }
}
