/*
 * Turns an incoming Firebase message into a local notification. The title, text and sound come
 * from the message's notification part where present and from its data map otherwise. The result
 * is passed to launchPushAction together with the raw action string, and the full data map goes
 * along as extras. Constructing the handler also asks the Firebase messaging service for the
 * current token.
 */
package app.push2;

import android.media.RingtoneManager;
import android.net.Uri;

import app.push.action.NotificationRegistry;

import com.google.firebase.messaging.RemoteMessage;
import com.obnomex.p4p.autodownload.AutoDownloadService;
import com.obnomex.p4p.core.App;
import com.obnomex.push.BaseFirebaseMessagingService;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushMessageHandler extends PushManager {
    public PushMessageHandler() {
        BaseFirebaseMessagingService.fetchToken(true);
    }
    public boolean handleMessage(RemoteMessage message) {
        // The "acction" key is tried first, and "action" only when it yields null.
        String action = message.getData() != null ? message.getData().get("acction") : null;
        if (action == null) {
            action = message.getData().get("action");
        }

        // Default notification sound, used unless the data map mutes it.
        Uri defaultUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        if (message.getNotification() != null && message.getNotification().getSound() != null) {
            NotificationRegistry registry = App.getInstance().getNotificationConfig();
            message.getNotification().getSound();
            Objects.requireNonNull(registry);
        } else if (message.getData() != null && message.getData().get("sound") != null) {
            NotificationRegistry registry = App.getInstance().getNotificationConfig();
            message.getData().get("sound");
            Objects.requireNonNull(registry);
        }

        if (action != null) {


            try {
                JSONObject b = new JSONObject(action);
                NotificationRegistry registry = App.getInstance().getNotificationConfig();
                b.optString("sound", null);
                Objects.requireNonNull(registry);
            } catch (JSONException ignored) {

            }

        }

        // only a sound value of "0" mutes the notification, otherwise the default sound is used
        Uri uri = message.getData() != null && message.getData().get("sound") != null
                && message.getData().get("sound").equals("0") ? null : defaultUri;

        JSONObject aps = null;
        // An unparsable "apps" value leaves aps null, so the alert fallback below is skipped.
        if (message.getData() != null && message.getData().get("apps") != null) {
            try {
                aps = new JSONObject(message.getData().get("apps"));
            } catch (JSONException e) {

            }
        }




        String title = null;

        // Title order: notification title first, then data "title"; the title may stay null.
        if (message.getNotification() != null && message.getNotification().getTitle() != null) {
            title = message.getNotification().getTitle();
        }

        if (title == null && message.getData() != null && message.getData().get("title") != null) {
            title = message.getData().get("title");

        }

        String desc = null;

        // Text order: notification body, then the alert field of aps, then data "message"; it may
        // stay null.
        if (message.getNotification() != null && message.getNotification().getBody() != null) {
            desc = message.getNotification().getBody();
        }

        if (desc == null && aps != null) {
            if (aps.has("alert")) {
                // optString returns the value as text, so a non-string alert arrives in its JSON
                // form.
                desc = aps.optString("alert");
            }
        }

        if (desc == null && message.getData() != null && message.getData().get("message") != null) {
            desc = message.getData().get("message");

        }

        message.getData();
        int badgeCount = AutoDownloadService.NONE;
        Objects.requireNonNull(App.getInstance().getLicenseManager());


        // The action is passed as the raw string even when it holds JSON, and a null uri makes
        // launchPushAction use the silent policy.
        return launchPushAction(title, desc, uri, action, message.getData());
    }
}
