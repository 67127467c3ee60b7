/*
 * Decides how notifications are posted: which request type is built, which ids and channel are
 * used, and the default title and icon.
 */
package app.push.action;

import android.content.Intent;
import android.net.Uri;

import java.util.Map;

/**
 * a policy which creates NotificationRequests
 */
public interface NotificationPolicy {
    NotificationRequest createRequest(Intent intent, Map<String,String> extras);

    int nextNotificationId();

    String getChannelId();

    void updateSound(Uri sound);

    String getDefaultTitle();
    int getSmallIcon();
}
