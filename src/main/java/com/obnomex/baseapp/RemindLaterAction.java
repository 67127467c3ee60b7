/*
 * Handles the later button: it clears the reminder state and elapsed time, sets the remind flag,
 * and restarts the timer so the start prompt returns once remindTime has passed.
 */
package com.obnomex.baseapp;

import android.content.SharedPreferences;

import com.obnomex.p4p.core.ConfirmCallback;

class RemindLaterAction extends ConfirmCallback {
    final TrackingEventHandler h;

    RemindLaterAction(TrackingEventHandler h) {
        this.h = h;
    }

    @Override
    public void onClick() {
        TrackingEventHandler.resetRemind(h);

        final SharedPreferences.Editor editor = h.getPrefs().edit();
        editor.putBoolean("spNeedToRemind", true);
        editor.commit();

        TrackingEventHandler.startTimer(h);
    }
}
