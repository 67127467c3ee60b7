/*
 * Custom View variant that computes its cover geometry while measuring and, beyond that, only
 * tracks scrolling. onMeasure() picks layoutMode 1 for portrait or square and 2 for landscape and
 * builds a new FrameLayout container. It derives areaRect, viewRect and reflectionRect from the
 * fractional fields and measures the container to exactly the cover size, and onLayout() then
 * centers that container. Drags change scrollOffset, which is kept at 0 or above. onLayout() uses
 * the container that onMeasure() builds, so it must follow a measure pass.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;


public class CopyOfQueCoverFlow  extends View implements GestureDetector.OnGestureListener {

    /**
     * Fractions of the view size: the gap fields bound areaRect in layoutMode 1, the edge scale
     * fields bound it in layoutMode 2, and the remaining factors size the cover and reflection.
     */
    protected float leftGap, topGap, rightGap, bottomGap, leftScale, topScale, rightScale, bottomScale, widthScale, heightScale, coverWidthScale, coverHeightScale, reflectScaleX, reflectScaleY, reflectRatio, dragFactor;

    protected int width, height, coverWidth, coverHeight, measureSpecWidth, measureSpecHeight, layoutMode;

    protected float scrollOffset = 0;

    protected RectF viewRect = new RectF();
    protected RectF reflectionRect = new RectF();
    protected RectF areaRect = new RectF();
    protected Rect clipRect = new Rect();

    protected GestureDetector gestureDetector;

    protected FrameLayout container = null;


    public CopyOfQueCoverFlow(Context context, AttributeSet attributeSet)
    {
        this(context, attributeSet, 0);
    }

    public CopyOfQueCoverFlow(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context,attributeSet,defStyle);
        initDefaults();
    }

    /**
     * Runs in the constructor, so the fractions are set before onMeasure() reads them.
     */
    protected void initDefaults()
    {
        leftGap = 0.15F;
        topGap = 0.1F;
        rightGap = 0.15F;
        bottomGap = 0.2F;
        leftScale = 0.15F;
        topScale = 0.05F;
        rightScale = 0.1F;
        bottomScale = 0.05F;
        widthScale = 1.0F;
        heightScale = 0.75F;
        coverWidthScale = 0.6F;
        coverHeightScale = 0.6F;
        reflectScaleX = 0.6F;
        reflectScaleY = 0.6F;
        reflectRatio = 0.4F;
        dragFactor = 0.5F;
        gestureDetector = new GestureDetector(getContext(), this);
        new Scroller(getContext());
    }

    @Override
    public boolean onDown(MotionEvent motionEvent)
    {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent)
    {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent)
    {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2)
    {

        if(layoutMode == 1)     {
            float previousOffset = this.scrollOffset;
            // Only vertical movement counts here: a 40 px drag downwards gives v2 = -40 and raises
            // the offset by 20.
            this.scrollOffset = this.scrollOffset  - v2 * this.dragFactor;

            // The offset has a floor of 0 but no ceiling.
            if(this.scrollOffset < 0.0F)
                this.scrollOffset = 0.0F;

            if(previousOffset != this.scrollOffset)
                this.postInvalidate();
        }
        else {
            float previousOffset = this.scrollOffset;
            // Both axes count, at a quarter of their difference: v = 20 and v2 = 0 add 5.
            this.scrollOffset += (v - v2) * this.dragFactor / 2.0F;

            if(this.scrollOffset < 0.0F)
                this.scrollOffset = 0.0F;

            if(previousOffset != this.scrollOffset)
                this.postInvalidate();
        }

        return true;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent)
    {

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2)
    {
        // The fling is consumed and the offset does not move.
        return true;
    }


    @Override
    public boolean onTouchEvent(MotionEvent motionEvent)
    {
        return this.gestureDetector.onTouchEvent(motionEvent);
    }

    /**
     * Not implemented
     * @param canvas
     */
    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        super.onLayout(changed, l, t, r, b);

        // A 700 by 840 cover in a 1000 by 1600 view is placed at 150, 380, 850, 1220.
        int leftMarginValue = (this.width  - this.coverWidth) / 2;
        int topMarginValue = (this.height - this.coverHeight) / 2;
        int rightMarginValue = leftMarginValue + coverWidth;
        int bottomMarginValue = topMarginValue + coverHeight;

        this.container.layout(leftMarginValue, topMarginValue, rightMarginValue, bottomMarginValue);
    }

    @Override
    protected void onMeasure(int v, int i1)
    {
        super.onMeasure(v, i1);
        width = getMeasuredWidth();
        height = getMeasuredHeight();

        layoutMode = 1;

        if(width > height)
            layoutMode = 2;

        // A new container is built on every measure pass.
        this.container = new FrameLayout(getContext());

        // layoutMode 1 maps to case 0 and layoutMode 2 to case 1; any other value throws.
        switch (layoutMode - 1) {
            case 0:
                // For a 1000 by 1600 view: areaRect is 150..850 by 160..1280, the cover 700 by
                // 840, viewRect at (150, 440) and the 420 by 504 reflection at (290, 160).
                areaRect.left = (float) (width * leftGap);
                areaRect.right = (float) (width * (1.0F - rightGap));
                areaRect.top = (float) (height * topGap);
                areaRect.bottom = (float) (height * (1.0F - bottomGap));

                coverWidth = Math.round(areaRect.width() * widthScale);
                coverHeight = Math.round(areaRect.height() * heightScale);
                viewRect.set(0.0F, 0.0F, coverWidth, coverHeight);
                reflectionRect.set(0.0F, 0.0F, coverWidth, coverHeight);
                reflectionRect.left *= reflectScaleX;
                reflectionRect.top *= reflectScaleX;
                reflectionRect.right *= reflectScaleX;
                reflectionRect.bottom *= reflectScaleX;

                viewRect.offsetTo((float) areaRect.left + (float) (areaRect.width() - viewRect.width()) / 2.0F, areaRect.bottom - viewRect.height());
                reflectionRect.offsetTo((float) areaRect.left + (float) (areaRect.width() - reflectionRect.width()) / 2.0F, areaRect.top);
                break;
            case 1:
                // For a 1600 by 1000 view: areaRect is 240..1440 by 50..950, the cover 720 by 540,
                // viewRect at (240, 410) and the 432 by 324 reflection at (1008, 50).
                areaRect.left = (float) (width * leftScale);
                areaRect.right = (float) (width * (1.0F - rightScale));
                areaRect.top = (float) (height * topScale);
                areaRect.bottom = (float) (height * (1.0F - bottomScale));

                coverWidth = Math.round(areaRect.width() * coverWidthScale);
                coverHeight = Math.round(areaRect.height() * coverHeightScale);
                viewRect.set(0.0F, 0.0F, coverWidth, coverHeight);
                reflectionRect.set(0.0F, 0.0F, coverWidth, coverHeight);
                reflectionRect.left *= reflectScaleY;
                reflectionRect.top *= reflectScaleY;
                reflectionRect.right *= reflectScaleY;
                reflectionRect.bottom *= reflectScaleY;

                viewRect.offsetTo(areaRect.left, areaRect.bottom - viewRect.height());
                reflectionRect.offsetTo(areaRect.right - reflectionRect.width(), areaRect.top);
                break;
            case 2:
            default:
                throw new IllegalStateException();
        }

        // EXACTLY forces the container to the full cover size rather than capping it.
        measureSpecWidth = MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.EXACTLY);
        measureSpecHeight = MeasureSpec.makeMeasureSpec(coverHeight, MeasureSpec.EXACTLY);

        this.container.measure(measureSpecWidth, measureSpecHeight);
    }

}
