/*
 * Base activity for the PDF reader that turns its launch Intent extras into configuration fields
 * and hands the same configuration to every activity it starts. onCreate reads each extra, falling
 * back to the field defaults, and derives the working directory from the file path; putPdfExtras
 * writes the fields back under the same keys, and the startActivity overrides call it before
 * launching. The progress dialog and input method manager are created in onCreate, so
 * showProgress, hideKeyboard and showKeyboard depend on onCreate having run.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.obnomex.p4p.core.P4PBaseActivity;

import de.motorpresse.ams.digimagkiosk.R;

import java.io.File;
import java.util.Date;

public class PdfReaderBaseActivity extends P4PBaseActivity {
		
	/**
	 * Visible page indexes taken from the launch extras and forwarded unchanged; null when the
	 * extra is absent.
	 */
	int[] visiblePhysicalPages;
	int[] visibleLogicalPages;
	int[] visibleLogicalPagesNo;
	/**
	 * True between onResume and onPause.
	 */
	private boolean resumed = false;
	
	private InputMethodManager inputMethodManager;
	private File file;
	private File directory;
	private String filePath;
	private String urlTemplate = null;
	private String akamaiUrlTemplate = null;
	private boolean secureDownload = false;
	
	private String bookmarksPrefix;
	private int startRawPage = 0;
	/**
	 * -1 means no preview limit; see hasPreviewMaxPages.
	 */
	private int previewMaxPages = -1;
	private boolean landscape50zoom = false;
	private boolean portrait50zoom = true;
	private boolean hasMedia = false;
	private boolean sendPageByEmail = true;
	private boolean serverTextSearch = true;
	private boolean localTextSearch = true;
	
	private boolean portraitFitWidthOnly = false;

	
	private File cacheFile;
	
	private String customTemplatePath;

	private AlertDialog previewDialog = null;
	private int groupId = -1;
	private int issueId = -1;
	private Date releaseDate = null;
	private String pdfTitle;
    private ProgressDialog progressDialog;

    /**
     * Uses the custom template path if that file exists, otherwise the shared template file from
     * PdfReader; the result is memoized, so a custom file created later is not picked up.
     */
    public File getCacheFile() {
		if (null == cacheFile) {
			if (null == customTemplatePath) {
				cacheFile = PdfReader.getTemplateFile();
			} else
			{
				cacheFile = new File(customTemplatePath);
				if (!cacheFile.exists()) {
					cacheFile = PdfReader.getTemplateFile();
				}
			}
		}
		return cacheFile;
	}
	
	public int[] getVisiblePhysicalPages() {
		return visiblePhysicalPages;
	}

	public int getGroupId() {
		return groupId;
	}

	public int getIssueId() {
		return issueId;
	}

	public String getAkamaiUrlTemplate() {
		return akamaiUrlTemplate;
	}

	public String getUrlTemplate() {
		return urlTemplate;
	}

	public File getDirectory() {
		return directory;
	}

	public File getFile() {
		return file;
	}
	
	public String getFilePath() {
		return filePath;
	}

	public boolean hasMedia() {
		return hasMedia;
	}

	public boolean isLandscape50zoom() {
		return landscape50zoom;
	}	

	public boolean isPortrait50zoom() {
		return portrait50zoom;
	}	

	public boolean isPortraitFitWidthOnly() {
		return portraitFitWidthOnly;
	}

	public Date getReleaseDate() {
		return releaseDate;
	}

	/**
	 * Built once and reused. The buy button finishes this activity, the other button only closes
	 * the dialog, and touches outside do not cancel it.
	 */
	public AlertDialog getPreviewDialog() {

		if (null == previewDialog) {
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.pdfPreviewModePopupTitle);
			builder.setMessage(R.string.pdfPreviewModePopupMsg);
			
			// Add the buttons
			builder.setNegativeButton(R.string.pdfPreviewModeNoThanksOpt, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
					}
	       });
			builder.setPositiveButton(R.string.pdfPreviewModeBuyOpt, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {

				finish();
	             
					}
	       });
	
			// Create the AlertDialog
			this.previewDialog = builder.create();
			this.previewDialog.setCanceledOnTouchOutside(false);
		}
		return previewDialog;
	}

	/**
	 * Does nothing when no progress dialog exists or it is hidden.
	 */
	public void dismissProgress() {
		if (null != progressDialog && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}


	public boolean isLocalTextSearchEnabled() {
		return localTextSearch;
	}
	
	/**
	 * True when either URL template was passed in.
	 */
	public boolean hasUrlTemplate() {
		return urlTemplate != null || akamaiUrlTemplate != null;
	}
	
	public boolean hasPreviewMaxPages() {
		return previewMaxPages >= 0;
	}
	
	public boolean isReaderResumed() {
		return resumed;
	}

    public boolean isSecureDownload() {
        return secureDownload;
    }

    public boolean isServerTextSearchEnabled() {
        return serverTextSearch;
    }

    /**
     * Shows the progress dialog only if not already visible, so a repeat call keeps the first
     * message; a message id of 0 clears the text. The cancel listener is reset to null so one left
     * by the other overload does not fire.
     */
    public void showProgress(int msgOrDo) {
        if (null != progressDialog && !progressDialog.isShowing()) {
            progressDialog.setMessage(msgOrDo == 0 ? null : getText(msgOrDo));
            progressDialog.setOnCancelListener(null);
            progressDialog.show();
        }
    }

    /**
     * Like showProgress(int), but installs onCancel for this showing.
     */
    public void showProgress(int msg, DialogInterface.OnCancelListener onCancel) {
        if (null != progressDialog && !progressDialog.isShowing()) {
            progressDialog.setOnCancelListener(onCancel);
            progressDialog.setMessage(msg == 0 ? null : getText(msg));
            progressDialog.show();
        }
    }

    /**
     * Writes the configuration under the keys onCreate reads, so a started activity sees identical
     * settings. akamaiUrlTemplate is written only when non-null and the release date as epoch
     * milliseconds, matching onCreate's null and Long.MIN_VALUE handling; startRawPage is the
     * launch value.
     */
    protected void putPdfExtras(Intent intent) {
		intent.putExtra("PDF_FILE_PATH", filePath);
		intent.putExtra("PDF_TITLE", pdfTitle);
		intent.putExtra("ppdUrlTemplate", urlTemplate);
		intent.putExtra("ppdSecureDownload", secureDownload);
		if (null != akamaiUrlTemplate)
			intent.putExtra("ppdAkamaiUrlTemplate", akamaiUrlTemplate);
		intent.putExtra("PDF_BOOKMARKS_PREFFIX", bookmarksPrefix);
		intent.putExtra("PDF_START_RAW_PAGE_IDX", startRawPage);
		intent.putExtra("PDF_PREVIEW_MAX_PAGES", previewMaxPages);
		intent.putExtra("pdfLandscape50zoom",landscape50zoom);
		intent.putExtra("pdfPortrait50zoom",portrait50zoom);
		intent.putExtra("PDF_HAS_MEDIA", hasMedia);
		intent.putExtra("PDF_SEND_PAGE_BY_EMAIL", sendPageByEmail);
		intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", serverTextSearch);
		intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", localTextSearch);
		intent.putExtra("PORTRAIT_FIT_WIDTH_ONLY", portraitFitWidthOnly);
		intent.putExtra("PDF_GROUP_ID", groupId);
		intent.putExtra("PDF_ISSUE_ID", issueId);
		if (null != releaseDate)
			intent.putExtra("PDF_RELEASE_DATE", releaseDate.getTime());
		intent.putExtra("pdfAVCustomTemplatePath", customTemplatePath);
		intent.putExtra("PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX", visiblePhysicalPages);
		intent.putExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX", visibleLogicalPages);
		intent.putExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_NO", visibleLogicalPagesNo);
	}	
	
	public void hideKeyboard(View view) {

		// Relies on inputMethodManager set in onCreate.
		inputMethodManager.hideSoftInputFromWindow(view.getApplicationWindowToken(),0);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		this.filePath = intent.getStringExtra("PDF_FILE_PATH");
		// A directory path is used as the directory itself; a file path yields its parent.
		this.file = new File(filePath);
		if (this.file.isDirectory()) {
			this.directory = this.file;
		} else {
			this.directory = this.file.getParentFile();
		}
		
		this.urlTemplate = intent.getStringExtra("ppdUrlTemplate");
		this.akamaiUrlTemplate = intent.getStringExtra("ppdAkamaiUrlTemplate");
		this.secureDownload =  intent.getBooleanExtra("ppdSecureDownload", false);
		this.pdfTitle = intent.getStringExtra("PDF_TITLE");
		// An absent title becomes an empty string, so it is forwarded as empty rather than null.
		if (null == pdfTitle) pdfTitle = "";
		bookmarksPrefix = intent.getStringExtra("PDF_BOOKMARKS_PREFFIX");
		startRawPage = intent.getIntExtra("PDF_START_RAW_PAGE_IDX", startRawPage);
		previewMaxPages = intent.getIntExtra("PDF_PREVIEW_MAX_PAGES", previewMaxPages);
		landscape50zoom = intent.getBooleanExtra("pdfLandscape50zoom", landscape50zoom);
		portrait50zoom = intent.getBooleanExtra("pdfPortrait50zoom", portrait50zoom);
		hasMedia = intent.getBooleanExtra("PDF_HAS_MEDIA", hasMedia);
		sendPageByEmail = intent.getBooleanExtra("PDF_SEND_PAGE_BY_EMAIL", sendPageByEmail);
		serverTextSearch = intent.getBooleanExtra("SERVER_TEXT_SEARCH_ENABLED", serverTextSearch);
		localTextSearch = intent.getBooleanExtra("LOCAL_TEXT_SEARCH_ENABLED", localTextSearch);
        // hasExtra separates an explicit false from a missing extra; only a missing one falls back
        // to the boolean resource.
        if (intent.hasExtra("PORTRAIT_FIT_WIDTH_ONLY")) {
            portraitFitWidthOnly = intent.getBooleanExtra("PORTRAIT_FIT_WIDTH_ONLY", false);
        } else {
            portraitFitWidthOnly = getResources().getBoolean(R.bool.pdfPortraitFitPageWidthOnly);
        }
		groupId = intent.getIntExtra("PDF_GROUP_ID", groupId);
		issueId = intent.getIntExtra("PDF_ISSUE_ID", issueId);
		// Long.MIN_VALUE marks an absent date, leaving releaseDate null.
		long date = intent.getLongExtra("PDF_RELEASE_DATE", Long.MIN_VALUE);
		if (date != Long.MIN_VALUE)
			releaseDate = new Date(date);
		this.customTemplatePath = intent.getStringExtra("pdfAVCustomTemplatePath");
		visiblePhysicalPages = intent.getIntArrayExtra("PDF_CURR_VISIBLE_PHYSICAL_PAGES_IDX");
		visibleLogicalPages = intent.getIntArrayExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_IDX");
		visibleLogicalPagesNo = intent.getIntArrayExtra("PDF_CURR_VISIBLE_LOGICAL_PAGES_NO");

		// Indeterminate and not cancelable by outside touches; before this runs the show and
		// dismiss helpers do nothing.
		this.progressDialog = new ProgressDialog(this, R.style.AppTheme_Dialog);
		this.progressDialog.setIndeterminate(true);
        this.progressDialog.setCanceledOnTouchOutside(false);

        this.inputMethodManager = (InputMethodManager)this.getSystemService(Activity.INPUT_METHOD_SERVICE);
	}	
	
	@Override
	protected void onPause() {
		super.onPause();
		resumed = false; 
	}
	
	@Override
	public void onRequestPermissionsResult(int a_requestCode, String[] a_permissions, int[] a_grantResults) {
		// The permission manager sees the result first; the superclass gets it only when the
		// manager reports it unhandled.
		if (!lib.shared.permissions.PermissionManager.getInstance().handlePermissionsResult(a_requestCode, a_permissions, a_grantResults)) {
			super.onRequestPermissionsResult(a_requestCode, a_permissions, a_grantResults);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
	}
	
	public void showKeyboard(View view) {
		inputMethodManager.showSoftInput(view, 0);
	}
	
	/**
	 * Both launch overrides append the reader extras, so callers add only their own extras.
	 */
	@Override
	public void startActivity(Intent intent) {
		putPdfExtras(intent);
		super.startActivity(intent);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		putPdfExtras(intent);
		super.startActivityForResult(intent, requestCode);
	}

}
