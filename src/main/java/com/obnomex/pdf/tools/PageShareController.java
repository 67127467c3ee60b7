/*
 * Shares pages as JPEG files. sharePages names one file per page in a "sharedFiles" folder of the
 * download store's cache directory, on a background task. It shows a progress dialog and asks the
 * page cache to render each file, passing a ShareTask as the callback. ShareTask counts finished
 * files and, after the last one, opens a share chooser on the UI thread. The subject comes from
 * string resources, and getBody returns null unless overridden.
 */
package com.obnomex.pdf.tools;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;

import androidx.core.content.FileProvider;

import com.obnomex.p4p.core.App;
import com.obnomex.pdf.FileCallback;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.RenderedPage;

import de.motorpresse.ams.digimagkiosk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

import app.storage2.StoragePaths;
import lib.core.tasks.BackgroundExecutor;
import text.util.TextUtils2;

public class PageShareController {
    private PdfReaderActivity activity;
    
    protected int pageImageWidth;
    protected int pageImageDoubleWidth;
    protected int pageImageHeight;
    
    public PageShareController(PdfReaderActivity activity) {
        this.activity = activity;

        // These sizes are integer resources, in pixels.
        pageImageWidth = this.activity.getResources().getInteger(R.integer.pdfSharePageImgWidthPx);
        pageImageDoubleWidth = this.activity.getResources().getInteger(R.integer.pdfSharePageImgDoubleWidthPx);
        pageImageHeight = this.activity.getResources().getInteger(R.integer.pdfSharePageImgHeightPx);
    }

    
    protected Intent buildShareIntent(File[] files) {
        // Two or more files go as ACTION_SEND_MULTIPLE with a URI list. One file goes as
        // ACTION_SEND with a single stream. Zero files get no stream.
        Intent intent = new Intent(files.length > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_SUBJECT, getSubject());
        String body = getBody();
        // With the default null body, no text extra is added.
        if (body != null) intent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(body));

        if (files.length > 1) {
            ArrayList<Uri> uriList = new ArrayList<Uri>();
            for (int i=0; i<files.length; i++) {
                // FileProvider throws IllegalArgumentException unless a provider with this
                // authority covers the file's directory.
                Uri uri = FileProvider.getUriForFile(this.activity.getApplicationContext(), this.activity.getPackageName() + ".fileprovider", files[i]);
    
                uriList.add(uri);
            }
    
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        } else if (files.length > 0) {
            Uri uri = FileProvider.getUriForFile(this.activity.getApplicationContext(), this.activity.getPackageName() + ".fileprovider", files[0]);
            intent.putExtra(Intent.EXTRA_STREAM, uri);
        }
        
        return intent;
    }
    
    protected String getBody() {
        return null;
    }
    
    protected String getSubject() {
        // The subject format string receives the app name as its argument.
        return String.format(this.activity.getString(R.string.pdf_share_page_email_subject), this.activity.getString(R.string.app_name));
    }
    
    public boolean sharePages(final int[] pageIndizes) {
        
        // With null indices or no activity, nothing starts and the method returns false. Otherwise
        // it returns true at once, before any page is rendered.
        if (pageIndizes != null && activity != null) {
            BackgroundExecutor.Task runnable = BackgroundExecutor.getInstance().newTask(BackgroundExecutor.DEFAULT);
            runnable.setAction(new Runnable() {
                
                @Override
                public void run() {
                    StoragePaths sp = App.getInstance().getDownloadStore();
                    Objects.requireNonNull(sp);
                    File tmpDir = new File(sp.getCacheDirectory(), "sharedFiles");
                    
                    if (!tmpDir.exists()) {
                        tmpDir.mkdirs();
                    }
                    
                    File[] files = new File[pageIndizes.length];
                    
                    for (int i=0; i<files.length; i++) {
                        // The file name is the format string filled with the page index as text,
                        // so the same index always reuses the same file.
                        files[i] = new File(tmpDir, String.format(activity.getString(R.string.pdf_share_document_name), TextUtils2.startBuilder("").append(pageIndizes[i]).toString()));
                    }
                    
                    final ShareTask task = new ShareTask(files);
                    
                    // The task runs off the UI thread, so the dialog is shown on it.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The progress dialog is shown on the UI thread and is given the share
                            // task.
                            activity.showProgress(R.string.pdf_generating_page_to_share, task);
                        }
                    });
                    
                    for (int i=0; i<files.length; i++) {
                        RenderedPage pageGroup = PdfReaderActivity.getInstance().getPages()[pageIndizes[i]];
                        // Double pages are rendered at pageImageWidth and other pages at
                        // pageImageDoubleWidth, at JPEG quality 85. The page array is read from
                        // PdfReaderActivity.getInstance().
                        activity.getPageCache().renderToFile(pageIndizes[i], pageGroup.isDoublePage() ? pageImageWidth : pageImageDoubleWidth, pageImageHeight, files[i], Bitmap.CompressFormat.JPEG, 85, task);
                    }
                }
            });
            
            runnable.start(activity);
                        
            return true;
        } else {
            return false;
        }
    }

    // collects the rendered files and opens the share chooser once all are ready
    public class ShareTask implements FileCallback, Runnable, DialogInterface.OnCancelListener {
        
        boolean cancelled = false;
        File[] files;
        int pendingCount;
        
        public ShareTask(File[] files) {
            this.files = files;
            // One pending file per page. Only onFileReady lowers the count, so an empty array
            // never reaches run.
            this.pendingCount = files.length;
        }
        @Override
        public void onFileReady(File file, int quality, int nrOfPages) {
            // After cancel, finished files are only marked for deletion and the count stays, so
            // run is never reached.
            if (cancelled) {
                file.deleteOnExit();
                return;
            }
            
            this.pendingCount--;
                                      
            // Example: three pages count 3, 2, 1, 0, and only the last callback opens the chooser.
            // It is posted to the UI thread because callbacks may come from other threads.
            if (this.pendingCount == 0) {
                activity.runOnUiThread(this);
            }
        }
        
        @Override
        public void onCancel(DialogInterface dialog) {
            this.cancelled = true;
        }

        @Override
        public void run() {
            activity.dismissProgress();
            
            try {
                if (!cancelled) {
                    Intent intent = buildShareIntent(files);

                    try {
                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share_mail_choose_app)));
                    } catch (ActivityNotFoundException e) {
                        AlertDialog.Builder alert = new AlertDialog.Builder(activity);
                        alert.setMessage(R.string.NoEmail);
                        alert.setPositiveButton(R.string.OK, null);
                        AlertDialog dialog = alert.create();

                        if (!activity.isFinishing()) dialog.show();
                    }
                }
                
                // deleteOnExit removes the files only when the VM exits normally, so the receiving
                // app can still read them meanwhile.
                for (int i=0; i<files.length; i++) files[i].deleteOnExit();
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
