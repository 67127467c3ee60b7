package app.push.action;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;

import androidx.core.app.NotificationCompat;

import com.obnomex.p4p.core.App;

/**
 * notification with title, description, sound and color, using the default notification sound
 */
public class BasicNotification extends NotificationRequest {
    public BasicNotification(NotificationChannelHandler.ChannelPolicy policy, Intent intent) {
        super(policy, intent);
        // Defaults to the system notification sound; setSound(null) leaves the builder's sound
        // unset.
        this.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
    }

    @Override
    public boolean show() {
        // One id per call; it also offsets the PendingIntent request code.
        int notificationId = policy.nextNotificationId();    //inkrementieren
        NotificationCompat.Builder builder = createBuilder(notificationId);
        postNotification(builder, notificationId);
        // Returns false whether or not anything was posted.
        return false;
    }

    protected NotificationCompat.Builder createBuilder(int notificationId) {
        // The request code 3000 + id gives each id its own PendingIntent, e.g. id 100 gives 3100;
        // FLAG_UPDATE_CURRENT puts this message's extras into it when the id comes again (as with
        // the single and silent policies, whose notification this one replaces);
        // FLAG_ONE_SHOT allows it to be sent once; FLAG_IMMUTABLE is required from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getActivity(App.getInstance(), 3000 + notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = (
                new NotificationCompat.Builder(App.getInstance(), policy.getChannelId())
        )
                .setSmallIcon(policy.getSmallIcon()).setAutoCancel(true).setContentIntent(pendingIntent).setStyle(new NotificationCompat.BigTextStyle());
        // A null title falls back to the policy's default title.
        if (title != null) {
            builder.setContentTitle(title);
        } else {
            builder.setContentTitle(policy.getDefaultTitle());
        }

        if (description != null) {
            builder.setContentText(description);
        }

        if (sound != null) {
            builder.setSound(sound);
        }
        if (color != null) {
            builder.setColor(color);
        }
        return builder;
    }

    protected void postNotification(NotificationCompat.Builder builder, int notificationId) {
        // The cast requires a ChannelPolicy, which both constructors enforce by their parameter
        // type.
        NotificationManager notificationManager = ((NotificationChannelHandler.ChannelPolicy) policy).channelHandler.getNotificationManager();
        if (notificationManager != null) {
            notificationManager.notify(notificationId, builder.build());
        }
    }

    /**
     * Per-request image cache, filled through MediaNotification's image listener.
     */
    protected Object cachedImage = null;
}
