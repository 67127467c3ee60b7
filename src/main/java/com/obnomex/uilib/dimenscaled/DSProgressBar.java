/*
 * Progress bar whose padding is scaled once at construction by a DimenScaler built from its
 * attributes. Later configuration changes feed the scaler new display metrics, and every measure
 * pass scales exact width and height specs and the margins before the base measurement.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.obnomex.util.DimenScaler;

public class DSProgressBar extends ProgressBar {
    protected DimenScaler scaler;

    public DSProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaler = DimenScaler.create(context, attrs);
        // Text size is not scaled here, unlike the text view variants.
        scaler.scalePadding(this);
    }

    public DSProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // Specs of match_parent or wrap_content views pass through unchanged.
        widthMeasureSpec = scaler.scaleMeasureWidth(this, widthMeasureSpec);
        heightMeasureSpec = scaler.scaleMeasureHeight(this, heightMeasureSpec);
        scaler.scaleMargins(this);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
