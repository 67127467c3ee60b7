/*
 * A ViewPager made vertical: touch coordinates are swapped between the axes, and a page
 * transformer moves pages up and down instead of sideways.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class VerticalViewPager extends ViewPager {

	public VerticalViewPager(Context context, AttributeSet attrs){
		super(context, attrs);
		setPageTransformer(true, new VerticalPageTransformer());
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	private class VerticalPageTransformer implements ViewPager.PageTransformer{
		@Override
		public void transformPage(View view, float position){
			if(position < -1){
				view.setAlpha(0);
			}else if(position <= 1){
				view.setAlpha(1);
				// This cancels the pager's own horizontal slide, while the Y translation places
				// each page one height per position.
				view.setTranslationX(view.getWidth() * -position);
				float yPosition = position * view.getHeight();
				view.setTranslationY(yPosition);
			}else{
				view.setAlpha(0);
			}
		}
	}

	private MotionEvent swapAxes(MotionEvent event) {
		float width = getWidth();
		float height = getHeight();

		// Coordinates are scaled across the axes. For example, in a 1000 by 2000 view, (200, 1500)
		// becomes (750, 400).
		float swappedX = (event.getY() / height) * width;
		float swappedY = (event.getX() / width) * height;
		event.setLocation(swappedX, swappedY);

		return event;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		swapAxes(event);
		boolean wasnotconsumed = super.onInterceptTouchEvent(event);
		// The event is swapped back after interception so that children receive it in their own
		// coordinates.
		swapAxes(event);
		return wasnotconsumed;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return super.onTouchEvent(swapAxes(ev));
	}
};
