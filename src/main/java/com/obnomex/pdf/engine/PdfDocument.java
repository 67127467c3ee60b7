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

	public boolean storeBitmap(final int pageIdx, final Bitmap srcBitmap,
			int left, int top, int width, int height, final int x, final int y);

	public void setBusy(boolean busy);

	public boolean isReady();

	public RenderedPage[] getPages();

	public File getCacheDir();

	public void setCurrentPage(int pageIndex);

}
