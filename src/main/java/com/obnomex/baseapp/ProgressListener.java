/*
 * Marks the main activity's splash as ready when the splash progress animation ends;
 * ProgressRunnable attaches it to that animation.
 */
package com.obnomex.baseapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

class ProgressListener extends AnimatorListenerAdapter {
    final SplashFragment fr;

    ProgressListener(SplashFragment fr) {
        this.fr = fr;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        fr.getMainActivity().setSplashReady(true);
    }
}
