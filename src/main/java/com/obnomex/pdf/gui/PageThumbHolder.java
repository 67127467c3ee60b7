/*
 * Shows one page thumbnail with its label, a bookmark flag and a current-page mark. bind asks the
 * activity's page cache for the thumbnail and passes the holder itself as the receiver. Bitmaps
 * that arrive later through putBitmap or onPageChanged are posted to the main thread into the
 * image view for the bound page. A click posts "evThumbSelected" with the bound page.
 */
package com.obnomex.pdf.gui;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obnomex.events.EventPoster;
import com.obnomex.pdf.PageListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.ReaderState.PageEvent;
import com.obnomex.pdf.engine.RenderedPage;
import com.obnomex.pdf.tools.BookmarkActions;

import de.motorpresse.ams.digimagkiosk.R;

import app.storage.ObjectCache;

public class PageThumbHolder  extends RecyclerView.ViewHolder implements View.OnClickListener, ObjectCache, PageListener {

	protected RenderedPage page;

    protected TextView pageNumberView;
    protected ImageView singlePageImage;
    protected ImageView doublePageImage;
    protected View bookmarkView;
    protected View currentMarkLayout;

    protected View currentMarkImage;

    /**
     * Holds whatever put last stored and is returned by get for any key.
     */
    protected Object payload;

    public PageThumbHolder(View v) {
        super(v);

        pageNumberView = (TextView) v.findViewById(R.id.pdfOThumbPageNoTextView);
        singlePageImage = (ImageView)v.findViewById(R.id.pdfOThumbSinglePageImage);
        doublePageImage = (ImageView)v.findViewById(R.id.pdfOThumbDoublePageImage);
        bookmarkView = v.findViewById(R.id.pdfOThumbBookmark);
        // The current-page mark is either a FrameLayout whose background is tinted or an ImageView
        // that is shown and hidden. At most one of the two fields is set, and the checks in bind
        // handle either.
        View currMark = v.findViewById(R.id.pdfOThumbCurrMarkLayout);
        if (currMark instanceof FrameLayout) {
            currentMarkLayout = (FrameLayout)currMark;
        } else if (currMark instanceof ImageView) {
            currentMarkImage = currMark;
        }

        // Listeners go only on views the layout marks clickable, so a layout controls which parts
        // react.
        if (singlePageImage != null && singlePageImage.isClickable()) {
            singlePageImage.setOnClickListener(this);
        }

        if (doublePageImage != null && doublePageImage.isClickable()) {
            doublePageImage.setOnClickListener(this);
        }

        if (v.isClickable()) {
            v.setOnClickListener(this);
        }
    }

	
	public void bind(RenderedPage page, PdfReaderActivity activity) {

	    this.page = page;
		// For null, the row is blanked. bookmarkView, pageNumberView and both images are used
		// without checks, so the layout must contain them.
		if (page == null) {
		    bookmarkView.setVisibility(View.INVISIBLE);
            if (currentMarkLayout != null) currentMarkLayout.setBackgroundColor(Color.TRANSPARENT);
            if (currentMarkImage != null) currentMarkImage.setVisibility(View.INVISIBLE);
			pageNumberView.setText(null);
            doublePageImage.setVisibility(View.GONE);
            singlePageImage.setVisibility(View.GONE);
			return;
		}

        BookmarkActions bookmarkActions = activity.getSelectionHelper();
        if (bookmarkActions != null && bookmarkActions.isBookmarked(page)) {
            bookmarkView.setVisibility(View.VISIBLE);
        } else {
            bookmarkView.setVisibility(View.INVISIBLE);
        }

		// A page is current when the visible page array has one entry equal to its raw index, or
		// two entries and either matches. Example: visible {4, 5} and raw index 5 is current.
		// Arrays of any other length mark nothing.
		boolean isCurrent = activity.getVisiblePhysicalPages() != null && activity.getVisiblePhysicalPages().length == 1 && activity.getVisiblePhysicalPages()[0] == page.getRawPageIdx() ||
            activity.getVisiblePhysicalPages() != null && activity.getVisiblePhysicalPages().length == 2 && (activity.getVisiblePhysicalPages()[0] == page.getRawPageIdx() || activity.getVisiblePhysicalPages()[1] == page.getRawPageIdx());

		if (isCurrent) {
			if (currentMarkLayout != null) currentMarkLayout.setBackgroundColor(activity.getResources().getColor(R.color.pdf_page_thumb_curr_mark));
			if (currentMarkImage != null) currentMarkImage.setVisibility(View.VISIBLE);
		} else {
            if (currentMarkLayout != null) currentMarkLayout.setBackgroundColor(Color.TRANSPARENT);
            if (currentMarkImage != null) currentMarkImage.setVisibility(View.INVISIBLE);
        }

		String pageName = activity.getPageLabel(page.getLogicalPageNos());
        pageNumberView.setText(pageName);

        try {
            // Double pages are drawn in singlePageImage and all other pages in doublePageImage.
            // putBitmap and onPageChanged use the same mapping.
            if (page.isDoublePage()) {
                doublePageImage.setVisibility(View.GONE);
                singlePageImage.setVisibility(View.VISIBLE);
                // A bitmap the cache already has is shown at once. Otherwise the image is cleared
                // until the cache calls back on this holder.
                PageEvent pageEvent = activity.getPageCache().getThumbnail(page.getRawPageIdx(), this);
                if (pageEvent != null && pageEvent.getBitmap() != null) {
                    singlePageImage.setImageBitmap(pageEvent.getBitmap());
                } else {
                    singlePageImage.setImageBitmap(null);
                }
            } else {
                doublePageImage.setVisibility(View.VISIBLE);
                PageEvent pageEvent = activity.getPageCache().getThumbnail(page.getRawPageIdx(), this);

                if (pageEvent != null && pageEvent.getBitmap() != null) {
                    doublePageImage.setImageBitmap(pageEvent.getBitmap());
                } else {
                    doublePageImage.setImageBitmap(null);
                }

                singlePageImage.setVisibility(View.INVISIBLE);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }


    }

	@Override
	public boolean contains2(String key) {
		return false;
	}

	@Override
	public boolean putBitmap(String key, final Bitmap bitmap) {
        // Uses the page bound at the time of the call, so page must not be null. The update is
        // posted to the main looper because the caller may be on another thread, and the method
        // always returns true.
        if (page.isDoublePage()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    singlePageImage.setImageBitmap(bitmap);
                    singlePageImage.postInvalidate();
                }
            });

        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    doublePageImage.setImageBitmap(bitmap);
                    doublePageImage.postInvalidate();
                }
            });
        }
		return true;
	}
	
	@Override
	public void put(String key, Object value) {
		this.payload = value;
	}


	@Override
	public void onPageChanged(final PageEvent event, boolean immediate) {
		// Events for other raw page indices, or without a bitmap, are ignored. page must be bound
		// before this runs.
		if (page.getRawPageIdx() == event.getPageIndex() && event.getBitmap() != null) {
            if (page.isDoublePage()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        singlePageImage.setImageBitmap(event.getBitmap());
                        singlePageImage.postInvalidate();
                    }
                });

            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        doublePageImage.setImageBitmap(event.getBitmap());
                        doublePageImage.postInvalidate();
                    }
                });
            }
		}
	}
	
	@Override
	public Object get(String key) {
		return payload;
	}

	@Override
	public void onClick(final View v) {
        // A cleared row, where page is null, posts nothing.
        if (page != null) {
            EventPoster.post("evThumbSelected", page);
        }
	}
}
