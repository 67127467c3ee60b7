/*
 * Custom-font text view whose padding and text size are scaled once at construction by a
 * DimenScaler built from the layout attributes. On each configuration change the scaler takes the
 * current display metrics, and each measure pass scales exact width and height specs and the
 * margins before the base class measures.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.util.DimenScaler;
import com.obnomex.util.gui.CustomFontTextView;

public class DSCustomFontTextView extends CustomFontTextView {
    /**
     * Owned by this view alone, since the scaler caches this view's original margins.
     */
    protected DimenScaler scaler;

    public DSCustomFontTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaler = DimenScaler.create(context, attrs);
        scaler.scalePadding(this);
        scaler.scaleTextSize(this);
    }

    public DSCustomFontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaler = DimenScaler.create(context, attrs);
        scaler.scalePadding(this);
        scaler.scaleTextSize(this);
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
        scaler.scaleMargins(this);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
