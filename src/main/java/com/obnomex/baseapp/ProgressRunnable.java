/*
 * Animates the splash fragment's progress bar from 0 to 500 over one second on a decelerating
 * curve, and attaches ProgressListener so the splash is flagged ready when the animation finishes.
 */
package com.obnomex.baseapp;

import android.animation.ObjectAnimator;
import android.view.animation.DecelerateInterpolator;

class ProgressRunnable implements Runnable {
    final SplashFragment fr;

    ProgressRunnable(SplashFragment fr) {
        this.fr = fr;
    }

    @Override
    public void run() {
        // A failure while building or starting the animator is only printed, and the splash is
        // then never flagged ready by this path.
        try {
            ObjectAnimator animation = ObjectAnimator.ofInt(fr.progressBar, "progress", 0, 500);
            animation.setDuration(1000);
            animation.setInterpolator(new DecelerateInterpolator());
            animation.addListener(new ProgressListener(fr));
            animation.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
