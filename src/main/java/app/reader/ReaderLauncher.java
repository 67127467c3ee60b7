/*
 * Opens issues in the reader. The PDF path builds a reader intent from the issue's downloaded
 * files, with start page, preview and display options, and any other file type throws. Bookmarked
 * items, finished downloads, the current activity and the update dialog's read-old choice all end
 * in createPdfReader, either directly or through openIssue. Subclasses decide how a product link
 * opens an issue. ensureDownloaded updates the stats manager's entries and reports whether the
 * preview zip entry is complete.
 */
package app.reader;

import app.bookmarks.IssueItem;
import app.download.manager.ZipIssueEntry;
import app.edit.DialogFactory;
import app.magazine.group.AboProduct;
import app.magazine.group.Issue;
import app.magazine.group.IssueGroup;
import app.magazine.group.TemplateIssue;
import app.storage2.DownloadItem;
import app.storage2.StoragePaths;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.ConfirmCallback;
import com.obnomex.p4p.core.P4PBaseActivity;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.core.UpdateAction;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarkManager;
import com.obnomex.pdf.PdfReader;

import de.motorpresse.ams.digimagkiosk.R;

import java.io.File;
import java.util.Objects;

public abstract class ReaderLauncher {

	    	    

    /**
     * DeeplinkHandler passes the link itself as the fourth argument and null as the fifth.
     */
    public abstract boolean openIssueForProduct(P4PBaseActivity activity, Issue issue, AboProduct prod, Object releaseDateProvider, Object releaseDateProvider2);

    public boolean ensureDownloaded(Issue iss) {
        // Stats are updated with flag true here, where openIssue passes false. The preview item
        // must be a ZipIssueEntry, or the cast throws.
        App.getInstance().getStatsManager().updateItems(true, iss);

        if(((ZipIssueEntry)iss.getPreviewItem()).isComplete()){
            return  true;
        }
        return false;
    }

    /**
     * A free issue whose access was just granted joins the user's issues and starts downloading.
     */
    public void claimFreeIssue(Issue iss) {
        // The completeness result of ensureDownloaded is dropped.
        ensureDownloaded(iss);
    }

    /**
     * Called when a download has finished: opens that issue, a preview from its first page and a
     * full issue where it was last read, for the user who waits for it in the app. A download
     * that finishes while the app is in the background is not opened. Returns false when nothing
     * was opened or the issue is not in the catalogue.
     */
    public boolean trackDownload(P4PBaseActivity activity, int issueId, int startPage, boolean canPreview, Object releaseProvider, Object releaseDateProvider) {
        // The background check comes before any lookup. A missing app state is treated like an
        // unknown issue id.
        if (!App.getInstance().isInForeground()) {
            return false;
        }
        Issue iss = App.getInstance().getCurrentAppState() == null ? null : App.getInstance().getCurrentAppState().getSession().getDocumentById(issueId);
        if(iss == null) {
            return false;
        }
        return openIssue(activity, iss, startPage, canPreview, releaseProvider, releaseDateProvider);
    }

    public final boolean openItem(IssueItem ii, Object releaseDateProvider) {
        final P4PBaseActivity activity = App.getInstance().getCurrentActivity();
        boolean res = false;

        Issue iss = ii.getIssue();
        if(iss != null) {


            // Only PDF is handled. An item without an issue returns false, but a non-PDF issue
            // throws.
            if (iss.getFileType().equals("pdf")) {

                // The item's number is used as a raw start page with preview off. When no matching
                // file is found, there is no builder and the result is false.
                PdfReader.PdfReaderIntentBuilder builder = createPdfReader(activity, iss, ii.getNumber(), true, false);
                if (builder != null) {
                    res = builder.start();
                }
            } else {
                throw new IllegalArgumentException("Type: " + iss.getFileType() + " not supported yet");
            }
        }

        return res;
    }




    public boolean openIssue(final P4PBaseActivity activity, Issue iss, int startPage, final boolean canPreview, Object releaseProvider, Object releaseDateProvider) {



        // This runs before the type check, so it happens even when the file type then throws.
        App.getInstance().getStatsManager().updateItems(false, iss);

        if (iss.getFileType().equals("pdf")) {

            // rawPage is false here, so an explicit startPage counts as a logical page. A
            // startPage of -1 resumes at the last read page.
            PdfReader.PdfReaderIntentBuilder builder = createPdfReader(activity, iss, startPage, false, canPreview);
            if (builder != null) {
                return builder.start();
            }
        } else if (iss.getFileType().equals("html")) {

            IssueGroup group = iss.getGroup();

            if (canPreview && group.getGroupProperties().getPagesReview() == 0) {
                //no preview pdf
                throw null;
            }


            StoragePaths hp = App.getInstance().getDownloadStore();

            DownloadItem di = canPreview ? hp.getPreviewEntry(iss) : hp.getIssueEntry(iss);
            ZipIssueEntry ze = ((ZipIssueEntry)di);


            ze.getDirectory();

            throw new IllegalStateException("HtmlReader not initialized!");
        } else {
            throw new IllegalArgumentException("Type: " + iss.getFileType() + " not supported yet");
        }

        // Reached only when createPdfReader returns null: a preview for a group with zero review
        // pages, or no matching file.
        return false;

    }

    public final boolean openIssueInCurrentActivity(Issue issue, Object releaseProvider) {
        if(App.getInstance().getCurrentActivity() != null) {
            // -1 resumes at the last read page. There is no preview and no release-date provider.
            return openIssue(App.getInstance().getCurrentActivity(), issue, -1, false, releaseProvider, null);
        }
        return false;
    }

    public PdfReader.PdfReaderIntentBuilder createPdfReader(P4PBaseActivity activity, Issue iss, int startPage, boolean rawPage, boolean canPreview) {
        IssueGroup group = iss.getGroup();

        TemplateIssue v= group.getRootGroup().getAvTemplate();

        // Starts loading the viewer template in the background; its template file is attached at
        // the end.
        if(v!=null && !v.isUpToDate()){
            P4PHttp.Request load = v.createDownload();
            if(load != null){
                load.sendAsync();
            }
        }



        // This returns before storage is touched, so a preview request for such a group never
        // reads any files.
        if (canPreview && group.getGroupProperties().getPagesReview() == 0) {
            //no preview pdf
            return null;
        }

        StoragePaths hp = App.getInstance().getDownloadStore();

        // The preview and the full issue have separate download entries, and the choice decides
        // which files are searched.
        DownloadItem di = canPreview ? hp.getPreviewEntry(iss) : hp.getIssueEntry(iss);

        // Read once, and attached only to readers opened from a page map.
        boolean sdp =  App.getInstance().getLicenseManager().isSecureDownload();
        if(!canPreview && iss.isPageByPage() && group.getGroupProperties().isPagewallEnabled()) {
            Objects.requireNonNull(App.getInstance().getAppConfig());
        }

        final File[] files = di.getFiles();

        final String neededFile = Integer.toString(iss.getId())+".pdf";
        PdfReader.PdfReaderIntentBuilder builder = null;
        int i = 0;

        // Scans the files in listed order and stops at the first hit. A file named after the issue
        // id (4711.pdf for id 4711) is opened directly. A PagesMap.json opens the entry's
        // directory instead, with the zip name template and, when isAkamaiHosted is set, the
        // published PDF URL.
        for (i = 0; i < files.length; i++) {
            final File f = files[i];

            String n = f.getName();
            if (n.equals(neededFile)) {
                builder = PdfReader.createIntentBuilder(activity, f);
                break;
            } else if(n.equals("PagesMap.json")) {
                // di must be a ZipIssueEntry here, or the cast throws.
                File z = ((ZipIssueEntry)di).getDirectory();

                builder = PdfReader.createIntentBuilder(activity, z);

                builder.getIntent().putExtra("ppdUrlTemplate", iss.getZipNameTemplate());
                if(iss.isAkamaiHosted()) {
                    builder.getIntent().putExtra("ppdAkamaiUrlTemplate", iss.getPublishedPdfUrl());
                }
                builder.getIntent().putExtra("ppdSecureDownload", sdp);
                break;
            }
        }

        // Reached when neither name matches, for example with an empty file list. Callers then
        // return false.
        if(builder == null) { //no file entry
            return null;
        }


        builder.setPortrait50zoom(group.getGroupProperties().isPdfPortrait50zoom());
        builder.setLandscape50zoom(group.getGroupProperties().isPdfLandscape50zoom());
        builder.setHasMedia(iss.hasMedia());
        builder.setSendPageByEmail(group.getGroupProperties().isSendPageViaEmail());


        // -1 resumes reading. When a cloud manager exists, its page is used as a raw page, and a
        // negative page is skipped. Otherwise the local preference is used as a logical page and
        // defaults to 0. For example, a stored 12 for issue 4711 starts at logical page 12. Other
        // negative values keep the reader's default.
        if (startPage == -1) {

            if(CloudBookmarkManager.getInstance() != null) {
                int persistedPage = CloudBookmarkManager.getInstance().getLastReadPage(iss.getId());
                if(persistedPage>=0){
                    builder.setStartRawPage(persistedPage);

                }
            } else {
                PdfReader reader = PdfReader.getInstance();
                int issueId = iss.getId();
                // A PdfReader instance must exist, or NullPointerException is thrown, even though
                // only preferences are read.
                Objects.requireNonNull(reader);
                // last read page as stored by the pdf reader, keyed by issue id
                int persistedPage = App.getInstance().getSharedPreferences("pdfReaderLastReadPagePrefs", 4).getInt(Integer.toString(issueId), 0);
                if(persistedPage>=0){
                    builder.setStartLogicalPage(persistedPage);

                }
            }

        } else if(startPage>=0) {
            if(rawPage) {
                builder.setStartRawPage(startPage);
            } else {
                builder.setStartLogicalPage(startPage);
            }
        }

        if (canPreview) {
            // A count of 5 review pages limits the preview to 5. Zero never reaches this point
            // because that case returned earlier, so disablePreview only handles negative counts.
            int processPerview = group.getGroupProperties().getPagesReview();
            if (processPerview > 0)
                builder.setPreviewMaxPages(processPerview);
            else {
                builder.disablePreview();
            }
        }

        builder.setTitle(group.getGroupName());
        builder.getIntent().putExtra("PDF_GROUP_ID", iss.getGroupId());
        // The release date is passed as epoch milliseconds. A null release date throws here.
        builder.getIntent().putExtra("PDF_RELEASE_DATE", iss.getReleaseDate().getTime());
        builder.getIntent().putExtra("PDF_ISSUE_ID", iss.getId());



        //apply custom template
        if(v!=null) {
            // Attached only if getFile returns a file at this point. The download started above is
            // not awaited.
            File ti = v.getFile();
            if(ti!=null){
				builder.getIntent().putExtra("pdfAVCustomTemplatePath", ti.getAbsolutePath());
            }
        }


        return builder;
    }


    /**
     * Offers three choices. Update flushes the preview entry and then rechecks the download.
     * Read-old opens the issue in the current activity at its last read page. Cancel has no action
     * attached.
     */
    public void showUpdateDialog(final Issue iss, final Object releaseProvider) {
        UpdateAction updateAction = new UpdateAction() {
            @Override
            public void execute() {
                ((ZipIssueEntry)iss.getPreviewItem()).flushIssue();
                ensureDownloaded(iss);
            }
        };

        ConfirmCallback cancel =  new ConfirmCallback() {
            @Override
            public void onClick() {
                openIssueInCurrentActivity(iss, releaseProvider);
            }
        };

        DialogFactory fac =  App.getInstance().getJsonParser();
        DialogFactory.DialogBuilder bu = fac.new DialogBuilder(null);

        bu.setTitle(R.string.issueUpdatePopupTitle);
        bu.setPositiveButton(R.string.issueUpdatePopupUpdateAction, updateAction);
        bu.setNeutralButton(R.string.issueUpdatePopupReadOldAction, cancel);
        bu.setNegativeButton(R.string.issueUpdatePopupCancelAction, null);
        bu.show();
    }



}
