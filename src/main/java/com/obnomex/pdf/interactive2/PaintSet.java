/*
 * Holds the two paints used for drawing: a 3-pixel outline and a fill that also strokes its edges;
 * neither sets a color here.
 */
package com.obnomex.pdf.interactive2;

import android.graphics.Paint;

public class PaintSet {
    protected Paint strokePaint;
    protected Paint fillPaint;

    public PaintSet() {
        this.strokePaint = new Paint();
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setStrokeWidth(3);

        this.fillPaint = new Paint();
        this.fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
    }
}
