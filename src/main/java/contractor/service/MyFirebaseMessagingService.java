/*
 * Turns Firebase Cloud Messaging events into local notifications and stores each new registration
 * token under "fcm_token" in the "Preferences" shared preferences. A message with a data payload
 * or a notification part is shown as a notification that opens MainActivity. Its title and body
 * come from the notification part when set, and otherwise from the data keys "title" and "body". A
 * data "id" chooses the notification id, and nothing is posted unless POST_NOTIFICATIONS is
 * granted.
 */
package contractor.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import contractor.hamgaman.R;
import contractor.ui.view.activity.MainActivity;

import androidx.core.content.ContextCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.NotificationCompat;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a data payload.
        // A message with both parts is shown once.
        if (remoteMessage.getData().size() > 0) {
            showNotification(remoteMessage);
        } else if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage);
        }
    }

    /**
     * Called when the FCM registration token is updated.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        saveToken(token);
    }


    private void saveToken(String token) {
        SharedPreferences prefs = getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("fcm_token", token);
        editor.apply();
    }


    private void showNotification(RemoteMessage remoteMessage) {
        Integer notificationId = null;
        PendingIntent pendingIntent=null;
        String msg;
        String title;


        // Fall back to the data payload when the notification part has no text.
        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody()!=null){
            msg=remoteMessage.getNotification().getBody();
        }else {
            // If neither source has a body, msg stays null and the notification shows no text
            // line.
            msg=remoteMessage.getData().get("body");
        }




        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getTitle()!=null){
            title=remoteMessage.getNotification().getTitle();
        }else {
            title=remoteMessage.getData().get("title");
        }


        String NOTIFICATION_CHANNEL_ID = getString(R.string.default_notification_channel_id);

        final int icon = R.drawable.ic_stat_ic_notification;
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // With no "id", every notification uses 0, so each new one replaces the last. A data id of
        // "7" gives notification 7 and request code 7. A non-numeric id makes Integer.parseInt
        // throw NumberFormatException, and this method does not catch it.
        if (remoteMessage.getData().get("id") != null) {
            notificationId = Integer.parseInt(remoteMessage.getData().get("id"));
        } else {
            notificationId = 0;
        }


        final Intent intent = new Intent(this, MainActivity.class);
        // With FLAG_ACTIVITY_CLEAR_TOP, when MainActivity is already in the task, the activities
        // above it are cleared rather than a new copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // The request code is the notification id, so each notification has its own one-shot
        // intent. FLAG_IMMUTABLE is required for pending intents from Android 12 on.
        pendingIntent = PendingIntent.getActivity(this,notificationId,intent,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);




        // The notification has high priority and the default notification sound. setGroup lets the
        // system bundle these notifications together, and auto-cancel removes each one when it is
        // tapped.
        final NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(msg)
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(pendingIntent)
                .setPriority(Notification.PRIORITY_MAX)
                .setGroup("contractor.hamgaman.NOTIFICATION_APP")
                .setColor(
                        getResources().getColor(R.color.colorPrimary)
                );


        Notification notification = notificationBuilder.build();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(MyFirebaseMessagingService.this);


        /*Checking if the android version is greater than oreo*/
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {


            // Re-creating an existing channel id does not reset the importance or sound the user
            // has chosen, so this runs on every message without overriding those settings.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "پیام جدید", NotificationManager.IMPORTANCE_HIGH);

            notificationManager.createNotificationChannel(notificationChannel);


        }
        // This check comes after the notification is built and the channel created; without the
        // grant the message is dropped and nothing is shown.
        if (ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        notificationManager.notify(notificationId,notification);

    }


}
