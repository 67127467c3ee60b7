/*
 * Sets per-item offsets for a RecyclerView in one of two modes, chosen by spanCount. A value of -1
 * means a horizontal list, and any other value means a grid with that many columns. With
 * includeEdge set, the first and last items of the horizontal list get a side offset, which is
 * worked out on the first layout pass and stored in edgeOffset.
 */
package com.obnomex.baseapp.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import de.motorpresse.ams.digimagkiosk.R;

public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacing;
    private int coverWidth;
    private int edgeOffset;
    private boolean includeEdge;

    private Context context;

    public GridSpacingItemDecoration(Context context, int spanCount, int spacing, boolean spacingInDb) {
        this.context = context;
        this.spanCount = spanCount;
        this.spacing = spacing;
        if (spacingInDb) {
            // Converts dp to pixels, so 8 at a density of 2.0 becomes 16.
            this.spacing = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, spacing, context.getResources().getDisplayMetrics());
        }
    }

    public GridSpacingItemDecoration(Context context, int spanCount, int spacing, boolean spacingInDb, boolean includeEdge) {
        this(context, spanCount, spacing, spacingInDb);
        this.includeEdge = includeEdge;
        // coverWidth is only set here. With the four-argument constructor it stays 0, so the edge
        // offset is never computed.
        this.coverWidth = (int) context.getResources().getDimension(R.dimen.kih_cover_width);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        ((RecyclerView.LayoutParams) view.getLayoutParams()).getViewAdapterPosition();

        // The Rect may still hold values from an earlier item, so it is cleared before only some
        // of its sides are set.
        outRect.set(0, 0 , 0, 0);

        int position = parent.getChildAdapterPosition(view); // item position
        int column = position % this.spanCount; // item column

        if (this.includeEdge && this.edgeOffset == 0 && this.coverWidth != 0) {
            DisplayMetrics metrics = new DisplayMetrics();

            ((Activity) this.context).getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // With a 1080 px screen, a 400 px cover and 40 px start padding this gives
            // (1080-400)/2-40 = 300. A result of 0 is not kept, so it is computed again on the
            // next call.
            this.edgeOffset = ((metrics.widthPixels - this.coverWidth)/2 - parent.getPaddingStart());
        }

        if (parent.getAdapter() == null)
            return;

        if(this.spanCount == -1 /* horizontal list */) {
            if(position == 0){
                if (this.includeEdge && this.edgeOffset != 0) {
                    outRect.left = this.edgeOffset;
                }
                outRect.right = this.spacing / 2;
            } else if(position == parent.getAdapter().getItemCount() - 1){
                if (this.includeEdge && this.edgeOffset != 0) {
                    outRect.right = this.edgeOffset;
                }
                outRect.left = this.spacing / 2;

            } else {
                outRect.right = outRect.left = this.spacing / 2;
            }
        } else {
            // item left edge
            outRect.left = column * this.spacing / this.spanCount;

            // item right edge
            outRect.right = this.spacing - (column + 1) * this.spacing / this.spanCount;

            // item top inset, everything except first row
            if (position >= this.spanCount) {
                outRect.top = this.spacing;
            }
        }
    }
}
