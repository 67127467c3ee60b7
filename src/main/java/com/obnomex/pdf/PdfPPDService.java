/*
 * Runs a background Android service that fetches the pages of a PDF document directory as zip
 * archives over HTTP and unpacks them into that directory. Callers use startOpen or startDownload,
 * which send intents; onStartCommand turns each intent into DownloadTask entries in the shared
 * pendingTasks queue, and every access to that queue is synchronized on the service. A single
 * TaskRunner thread takes tasks through nextTask, which picks the current file first and then the
 * lowest order, and stops the service once the queue is empty. A root task loads the document's
 * PageCache and queues one page task per unrendered page; a page task downloads, resumes or
 * retries its archive and extracts it. After each task a package-local broadcast carries the
 * rendered-page flags to receivers set up by registerPageReceiver.
 */
package com.obnomex.pdf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.obnomex.p4p.core.App;
import com.obnomex.pdf.engine.PageCache;
import com.obnomex.pdf.engine.PageCache.PageEntry;
import com.obnomex.util.FileUtils;

import app.p4p.device.DeviceRegistry.UserId;

import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PdfPPDService extends Service {
    public static final String logTag = PdfPPDService.class.getSimpleName();
    /**
     * The running drain thread, or null when none runs; nextTask, cancelAll and cancelFor reset it
     * to null so the next enqueue starts a fresh thread.
     */
    private TaskRunner worker = null;
    /**
     * Created on the first start command and never counted per acquire, so the single release in
     * onDestroy frees it.
     */
    protected PowerManager.WakeLock wakeLock;
    /**
     * Holds root and page tasks for all documents; nextTask sorts it before each removal, so
     * insertion order does not decide which task runs next.
     */
    private List<DownloadTask> pendingTasks = new LinkedList<>();
    private static PdfPlaceholder pdfLock = new PdfPlaceholder();
    /**
     * The document marked as opened, which compareTo ranks ahead of every other document's tasks.
     */
    private File currentFile;

    /**
     * Makes the broadcast action unique per document by its directory name, e.g. package "a.b" and
     * directory "doc7" give "a.b.PPDaction.doc7"; sender and receiver must both build it this way
     * to match.
     */
    private static String buildActionName(Context ctx, File pdfDocPath) {
        StringBuilder sb = new StringBuilder();
        sb.append(ctx.getPackageName());
        sb.append(".PPDaction.");
        sb.append(pdfDocPath.getName());

        return sb.toString();
    }

    /**
     * The caller owns the returned receiver and must unregister it; it only hears broadcasts for
     * this one document's action name.
     */
    public static PPDBroadcastReceiver registerPageReceiver(Context ctx, File pdfDocPath, PageListener listener) {
        PPDBroadcastReceiver ret = new PPDBroadcastReceiver(listener);
        IntentFilter filter = new IntentFilter(buildActionName(ctx, pdfDocPath));
        // From API 33 on, a receiver registered at runtime must say whether other apps may reach
        // it; only this app's service sends these.
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.registerReceiver(ret, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(ret, filter);
        }
        return ret;
    }

    /**
     * Requests specific pages and marks the document as opened; an empty page array sends nothing,
     * and any failure to start the service is dropped silently.
     */
    public static void startDownload(Context ctx, File pdfDocPath, String akamaiUrlTemplate, String urlTemplate, boolean isSecureDownload, int[] nextPages) {
        if (nextPages.length == 0)
            return;

        try {
            // "ppdFlagCancel" is always false here, so onStartCommand queues work instead of
            // cancelling the file.
            Intent service = new Intent(ctx.getApplicationContext(), PdfPPDService.class);
            service.putExtra("ppdPdfDirPath", pdfDocPath.getAbsolutePath());
            service.putExtra("ppdUrlTemplate", urlTemplate);
            service.putExtra("ppdSecureDownload", isSecureDownload);
            if (akamaiUrlTemplate != null)
                service.putExtra("ppdAkamaiUrlTemplate", akamaiUrlTemplate);
            service.putExtra("ppdFlagIsOpened", true);
            service.putExtra("ppdFlagCancel", false);
            service.putExtra("ppdCurrentPages", nextPages);
            ctx.startService(service);
        } catch (Throwable t) {
        }
    }

    /**
     * Sends no page list, so onStartCommand queues a root task that loads the document and queues
     * every missing page itself.
     */
    public static void startOpen(Context ctx, File pdfDocPath, String akamaiUrlTemplate, String urlTemplate, boolean isSecureDownload, boolean isCurrent) {
        try {
            Intent service = new Intent(ctx.getApplicationContext(), PdfPPDService.class);
            service.putExtra("ppdPdfDirPath", pdfDocPath.getAbsolutePath());
            service.putExtra("ppdUrlTemplate", urlTemplate);
            service.putExtra("ppdSecureDownload", isSecureDownload);
            if (akamaiUrlTemplate != null)
                service.putExtra("ppdAkamaiUrlTemplate", akamaiUrlTemplate);
            service.putExtra("ppdFlagIsOpened", isCurrent);
            service.putExtra("ppdFlagCancel", false);
            ctx.startService(service);
        } catch (Throwable t) {
        }
    }

    /**
     * Empties the queue but leaves a task the runner already took out to finish; the service stops
     * only because the queue is then empty.
     */
    public synchronized void cancelAll() {
        List<DownloadTask> tasks = new ArrayList<>(pendingTasks);
        for (DownloadTask pdfDownloadTask : tasks)
            pendingTasks.remove(pdfDownloadTask);
        if (pendingTasks.isEmpty()) {
            worker = null;
            currentFile = null;
            stopSelf();
        }
    }

    /**
     * Drops only queued tasks whose directory equals the file; tasks for other documents stay, and
     * the service keeps running while any remain.
     */
    public synchronized void cancelFor(File file) {
        List<DownloadTask> tasks = new ArrayList<>(pendingTasks);
        for (DownloadTask pdfDownloadTask : tasks) {
            if (pdfDownloadTask.pdfDir != null && file.equals(pdfDownloadTask.pdfDir))
                pendingTasks.remove(pdfDownloadTask);
        }
        if (pendingTasks.isEmpty()) {
            worker = null;
            currentFile = null;
            stopSelf();
        }
    }
    /**
     * Receives the page number just delivered, that number minus one, and one flag per page
     * telling whether it is rendered.
     */
    public interface PageListener{
        void onPagesAvailable(int nextPageNo, int currentPageNo, boolean[] availablePages);
    }

    public static class PPDBroadcastReceiver extends BroadcastReceiver {
        PageListener listener;

        public PPDBroadcastReceiver(PageListener listener) {
            this.listener = listener;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // A root task's broadcast carries no page number, so page is -1 and current is -2 in
            // that case.
            int page = intent.getIntExtra("ppdNewPageAvailable", -1);
            int current = page - 1;
            boolean[] availablePages = intent.getBooleanArrayExtra("ppdAvailablePages");
            // If the listener throws, the receiver unregisters itself and hears no later
            // broadcasts.
            if(listener != null)
            try{
                this.listener.onPagesAvailable(page, current, availablePages);
            }catch (Throwable ex){
              context.unregisterReceiver(this);
            }

        }
    }

    /**
     * Starts itself in the constructor, so creating the object is enough to begin draining the
     * queue.
     */
    private class TaskRunner extends Thread {
        public TaskRunner() {
            start();
        }

        @Override
        public void run() {
            // keep processing after a failed task; stop once the queue is empty
            for (; ; ) {
                try {
                    DownloadTask task;
                    // nextTask returns null only after it has cleared worker and called stopSelf,
                    // so returning here leaves no runner registered.
                    while ((task = PdfPPDService.this.nextTask()) != null) {
                        long t = System.currentTimeMillis();
                        task.execute();
                    }
                    return;
                } catch (Throwable t) {
                }
            }
        }

    }

    /**
     * Sorting with compareTo puts the opened document's tasks first and, within one document, the
     * lowest order first; e.g. orders -10000, -9999 and 503 run in that sequence.
     */
    public synchronized DownloadTask nextTask() {
        if (pendingTasks.isEmpty()) {
            worker = null;
            currentFile = null;
            stopSelf();
        } else {
            if (pendingTasks.size() > 1)
                Collections.sort(pendingTasks);
            return pendingTasks.remove(0);
        }
        return null;
    }

    /**
     * A task counts as already queued only when equals matches, which includes order, so the same
     * page with a different order is added again.
     */
    public synchronized void enqueue(DownloadTask task) {
        if (!pendingTasks.contains(task)) {
            pendingTasks.add(task);
        }
        // Starts a runner only when none is active; a runner that is alive keeps taking from the
        // same queue, so one thread drains it.
        if (worker == null && !pendingTasks.isEmpty())
            worker = new TaskRunner();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            wakeLock.release();
        } catch (Throwable t) {
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            // The literal "CANCEL_ALL_TASKS" stands in for a path and means "drop every queued
            // task"; a null intent from a sticky restart throws here and ends in START_NOT_STICKY.
            String pdfDocPath = intent.getStringExtra("ppdPdfDirPath");
            if (pdfDocPath.equals("CANCEL_ALL_TASKS")) {
                cancelAll();
                return START_NOT_STICKY;
            } else {
                File pdf = new File(pdfDocPath);

                boolean isOpening = intent.getBooleanExtra("ppdFlagIsOpened", false); // transmitted if opening
                if (isOpening)
                    currentFile = pdf;

                int[] pages = intent.getIntArrayExtra("ppdCurrentPages");
                // With the cancel flag set, queued tasks for this file are removed and nothing new
                // is added.
                if (intent.getBooleanExtra("ppdFlagCancel", false)) { // cancel all outstanding page downloads for that file
                    cancelFor(pdf);
                } else {
                    if (pages != null) {
                        DownloadTask root = null;
                        // Reuses the first queued task for this document as the template for the
                        // new page tasks, so they share its URLs and any PageCache it already
                        // loaded.
                        synchronized (this) {
                            Iterator<DownloadTask> list = pendingTasks.iterator();
                            while (list.hasNext()) {
                                DownloadTask task = list.next();
                                if (task.pdfDir != null && task.pdfDir.equals(pdf)) {
                                    root = task;
                                    break;
                                }
                            }
                        }

                        if (root == null) {
                            root = new DownloadTask(pdf, intent.getStringExtra("ppdUrlTemplate"), intent.getStringExtra("ppdAkamaiUrlTemplate"), intent.getBooleanExtra("ppdSecureDownload", false));
                        }
                        // Requested pages get orders from -10000 upward in request order, e.g.
                        // pages {4, 9} get -10000 and -9999, placing them ahead of tasks ordered
                        // by page number; -1 entries are skipped.
                        int order = 0;
                        for (int i : pages) {
                            if (i > -1) {
                                DownloadTask task = new DownloadTask(root, i, order - 10000); // make present order head
                                enqueue(task);
                                order++;
                            }
                        }
                        // Every queued task whose page is not in this request loses priority by
                        // 500, so pages asked for earlier fall behind the ones asked for now.
                        synchronized (this) {
                            for (DownloadTask task : pendingTasks) {
                                boolean isPresent = false;
                                for (int i : pages) {
                                    if (task.pageNo == i) {
                                        isPresent = true;
                                        break;
                                    }
                                }
                                if (!isPresent)
                                    task.order = task.order + 500;
                            }
                        }
                    } else
                        enqueue(new DownloadTask(pdf, intent.getStringExtra("ppdUrlTemplate"), intent.getStringExtra("ppdAkamaiUrlTemplate"), intent.getBooleanExtra("ppdSecureDownload", false)));
                }
            }
        } catch (Throwable t) {
            return START_NOT_STICKY;
        }

        // The 30-minute timeout bounds how long the CPU stays awake if the service is never
        // destroyed; each start command acquires again and so restarts the timeout.
        try {
            if (wakeLock == null)
                wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, logTag);
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire(1800000L); // 30min
        } catch (Throwable t) {
        }

        // Asks the system to recreate the service after it is killed; the recreated intent may be
        // null, which the first try block handles.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }

    /**
     * Is either a root task that loads the document (isDownload false) or a page task that fetches
     * one page (isDownload true).
     */
    private class DownloadTask implements Comparable {
        boolean isDownload = false;
        /**
         * Each failed attempt costs one trial and requeues the task, so a page gets at most five
         * attempts before a failure is reported.
         */
        int trialsLeft = 5;
        File pdfDir;
        String urlTemplate;
        String akamaiUrlTemplate;
        boolean secureDownload;
        int pageNo;
        /**
         * Lower values run earlier within the same document; root tasks use -1 and pages queued by
         * a root use their page number.
         */
        int order;
        /**
         * Shared with the task this one was copied from, so page tasks from one root work on the
         * same PageCache instance.
         */
        PageCache document;

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            DownloadTask other = (DownloadTask) obj;
            // Tasks belonging to different service instances never compare equal, even for the
            // same page.
            if (!PdfPPDService.this.equals(other.outerService()))
                return false;
            if (isDownload != other.isDownload)
                return false;
            if (pdfDir == null) {
                if (other.pdfDir != null)
                    return false;
            } else if (!pdfDir.equals(other.pdfDir))
                return false;
            if (pageNo != other.pageNo)
                return false;
            return order == other.order;
        }

        /**
         * Leaves out order, which equals does compare, so tasks that are equal still have equal
         * hash codes.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + PdfPPDService.this.hashCode();
            result = (prime * result) + (isDownload ? 1231 : 1237);
            result = (prime * result) + ((pdfDir == null) ? 0 : pdfDir.hashCode());
            result = (prime * result) + pageNo;
            return result;
        }

        @Override
        public String toString() {
            return "Task{" + "mIsDownloadTask=" + isDownload +
                    ", mDownloadTrialsLeft=" + trialsLeft +
                    ", mPdfDir=" + pdfDir +
                    ", mPPDUrlTemplate='" + urlTemplate + '\'' +
                    ", mRequestedPageNo=" + pageNo +
                    ", mOrder=" + order +
                    '}';
        }

        protected DownloadTask(File pdfDir, String urlTemplate, String akamaiUrlTemplate, boolean secureDownload) {
            this.isDownload = false;
            this.pdfDir = pdfDir;
            this.urlTemplate = urlTemplate;
            this.akamaiUrlTemplate = akamaiUrlTemplate;
            this.pageNo = -1;
            this.order = -1;
            this.secureDownload = secureDownload;
        }

        protected DownloadTask(DownloadTask copy, int pageNo, int order) {
            this.isDownload = true;
            this.pdfDir = copy.pdfDir;
            this.urlTemplate = copy.urlTemplate;
            this.akamaiUrlTemplate = copy.akamaiUrlTemplate;
            this.secureDownload = copy.secureDownload;
            this.pageNo = pageNo;
            this.order = order; // low order has superior priority
            this.document = copy.document;
        }

        /**
         * Broadcasts after success and after ordinary failure alike; if broadcastResult throws,
         * e.g. because no PageCache loaded, the throwable is swallowed and false is returned.
         */
        protected boolean execute() {
            try {
                boolean ret = isDownload ? downloadPage() : loadPages();
                broadcastResult();
                return ret;
            } catch (Throwable t) {
            }
            return false;
        }

        /**
         * Queues one page task per page that checkRendered reports as missing, identified by
         * display number and ordered by page number; a document whose pages are all rendered
         * queues nothing.
         */
        private boolean loadPages() {
            PageCache document = null;
            try {
                document = new PageCache(pdfDir);
            } catch (Throwable e) {
            }
            this.document = document;
            if (document == null)
                return false;
            for (int i = 0; i < document.getPageCount(); i++) {
                PageEntry page = document.getPage(i);
                if (page.checkRendered())
                    continue;
                enqueue(new DownloadTask(this, page.getDisplayNumber(), page.getPageNumber()));
            }
            return true;
        }

        private boolean downloadPage() {
            // A page task copied from a root that never loaded has no PageCache. It builds one and
            // runs checkRendered on every page before looking up its own page.
            if (document == null) {
                PageCache document = null;
                try {
                    document = new PageCache(pdfDir);
                } catch (Throwable e) {
                }
                this.document = document;
                if (document == null)
                    return false;
                for (int i = 0; i < this.document.getPageCount(); i++) {
                    this.document.getPage(i).checkRendered();
                }
            }

            // findPage looks up by the display number the task was created with; an unknown number
            // ends the task without a retry.
            final PageEntry requestedPage = document.findPage(this.pageNo);
            if (requestedPage == null)
                return false;
            if (requestedPage.isRendered()) {
                return true;
            }
            // One 128 KB buffer serves both the HTTP read and every zip extraction below.
            byte[] buffer = new byte[128 * 1024];
            File into;
            FileOutputStream to = null;
            InputStream from = null;
            try {
                into = new File(pdfDir, pageNo + ".zip");
                boolean isAkamaiFailed = false;
                List<String> urlRequsts = new ArrayList<String>();
                // The Akamai URL, when given, is tried first and the plain URL second; the loop
                // stops at the first one that downloads fully.
                if (akamaiUrlTemplate != null)
                    urlRequsts.add(String.format(akamaiUrlTemplate, this.pageNo));
                urlRequsts.add(String.format(urlTemplate, this.pageNo));
                boolean success = false;
                for (String request : urlRequsts) {
                    to = null;
                    try {
                        long bytes = into.length();
                        if (!into.exists())
                            into.createNewFile();
                        // append to a partial download and resume it with a range request
                        to = new FileOutputStream(into, true);
                        if (secureDownload) {
                            request = request.replace("http://", "https://");
                            UserId userId = App.getInstance().getAccountManager().getUserId();
                            String udid = userId.udid;
                            String appId = userId.appId;
                            String ssoId = userId.p4pSsoId;
                            request = request.contains("?") ? ((request.endsWith("?") || request.endsWith("&")) ? request + "UDID=" + udid : request + "&UDID=" + udid) : request + "?UDID=" + udid;
                            request += "&APPID=" + appId;
                            request += "&SSOID=" + (ssoId != null ? ssoId : "");
                            // Tells the plain server that the Akamai attempt failed with a 4xx or
                            // 5xx status.
                            if (isAkamaiFailed)
                                request += "&AKAMAIFAILED=1";
                        }
                        Request.Builder rb = new Request.Builder().url(request).header("User-Agent", App.getInstance().getAnalyticsConfig().getUserAgent());

                        // Asks only for the missing tail, e.g. 40000 bytes already on disk give
                        // "bytes=40000-".
                        if (bytes > 0)
                            rb.header("Range", "bytes=" + bytes + "-");

                        Request get = rb.build();

                        Response rs = App.getInstance().getPushSettings().getDefaultClient().newCall(get).execute();
                        int statusCode = rs.code();
                        // Statuses from 400 up throw into the catch below, which deletes the
                        // partial file so the next URL starts again from byte zero.
                        if (statusCode >= HttpURLConnection.HTTP_BAD_REQUEST) {
                            if (akamaiUrlTemplate != null)
                                isAkamaiFailed = true;
                            throw new Exception("Bad HTTP response-" + statusCode + " " + rs.message());
                        }
                        // full body instead of the requested range: the file is written anew
                        if (bytes > 0 && statusCode == HttpURLConnection.HTTP_OK)
                            to.getChannel().truncate(0);
                        from = rs.body().byteStream();
                        // Stops at the first read of zero or less; the 5 ms pause after each chunk
                        // slows the download.
                        for (int len = from.read(buffer); len > 0; len = FileUtils.readFully(from, buffer)) {

                            to.write(buffer, 0, len);
                            try {
                                Thread.sleep(5);
                            } catch (Exception e) {
                            }
                        }
                        success = true;
                        break;
                    } catch (Exception e2) {
                        into.delete();
                    } finally {
                        try {
                            to.close();
                        } catch (Exception e2) {
                        }
                        try {
                            from.close();
                        } catch (Exception e2) {
                        }
                    }
                }
                // Re-adding this task after both URLs failed puts it back in the queue with one
                // fewer trial; after the fifth failure it is reported instead.
                if (!success) {
                    if (--trialsLeft > 0)
                        enqueue(this);
                    else
                        App.getInstance().getTrackingPrefs().reportDownloadFailure(this.pdfDir, this.pageNo, "DOWNLOAD FAILED");
                    return false;
                }
                boolean unzipError = false;
                boolean zipOpened = false;
                ZipFile zipFile = null;
                Vector<String> nestedFiles = new Vector<String>(5);
                Enumeration<? extends ZipEntry> e = null;
                try {
                    zipFile = new ZipFile(into);
                    e = zipFile.entries();
                    zipOpened = true;
                } catch (Throwable openError) {
                }
                // Pass one only records the names of nested ".zip" entries; extraction happens in
                // the second pass.
                if (zipOpened) {
                    try {
                        ZipEntry zipEntry;
                        while (e.hasMoreElements()) {
                            zipEntry = e.nextElement();
                            if (zipEntry.isDirectory())
                                continue;
                            if (zipEntry.getName().endsWith(".zip"))
                                nestedFiles.add(zipEntry.getName());
                            zipEntry.getSize();
                        }

                        e = zipFile.entries();
                        while (e.hasMoreElements()) {
                            zipEntry = e.nextElement();
                            if (zipEntry.isDirectory())
                                continue;
                            File entryDestination = new File(pdfDir, zipEntry.getName());
                            // Rejects any entry whose canonical path leaves the document
                            // directory, e.g. "../x"; the SecurityException reaches the catch
                            // below and counts as an unzip error.
                            if (!entryDestination.getCanonicalPath().startsWith(pdfDir.getCanonicalPath() + File.separator)) { // zip threat
                                throw new SecurityException("zt");
                            }
                            File parentDir = entryDestination.getParentFile();
                            if (!parentDir.exists())
                                parentDir.mkdirs();
                            FileOutputStream fout = new FileOutputStream(entryDestination);
                            InputStream is = zipFile.getInputStream(zipEntry);
                            for (int len = is.read(buffer); len > 0; len = is.read(buffer)) {
                                fout.write(buffer, 0, len);
                            }
                            fout.close();
                        }
                        zipFile.close();

                        // Without nested archives the page is complete once the outer archive is
                        // extracted, and the archive is deleted.
                        if (nestedFiles.isEmpty()) {
                            into.delete();

                            return document.findPage(this.pageNo).checkRendered();
                        }

                        // All nested archives are opened before any of them is extracted, so a
                        // corrupt one fails the task before its entries are written.
                        Vector<ZipFile> zipFiles = new Vector<ZipFile>(5);

                        for (String f : nestedFiles) {
                            File repFile = new File(pdfDir, f);
                            ZipFile zip = new ZipFile(repFile);
                            zipFiles.add(zip);
                            e = zip.entries();
                            while (e.hasMoreElements()) {
                                zipEntry = e.nextElement();
                                if (zipEntry.isDirectory())
                                    continue;
                                zipEntry.getSize();
                            }
                        }
                        for (ZipFile zip : zipFiles) {
                            e = zip.entries();
                            while (e.hasMoreElements()) {
                                zipEntry = e.nextElement();
                                if (zipEntry.isDirectory())
                                    continue;
                                File entryDestination = new File(pdfDir, zipEntry.getName());
                                if (!entryDestination.getCanonicalPath().startsWith(pdfDir.getCanonicalPath() + File.separator)) { // zip threat
                                    throw new SecurityException("zt");
                                }
                                File parentDir = entryDestination.getParentFile();
                                if (!parentDir.exists())
                                    parentDir.mkdirs();
                                FileOutputStream fout = new FileOutputStream(entryDestination);
                                InputStream is = zip.getInputStream(zipEntry);
                                for (int len = is.read(buffer); len > 0; len = is.read(buffer)) {
                                    fout.write(buffer, 0, len);
                                }
                                fout.close();
                                // A third-level archive is unpacked into a directory named after
                                // it with dots replaced, e.g. "a.zip" goes into "a_zip".
                                if (entryDestination.getName().endsWith(".zip"))
                                    FileUtils.unzip(entryDestination, new File(pdfDir, entryDestination.getName().replace('.', '_')), true);
                            }
                            zip.close();
                        }
                        // Nested archives are removed only after all of them were extracted.
                        for (String f : nestedFiles) {
                            File repFile = new File(pdfDir, f);
                            repFile.delete();
                        }
                    } catch (Throwable ioe) {
                        unzipError = true;
                    }
                }
                // An unopenable or partly extracted archive is deleted and downloaded again on the
                // next trial, up to the same five-attempt limit.
                if (!zipOpened || unzipError) {
                    into.delete();
                    // redownload
                    if (--trialsLeft > 0)
                        enqueue(this);
                    else
                        App.getInstance().getTrackingPrefs().reportDownloadFailure(pdfDir, this.pageNo, unzipError ? "UNZIP FILE" : "OPEN ZIP FILE");
                    return false;
                }
                into.delete();
                // Reports success only if the page now counts as rendered after the extracted
                // files are checked.
                return document.findPage(this.pageNo).checkRendered();
            } catch (Throwable t) {
            }
            return false;

        }


        /**
         * Within one document the lower order comes first; across documents only the opened one
         * ranks ahead, and all other pairs compare as equal.
         */
        @Override
        public int compareTo(Object o) {
            DownloadTask task = (DownloadTask) o;
            if (this.pdfDir.equals(task.pdfDir)) // same file to be processed - priority by order
                return this.order - task.order;
            boolean isCurrent = this.pdfDir.equals(currentFile), isCurrent2 = task.pdfDir.equals(currentFile);
            return isCurrent && !isCurrent2 ? -1 : (isCurrent2 && !isCurrent ? 1 : 0);
        }

        /**
         * setPackage keeps the broadcast inside this app; root tasks send only the rendered flags,
         * while page tasks also send their page number.
         */
        protected void broadcastResult() {
            Intent intent = new Intent(buildActionName(getApplicationContext(), pdfDir));
            intent.setPackage(getPackageName());
            if (isDownload) {
                intent.putExtra("ppdNewPageAvailable", pageNo);
            }
            intent.putExtra("ppdAvailablePages", document.getRenderedFlags());
            getApplicationContext().sendBroadcast(intent);
        }

        private PdfPPDService outerService() {
            return PdfPPDService.this;
        }

    }

}
