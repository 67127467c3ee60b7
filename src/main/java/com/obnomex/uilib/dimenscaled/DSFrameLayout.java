/*
 * Frame layout that scales its own padding once at construction, refreshes display metrics on
 * configuration changes, and before each measure scales its exact width and height specs and its
 * margins through a DimenScaler configured from the layout attributes. Children are not scaled
 * here.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.obnomex.util.DimenScaler;

public class DSFrameLayout extends FrameLayout {
    protected DimenScaler scaler;

    public DSFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaler = DimenScaler.create(context, attrs);
        scaler.scalePadding(this);
    }

    public DSFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // Modes are kept; only sizes from an exact layout width or height change, so match_parent
        // and wrap_content specs pass through.
        widthMeasureSpec = scaler.scaleMeasureWidth(this, widthMeasureSpec);
        heightMeasureSpec = scaler.scaleMeasureHeight(this, heightMeasureSpec);
        scaler.scaleMargins(this);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
