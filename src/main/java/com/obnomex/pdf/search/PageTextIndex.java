/*
 * Cached word index of one page: lower-cased search text, display text and word rectangles.
 */
package com.obnomex.pdf.search;

import com.obnomex.pdf.engine.PdfTextRect;

public class PageTextIndex {

	public StringBuilder searchText = new StringBuilder();
	public StringBuilder displayText = new StringBuilder();
	public PdfTextRect [] rects = null;

}
