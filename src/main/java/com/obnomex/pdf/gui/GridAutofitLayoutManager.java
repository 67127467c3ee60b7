/*
 * A grid layout manager that derives its span count from a column width read from styled
 * attributes. The span count starts at one and is computed once, on the first layout pass that has
 * a column width and a non-zero size.
 */
package com.obnomex.pdf.gui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import lib.core.res.StyleableAttrs;

public class GridAutofitLayoutManager extends GridLayoutManager {
	private int columnWidth = 0;
	private boolean mustRecalculate = true;

	public GridAutofitLayoutManager(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
	    super(context, attrs, defStyle, defStyleRes);
	    RecyclerView.LayoutManager.getProperties(context, attrs, defStyle, defStyleRes);
	    // One span until a real width is known, so the first layout never divides by an unknown
	    // size.
	    setSpanCount(1);

		TypedArray a = context.obtainStyledAttributes(attrs, StyleableAttrs.autofitGrid, defStyle, defStyleRes);
		// If the attribute at index 3 is absent or zero, columnWidth stays 0 and the grid keeps a
		// single span.
		int newWidth = a.getDimensionPixelSize(3, 0);
	    if (newWidth > 0 && newWidth != columnWidth) {
	        columnWidth = newWidth;
			mustRecalculate = true;
		}
		a.recycle();
	}
   
	@Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		int width = getWidth();
		int height = getHeight();

	    // mustRecalculate is set only in the constructor, so later size changes keep the first
	    // span count. Example: vertical, width 1000, padding 20 and 20, column 300 gives 960 / 300
	    // = 3 spans.
	    if (mustRecalculate && columnWidth > 0 && width > 0 && height > 0) {
			// available space along the orientation divided by the column width, at least one span
			int width2 = getOrientation() == 1 ? width - getPaddingRight() - getPaddingLeft() : height - getPaddingTop() - getPaddingBottom();
	        int spanCount = Math.max(1, width2 / columnWidth);
	        setSpanCount(spanCount);
			mustRecalculate = false;
	    }
	    super.onLayoutChildren(recycler, state);
	}
}
