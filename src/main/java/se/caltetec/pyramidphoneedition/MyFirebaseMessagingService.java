/*
 * Turns incoming Firebase Cloud Messaging messages into notifications that open WebViewActivity,
 * and stores each new registration token in private preferences. onMessageReceived reads the
 * title, body and sound from the message's notification payload. It builds two notification
 * variants and posts one of them, chosen by whether PeApplication reports the app as in the
 * background. Both variants are built for the "Default" channel, which onMessageReceived creates
 * on Android O and later; each message also creates the CHANNEL_ID channel through
 * createNotificationChannel.
 */
package se.caltetec.pyramidphoneedition;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    public static String TAG = "FirebaseMessageService";


    /**
     * Saves the token under key "ID" in the preferences file named by TAG; apply writes
     * asynchronously, and each refresh overwrites the previous value.
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        SharedPreferences settings = getSharedPreferences(TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("ID", token);
        editor.apply();
        Log.d(TAG, "Refreshed token: " + token);
    }



    private final String CHANNEL_ID = "PyramidPhoneEdition";
    /**
     * Channel name and description both come from the app name, using the nova variant when the
     * is_nova resource flag is true; below O there are no channels, so nothing happens.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = "";
            String description = "";
            if (getResources().getBoolean(R.bool.is_nova)) {
                name = getString(R.string.app_name_nova);
                description = getString(R.string.app_name_nova);
            } else {
                name = getString(R.string.app_name);
                description = getString(R.string.app_name);
            }

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
            channel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        createNotificationChannel();

        if (message.getData().size() > 0) {

        }

        // The same is_nova switch picks the launcher mipmap used as both the small and the large
        // icon.
        int icon = 0;
        if (getResources().getBoolean(R.bool.is_nova)) {
            icon = R.mipmap.ic_launcher_nova;
        } else {
            icon = R.mipmap.launcher;
        }

        // The placeholders stay only when the message has no notification payload, so a data-only
        // message shows "Title" and "Body".
        String title = "Title";
        String body = "Body";
        String sound = null;

        if (message.getNotification() != null) {
            title = message.getNotification().getTitle();
            body = message.getNotification().getBody();
            sound = message.getNotification().getSound();
        }

        Intent intent = new Intent(this, WebViewActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once; only the foreground variant uses
        // it, and that variant also auto-cancels when tapped.
        int flags = PendingIntent.FLAG_ONE_SHOT;
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "Default")
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(
                        this.getResources(), icon))
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setContentIntent(pIntent);

        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        String channelId = "Default";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, "Default channel", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        // Any non-null sound name in the payload plays the device's default notification sound
        // rather than the named one, and only the foreground variant gets it.
        if (sound != null) {
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            builder.setSound(soundUri);
        }


        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, "Default")
                .setSmallIcon(icon)
                .setLargeIcon(BitmapFactory.decodeResource(
                        this.getResources(), icon))
                .setContentTitle(title)
                .setContentText(body);
        // The background variant opens WebViewActivity through a back stack built from its
        // declared parents; SINGLE_TOP with CLEAR_TOP reuses an existing instance instead of
        // stacking a new one, and FLAG_UPDATE_CURRENT keeps one PendingIntent for request code 0.
        Intent resultIntent = new Intent(this, WebViewActivity.class);

        resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
        stackBuilder.addParentStack(WebViewActivity.class);

        stackBuilder.addNextIntent(resultIntent);
        PendingIntent resultPendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_UPDATE_CURRENT
                );

        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Fixed ids mean each new notification replaces the previous one of the same variant: id
        // 1010 in the background, id 0 otherwise.
        if (PeApplication.isApplicationOnBackground()) {
            int mNotificationId = 1010;
            mNotificationManager.notify(mNotificationId, mBuilder.build());
        }
        else {
            int mNotificationId = 0;
            mNotificationManager.notify(mNotificationId, builder.build());
        }
    }

}
