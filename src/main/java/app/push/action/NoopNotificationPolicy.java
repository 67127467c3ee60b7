/*
 * A NotificationPolicy that posts nothing. The show() of its requests returns false without
 * building a notification, its id, channel, title and icon getters return 0 or null, and
 * updateSound does nothing. NotificationRegistry.getPolicy uses it for policy names it does not
 * recognize and ignores the handler argument.
 */
package app.push.action;

import android.content.Intent;
import android.net.Uri;

import java.util.Map;

/**
 * policy which does nothing - show() of its requests returns false
 * used where policies cannot be found
 */
class NoopNotificationPolicy implements NotificationPolicy {
    NoopNotificationPolicy(NotificationChannelHandler defaultNotificationPolicyHandler) {
    }

    @Override
    public NotificationRequest createRequest(Intent intent, Map<String, String> extras) {
        return new NotificationRequest(this, intent) {
            @Override
            public boolean show() {
                return false;
            }
        };
    }

    @Override
    public int nextNotificationId() {
        return 0;
    }

    @Override
    public String getChannelId() {
        return null;
    }

    @Override
    public void updateSound(Uri sound) {
    }

    @Override
    public String getDefaultTitle() {
        return null;
    }

    @Override
    public int getSmallIcon() {
        return 0;
    }

}
