package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.search.SearchProvider;

import java.io.File;

/**
 * Supplies pages, bitmap storage and busy state to the reader, and search through SearchProvider.
 */
public interface PdfDocument extends SearchProvider {
	public int getPageCount();

	public RenderedPage getPage(int index);

	public String getName();

	/**
	 * Renders page pageIdx scaled to pageW x pageH pixels and copies the window at (x, y) of size
	 * w x h into dst.
	 */
	public boolean storeBitmap(final int pageIdx, final Bitmap dst,
			int pageW, int pageH, int x, int y, final int w, final int h);

	public void setBusy(boolean busy);

	public boolean isReady();

	public RenderedPage[] getPages();

	public File getCacheDir();

	public void setCurrentPage(int pageIndex);

}
