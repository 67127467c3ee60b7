/*
 * Push handler that turns an incoming message into a shown notification. It builds the tap intent
 * from the notification config and picks a creation policy by whether a sound Uri is present. It
 * then fills in title, text, sound, extras and color before showing the request.
 */
package com.obnomex.baseapp.policy;

import android.content.Intent;
import android.net.Uri;

import app.push.action.NotificationRequest;
import app.push2.PushMessageHandler;

import com.obnomex.p4p.core.App;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.Map;

public class LinkPolicy extends PushMessageHandler {

    @Override
    protected boolean launchPushAction(String tmpTitle, String tmpText, Uri tmpUri, String channel, Map<String, String> data) {
        Intent tmpIntent = App.getInstance().getNotificationConfig().createIntent(tmpTitle, tmpText, channel);
        // A message without sound goes to the silent channel.
        NotificationRequest request = (tmpUri == null ? App.getInstance().getNotificationConfig().getSilentPolicy() : App.getInstance().getNotificationConfig().getSinglePolicy(tmpUri)).createRequest(tmpIntent, data);
        request.setTitle(tmpTitle);
        request.setDescription(tmpText);
        // The sound is set even when it is null, on the silent path.
        request.setSound(tmpUri);
        request.setExtras(data);
        request.setColor(R.color.ic_launcher_background);
        request.show();
        // Returning true reports the message as handled on every path.
        return true;
    }
}
