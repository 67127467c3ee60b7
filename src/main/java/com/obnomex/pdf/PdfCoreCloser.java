/*
 * Runnable that releases a PDF document by calling setBusy(false) on it and logs success or a
 * warning with the document name; any failure is caught, so run never throws.
 */
package com.obnomex.pdf;

import com.obnomex.p4p.core.App;
import com.obnomex.pdf.engine.PdfDocument;

class PdfCoreCloser implements Runnable {
	
	final PdfReaderActivity activity;
	final PdfDocument core;
	
	PdfCoreCloser(PdfReaderActivity a_activity, PdfDocument a_core) {
		activity = a_activity;
		core = a_core;
	}
    @Override
	public void run() {
    	String filename = core.getName(); 
		try {
			core.setBusy(false);
			App.logInfo(PdfReaderActivity.TAG, "PdfLib closed: "+filename);
		} catch (Throwable e) {
			App.logWarning(PdfReaderActivity.TAG, "PdfLib closing failed: "+filename, e);
		}
		
    }		
}
