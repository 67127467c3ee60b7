/*
 * Holds one raw PDF page's geometry and draws it. fitToHeight or fitToWidth derives the pixel and
 * float size from the docWidth:docHeight ratio, or 2:3 when a size is missing. setZoom then
 * derives scaledRect and scaledBounds. draw picks among the normal, present and hi-res bitmaps
 * from ReaderState, may queue a hi-res render, and then paints media items and any search
 * highlight. Calls must come in that order: before setZoom, scaledRect is empty and draw returns
 * at the clip test.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.tools.SearchOverlay;
import com.obnomex.pdf.search.SearchResult;

import app.media.IconOverlay;
import app.media.OverlayCache;
import app.media.PageMediaList;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.List;

public class RenderedPage {
	protected int rawPageIdx; // page within raw document
	protected RectF bounds = new RectF();
	protected int heightPx;
	protected int widthPx;
	protected float floatHeight;
	protected float floatWidth;
	protected Rect pageRect = new Rect();
	protected PdfDocument document;
	protected MultiFileDocument documentProvider;
	protected int docHeight;
	protected int docWidth;
	protected int[] logicalPageNos; // the document pages of split document
	protected int[] logicalPageIdxs; // the pager pages of split document (real
										// touchable pages)
	protected float zoom = 1;
	protected boolean hiResEnabled = false;
	protected Rect scaledRect = new Rect();
	protected RectF scaledBounds = new RectF();
	
	protected Paint bitmapPaint = new Paint();
	protected Paint plainPaint = new Paint();
	protected Paint hotspotPaint = new Paint();
	
	protected Rect clipRect = new Rect();

	/**
	 * Pages made with a PdfDocument use it directly. Pages made with a MultiFileDocument leave
	 * document null, and getDocument then resolves it through openPage.
	 */
	public RenderedPage(PdfDocument documentProvider, int rawPageIdx,
			int docWidth, int docHeight) {
		this.document = documentProvider;
		this.rawPageIdx = rawPageIdx;
		this.docWidth = docWidth;
		this.docHeight = docHeight;
		plainPaint.setAntiAlias(false);
		bitmapPaint.setAntiAlias(false);

		// Enable bilinear filtering
		bitmapPaint.setFilterBitmap(true);
	}

	public RenderedPage(MultiFileDocument documentProvider, int rawPageIdx,
			int docWidth, int docHeight) {
		this.document = null;
		this.documentProvider = documentProvider;
		this.rawPageIdx = rawPageIdx;
		this.docWidth = docWidth;
		this.docHeight = docHeight;

		plainPaint.setAntiAlias(false);
		bitmapPaint.setAntiAlias(false);

		// Enable bilinear filtering
		bitmapPaint.setFilterBitmap(true);

	}

	private void resetBounds() {
		bounds.left = 0;
		bounds.top = 0;
		bounds.right = floatWidth;
		bounds.bottom = floatHeight;

		pageRect.left = 0;
		pageRect.top = 0;
		pageRect.right = widthPx;
		pageRect.bottom = heightPx;
	}

	/**
	 * Gray fill used for BlackBoxMedia items.
	 */
	protected static Paint PLACEHOLDER_PAINT = new Paint();

	static {
		PLACEHOLDER_PAINT.setColor(Color.GRAY);
		PLACEHOLDER_PAINT.setStyle(Paint.Style.FILL);
	}

	/**
	 * Returns early when the view has no ReaderState or the canvas clip misses scaledRect.
	 * intersect shrinks clipRect to the visible part of the page, and that part is then used as
	 * the hi-res request rectangle.
	 */
	public void draw(Canvas paramCanvas, PdfView view, boolean isZoomingOrFlashing,
			boolean hiResRendering, boolean snipping) {
		ReaderState state = view.getReaderState();
		if (state == null) {
			return;
		}

		ReaderState.PageEvent evNormalRes = state.getNormalResEvent(rawPageIdx, view);	
		ReaderState.PageEvent evPresentRes = state.getPresentResEvent(rawPageIdx, hiResRendering, isZoomingOrFlashing, this.pageRect.width(), this.pageRect.height(), view);
		paramCanvas.getClipBounds(clipRect);

	
		final Paint paint = snipping ? plainPaint : bitmapPaint;

		if (!clipRect.intersect(scaledRect)) {
			return;
		}

		// There are three cases: zoomed with hi-res enabled while zooming or flashing; zoomed
		// otherwise; and unzoomed, where setZoom has clamped zoom to exactly 1.
		if (isZoomingOrFlashing && zoom > 1 && hiResEnabled) {
			//hiZoom bitmap full res, clipped
			ReaderState.PageEvent ev = state.getHiResEvent(rawPageIdx, hiResRendering, scaledRect.width(), scaledRect.height(), clipRect, view);
			// The hi-res tile is drawn only when its bounds cover the visible area. If it is not
			// yet ready for that area, the present bitmap, or failing that the normal one, is
			// painted under it first.
			if (ev != null && ev.getBounds().contains(clipRect)) {
				if (!ev.isReadyFor(clipRect)) {
					//draw either prescale, or standard
					if (evPresentRes != null && evPresentRes.getBitmap() != null) {
						evPresentRes.draw(paramCanvas, scaledRect, paint);
					} else if (evNormalRes != null && evNormalRes.getBitmap() != null) {
						//safetybitmap no hires
						evNormalRes.draw(paramCanvas, scaledRect, paint);
					}
				}
				ev.draw(paramCanvas, ev.getBounds(), paint);
			} else {
				//schedule a ev on PDF CACHE
				if (ev != null && !view.isScrolling() && !view.isFlinging()) {
					ev.setRequestRect(clipRect);
					ev.ready.set(false);
					state.enqueue(ev);
					state.renderQueue.trigger(); //trigger render now
				}
		
				//draw prescale or present instead
				if (evPresentRes != null && evPresentRes.getBitmap() != null) {
					evPresentRes.draw(paramCanvas, scaledRect, paint);
				} else if (evNormalRes != null && evNormalRes.getBitmap() != null) {
					//safetybitmap no hires
					evNormalRes.draw(paramCanvas, scaledRect, paint);
				}
			}	
		} else 
		if (zoom > 1) {
			if (isZoomingOrFlashing && evPresentRes != null && evPresentRes.getBitmap() != null) {
				evPresentRes.draw(paramCanvas, scaledRect, paint);
			} else if (evNormalRes != null && evNormalRes.getBitmap() != null) {
				//safetybitmap no hires
				evNormalRes.draw(paramCanvas, scaledRect, paint);
			}
			
		} else {
			if (zoom == 1) {
				if (evPresentRes != null && evPresentRes.getBitmap() != null) {
					// A present bitmap that exactly matches pageRect is drawn as is. Otherwise a
					// full-size render is used if ready and covering the clip; if not, one is
					// queued and the mismatched bitmap is stretched into pageRect.
					if (evPresentRes.getBounds().width() == pageRect.width() && evPresentRes.getBounds().height() == pageRect.height()) {
						evPresentRes.draw(paramCanvas, pageRect, paint);
					} else {
						//schedule full size rescaled bitmap
						ReaderState.PageEvent ev = state.getHiResEvent(rawPageIdx, hiResRendering, pageRect.width(), pageRect.height(), clipRect, view);
						if (ev != null && ev.ready.get() && ev.getBounds().contains(clipRect)) {
							ev.draw(paramCanvas, ev.getBounds(), paint);
						} else { //page hires schedule
							// Unlike the zoomed branch, a render is queued here only when the
							// event already holds a bitmap.
							if (ev != null && ev.getBitmap() != null
									&& !view.isScrolling() && !view.isFlinging()) {
								ev.setRequestRect(clipRect);
								ev.ready.set(false);
								state.enqueue(ev);
								state.renderQueue.trigger(); //trigger render now
							}
						
							//draw prescaled bitmap
							evPresentRes.draw(paramCanvas, pageRect, paint);
						}
					}
				} else if (evNormalRes != null && evNormalRes.getBitmap() != null) {
					evNormalRes.draw(paramCanvas, pageRect, paint);
				}
			}
			
		}

		final List<PageMediaList.Media> items = view.getPageItems(rawPageIdx);
		if (items != null) {
			
		
			hotspotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			hotspotPaint.setAntiAlias(true);
			hotspotPaint.setStrokeWidth(0);

			hotspotPaint.setColor(0xff00ff00); // green
			int alpha = 150;
			hotspotPaint.setAlpha(alpha);

			for (PageMediaList.Media media : items) {
				// Media bounds are scaled to the zoomed page size and then offset to its origin.
				// Example: scaled bounds 1413 × 2000 at (0, 0) scale each media rectangle to those
				// dimensions.
				RectF a = media.getScaledBounds(scaledBounds.width(), scaledBounds.height());
				a.offset(scaledBounds.left, scaledBounds.top);
				media.updateOffsetBounds(a, clipRect);

				final IconOverlay icon = OverlayCache.getInstance().getIcon(
						media.getType(), true);

				// Black boxes get a gray rectangle, and items whose icon draws are done. Article
				// items draw nothing. Any other item gets the default placeholder bitmap at its
				// top-left.
				if (media instanceof PageMediaList.BlackBoxMedia) {
					paramCanvas.drawRect(a, PLACEHOLDER_PAINT);
				} else  if (icon != null
						&& icon.draw(paramCanvas, a, zoom)) {

				} else if (media instanceof PageMediaList.ArticleHtmlMedia) {

				} else if (media instanceof PageMediaList.ArticleMedia) {
					
				} else {
					Bitmap placeholder = OverlayCache.getInstance()
							.getPlaceholder(R.drawable.pdf_media_img_default);
					if (placeholder != null) {
						paramCanvas.drawBitmap(placeholder, a.left, a.top, null);
					}
				}
				
				// add gallery rect to the view once
				if ( media instanceof PageMediaList.GalleryEmbeddedMedia) {
					boolean found = false;
					for (int j = 0; j < view.galleryRects.size(); j++) {
						if (view.galleryRects.get(j).getSource() == media) {
							found = true;
							break;
						}
					}
					
					if (!found) {
						view.addGalleryRect(new GalleryRect(false, media));
					}
				}
				
				// No null check on the activity instance here, so it must exist whenever a page
				// with media is drawn; the call runs once per media item on every draw.
				PdfReaderActivity.getInstance().onCloudSynced();
			}
		}

		// The highlight is drawn only when the overlay's result refers to this exact RenderedPage
		// object.
		SearchOverlay overlay = PdfReaderActivity.getInstance().getOverlay();
		if (overlay != null && overlay.getSearchResult() != null
				&& overlay.getSearchResult().getPage() == this) {
			SearchResult result = overlay.getSearchResult();
			result.draw(paramCanvas, scaledBounds.width(), scaledBounds.height(), scaledBounds.left, scaledBounds.top);
		}
	}

	/**
	 * Example: height 1000 with a 595 × 842 document gives widthPx 595000 / 842 = 706 by integer
	 * division, while floatWidth is about 706.65. Without a document size, the width is 2/3 of the
	 * height, which gives 666.
	 */
	public int fitToHeight(int desiredHeightPx) {
		this.heightPx = desiredHeightPx;
		floatHeight = desiredHeightPx;

		if (docWidth > 0 && docHeight > 0) {
			this.widthPx = desiredHeightPx * docWidth / docHeight;
			floatWidth = floatHeight * docWidth / docHeight;
		} else {
			this.widthPx = (desiredHeightPx * 2) / 3;
			floatWidth = floatHeight * 2.0f / 3.0f;
		}

		this.resetBounds();
		return this.widthPx;
	}

	/**
	 * Example: width 600 with a 595 × 842 document gives heightPx 505200 / 595 = 849 and a float
	 * height of about 849.07. Without a document size, the height is 3/2 of the width.
	 */
	public int fitToWidth(int desiredWidthPx) {
		this.widthPx = desiredWidthPx;
		floatWidth = desiredWidthPx;

		if (docWidth > 0 && docHeight > 0) {
			this.heightPx = desiredWidthPx * docHeight / docWidth;
			floatHeight = floatWidth * docHeight / docWidth;

		} else {
			this.heightPx = (desiredWidthPx * 3) / 2;
			floatHeight = floatWidth * 3.0f / 2.0f;

		}

		this.resetBounds();
		return this.heightPx;
	}

	public int getHeightPx() {
		return heightPx;
	}

	public int getWidthPx() {
		return widthPx;
	}

	public int getRawPageIdx() {
		return rawPageIdx;
	}

	public int[] getLogicalPageIdxs() {
		return logicalPageIdxs;
	}

	public int[] getLogicalPageNos() {
		return logicalPageNos;
	}

	public PdfDocument getDocument() {
		return document != null ? document : documentProvider
				.openPage(rawPageIdx);
	}



	public boolean isSinglePage() {
		return !isDoublePage();
	}

	/**
	 * Double here means taller than wide; PageSpread treats such a page as one full pager slot.
	 */
	public boolean isDoublePage() {
		return docHeight > docWidth;
	}

	/**
	 * A zoom of 1 or less is clamped to 1 and copies the unscaled rectangles. Above 1, each edge
	 * is multiplied and the int rectangle floored. Example: bounds (0, 0, 706.65, 1000) at zoom 2
	 * gives scaledBounds right 1413.3 and bottom 2000, and scaledRect (0, 0, 1413, 2000).
	 */
	public void setZoom(float f, boolean hires) {
		hiResEnabled = hires;
		this.zoom = f;
		if (zoom <= 1) {
			this.zoom = 1;
			this.scaledRect.set(this.pageRect);
			this.scaledBounds.set(this.bounds);

		} else {
			this.scaledBounds.left = this.bounds.left * this.zoom;
			this.scaledBounds.top = this.bounds.top * this.zoom;
			this.scaledBounds.right = this.bounds.right * this.zoom;
			this.scaledBounds.bottom = this.bounds.bottom * this.zoom;
			this.scaledRect.left = (int) Math.floor(this.scaledBounds.left);
			this.scaledRect.top = (int) Math.floor(this.scaledBounds.top);
			this.scaledRect.right = (int) Math.floor(this.scaledBounds.right);
			this.scaledRect.bottom = (int) Math.floor(this.scaledBounds.bottom);
		}
	}

}
