/*
 * Linear layout scaled by a DimenScaler read from its layout attributes: its padding once at
 * construction, its exact size specs and margins on every measure, with display metrics refreshed
 * on configuration changes. Child views keep their own sizes unless they scale themselves.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.obnomex.util.DimenScaler;

public class DSLinearLayout extends LinearLayout {
    protected DimenScaler scaler;

    public DSLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaler = DimenScaler.create(context, attrs);
        scaler.scalePadding(this);
    }

    public DSLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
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
        widthMeasureSpec = scaler.scaleMeasureWidth(this, widthMeasureSpec);
        heightMeasureSpec = scaler.scaleMeasureHeight(this, heightMeasureSpec);
        // Each pass resets margins from the values first seen, so the factor is applied once, not
        // once per pass.
        scaler.scaleMargins(this);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
