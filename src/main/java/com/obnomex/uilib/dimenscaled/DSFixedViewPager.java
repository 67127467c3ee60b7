/*
 * View pager that scales its padding once when built, refreshes the scaler's display metrics on
 * configuration change, and scales exact size specs and margins before each measure.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.util.DimenScaler;
import com.obnomex.util.gui.FixedViewPager;

public class DSFixedViewPager extends FixedViewPager {
    protected DimenScaler scaler;

    /**
     * With null attrs the scaler falls back to the default source-device sizes from resources.
     */
    public DSFixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaler = DimenScaler.create(context, attrs);
        scaler.scalePadding(this);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        scaler.setDisplay(getContext().getResources().getDisplayMetrics(), getContext().getResources().getConfiguration());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Scaled before super, so the base class measures against the scaled size.
        widthMeasureSpec = scaler.scaleMeasureWidth(this, widthMeasureSpec);
        heightMeasureSpec = scaler.scaleMeasureHeight(this, heightMeasureSpec);
        scaler.scaleMargins(this);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
