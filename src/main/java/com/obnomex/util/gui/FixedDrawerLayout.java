/*
 * A DrawerLayout that remembers the last disallow-intercept request, so dispatchTouchEvent can
 * lift that request for multi-pointer events and restore it afterwards.
 */
package com.obnomex.util.gui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.drawerlayout.widget.DrawerLayout;

/**
 * While a child disallows intercepting touch events, multi-pointer events are dispatched
 * with intercepting temporarily allowed again.
 */
public class FixedDrawerLayout extends DrawerLayout
{
    private boolean disallowIntercept = false;
    public FixedDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The second request for true goes through the override below, so disallowIntercept stays
        // true and the request is passed up the parent chain again.
        if (ev.getPointerCount() > 1 && disallowIntercept) {
            requestDisallowInterceptTouchEvent(false);
            boolean r = super.dispatchTouchEvent(ev);
            requestDisallowInterceptTouchEvent(true);

            return r;
        } else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean b) {
        disallowIntercept = b;
        // The request is still passed to DrawerLayout, so ancestors receive the same request as
        // they would without the override.
        super.requestDisallowInterceptTouchEvent(b);

    }

    public FixedDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
