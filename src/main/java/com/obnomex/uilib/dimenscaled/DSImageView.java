/*
 * Image view whose dimensions follow a DimenScaler: padding is scaled once when constructed,
 * display metrics are refreshed on configuration change, and each measure pass scales exact size
 * specs and resets margins from the scaler's cached originals.
 */
package com.obnomex.uilib.dimenscaled;

import android.content.Context;
import android.content.res.Configuration;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.obnomex.util.DimenScaler;

public class DSImageView extends ImageView {
    protected DimenScaler scaler;

    public DSImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaler = DimenScaler.create(context, attrs);
        // Scaling happens once; calling scalePadding again would multiply the already scaled
        // padding.
        scaler.scalePadding(this);
    }

    public DSImageView(Context context, AttributeSet attrs, int defStyleAttr) {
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
        // Margins derive from cached originals, so repeated passes do not compound.
        scaler.scaleMargins(this);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

}
