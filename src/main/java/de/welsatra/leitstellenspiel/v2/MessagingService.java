/*
 * Receives Firebase Cloud Messaging messages and builds one log line from each message's data map
 * and its notification body. onMessageReceived only logs. The private sendNotification posts a
 * system notification that opens Main when tapped.
 */
package de.welsatra.leitstellenspiel.v2;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import androidx.core.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Random;

public class MessagingService extends FirebaseMessagingService {

    public static final String TAG = "MessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.d(TAG, remoteMessage.getData() + "");

        // msg starts empty, so a message with neither data nor a notification logs an empty line.
        // The data map is appended through its toString form, such as "{key=value}", and the body
        // follows after a space.
        String msg = "";

        if (remoteMessage.getData().size() > 0)
            msg += remoteMessage.getData();

        if (remoteMessage.getNotification() != null)
            msg += " " + remoteMessage.getNotification().getBody();

        Log.d(TAG, msg);
    }

    private void sendNotification(String messageBody) {

        // A random id below 60000 makes each call post its own notification instead of replacing
        // the last one. Two calls can still draw the same id.
        int notificationId = new Random().nextInt(60000);

        Intent intent = new Intent(this, Main.class);
        // With CLEAR_TOP, an existing Main instance comes to the top and the activities above it
        // are closed, so no second copy is stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 and FLAG_ONE_SHOT make the pending intent usable for a single launch
        // only.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                intent,
                PendingIntent.FLAG_ONE_SHOT
        );

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setColor(getColor(R.color.colorPrimary))
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_notification)
                .setPriority(4);

        notificationBuilder.setStyle(new NotificationCompat.InboxStyle());

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
