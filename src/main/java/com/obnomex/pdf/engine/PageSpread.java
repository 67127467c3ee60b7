/*
 * Groups one or two RenderedPages shown side by side as a single pager item. The constructors
 * assign 0-based logical indices and 1-based numbers and write them back into the pages.
 * fitToHeight or fitToWidth sizes the pages and derives the spread's width, height and bounds.
 * draw paints the left page, then the right page shifted by the left page's scaled width, each
 * followed by its interactive objects. findHitsAt tests taps against media hotspots using the same
 * left-then-right offset.
 */
package com.obnomex.pdf.engine;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

import app.media.PageMediaList;
import app.media.PageMediaList.Media;

import com.obnomex.pdf.interactive2.InteractiveObjectManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class PageSpread {
	protected int height, width;
	protected RenderedPage leftPage = null;
	protected RenderedPage rightPage = null;
	protected Rect bounds = new Rect();
	protected RectF scaledBounds = new RectF();
	protected float scale = 1;
	protected Rect pageBounds = new Rect();
	protected RectF scaledPageBounds = new RectF();

	private int[] rawIdxs;
	private int[] logicalIdxs;
	private int[] logicalNos;

	

	/**
	 * A page whose isDoublePage() holds (taller than wide) takes one logical slot; any other page
	 * takes two. Example with startPageIdx 4: double gives idxs [4] and nos [5], otherwise idxs
	 * [4,5] and nos [5,6]. rawIdxs holds one entry either way, and the page shares these same
	 * arrays.
	 */
	public PageSpread(final RenderedPage rp, final int startPageIdx) {
		leftPage = rp;

		if (leftPage.isDoublePage()) {
			this.logicalIdxs = new int[1];
			this.logicalIdxs[0] = startPageIdx;

			this.logicalNos = new int[1];
			this.logicalNos[0] = startPageIdx + 1;

			this.rawIdxs = new int[1];
			this.rawIdxs[0] = leftPage.rawPageIdx;
		} else {
			this.logicalIdxs = new int[2];
			this.logicalIdxs[0] = startPageIdx;
			this.logicalIdxs[1] = startPageIdx + 1;

			this.logicalNos = new int[2];
			this.logicalNos[0] = startPageIdx + 1;
			this.logicalNos[1] = startPageIdx + 2;

			this.rawIdxs = new int[1];
			this.rawIdxs[0] = leftPage.rawPageIdx;
		}

		leftPage.logicalPageNos = logicalNos;
		leftPage.logicalPageIdxs = logicalIdxs;

	}

	/**
	 * Both pages must satisfy isDoublePage(), or IllegalArgumentException is thrown. Each page
	 * then gets its own one-element arrays holding its side's index and number.
	 */
	public PageSpread(final RenderedPage left, final RenderedPage right,
			final int startPageIdx) {
		if (left.isSinglePage() || right.isSinglePage()) {
			throw new IllegalArgumentException();
		}

		leftPage = left;
		rightPage = right;

		logicalIdxs = new int[2];
		logicalIdxs[0] = startPageIdx;
		logicalIdxs[1] = startPageIdx + 1;

		logicalNos = new int[2];
		logicalNos[0] = startPageIdx + 1;
		logicalNos[1] = startPageIdx + 2;

		rawIdxs = new int[2];
		rawIdxs[0] = leftPage.rawPageIdx;
		rawIdxs[1] = rightPage.rawPageIdx;

		leftPage.logicalPageNos = new int[1];
		leftPage.logicalPageNos[0] = logicalNos[0];

		rightPage.logicalPageNos = new int[1];
		rightPage.logicalPageNos[0] = logicalNos[1];

		leftPage.logicalPageIdxs = new int[1];
		leftPage.logicalPageIdxs[0] = logicalIdxs[0];

		rightPage.logicalPageIdxs = new int[1];
		rightPage.logicalPageIdxs[0] = logicalIdxs[1];

	}

	public boolean isCustom() {
		return false;
	}



	/**
	 * The first flag is passed as both isZoomingOrFlashing and hiResRendering, and the second as
	 * snipping. Interactive objects are sized to each page's scaledRect, so setZoom must have run
	 * on the pages.
	 */
	public void draw(Canvas paramCanvas, PdfView pdfView, boolean paramBoolean1, boolean paramBoolean2) {

		if (rightPage == null) {
			leftPage.draw(paramCanvas, pdfView, paramBoolean1 ,paramBoolean1, paramBoolean2);

			InteractiveObjectManager.PageObjects objects = InteractiveObjectManager.getInstance()
					.getPage(leftPage.rawPageIdx);
			if (objects != null) {
				objects.setSize(leftPage.scaledRect.width(), leftPage.scaledRect.height());
				objects.draw(paramCanvas);
			}
		} else {
			paramCanvas.save();
			leftPage.draw(paramCanvas, pdfView, paramBoolean1 ,paramBoolean1, paramBoolean2);

			InteractiveObjectManager.PageObjects objectsLeft = InteractiveObjectManager.getInstance()
					.getPage(leftPage.rawPageIdx);
			if (objectsLeft != null) {
				objectsLeft.setSize(leftPage.scaledRect.width(), leftPage.scaledRect.height());
				objectsLeft.draw(paramCanvas);
			}

			// Shifts the right page by the left page's scaled width; restore undoes the shift so
			// later drawing on the canvas is unaffected.
			paramCanvas.translate(leftPage.scaledRect.width(), 0);
			rightPage.draw(paramCanvas, pdfView, paramBoolean1 ,paramBoolean1, paramBoolean2);
			InteractiveObjectManager.PageObjects objectsRight = InteractiveObjectManager.getInstance()
					.getPage(rightPage.rawPageIdx);
			if (objectsRight != null) {
				objectsRight.setSize(rightPage.scaledRect.width(), rightPage.scaledRect.height());
				objectsRight.draw(paramCanvas);
			}

			paramCanvas.restore();

		}
	}

	/**
	 * For two pages the width is their sum at the common height. Example: height 1000 with each
	 * page 700 wide gives width 1400 and bounds (0, 0, 1400, 1000).
	 */
	public int fitToHeight(int desiredHeightPx) {
		this.height = desiredHeightPx;

		if (rightPage == null) {
			this.width = leftPage.fitToHeight(desiredHeightPx);
			this.bounds.set(leftPage.pageRect);
			this.scaledBounds.set(leftPage.bounds);

		} else {
			int leftWidth = leftPage.fitToHeight(desiredHeightPx);
			int rightWidth = rightPage.fitToHeight(desiredHeightPx);
			this.width = rightWidth + leftWidth;
			this.bounds.set(0, 0, width, height);

			this.scaledBounds.set(0, 0, leftPage.bounds.width()
					+ rightPage.bounds.width(), Math.max(
					leftPage.bounds.height(), rightPage.bounds.height()));

		}

		return width;
	}

	public int fitToWidth(int desiredWidthPx, boolean splitPage) {

		// A single page shown in split mode is fitted at twice the width, so it is wider than the
		// requested area.
		if (leftPage.isSinglePage() && splitPage) {
			desiredWidthPx = desiredWidthPx * 2;
		}

		if (rightPage == null) {
			this.width = desiredWidthPx;
			this.height = leftPage.fitToWidth(desiredWidthPx);
			this.scaledBounds.set(leftPage.bounds);
			this.bounds.set(leftPage.pageRect);

		} else {
			this.width = desiredWidthPx;
			// Each page gets half the width, rounded down. Example: 1001 gives each page 500,
			// while width stays 1001; height is the taller of the two results.
			int wl = desiredWidthPx >> 1;
			int hl = leftPage.fitToWidth(wl);
			int hr = rightPage.fitToWidth(wl);
			height = Math.max(hl, hr);

			this.bounds.set(0, 0, width, height);

			this.scaledBounds.set(0, 0, leftPage.bounds.width()
					+ rightPage.bounds.width(), Math.max(
					leftPage.bounds.height(), rightPage.bounds.height()));

		}

		return this.height;
	}

	public int getHeight() {
		return this.height;
	}

	public int getWidth() {
		return this.width;
	}

	public int[] getLogicalIdxs() {
		return logicalIdxs;
	}

	public int[] getLogicalNos() {
		return logicalNos;
	}



	/**
	 * 
	 * @return answers the next pageIdx at (right) side (can be outside bounds
	 *         when spread is last item)
	 */
	public int getNextPageIdx() {
		// Example: logical idxs [4,5] give 6.
		return logicalIdxs[logicalIdxs.length - 1] + 1;
	}

	public int[] getRawIdxs() {
		return rawIdxs;
	}

	/**
	 * 
	 * @param screenScale
	 * @return a scale that translates screen scale to [0..1] width on page
	 */
	public float toPageScale(float screenScale) {
		// The result is the screen scale divided by the left page's float width, doubled first for
		// a single page. Example: screenScale 10 and floatWidth 500 on a single page gives 20 /
		// 500 = 0.04.
		float pageWidth = 0;
		if (leftPage.isSinglePage()) {
			screenScale = screenScale * 2;
			pageWidth = leftPage.floatWidth;
		} else {
			pageWidth = leftPage.floatWidth;
		}

		screenScale = screenScale / pageWidth;
		return screenScale;
	}



	/**
	 * container must be a PageFragment, or the cast throws ClassCastException. Left-page hotspots
	 * are tested at (x, y), and right-page hotspots at x minus the left page's scaled width.
	 */
	public List<Media> findHitsAt(PageContainer container,
			float x, float y) {
		List<Media> hits = new ArrayList<Media>();

		{
			int pageIdx = rawIdxs[0];
			PageFragment fragment = (PageFragment) container;
			List<Media> result = fragment.getHotspots(pageIdx);
			if (result != null) {
				for (int i = 0; i < result.size(); i++) {
					Media hs = result.get(i);
					RectF pageSpaceRectF = hs.getBounds();
					if (pageSpaceRectF.contains(x, y)) {
						hits.add(hs);
					}
				}
			}

			if ( rawIdxs.length>1) {
				int rightPageIdx = rawIdxs[1];
				List<Media> rightResult = fragment
						.getHotspots(rightPageIdx);
				if (rightResult != null) {
					for (int i = 0; i < rightResult.size(); i++) {
						Media hs = rightResult.get(i);
						RectF pageSpaceRectF = hs.getBounds();
						if (pageSpaceRectF.contains(x - leftPage.scaledBounds.width(), y)) {
							hits.add(hs);
						}
					}
				}
			}
		}

		if (hits.isEmpty()) {
			return hits;
		}

		// Hits are ordered by PageMediaList.AREA_COMPARATOR; an empty list returns early without
		// sorting.
		Collections.sort(hits, PageMediaList.AREA_COMPARATOR);

		return hits;
	}

	/**
	 * True only when this spread's last logical index is below the other's first, so overlapping
	 * or equal spreads give false.
	 */
	public boolean isBefore(PageSpread other) {
		return logicalIdxs[logicalIdxs.length - 1] < other.logicalIdxs[0];
	}

	@Override
	public String toString() {
		return "PdfViewPage [mIsCustomPage=false, mLogicalPageIdx="
				+ Arrays.toString(logicalIdxs) + ", mLogicalPageNo="
				+ Arrays.toString(logicalNos) + ", mRawPageIdx="
				+ Arrays.toString(rawIdxs) + "]";
	}

}
