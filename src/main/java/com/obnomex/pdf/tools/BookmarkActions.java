/*
 * Checks and changes bookmarks for pages of the current issue through the CloudBookmarkManager
 * singleton, keyed by the activity's issue id and a page index. AddBookmarkTask turns a cut-out
 * bitmap into a stored bookmark off the UI thread, with a progress dialog before and a
 * confirmation after. Every method reads the activity field, so none may run after detach.
 */
package com.obnomex.pdf.tools;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmark;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarkManager;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.RenderedPage;

import de.motorpresse.ams.digimagkiosk.R;

public class BookmarkActions {
	
	private PdfReaderActivity activity;
	
	protected int thumbWidth;
	protected int thumbHeight;
	
	public BookmarkActions(PdfReaderActivity activity) {
		this.activity = activity;
		
		thumbWidth = this.activity.getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageWidth);
		int thumbDoubleWidth = this.activity.getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageDoubleWidth);
		
		thumbHeight = this.activity.getResources().getDimensionPixelSize(R.dimen.pdfBookmarkPageHeight);
		
		int minWidth = this.activity.getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
		
		// Raises the thumbnail to the minimum width and keeps its aspect ratio. Height is scaled
		// before width is replaced. Example: 100 x 140 with minimum 150 becomes 150 x 210.
		if (minWidth > thumbWidth) {
			thumbHeight = (thumbHeight * minWidth) / thumbWidth;
			thumbWidth = minWidth;
		}
	}
	
	public boolean isBookmarked(RenderedPage pageGroup) {
		return CloudBookmarkManager.getInstance().hasBookmark(this.activity.getIssueId(), pageGroup.getRawPageIdx());
	}

	public boolean areAllBookmarked(int[] pageIndizes) {
		// Starts false, so a null or empty array gives false. Any exception, such as an index
		// outside the page array, also gives false.
		boolean allBookmarked = false;
		
		try {
			if (pageIndizes != null && pageIndizes.length >= 1) {
				allBookmarked = true;
				
				for (int i=0; i<pageIndizes.length; i++) {
					// Each index here picks an entry of the activity's page array, and that
					// entry's raw index is what gets checked.
					RenderedPage pageGroup = this.activity.getPages()[pageIndizes[i]];
					
					if (!CloudBookmarkManager.getInstance().hasBookmark(this.activity.getIssueId(), pageGroup.getRawPageIdx())) {
						allBookmarked = false;
						break;
					}
				}
			}
		} catch (Throwable t) {
			allBookmarked = false;
		}
		
		return allBookmarked;
	}
	
	public void addBookmarks(int[] pageIndizes) {
		for (int i=0; i<pageIndizes.length; i++) {
			// Each index is stored as given, together with the issue's group id and release date.
			CloudBookmarkManager.getInstance().setBookmark(this.activity.getIssueId(), this.activity.getGroupId(),this.activity. getReleaseDate(), pageIndizes[i]);
		}
	}
	
	public void detach() {
		this.activity = null;
	}
	public void removeBookmarks(int[] pageIndizes) {
		for (int i=0; i<pageIndizes.length; i++) {
			CloudBookmarkManager.getInstance().unsetBookmark(this.activity.getIssueId(), pageIndizes[i]);
		}

		// The overlay refresh must run on the UI thread, and it runs only while the overlay is
		// shown.
		this.activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (activity.isOverlayShown()) {
					activity.refreshBookmarks();
				}
			}
		});
	}

	public class AddBookmarkTask extends AsyncTask {
		
		Bitmap thumbnail;
		RenderedPage page;
		
		public AddBookmarkTask(Bitmap thumbnail,  RenderedPage page) {
			this.thumbnail = thumbnail;
			int logicalIdx = page.getLogicalPageIdxs()[0];
			this.page = page;
		}
		@Override
		protected Object doInBackground(Object[] params) {
			// create the bookmark from the thumbnail
	        CloudBookmark bookmark = CloudBookmarkManager.getConverter().createCutOut(this.thumbnail, activity.getIssueId(), activity.getGroupId(), activity.getReleaseDate(), page.getRawPageIdx());
			
	        // reload it from its json and save the content to its file
	        CloudBookmark loadedBm = CloudBookmarkManager.getConverter().fromJsonString(bookmark.toJson().toString());
	    	bookmark.saveContent(loadedBm.getCloudFile().getFile().getAbsolutePath());

			return CloudBookmarkManager.getInstance().storeBookmark(loadedBm);

		}

		@Override
		protected void onPreExecute() {
		    // Runs on the UI thread before doInBackground, so the progress dialog is up during the
		    // work.
		    activity.showProgress(R.string.pdf_bookmark_adding);
		}
		
		
		@Override
		protected void onPostExecute(Object o) {
			Boolean bookmarkAdded = (Boolean) o;
			
			// onPostExecute runs on the UI thread, so the progress dialog can be closed and the
			// confirmation shown here.
			activity.dismissProgress();

			AlertDialog.Builder successDialog = new AlertDialog.Builder(activity);
			successDialog.setMessage(R.string.pdf_bookmark_added);
			successDialog.setPositiveButton(R.string.OK, null);
			successDialog.create().show();
		}
	}
}
