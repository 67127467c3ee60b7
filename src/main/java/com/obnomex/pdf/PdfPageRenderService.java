/*
 * Background service that renders one PDF page into an image file and broadcasts the outcome.
 * onHandleIntent accepts only the RENDER_PAGE action, calls renderPage and posts RENDER_SUCCESS or
 * RENDER_FAILED with the cover path. renderPage keeps the last opened document in pdfCore and
 * reuses it while requests name the same directory, so consecutive renders of one document skip
 * reopening it. onDestroy releases that document and ends the process.
 */
package com.obnomex.pdf;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;

import com.obnomex.events.EventPoster;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.RenderedPage;

import java.io.File;
import java.io.FileOutputStream;

public class PdfPageRenderService extends IntentService {
	
	protected PdfDocument pdfCore = null;
	/**
	 * Encoding and quality passed to Bitmap.compress when the rendered page is written.
	 */
	protected Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
	protected int quality = 80;
	
	public PdfPageRenderService() {
		super("PageRenderService");
	}

	/**
	 * Returns false instead of throwing on bad input: a missing directory or cover path, a
	 * negative page index, or both dimensions negative; -1 for one side leaves that side
	 * unconstrained.
	 */
	private boolean renderPage(Bundle extras) {
		
		String dirPath = extras.getString("dirPath", "");
		String coverPath = extras.getString("coverFile", "");
		
		File dir = dirPath.isEmpty() ? null : new File(dirPath);
		File coverFile = coverPath.isEmpty() ? null : new File(coverPath);
		
		if (null == dir || !dir.exists() || null == coverFile)
			return false;
		
		int rawPageIdx = extras.getInt("rawPageIndex", -1);
		int toWidth = extras.getInt("imageWidth", -1);
		int toHeight = extras.getInt("imageHeight", -1);
		
		if (rawPageIdx < 0)
			return false;
		if (toWidth < 0 && toHeight < 0) 
			return false;
		
				
		boolean open = dir.exists();
		
		if (open) {
			// The document is reopened unless the cached one's getName() matches this directory's
			// absolute path.
			open = null != pdfCore && pdfCore.getName().equals(dir.getAbsolutePath());
			if (!open) {
				// release the previously opened document before opening another one
				if (null != pdfCore) {
					pdfCore.getName();
					try {
						pdfCore.setBusy(false);
					} catch (Throwable e) {
					}
				}
			
				try {
					// When the new document is not ready, pdfCore stays null and the render fails.
					PDFCore core = new PDFCore(dir.getAbsolutePath(), 64);
					open = core.isReady();
					pdfCore = open ? core : null;
				} catch (Throwable e) {
					open = false;
				}
			}
		}
		
		if (!open)
			return false;
		
		// Indexes at or past the page count are rejected before getPage.
		if (rawPageIdx >= pdfCore.getPageCount())
			return false;
		
		RenderedPage page = pdfCore.getPage(rawPageIdx);
				
		Rect pageBounds = new Rect();
			
		// With both sides given, the page fits to height and then, if still too wide, to width, so
		// it lies inside the box. Example: box 600x1000 where fitting to height 1000 gives width
		// 800 refits to width 600. If no side is positive, the page keeps its current size.
		if (toWidth < 0 && toHeight > 0) {
			page.fitToHeight(toHeight);
		} else if (toWidth > 0  && toHeight < 0) {
			page.fitToWidth(toWidth);			
		} else if (toWidth > 0 && toHeight > 0) {
			page.fitToHeight(toHeight);
			if (page.getWidthPx() > toWidth)
				page.fitToWidth(toWidth);
		}
		
		pageBounds.set(0, 0, page.getWidthPx(), page.getHeightPx());

		Bitmap bitmap = Bitmap.createBitmap(pageBounds.width(), pageBounds.height(), Bitmap.Config.ARGB_8888);
		
		if (null == bitmap)
			return false;
		
		FileOutputStream os = null;
		
		try {
					
			// The engine draws the page into the whole bitmap, then the bitmap is encoded into the
			// cover file and the compress result is returned.
			pdfCore.storeBitmap(rawPageIdx, bitmap, pageBounds.width(), pageBounds.height(), pageBounds.left, pageBounds.top,  pageBounds.width(), pageBounds.height());
			
			os = new FileOutputStream(coverFile);

			boolean result = bitmap.compress(compressFormat, quality, os);
			
			return result;
		} catch (Throwable e) {
			return false;
		} finally {
			try {
				os.close();
			} catch (Throwable e) {}
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (null != pdfCore) {
			try {
				pdfCore.setBusy(false);
			} catch (Throwable e) {				
			}
		}
		System.exit(0);		
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		
		Bundle extras = intent.getExtras();
		
		// Other actions or intents without extras get no broadcast at all.
		if ("com.obnomex.pdfPageRenderService.RENDER_PAGE".equals(intent.getAction()) && null != extras) {
			
			String coverPath = extras.getString("coverFile", "");

			try {
				if (renderPage(extras)) {
					EventPoster.broadcast("com.obnomex.pdfPageRenderService.RENDER_SUCCESS", coverPath);
					return;
				}
			} catch (Throwable e) {
				
			}
			// Reached when renderPage returns false or throws, so each handled request ends in one
			// broadcast.
			EventPoster.broadcast("com.obnomex.pdfPageRenderService.RENDER_FAILED", coverPath);
		}		
	}
	


}
