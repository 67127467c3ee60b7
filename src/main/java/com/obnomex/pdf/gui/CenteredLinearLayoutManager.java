/*
 * Smooth scrolling with this layout manager stops with the target item centred in the list instead
 * of just inside the visible area. Predictive item animations are turned off.
 */
package com.obnomex.pdf.gui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

public class CenteredLinearLayoutManager extends LinearLayoutManager {

    public CenteredLinearLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public CenteredLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public boolean supportsPredictiveItemAnimations() {
        return false;
    }

    // scrolls so that the target item ends up in the middle of the list
    private static class CenteringScroller extends LinearSmoothScroller {

        CenteringScroller(Context context) {
            super(context);
        }

        /**
         * The view's centre is moved onto the container's centre, and snapPreference is ignored.
         * Example: view 100..200 in box 0..1000 gives childCenter 150 and containerCenter 500, so
         * it returns 350.
         */
        @Override
        public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
            final int childCenter = viewStart + (viewEnd - viewStart) / 2;
            final int containerCenter = boxStart + (boxEnd - boxStart) / 2;
            return containerCenter - childCenter;
        }
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {

        // A new scroller is built for each call because a SmoothScroller is given one target
        // position and then run by startSmoothScroll.
        RecyclerView.SmoothScroller linearSmoothScroller =
                new CenteringScroller(recyclerView.getContext());
        linearSmoothScroller.setTargetPosition(position);
        startSmoothScroll(linearSmoothScroller);
    }
}
