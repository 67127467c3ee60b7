/*
 * Image view variant whose padding is scaled once at construction by a DimenScaler read from the
 * layout attributes. Configuration changes hand the scaler fresh display metrics, and every
 * measure pass scales exact size specs and the margins before delegating to the base class.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;

import com.obnomex.uilib.FitFolderImageView;
import com.obnomex.util.DimenScaler;

public class DSFitFolderImageView extends FitFolderImageView {
    protected DimenScaler scaler;

    public DSFitFolderImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaler = DimenScaler.create(context, attrs);
        scaler.scalePadding(this);
    }

    public DSFitFolderImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        scaler = DimenScaler.create(context, attrs);
        scaler.scalePadding(this);
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only later measure passes see the new metrics; padding scaled in the constructor is not
        // redone.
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
