/*
 * Handles the rate-now button: it clears the reminder state, then opens this app's store listing,
 * and falls back to the store's web page when no app handles the store link.
 */
package com.obnomex.baseapp;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.ConfirmCallback;

class RateNowAction extends ConfirmCallback {
    final TrackingEventHandler h;

    RateNowAction(TrackingEventHandler h) {
        this.h = h;
    }

    @Override
    public void onClick() {
        // Resetting first stops later prompts: the start prompt has already cleared spNeedToShow,
        // so with both remind flags false, start() finds no stage to arm.
        TrackingEventHandler.resetRemind(h);
        // Any other exception, including one thrown by the fallback, is swallowed.
        try {
            Uri uri = Uri.parse("market://details?id=" + App.getInstance().getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the listing off the back stack, and NEW_DOCUMENT with MULTIPLE_TASK
            // opens it as its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                App.getInstance().getCurrentActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // no store app available, open the store page in the browser
                App.getInstance().getCurrentActivity().startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + App.getInstance().getPackageName())));
            }
        } catch (Exception e) {
            //ignore
        }
    }
}
