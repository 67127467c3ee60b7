/*
 * Custom View that lays out one cover area with a front rectangle and a reflection rectangle, and
 * tracks a scroll offset from touch. onMeasure() records the size and picks layoutMode 1 for
 * portrait or square and 2 for landscape. onLayout() uses these to compute areaRect, frontRect and
 * reflectionRect and to measure and place a new FrameLayout container at cover size. Drags and
 * flings move scrollOffset through clampOffset() and the Scroller, and lifting the finger calls
 * snapToCenter(). onDraw() paints only in edit mode.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Scroller;


public class BZVQueCoverFlow extends View implements GestureDetector.OnGestureListener {
	protected FrameLayout container = null;

	protected RectF bounds = new RectF();
	protected Rect clipRect = new Rect();
	protected Paint paint = new Paint();

	protected float scrollOffset = 0;
	/**
	 * Last delta that started a ScrollStep; its sign is compared with each new delta to spot a
	 * change of direction.
	 */
	protected float pendingScroll = 0.0F;

	protected RectF frontRect = new RectF();
	protected RectF reflectionRect = new RectF();
	protected RectF areaRect = new RectF();

	//Property
	protected float gapLeft = 0.005F, gapRight = 0.005F;
	protected float leftScale = 1.0F, leftReflectScale = 1.0F, centerScale = 1.0F, centerReflectScale = 1.0F;
	protected float reflectScaleLeft = 0.7F, reflectScaleRight = 0.7F, reflectScale = 0.9F;

	protected float dragFactor = 0.5F;
	protected int coverCount = 1;
	protected int width, height;
	protected int coverWidth, coverHeight;
	protected int measureSpecWidth, measureSpecHeight;
	protected int spacing = 20;

	protected int layoutMode;
	protected GestureDetector gestureDetector;
	protected Scroller scroller;
	protected boolean scrolling;

	public BZVQueCoverFlow(Context context, AttributeSet attributeSet) {
		this(context, attributeSet, 0);
	}

	public BZVQueCoverFlow(Context context, AttributeSet attributeSet, int defStyle)
	{
		super(context, attributeSet, defStyle);
		gestureDetector = new GestureDetector(getContext(), this);
		scroller = new Scroller(getContext());
	}

	/**
	 * Negative input is raised to 0 and positive input lowered to 0, so any finite offset comes
	 * back equal to zero.
	 */
	protected float clampOffset(float f)
	{
		float f2;
		if (f < 0.0F)
			f2 = 0.0F;

		else
			f2 = f;

		if (f2  > 0.0F)
			f2 = 0.0F;

		return f2;
	}

	@Override
	public boolean onDown(MotionEvent motionEvent) {
		return true;
	}

	@Override
	public void onShowPress(MotionEvent motionEvent) {

	}

	@Override
	public boolean onSingleTapUp(MotionEvent motionEvent) {
		float x = motionEvent.getX(), y = motionEvent.getY();

		// A tap counts as handled only when it lands inside frontRect.
		if(frontRect.contains(x, y))
		{
			return true;
		}
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float v, float v2) {
		//we need to change the scrollOffset
		scrolling = false;
		float prevOffset = this.scrollOffset;
		// v and v2 are the detector's x and y distances since the last event, scaled by dragFactor
		// / 2: with the default, v = 40 and v2 = 0 adds 10 before clamping.
		this.scrollOffset += (v - v2) * dragFactor / 2.0F;
		this.scrollOffset = clampOffset(this.scrollOffset);

		if (prevOffset != scrollOffset) {
			final float delta = scrollOffset - prevOffset;
			synchronized (this) {
				// True unless both values share a sign, so a direction reversal or a zero posts a
				// step: pendingScroll 3 with delta -2 posts, and with delta 5 does not.
				if ((!(pendingScroll < 0) || !(delta < 0)) && (!(pendingScroll > 0) || !(delta > 0))) {
					//new direction
					pendingScroll = delta;
					this.post(new ScrollStep(delta));
				}
			}
			postInvalidate();
		}
		return true;
	}

	@Override
	public void onLongPress(MotionEvent motionEvent) {

	}

	@Override
	public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, final float v, final float v2)
	{
		// The operands are the reverse of onScroll() because fling velocities follow the finger
		// while scroll distances run against it, so both move the offset the same way.
		int velX = Math.round((v2 - v) * dragFactor / 2.0F);
		// Both bounds pass through clampOffset(), so the fling range comes out as 0 to 0.
		int minX = Math.round(clampOffset(-2.0F * 1024f * 1024f * 1024f));
		int maxX = Math.round(clampOffset(2 * 1024f * 1024f * 1024f));
		int startX = Math.round(scrollOffset);

		scroller.fling(startX, 0, velX, 0, minX, maxX, 0, 0);
		scrolling = true;
		postInvalidate();
		return true;
	}


	@Override
	public boolean onTouchEvent(MotionEvent motionEvent) {
		boolean bool = gestureDetector.onTouchEvent(motionEvent);
		// Only single-pointer release, cancel or outside events trigger the snap.
		if (motionEvent.getPointerCount() == 1) {
			switch (motionEvent.getActionMasked()) {
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_OUTSIDE:
					snapToCenter();
					break;
				default:
					break;
			}
		}
		return bool;
	}

	/** Draws the layout rectangles in edit mode.
	 * @param canvas
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (isInEditMode()) {
			Paint paint = new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3);
			paint.setColor(Color.GREEN);

			canvas.drawRect(areaRect, paint);

			paint.setStrokeWidth(2);
			paint.setColor(Color.BLUE);

			canvas.drawRect(reflectionRect, paint);

			paint.setColor(Color.RED);
			canvas.drawRect(frontRect, paint);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);

		// Depends on width, height and layoutMode, which onMeasure() sets beforehand.
		if (changed || container == null) {
			//we need to change the container or regenerate the container
			container = new FrameLayout(getContext());
			// layoutMode 1 uses case 0, 2 uses case 1 and 3 uses case 2, and any other value
			// throws. For a 1000 by 1600 view, case 0 gives areaRect 0..995 by 0..1600 and a 995
			// by 1600 cover; frontRect stays at (0, 0), and the 696.5 by 1120 reflection moves to
			// (298.5, 144).
			switch (layoutMode - 1) {
				case 0:
					areaRect.left = (float) (width * 0.0);
					areaRect.right = (float) (width * (1.0F - gapLeft));
					areaRect.top = (float) (height * 0.0);
					areaRect.bottom = (float) (height * 1.0F);

					coverWidth = Math.round(areaRect.width() * leftScale);
					coverHeight = Math.round(areaRect.height() * leftReflectScale);
					frontRect.set(0.0F, 0.0F, coverWidth, coverHeight);
					reflectionRect.set(0.0F, 0.0F, coverWidth, coverHeight);

					// reflectionRect starts at the origin, so scaling all four edges scales only
					// its size.
					reflectionRect.left *= reflectScaleLeft;
					reflectionRect.top *= reflectScaleLeft;
					reflectionRect.right *= reflectScaleLeft;
					reflectionRect.bottom *= reflectScaleLeft;

					frontRect.offsetTo(areaRect.left, areaRect.bottom - frontRect.height());
					reflectionRect.offsetTo(areaRect.right - reflectionRect.width(), areaRect.top + (frontRect.height() - reflectionRect.height()) * 0.3F);
					break;
				case 1:
					areaRect.left = (float) (width * 0.0);
					areaRect.right = (float) (width * (1.0F - gapRight));
					areaRect.top = (float) (height * 0.0);
					areaRect.bottom = (float) (height * 1.0F);

					coverWidth = Math.round(areaRect.width() * centerScale);
					coverHeight = Math.round(areaRect.height() * centerReflectScale);
					frontRect.set(0.0F, 0.0F, coverWidth, coverHeight);
					reflectionRect.set(0.0F, 0.0F, coverWidth, coverHeight);

					reflectionRect.left *= reflectScaleRight;
					reflectionRect.top *= reflectScaleRight;
					reflectionRect.right *= reflectScaleRight;
					reflectionRect.bottom *= reflectScaleRight;

					frontRect.offsetTo(areaRect.left, areaRect.bottom - frontRect.height());
					reflectionRect.offsetTo(areaRect.right - reflectionRect.width(), areaRect.top + (frontRect.height() - reflectionRect.height()) * 0.3F);
					break;
				case 2:
					areaRect.left = (float) (width * 0.0);
					areaRect.right = (float) (width * (1.0F - gapLeft));
					areaRect.top = (float) (height * 0.0);
					areaRect.bottom = (float) (height * 1.0F);

					coverWidth = Math.round(areaRect.width() * leftScale);
					coverHeight = Math.round(areaRect.height() * leftReflectScale);
					frontRect.set(0.0F, 0.0F, coverWidth, coverHeight);
					reflectionRect.set(0.0F, 0.0F, coverWidth, coverHeight);

					reflectionRect.left *= reflectScaleLeft;
					reflectionRect.top *= reflectScaleLeft;
					reflectionRect.right *= reflectScaleLeft;
					reflectionRect.bottom *= reflectScaleLeft;

					frontRect.offsetTo(areaRect.left + (areaRect.width() - frontRect.width()) / 2.0F, areaRect.bottom - frontRect.height());
					reflectionRect.offsetTo(areaRect.left + (areaRect.width() - reflectionRect.width()) / 2.0F, areaRect.top);
					break;
				default:
					throw new IllegalStateException();
			}

			measureSpecWidth = MeasureSpec.makeMeasureSpec(coverWidth, MeasureSpec.AT_MOST);
			measureSpecHeight = MeasureSpec.makeMeasureSpec(coverHeight, MeasureSpec.AT_MOST);

			container.measure(measureSpecWidth, measureSpecHeight);
			// Centers the container; the 1000 by 1600 example gives bounds 2, 0, 997, 1600.
			int leftMarginValue = (width - coverWidth) / 2;
			int topMarginValue = (height - coverHeight) / 2;
			int rightMarginValue = leftMarginValue + coverWidth;
			int bottomMarginValue = topMarginValue + coverHeight;

			container.layout(leftMarginValue, topMarginValue, rightMarginValue, bottomMarginValue);
		}
	}

	@Override
	protected void onMeasure(int v, int i1)
	{
		super.onMeasure(v, i1);

		this.width = getMeasuredWidth();
		this.height = getMeasuredHeight();

		layoutMode = 1;

		if (width > height) {
			layoutMode = 2;
		}
	}

	protected void snapToCenter()
	{
		if (scrolling) {
			return;
		}
		// Target offset is the one of the first cover
		float idx = 0;
		float v = 100.0f;
		float f = 0f;
		// With idx and f at zero the target d is 0, so round is just -e.
		float anim = -f * idx * v;
		int d = Math.round(anim);
		int e = Math.round(scrollOffset);
		int round = d - e;

		if (round == 0) {
			scrollOffset = d;
			scrolling = false;
			postInvalidate();
			return;
		}

		// round is signed, so moving from 250 (round -250) takes 500 ms, while from -250 (round
		// 250) it takes 1500 ms.
		scroller.startScroll(e, 0, round, 0, round <= 100.0F ? 500 : 1500);
		scrolling = true;
		postInvalidate();
	}

	/**
	 * Carries the delta of a scroll that changed direction; onScroll() posts it to the view's
	 * message queue.
	 */
	class ScrollStep implements Runnable {
		private float delta;

		public ScrollStep(float delta) {
			this.delta = delta;
		}

		@Override
		public void run() {
			// No selection change is made
		}
	}

}
