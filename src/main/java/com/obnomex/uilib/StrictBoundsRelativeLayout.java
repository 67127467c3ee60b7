/*
 * A RelativeLayout that swaps in stored measure specs. PositionableDialogFragment fills these with
 * AT_MOST specs built from the free space on screen.
 */
package com.obnomex.uilib;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class StrictBoundsRelativeLayout extends RelativeLayout {
	protected int maxWidth = 0;
	protected int maxHeight = 0;
	
	public StrictBoundsRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public StrictBoundsRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// A nonzero width spec replaces the parent's spec unless the parent demands an EXACTLY
		// width; a nonzero height spec always replaces it.
		if(maxWidth != 0 &&
				MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY){
			widthMeasureSpec = maxWidth;
		} 

		if(maxHeight != 0){
			heightMeasureSpec = maxHeight;
		}
		
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
