/*
 * Entry point for opening PDFs in the reader activity. A PdfReaderInitializer checks in its
 * constructor that the given activity class is declared in the manifest to run in the app's main
 * process, and apply() then publishes a process-wide PdfReader singleton; createIntentBuilder
 * throws until that has happened. PdfReaderIntentBuilder fills an Intent with the file path and
 * options as extras that the reader activity reads back. Static helpers lazily derive template
 * file locations under the download directory.
 */
package com.obnomex.pdf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.util.SparseArray;

import com.obnomex.p4p.core.App;

import java.io.File;

public class PdfReader {
	
	/**
	 * Set only by PdfReaderInitializer.apply(); null until then.
	 */
	protected static PdfReader instance;
     private static File templateFile;
    /**
     * Per-page template files memoized by page id, so repeated lookups return the same File
     * object.
     */
    private static SparseArray<File> templateFiles = new SparseArray<>();

    public static int defaultSize = 512;

	public static  PdfReader getInstance() {
		return instance;
	}

	protected Class<? extends PdfReaderActivity> activityClass;
	/**
	 * Copied into every intent as the text search extras; apply() sets both to true.
	 */
	protected boolean textSearchEnabled = true;
	protected boolean localTextSearchEnabled = true;
	
	
	public static class PdfReaderInitializer {
		
		protected Context context;
		protected String packageName;		
		protected Class<? extends PdfReaderActivity> activityClass = null;
		
		/**
		 * Compares the activity's declared processName with the package name; a mismatch or any
		 * lookup failure, such as the activity missing from the manifest, surfaces as one
		 * IllegalArgumentException carrying the cause text, because the inner exception is caught
		 * and rewrapped.
		 */
		public PdfReaderInitializer(Context context, Class<? extends PdfReaderActivity> activityClass) {
			
			this.context = context.getApplicationContext();
			packageName = this.context.getPackageName();
			
			// the reader activity must run in the application's main process
			ComponentName a = new ComponentName(this.context, activityClass);
			try {
				
				ActivityInfo info = this.context.getPackageManager().getActivityInfo(a, PackageManager.GET_META_DATA);
				String expected = "" + packageName;
				if (!info.processName.equals(expected))
					throw new IllegalArgumentException("processName IS:" + info.processName + " SHOULD BE: " + expected);
			} catch (Throwable e) {
				throw new IllegalArgumentException("PdfReaderActivity (or it's subclass) not properly defined in Manifest!\nERRMSG: " + e.getMessage());
			}
			
			this.activityClass = activityClass;
			
			App.getInstance().getAppConfig();
		}
		
		public void apply() {
			// Each call replaces the singleton with a fresh instance, so builders created
			// afterwards use the latest activity class.
			PdfReader instance = new PdfReader();
			PdfReader.instance = instance;
			instance.activityClass = activityClass;
			instance.textSearchEnabled = true;
			instance.localTextSearchEnabled = true;
		}	
		
	}
	
	public static File getTemplateFile() {
		if (null == templateFile) {
			// Resolved once and cached, so later calls return this same File.
			templateFile = new File(App.getInstance().getDownloadStore().getDownloadDirectory(), "avHtmlTemplate");
		}
		return templateFile;
	}

	public static File getTemplateFileForPage(int pageId) {
		File file = templateFiles.get(pageId);
		if (file == null) {
			// Example: page id 7 maps to avHtmlTemplate-7 in the download directory.
			file = new File(App.getInstance().getDownloadStore().getDownloadDirectory(), "avHtmlTemplate-" + pageId);
			templateFiles.put(pageId, file);

		}
		return file;
	}

	public static PdfReaderIntentBuilder createIntentBuilder(Context c, File pdfFile) {
		PdfReader instance = getInstance();
		if (instance == null) throw new IllegalStateException("PdfReader not initialized!");
		return new PdfReaderIntentBuilder(instance, c, pdfFile);
	}
	
	/**
	 * Create a new type safe intent to start the pdf reader
	 */
    public static class PdfReaderIntentBuilder {

        Context context;
        Intent intent;

        /**
         * Takes the activity class and search flags from the instance at build time; the chained
         * setters each add one extra and return this.
         */
        protected PdfReaderIntentBuilder(PdfReader instance, Context context, File pdfFile) {

            this.context = context;
            intent = new Intent(context, instance.activityClass);
            intent.putExtra("PDF_FILE_PATH", pdfFile.getAbsolutePath());
            intent.putExtra("SERVER_TEXT_SEARCH_ENABLED", instance.textSearchEnabled);
            intent.putExtra("LOCAL_TEXT_SEARCH_ENABLED", instance.localTextSearchEnabled);
        }

        public Intent getIntent() {
            return intent;
        }
        /**
         * Start the reader activity
         *
         * @return true if the reader activity was started
         */
        public boolean start() {
            // Returns false without starting when the current activity is already a
            // PdfReaderBaseActivity, and also when startActivity throws.
            try {
                if (App.getInstance().getCurrentActivity() != null) {
                    if (App.getInstance().getCurrentActivity() instanceof PdfReaderBaseActivity) {
                        return false;
                    }
                }
                context.startActivity(intent);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }

        public PdfReaderIntentBuilder setHasMedia(boolean hasMedia) {
            intent.putExtra("PDF_HAS_MEDIA",  hasMedia);
            return this;
        }

        public PdfReaderIntentBuilder setLandscape50zoom(boolean is50Zoom) {
            intent.putExtra("pdfLandscape50zoom",  is50Zoom);
            return this;
        }

        public PdfReaderIntentBuilder setPortrait50zoom(boolean is50Zoom) {
            intent.putExtra("pdfPortrait50zoom",  is50Zoom);
            return this;
        }

        public PdfReaderIntentBuilder disablePreview() {
            // Same as setPreviewMaxPages(0); the activity treats any value of 0 or more as a
            // preview limit and its default -1 as none.
            intent.putExtra("PDF_PREVIEW_MAX_PAGES",  0);
            return this;
        }

        public PdfReaderIntentBuilder setPreviewMaxPages(int maxPages) {
            intent.putExtra("PDF_PREVIEW_MAX_PAGES", maxPages);
            return this;
        }

        public PdfReaderIntentBuilder setSendPageByEmail(boolean enable) {
            intent.putExtra("PDF_SEND_PAGE_BY_EMAIL", enable);
            return this;
        }

        /**
         * Sets the start logical page index.
         */
        public PdfReaderIntentBuilder setStartLogicalPage(int page) {
            intent.putExtra("PDF_START_LOGICAL_PAGE_IDX", page);
            return this;
        }

        /**
         * Sets the start raw page index.
         */
        public PdfReaderIntentBuilder setStartRawPage(int page) {
            intent.putExtra("PDF_START_RAW_PAGE_IDX", page);
            return this;
        }

        public PdfReaderIntentBuilder setTitle(String title) {
            intent.putExtra("PDF_TITLE", title);
            return this;
        }
    }

    
}
