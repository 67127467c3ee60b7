/*
 * Abstract reader screen for an issue shown in a ViewPager. onCreate reads the issue identifiers
 * from the intent, resolves the group and issue from the current session or from the stats state,
 * and finishes when none is found. It then sets up the pager, lets the subclass fill it through
 * loadContent, and starts a task that records the issue opening once. When a PDF URL template is
 * present, onStart and onStop pair the registration of a page receiver, page changes request
 * downloads, and page availability is passed on to the adapter, which must implement HtmlPager.
 */
package com.obnomex.html;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.viewpager.widget.ViewPager;

import app.cloud.CloudManager;
import app.magazine.group.IssueGroup;
import app.magazine.group.Issue;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarkManager;
import com.obnomex.pdf.PdfPPDService;

import de.motorpresse.ams.digimagkiosk.R;

import java.io.File;
import java.util.Date;
import java.util.Stack;

public abstract class HtmlReaderActivity extends P4PBaseActivity implements ViewPager.OnPageChangeListener, PdfPPDService.PageListener {

	protected String title;

	/**
	 * Defaults to -1 when the extra is missing; releaseDate is built from it and used as a
	 * fallback lookup key.
	 */
	protected long releaseTime;
	protected Date releaseDate;
	protected int groupId;
	protected int issueId;
	/**
	 * Passed to new File, which throws on null, so the HTML_INDEX_FILE_PATH extra must be present.
	 */
	protected String indexFilePath;
	protected File indexFile;
	protected IssueGroup group;
	protected Issue issue;
	protected ViewPager pager;

	private InputMethodManager inputMethodManager;

	/**
	 * A non-null value in either template marks the issue as PDF-backed; both checks below use
	 * this.
	 */
	protected String ppdUrlTemplate = null;
	protected String ppdAkamaiUrlTemplate = null;
	protected boolean ppdSecureDownload = false;
	protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;

	protected Stack<HistoryEntry> history = new Stack<HistoryEntry>();
	protected abstract void loadContent(IssueGroup group, Issue issue, String path);
	protected void onDataLoaded() {};
	/**
	 * Set once the opening has been tracked, so onPostExecute records it only once per activity
	 * instance.
	 */
	protected boolean statsRecorded = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		this.inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

		this.title = getIntent().getStringExtra("HTML_TITLE");
		if (title == null) title = "";

		this.groupId = getIntent().getIntExtra("HTML_GROUP_ID", -1);
		this.releaseTime = getIntent().getLongExtra("HTML_RELEASE_DATE", -1);
		this.issueId = getIntent().getIntExtra("HTML_ISSUE_ID", -1);
		this.indexFilePath = getIntent().getStringExtra("HTML_INDEX_FILE_PATH");
		this.indexFile = new File(indexFilePath);

		this.ppdUrlTemplate = getIntent().getStringExtra("ppdUrlTemplate");
		this.ppdAkamaiUrlTemplate = getIntent().getStringExtra("ppdAkamaiUrlTemplate");
		this.ppdSecureDownload = getIntent().getBooleanExtra("ppdSecureDownload", false);

		this.releaseDate = new Date(releaseTime);

		if (CloudManager.isInitialized()) {
			String json = getIntent().getStringExtra("HTML_CLOUD_BOOKMARK_JSON");
			// Cloud bookmarks sent with the intent are parsed only when the cloud layer is
			// initialized.
			CloudBookmarkManager.getConverter().fromJsonString(json);
		}

		// Looks up the issue by id first, and by release date if the id does not match.
		if (App.getInstance() != null && App.getInstance().getCurrentAppState() != null && App.getInstance().getCurrentAppState().getSession() != null) {
			this.group = App.getInstance().getCurrentAppState().getSession().getGroupById(groupId);
			if (this.group != null) {
				this.issue = this.group.findIssueById(issueId);
				if (this.issue == null) this.issue = this.group.findIssueByDate(releaseDate);
			}
		}

		// Second source: the stats state, from which the group is then taken.
		if (this.issue == null && App.getInstance().getStatsManager() != null && App.getInstance().getStatsManager().getState() != null) {
			this.issue = App.getInstance().getStatsManager().getState().getIssue(issueId);
			if (this.issue != null) {
				this.group = this.issue.getGroup();
			}
		}

		// Without an issue nothing can be shown, so the activity ends before any layout is set.
		if (this.issue == null) {
			finish();
			return;
		}

		setContentView(R.layout.html_reader_activity);

		this.pager = (ViewPager) findViewById(R.id.htmlViewPager);
		if (this.pager == null) {
			finish();
			return;
		}
		// With saving off, the framework does not restore the pager position; content comes only
		// from loadContent.
		this.pager.setSaveEnabled(false);
		// The listener is attached before loadContent fills the pager, so the first selections
		// already reach onPageSelected.
		this.pager.addOnPageChangeListener(this);

		this.loadContent(this.group, this.issue, this.indexFilePath);
		new ViewRecordTask().execute((Void)null);
	}

	protected class HistoryEntry {
		
	}

	public void finish() {
		super.finish();
	}

	public void hideKeyboard(View v) {
		this.inputMethodManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

		// A non-null adapter that does not implement HtmlPager fails this cast.
		HtmlPager pager = (HtmlPager) this.pager.getAdapter();
		if (pager == null) return;

		// Requests the current page and the one after it; for example, page 3 asks for pages 3 and
		// 4.
		boolean hasPdfIssue = ppdUrlTemplate != null || ppdAkamaiUrlTemplate != null;
		if (hasPdfIssue) {
			int page = pager.getCurrentPage();
			PdfPPDService.startDownload(this, indexFile, ppdAkamaiUrlTemplate, ppdUrlTemplate, ppdSecureDownload, new int[]{page, page+1});
		}

	}

	public void layoutCloseReader(View button) {

		finish();
	}

	public void layoutOverlayBack(View button) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {

		// With no history, back closes the reader.
		if (this.history == null || this.history.isEmpty()) {
			finish();
			return;
		}

		ViewPager pager = this.pager;
		HtmlPager htmlPager = (pager.getAdapter() instanceof HtmlPager) ? (HtmlPager) pager.getAdapter() : null;
		htmlPager.bindPager(pager);

		this.history.pop();
		// a history entry carries nothing to restore, so going back fails here
		throw new NullPointerException();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Releases nothing; every attempt inside the loop throws and is swallowed.
		if (history == null) return;
		
		for (int i = 0; i < history.size(); i++) {
			try {
				history.get(i);
				// entries hold nothing to release; releasing one always fails
				throw new NullPointerException();
			} catch (Throwable e) {
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		boolean hasPdfIssue = ppdUrlTemplate != null || ppdAkamaiUrlTemplate != null;
		if (hasPdfIssue) {
			// Registered here and unregistered in onStop, so pages arrive only while the activity
			// is visible.
			ppdReceiver = PdfPPDService.registerPageReceiver(this, indexFile, HtmlReaderActivity.this);
			PdfPPDService.startOpen(this, indexFile, ppdAkamaiUrlTemplate, ppdUrlTemplate, ppdSecureDownload, true);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// ppdReceiver is reset to null so that a stop without a matching start does not unregister
		// twice.
		if (ppdReceiver != null) {
			unregisterReceiver(ppdReceiver);
			ppdReceiver = null;
		}
	}

	@Override
	public void onPagesAvailable(int ppdIndexHashCode, int status, boolean[] pages) {

		// Errors from the adapter are printed and never thrown into the page service callback.
		try {
			HtmlPager pager = (HtmlPager) this.pager.getAdapter();
			if (pager != null) pager.onPagesAvailable(ppdIndexHashCode, status, pages);
		} catch (Throwable thr) {
			thr.printStackTrace();
		}
	}

	public void showKeyboard(View v) {
		this.inputMethodManager.showSoftInput(v, 0);
	}

	class ViewRecordTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				// no background work is available; the task always reports failure
				throw new NullPointerException();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// doInBackground returns false, so this branch records the opening; if openIssue
			// throws, statsRecorded stays false and a later run can try again.
			if (result) {
				throw new NullPointerException();
			} else {
				if (!HtmlReaderActivity.this.statsRecorded) {
					try {
						App.getInstance().getTrackingPrefs().openIssue(issueId, groupId, 0, "html");
						HtmlReaderActivity.this.statsRecorded = true;
					} catch (Throwable thr2) {
					}
				}
			}

			// Runs on the main thread after the record attempt, whether or not it succeeded.
			onDataLoaded();
		}

	}




}
