/*
 * One text match on a page, holding the query, its offset in the page's search text, a display
 * snippet and the word rectangles it spans. draw paints a highlight over only the matched
 * characters of each word, scaling index coordinates to the canvas and shifting them by dx and dy.
 */
package com.obnomex.pdf.search;

import android.graphics.Canvas;
import android.graphics.Paint;

import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PdfTextRect;
import com.obnomex.pdf.engine.RenderedPage;

import de.motorpresse.ams.digimagkiosk.R;

public class SearchResult {

	/**
	 * Created lazily on first draw and shared by all results.
	 */
	private static Paint highlightPaint = null;
	private String query;
	private PdfTextRect [] rects = null;
	private RenderedPage page;
	private String snippet;
	private int start;
	
	public SearchResult(String query, int start, String snippet, RenderedPage page, PdfTextRect [] rects) {
		super();
		this.query = query;
		this.start = start;
		this.snippet = snippet;
		this.page = page;
		this.rects = rects;
	}
	
	public void draw(Canvas canvas, float canvasWidth, float canvasHeight, float dx, float dy) {
		if(highlightPaint == null) {
			highlightPaint = new Paint();
			highlightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
			highlightPaint.setColor(PdfReaderActivity.getInstance().getResources().getColor(R.color.pdf_text_search_result_marked_text));
		}
		int end = start + query.length();
		
		for (int i = 0; i < rects.length; i++) {
			PdfTextRect pdfTextRect = rects [i];
			Paint paint = highlightPaint;
			
			int drawStart = 0;
			// A word's pageIndex is its offset in the page text. E.g. the word "motorrad" at 10
			// with a match "rad" at 15 gives drawStart 5 and drawEndExcl 8, so only its last three
			// characters are marked.
			if(pdfTextRect.pageIndex < this.start)
				drawStart = this.start - pdfTextRect.pageIndex;
			
			int drawEndExcl = 0;
			if(pdfTextRect.pageIndex + pdfTextRect.text.length() > end)
				drawEndExcl = end - pdfTextRect.pageIndex;
			else
				drawEndExcl = pdfTextRect.text.length();
			
			
			// Uses the larger canvas-to-page ratio: a 600x800 page on a 300x400 canvas gives 0.5.
			float renderScaleFactor = 1 / Math.min(pdfTextRect.pageHeight / canvasHeight, pdfTextRect.pageWidth / canvasWidth);
			float left   = pdfTextRect.left * renderScaleFactor + dx;
			float top    = pdfTextRect.top * renderScaleFactor + dy;
			float right  = pdfTextRect.left * renderScaleFactor + dx + pdfTextRect.width()  * renderScaleFactor;
			float bottom = pdfTextRect.top * renderScaleFactor + dy + pdfTextRect.height() * renderScaleFactor;
			// Treats every character in the word's rectangle as equally wide.
			float textWidth = (right - left) / pdfTextRect.text.length();
			
			// only mark the part of a word that belongs to the match
			if(drawStart > 0 && drawStart < pdfTextRect.text.length())
				left = left + drawStart * textWidth;
			if(drawEndExcl < pdfTextRect.text.length() && drawEndExcl > drawStart)
				right = right + (drawEndExcl - pdfTextRect.text.length()) * textWidth;
			
			canvas.drawRect(left, top, right, bottom, paint);
		}
	}

	
	public RenderedPage getPage() {
		return page;
	}

	public String getSnippet() {
		return snippet;
	}

}
