/*
 * Receives Firebase Cloud Messaging callbacks: a new registration token is passed on to the
 * application's database model as a settings value, and a message carrying a notification payload
 * becomes a posted notification. For such a message, an Intent to NotificationDisplay is filled
 * with the message id and every data pair, then wrapped in a one-shot PendingIntent. The
 * notification channel is created if it does not yet exist, and the notification is posted under
 * the message id. A message with only a data payload posts nothing.
 */
package fr.norroto.library.firebase;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import fr.norroto.library.Application;
import fr.norroto.library.DatabaseAdapter;
import fr.norroto.library.NotificationDisplay;
import fr.norroto.library.R;

import java.util.Map;

public class ApplicationFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /** The app's own channel, for a message that names none. */
    private static final String DEFAULT_CHANNEL_ID = "notifications";

    private class Wrapper{
        public String response;
        public int responseCode;
    }

    @Override
    public void onNewToken(String token) {
        // Firebase calls this whenever the token is issued or rotated, so the stored setting
        // follows the latest token.
        sendRegistrationToServer(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            scheduleJob();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            String message = remoteMessage.getNotification().getBody();

            if(remoteMessage.getNotification().getBody() != null)
                sendNotification(message);

            Intent intent = new Intent(getApplicationContext(), NotificationDisplay.class);
            // Copied into the Intent so NotificationDisplay can tell which push opened it.
            intent.putExtra("google.message_id", remoteMessage.getMessageId());

            if (remoteMessage.getData().size() > 0) {
                Map<String, String> data = remoteMessage.getData();

                // Every data value is added as a String extra under its own key; a data key named
                // "google.message_id" would overwrite the id put just above.
                for (String key : data.keySet()){
                    intent.putExtra(key, data.get(key));
                }
            }

            // The request code is the current time truncated to int, so notifications built at
            // different moments get distinct PendingIntents rather than sharing one and its
            // extras. FLAG_ONE_SHOT lets a tap fire it once, and FLAG_IMMUTABLE keeps the extras
            // from being changed by the sender it is handed to.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            // Uses the channel id sent in the message, or the app's own channel when it names none;
            // a channel missing on the device is created first, as Android 8+ shows no notification
            // on a channel that does not exist.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String channelId = remoteMessage.getNotification().getChannelId();
            if (channelId == null)
                channelId = DEFAULT_CHANNEL_ID;
            // The app's own channel gets a localized name from resources; a channel named by the
            // message shows its id as its user-visible name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelId) == null)
                notificationManager.createNotificationChannel(new NotificationChannel(channelId,
                        channelId.equals(DEFAULT_CHANNEL_ID) ? getString(R.string.notification_channel_name) : channelId, NotificationManager.IMPORTANCE_HIGH));

            // PRIORITY_HIGH matters only below Android 8, where channels do not exist;
            // setAutoCancel removes the notification once it is tapped.
            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(this, channelId)
                            .setSmallIcon(R.drawable.ic_stat_notifications)
                            .setContentTitle(remoteMessage.getNotification().getTitle())
                            .setContentText(remoteMessage.getNotification().getBody())
                            .setPriority(NotificationCompat.PRIORITY_HIGH)
                            .setAutoCancel(true)
                            .setContentIntent(pendingIntent);

            // Tag plus id 0 identify the notification, so a second push with the same message id
            // replaces the first, while different ids stack. A null message id leaves a null tag,
            // and such notifications all replace one another.
            notificationManager.notify(remoteMessage.getMessageId(), 0, notificationBuilder.build());
        }
    }

    private void scheduleJob() {
    }

    private void handleNow() {
    }

    private void sendRegistrationToServer(String token) {
        // NotificationAccount reads the token from this settings row when it registers the number.
        ((Application) getApplication()).getM_DbModel().updateStringSetting(DatabaseAdapter.SETTINGS_PUSH_NOTIFICATION_FCM_TOKEN, token);
    }

    private void sendNotification(String messageBody) {
    }
}
