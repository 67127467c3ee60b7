/*
 * Notification channel handler that supplies the app name as the default title and the app's
 * notification small icon.
 */
package com.obnomex.baseapp.policy;

import app.push.action.NotificationChannelHandler;

import com.obnomex.p4p.core.App;

import de.motorpresse.ams.digimagkiosk.R;

public class NotificationPolicy extends NotificationChannelHandler {

    @Override
    public String getDefaultTitle() {
        return App.getInstance().getString(R.string.app_name);
    }

    @Override
    public int getSmallIconRes() {
        return R.drawable.ic_notification_icon;
    }

}
