/*
 * Handles the never button: it clears the reminder state and elapsed time, sets the after-skip
 * flag, and restarts the timer so the start prompt returns once skipTime has passed.
 */
package com.obnomex.baseapp;

import android.content.SharedPreferences;

import com.obnomex.p4p.core.ConfirmCallback;

class RemindAfterSkipAction extends ConfirmCallback {
    final TrackingEventHandler h;

    RemindAfterSkipAction(TrackingEventHandler h) {
        this.h = h;
    }

    @Override
    public void onClick() {
        TrackingEventHandler.resetRemind(h);

        final SharedPreferences.Editor editor = h.getPrefs().edit();
        editor.putBoolean("spNeedToRemindAfterSkip", true);
        editor.commit();

        TrackingEventHandler.startTimer(h);
    }
}
