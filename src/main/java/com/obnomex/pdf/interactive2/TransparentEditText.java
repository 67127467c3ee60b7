package com.obnomex.pdf.interactive2;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Invisible field placed over a cell only to receive keyboard input. It draws nothing and consumes
 * no touches, so taps reach the page beneath.
 */
class TransparentEditText extends AppCompatEditText {
    public TransparentEditText(Context ctx) {
        super(ctx, null);
        // Color 0 is fully transparent.
        this.setBackgroundColor(0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Make touch through
        return false;
    }

    @Override
    public void onDrawForeground(Canvas canvas) {
        // No foreground or scrollbars
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Draw nothing; the text stays invisible
    }
}
