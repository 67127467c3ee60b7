/*
 * Runnable that shows the activity's preview dialog, building it on first use.
 */
package com.obnomex.pdf;

class PreviewDialogRunnable implements Runnable {
	
	final PdfReaderActivity activity;
	
	PreviewDialogRunnable(PdfReaderActivity a_activity) {
		activity = a_activity;
		}
    @Override
	public void run() {
    	activity.getPreviewDialog().show();		
    }		
}
