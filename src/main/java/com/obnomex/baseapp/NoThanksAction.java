/*
 * Dialog button handler that only sets the rating-disabled flag, so start() no longer launches the
 * prompt timer.
 */
package com.obnomex.baseapp;

import com.obnomex.p4p.core.ConfirmCallback;

class NoThanksAction extends ConfirmCallback {
    final TrackingEventHandler h;

    NoThanksAction(TrackingEventHandler h) {
        this.h = h;
    }

    @Override
    public void onClick() {
        TrackingEventHandler.disableRating(h);
    }
}
