/*
 * A FrameLayout in which a ViewDragHelper lets the content view be dragged sideways to uncover an
 * optional menu on either side. Views are looked up by ids from attributes after inflation, and
 * snap points are resolved on each layout. The drag callback clamps and settles positions. Touch
 * interception waits until horizontal travel passes a threshold, then all events go to the helper,
 * and computeScroll keeps the settle animation running.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import de.motorpresse.ams.digimagkiosk.R;

/**
 * A user-interface to allow the user to swipe a content view left and right to reveal
 * menu views on either side.
 * The content view and the menu views are looked up by the ids given in the attributes.
 */
public class SwipeLayout extends FrameLayout{
	/**
	 * Only the content view can be captured, and only while isLocked returns false.
	 */
	public class DragCallback extends ViewDragHelper.Callback{
		@Override
		public boolean tryCaptureView(View child, int pointerId) {
			if(isLocked()){
				return false;
			}else{
				return (child == contentView);
			}
		}

		@Override
		public int clampViewPositionHorizontal(final View child, 
				final int left, final int dx) {
			int adjDx = child.getLeft() + dx;
			//no menu on the side being revealed, prevent dragging
			if(dx > 0 && leftMenu == null){
				if(left >= 0){
					return 0;
				}
			}
			
			if(rightMenu == null && left <= 0){
				return 0;
			}
			return adjDx;
		}
	    
	    @Override
	    public void onViewPositionChanged(View changedView, int left, int top,
	            int dx, int dy) {
	    	// Beyond 50 px of offset, onTouchEvent asks the parents not to intercept, so an open
	    	// swipe is not stolen by a scrolling container.
	    	passedThreshold = Math.abs(left) > 50;
	    	
	        // A positive offset uncovers the left menu, so only that menu is shown; otherwise only
	        // the right menu is shown.
	        if (rightMenu != null) rightMenu.setVisibility(left > NONE ? INVISIBLE : VISIBLE);
	        if (leftMenu != null) leftMenu.setVisibility(left > NONE ? VISIBLE : INVISIBLE);
	    }
	    
	    @Override
	    public void onViewReleased(View releasedChild, float xvel, float yvel) {
	    	final int left = releasedChild.getLeft();
	    	int target = 0;
	    	if(leftMenu != null && left > 0){
	    		// Without a menu width, the content settles fully open once past half its width.
	    		// For example, with a width of 400, left 250 settles at 400 and left 150 settles
	    		// at 0.
	    		if(leftMenuWidth == -1){
		    		target = left > (releasedChild.getWidth() / 2) ? 
			    				releasedChild.getWidth() : 0;
		    		dragHelper.settleCapturedViewAt(target, 0);
		    	}else{
		    		// With a menu width, releasing inside the snap point opens to the menu width
		    		// or closes at half of it. Past the snap point, the content goes fully off
		    		// screen. For example, with width 200 and snap point 300, left 120 gives 200,
		    		// 80 gives 0, and 350 gives the full width.
		    		if(left <= leftSnapPoint){
		    			target = left > (leftMenuWidth / 2) ? leftMenuWidth : 0;
		    			dragHelper.settleCapturedViewAt(target, 0);
		    		}else{
		    			dragHelper.settleCapturedViewAt(releasedChild.getWidth(), 0);
		    		}
		    	}
	    	}else{
	    		if(rightMenu != null && releasedChild.getLeft() < 0){
		    		if(rightMenuWidth == -1){
			    		target = left > -(releasedChild.getWidth() / 2) ? 
			    				0 : -releasedChild.getWidth();
			    		dragHelper.settleCapturedViewAt(target, 0);
			    	}else{
			    		// Mirrors the left-side rules with negative offsets.
			    		if(left >= -rightSnapPoint){
			    			target = left > -(rightMenuWidth / 2) ? 0 : -rightMenuWidth;
			    			dragHelper.settleCapturedViewAt(target, 0);
			    		}else{
			    			dragHelper.settleCapturedViewAt(-releasedChild.getWidth(), 0);
			    		}
			    	}
		    	}
	    	}
	    	
			// Redraws so that computeScroll starts driving the settle begun above.
			invalidate();
	    }
	}
	
	
    /** Horizontal offset of the content view at rest. */
    public static final int NONE = 0;

    public ViewDragHelper dragHelper;
	private View rightMenu;
	private View leftMenu;
	private View contentView;
	private int rightMenuId;
	private int leftMenuId;
	private int contentId;
	private int leftMenuWidth;
	private int rightMenuWidth;
	private int leftSnapPoint;
	private int rightSnapPoint;
	
	private int interceptThreshold = 0;
	private int totalDrag = 0;
	private float lastX = -1f;
	/**
	 * Set by onViewPositionChanged and read by onTouchEvent.
	 */
	private boolean passedThreshold;
	
	public SwipeLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public SwipeLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		//read attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SwipeLayout, defStyle, 0);
		// Indices into R.styleable.SwipeLayout. -1 marks an unset id, width or snap point. The
		// intercept threshold defaults to 20 px.
		rightMenuId = a.getResourceId(5, -1);
		leftMenuId = a.getResourceId(2, -1);
		contentId = a.getResourceId(0, -1);
		rightMenuWidth = a.getDimensionPixelSize(6, -1);
		leftMenuWidth = a.getDimensionPixelSize(3, -1);
		rightSnapPoint = a.getDimensionPixelSize(4, -1);
		leftSnapPoint = a.getDimensionPixelSize(1, -1);
		interceptThreshold = 
				a.getDimensionPixelSize(7, 20);
		dragHelper= ViewDragHelper.create(this, 1.0f, new DragCallback());
		a.recycle();
		
	}
	
	/** Whether dragging of the content view is disabled. */
	public boolean isLocked() {
		return false;
	}
	
	@Override
	public void computeScroll() {
		super.computeScroll();
		// Advances the settle by one frame and schedules another until the helper reports that it
		// is finished.
		if(dragHelper.continueSettling(true)){
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		//find views
		contentView = findViewById(contentId);
		rightMenu = findViewById(rightMenuId);
		leftMenu = findViewById(leftMenuId);
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		//track distance left/right, check if distance exceeds threshold
		if(ev.getAction() == MotionEvent.ACTION_DOWN){
			totalDrag = 0;
		}else{
			// Sums the absolute horizontal movement since ACTION_DOWN and ignores vertical motion.
			// For example, moves of 8, 7 and 9 px reach 24 and exceed the default threshold of 20.
			totalDrag += Math.abs(ev.getX() - lastX);
		}
		 
		if (ev.getAction() == MotionEvent.ACTION_DOWN){
	        // Only the down event reaches the helper here, so it knows where the drag began once
	        // interception hands it the rest.
	        this.dragHelper.processTouchEvent(ev);
		}
		lastX = ev.getX();
		float lastY = ev.getY();
		return totalDrag > interceptThreshold;
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		//snap points, 1/2 of the content width if not usable
		if(rightSnapPoint == -1 && rightMenuWidth == -1){
			rightSnapPoint = contentView.getWidth() / 2;
		}else if(rightSnapPoint != -1 && rightMenuWidth == -1){
			//do nothing
		}else if(rightSnapPoint != -1 && rightMenuWidth != -1){
			rightSnapPoint = rightSnapPoint < rightMenuWidth ? 
					contentView.getWidth() / 2 : rightSnapPoint;
		}else if(rightSnapPoint == -1){
			rightSnapPoint = contentView.getWidth() / 2;
		}
		
		if(leftSnapPoint == -1 && leftMenuWidth == -1){
			leftSnapPoint = contentView.getWidth() / 2;
		}else if(leftSnapPoint != -1 && leftMenuWidth == -1){
			//do nothing
		}else if(leftSnapPoint != -1 && leftMenuWidth != -1){
			leftSnapPoint = leftSnapPoint < leftMenuWidth ? 
					contentView.getWidth() / 2 : leftSnapPoint;
		}else if(leftSnapPoint == -1){
			leftSnapPoint = contentView.getWidth() / 2;
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		dragHelper.processTouchEvent(event);
		requestDisallowInterceptTouchEvent(passedThreshold);
		// Returning true keeps the rest of the gesture coming to this view, so the helper sees
		// every move and the up event.
		return true;
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		super.setOnClickListener(l);
	}
}
