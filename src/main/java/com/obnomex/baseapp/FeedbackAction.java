/*
 * Dialog button handler that sets the rating-disabled flag, so start() no longer launches the
 * timer, then opens the feedback email.
 */
package com.obnomex.baseapp;

import com.obnomex.baseapp.account.MenuFragment;

import com.obnomex.p4p.core.ConfirmCallback;

class FeedbackAction extends ConfirmCallback {
    final TrackingEventHandler h;

    FeedbackAction(TrackingEventHandler h) {
        this.h = h;
    }

    @Override
    public void onClick() {
        TrackingEventHandler.disableRating(h);
        MenuFragment.sendFeedbackEmail();
    }
}
