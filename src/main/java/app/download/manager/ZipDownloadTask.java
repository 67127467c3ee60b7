/*
 * Downloads one issue package over HTTP, resuming with byte ranges, then unpacks it and any zip
 * archives found inside it into the item's directory, running as an AsyncTask tracked by
 * DownloadManager. start() decides whether the task runs now or is only queued; doInBackground
 * does the transfer and extraction and returns an integer result code; onPostExecute turns that
 * code into listener callbacks, a directory-update event and removal from the manager. Progress is
 * one shared integer on a 0-1000 scale, written by the worker thread and read by the UI-thread
 * callbacks. Network events arrive through onEvent and wake the worker, which waits on this
 * object's monitor while the network policy reports offline. The alias written on the item records
 * the phase reached, so a failure can be reported as a download, open or unzip failure.
 */
package app.download.manager;

import android.os.AsyncTask;
import android.util.Log;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.util.FileUtils;
import com.obnomex.util.FontLoader;

import app.p4p.device.DeviceRegistry;
import app.storage2.DownloadRecord;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The raw AsyncTask type means the parameters, progress values and result all travel as Object;
 * the result is always a boxed Integer that onPostExecute casts back.
 */
public class ZipDownloadTask extends AsyncTask implements Download, EventListener {
    private ZipIssueEntry item;
    private DownloadManager manager;
    /**
     * Starts at -1 so the first onProgressUpdate finds a different value and notifies listeners,
     * as long as progress is not -1.
     */
    protected int lastProgress = -1;
    /**
     * startTime and startSize are set when the worker begins and are used only for the
     * size-and-time log line in onPostExecute.
     */
    private long startTime;
    private long startSize;
    /**
     * Checked by the worker once per buffer; cancelDownload and start set it together with
     * cancel(true).
     */
    private boolean stopRequested = false;
    /**
     * Byte position reached when the HTTP stream ended; it stays 0 when the download step is
     * skipped because the file was already complete.
     */
    private long endBytes;
    /**
     * True routes the item through manager.enqueue and the shared executor, false runs it through
     * the default serial execute.
     */
    private boolean parallel = true;
    /**
     * Set once extraction starts; from then on stop() returns without doing anything, so an unzip
     * in progress is not interrupted through it.
     */
    private AtomicBoolean zipOpened = new AtomicBoolean(false);
    /**
     * Created lazily with code 4 by notifyDirUpdate and reused for every later post of that event.
     */
    private DownloadRecord dirUpdateEvent;
    /**
     * Written by onPreExecute and onEvent, read by the worker in blockOnNetworkConditions and in
     * the transfer loop, hence atomic.
     */
    private AtomicBoolean networkOk = new AtomicBoolean(false);
    /**
     * Listeners are weak keys, so an entry goes away once nothing else references the listener;
     * the map values are never read.
     */
    private WeakHashMap<ProgressListener, Void> progressListeners = new WeakHashMap();
    private WeakHashMap<DownloadCallback, Object> completionListeners = new WeakHashMap();
    private int progress;

    ZipDownloadTask(DownloadManager manager, ZipIssueEntry item, boolean parallel) {
        this.manager = manager;
        this.item = item;
        this.parallel = parallel;

        // Seeds the shared progress from the item, passing 900, the width of the download phase on
        // the 0-1000 scale, so listeners have a value before the worker publishes anything.
        int baseProgress = item.getPartSize(900);
        progress = baseProgress;
    }

    /**
     * Download calls pass (i, fileSize, 0, 1), which picks the first branch until the file is
     * complete; unzip calls pass (1, 1, processed, size), which forces the second branch. Example:
     * processed 500 of total 1000 gives 900 + 50 = 950 without nested zips, or 900 + 25 = 925 with
     * them.
     */
    private int computeProgress(long outSize, long size, long processed, long total, boolean missingParts) {

        // Progress runs from 0 to 1000:
        // 0-900 points based on bytes downloaded,
        // the rest based on bytes unpacked (50 points when nested zips follow, else 100)

        if (outSize < size) {
            // Multiplying before dividing in long keeps precision and avoids int overflow; 5 MB of
            // 20 MB gives 900 * 5 / 20 = 225.
            return (int) ((900 * outSize) / size);
        } else {
            int l = missingParts ? 50 : 100;
            return (int) (900 + ((l * processed) / total));
        }

    }

    /**
     * Covers the last 50 points after a first unpack that stopped at 950 because nested zips
     * follow; 30 of 60 bytes gives 950 + 25 = 975.
     */
    private int computeZipProgress(long processed, long total) {
        return (int) (950 + (50 * processed) / total);
    }

    private void notifyDirUpdate() {
        if (dirUpdateEvent == null) {
            dirUpdateEvent = new DownloadRecord(item, 4);
        }
        EventPoster.post("evIssueDirUpdate", dirUpdateEvent);
    }


    /**
     * Returns false when cancelled or when network or storage is unavailable, true when the item
     * is running, queued or already running. Being synchronized, two concurrent callers cannot
     * both see PENDING and execute the same AsyncTask, which the framework rejects with
     * IllegalStateException.
     */
    @Override
    public synchronized boolean start() {
        if (isCancelled()) {
            notifyDirUpdate();
            return false;
        }

        // State 1 is the value set just before execution below, so a repeated start only refreshes
        // the directory listeners.
        if (item.getState() == 1) {
            notifyDirUpdate();
            return true;
        }

        boolean network = manager.isNetworkAvailable();
        if (!network) {
            return false;
        }

        boolean storageOk = DownloadManager.isStorageMounted();
        if (!storageOk) {
            return false;
        }

        if (parallel) {
            // A result of 0 from enqueue lets the task start at once; any other result leaves the
            // item in state 2 without executing.
            int res = manager.enqueue(item);

            // The PENDING check keeps a task that already ran or is running from being executed a
            // second time.
            if (res == 0 && getStatus() == Status.PENDING) {
                // start right now
                item.setState(1);
                EventPoster.post("evIssueDirUpdate", new DownloadRecord(item, 1));
                // The shared DownloadManager executor lets several tasks run side by side; the
                // single null parameter is never read by doInBackground.
                executeOnExecutor(DownloadManager.executor, new Void[]{null});
            } else {
                item.setState(2);
            }
        } else {
            // Serial mode records the item as the manager's current task and runs through execute,
            // which uses AsyncTask's default serial executor.
            if (getStatus() == Status.PENDING) {
                item.setState(1);
                manager.setCurrentTask(item);
                execute(new Void[]{null});
                EventPoster.post("evIssueDirUpdate", new DownloadRecord(item, 1));

            } else {
                // The task was already executed but its item is not in state 1, so it is stopped:
                // stopRequested plus cancel(true) make the worker's per-buffer check throw.
                if (item.getState() != 1) {
                    stopRequested = true;
                    cancel(true);
                }
            }

        }
        // Every path that gets this far posts the cached code-4 event before returning true.
        notifyDirUpdate();
        return true;
    }

    @Override
    public ZipIssueEntry getTask() {
        return item;
    }


    /**
     * Waits in 5-second slices while networkOk is false, so a missed notify delays the worker at
     * most 5 seconds. wait needs this monitor, hence synchronized. An interrupt from cancel(true)
     * raises InterruptedException, which the catch swallows, ending the wait and letting the
     * worker reach its own cancel checks.
     */
    protected synchronized void blockOnNetworkConditions() {
        Log.e("DlManager", "blockOnNetworkConditions - enter");
        try {
            while (!networkOk.get()) {
                wait(5000L);
            }

        } catch (Throwable t) {

        }

        Log.e("DlManager", "blockOnNetworkConditions - exit");

    }

    /**
     * After the task finishes, events are ignored and false is returned; otherwise the online
     * state is read from the network policy, not from the event data.
     */
    @Override
    public boolean onEvent(String type, Object data) {
        if (getStatus() == Status.FINISHED) {
            return false;
        }

        if (type.equals("evNetworkMonitorStatusUpdate")) {
            boolean previousOk = networkOk.get();

            boolean ok = App.getInstance().getNetworkPolicy().isOnline();
            networkOk.set(ok);

            Log.e("DlManager", "ZipDownload - new network state proper for download: " + ok);

            // Only an offline-to-online change wakes the worker; notify must hold the same monitor
            // that blockOnNetworkConditions waits on.
            if (!previousOk && ok) {
                synchronized (this) {
                    notify();
                }
            }

            return true;
        }
        return false;

    }

    /**
     * Results: 3 after a complete unpack, 1 when cancelled, -1 for a general failure, -2 when the
     * network is unavailable, -3 when storage is not mounted. The download step runs only while
     * the local file is shorter than the pack size or the size is unknown; extraction always
     * follows a successful or skipped download.
     */
    @Override
    protected Object doInBackground(Object[] voids) {
        int result;

        final int BUF_SIZE = 128 * 1024;
        // The same 128 KiB buffer serves the HTTP reads and every zip entry copy.
        final byte[] buf = new byte[BUF_SIZE];

        blockOnNetworkConditions();

        File fileName = item.getInfoFile();

        // The length of the existing partial file is the resume point; 3 MiB already on disk
        // yields the header Range: bytes=3145728-.
        long offset = fileName.length();
        startSize = offset;
        startTime = System.currentTimeMillis();

        long fileSizeToDownLoad = item.getPackSize();

        if (fileSizeToDownLoad == 0) {
            offset = 0; // size unknown: request the whole file
        }

        // 0.5% of the pack size; a 20,000,000-byte pack gives 100,000-byte chunks, and an unknown
        // size gives 0, so every read passes the chunk test.
        long chunkSize = fileSizeToDownLoad * 5 / 1000l; // 0.5% progress update chunks


        int attempt = 0;
        InputStream httpInput = null;
        FileOutputStream output = null;

        // The alias marks the phase reached; if the task fails before it changes, onPostExecute
        // reports event code 5.
        this.item.setAlias("DOWNLOAD FAILED");
        String prevUrl = null;
        // Allows one extra try of the same URL index with a failure flag appended to the query
        // after an error response.
        boolean aksmaiRetried = false;


        // When the file already holds at least the pack size, the HTTP step is skipped and
        // extraction starts directly.
        if (offset < fileSizeToDownLoad || fileSizeToDownLoad == 0) { // MAY SKIP HTTP DOWNLOAD
            // Without a name list the stored URL alone is used, and the array length bounds the
            // number of attempts either way.
            String[] issueUrls = this.item.getNames();
            if (issueUrls == null) {
                issueUrls = new String[]{this.item.getStoredVersion()};
            }

            try {
                prevUrl = this.item.getStoredVersion();

                do {
                    String url = prevUrl;
                    try {
                        // selectName switches the item to the attempt's URL, which
                        // getStoredVersion then returns.
                        this.item.selectName(attempt);
                        url = this.item.getStoredVersion();

                        long len = fileSizeToDownLoad;
                        this.item.writeInfo();
                        if (!fileName.exists()) {
                            fileName.createNewFile();
                        }

                        // These items are fetched over https with device and account identifiers
                        // in the query: a URL without a query gets ?UDID=..., one already ending
                        // in ? or & gets UDID=... directly, and any other gets &UDID=...; APPID
                        // and SSOID follow, SSOID empty when null.
                        if (this.item.needsRefresh()) {
                            url = url.replace("http://", "https://");
                            DeviceRegistry.UserId userId = App.getInstance().getAccountManager().getUserId();
                            String udid = userId.udid;
                            String appId = userId.appId;
                            String p4pSsoId = userId.p4pSsoId;
                            if (!url.contains("?")) {
                                url += "?UDID=" + udid;
                            } else {
                                if (url.endsWith("?") || url.endsWith("&")) {
                                    url += "UDID=" + udid;
                                } else {
                                    url += "&UDID=" + udid;
                                }
                            }

                            url += "&APPID=" + appId;
                            url += "&SSOID=" + (p4pSsoId != null ? p4pSsoId : "");
                            // Added only on the repeated try that follows the first error response
                            // for this item.
                            if (aksmaiRetried) {
                                url += "&AKAMAIFAILED=1";
                            }
                        }

                        this.item.setLabel(url);
                        Request.Builder builder = new Request.Builder();
                        builder.url(url);
                        builder.header("User-Agent", App.getInstance().getAnalyticsConfig().getUserAgent());

                        // The Range header is sent only when resuming, so a fresh or unknown-size
                        // download asks for the whole body.
                        if (offset > 0) {
                            builder.header("Range", "bytes=" + (offset) + "-");
                        }

                        Request request = builder.build();
                        OkHttpClient httpClient = App.getInstance().getPushSettings().getDefaultClient();
                        // Waits again just before the network call, since the URL setup above may
                        // have run while the network dropped.
                        blockOnNetworkConditions();

                        Response response = httpClient.newCall(request).execute();
                        int responseCode = response.code();

                        // A 204 for these items sets attempt to the array length, ending the loop
                        // with no stream, which becomes a failure result.
                        if (this.item.needsRefresh() && responseCode == 204) { // no content from Akamai, give up
                            attempt = issueUrls.length;
                        } else {
                            if (responseCode >= 400) {
                                // attempt-- here and attempt++ in the catch cancel out, so the
                                // same URL index is tried once more with the failure flag.
                                if (!aksmaiRetried && this.item.needsRefresh()) {
                                    aksmaiRetried = true;
                                    attempt--;
                                }
                                // The body is closed before throwing so the connection is
                                // released.
                                response.body().close();
                                throw new Exception("Bad HTTP response-" + responseCode + " " + response.message());

                            }

                            // After redirects the final URL is kept and becomes prevUrl, which all
                            // resume requests below use.
                            url = response.request().url().toString();
                            // The content length is used only when the pack size is unknown, and
                            // then offset is 0, so it covers the whole file.
                            if (len == 0) {
                                len = response.body().contentLength();
                            }

                            // OkHttp reports -1 for an unknown length; a 10 MiB estimate keeps the
                            // progress arithmetic from dividing by a negative.
                            if (len < 0) len = 10 * 1024 * 1024;

                            fileSizeToDownLoad = len;
                            // full body instead of the requested range: the file is written anew
                            if (responseCode == 200) offset = 0;
                            httpInput = response.body().byteStream();
                            // The loop ends because httpInput is now set; attempt is advanced here
                            // only to keep its count.
                            attempt++;
                        }
                    } catch (Throwable e) {
                        // Any failure, including the bad-status exception thrown above, moves on
                        // to the next URL index.
                        attempt++;
                    }
                    prevUrl = url;
                } while (httpInput == null && attempt < issueUrls.length);

                // With no stream from any URL, the result is -1 if the network still looks
                // available, else -2.
                if (httpInput == null) {
                    // No URL answered: as after a failed transfer, the item leaves the running state.
                    this.item.release();
                    if (manager.isNetworkAvailable()) {
                        result = -1;
                    } else {
                        result = -2;
                    }
                    return result;
                }

                long i = offset;
                // Publishes the resume point first; 2 MiB of 8 MiB gives 900 * 2 / 8 = 225.
                publishProgress(new Integer[]{progress = computeProgress(offset, fileSizeToDownLoad, 0, 1, false)});
                long lastTime = System.currentTimeMillis();
                notifyDirUpdate();
                // Appends only when resuming; a whole-file request replaces a stale partial file.
                output = new FileOutputStream(fileName, offset > 0);

                long chunk = 0L;
                int retries = 0;

                // Each pass reads the current stream to its end; after an error it either gives up
                // or reopens the same URL at byte i and loops again.
                while (true) {
                    long segmentStart = i;
                    boolean retry;
                    try {
                        int c = httpInput.read(buf);
                        while (c > 0) {
                            output.write(buf, 0, c);
                            i += c;
                            chunk += c;
                            // Publishing needs both more than one chunk since the last publish (or
                            // the file being complete) and at least 333 ms since the last publish;
                            // chunk resets only on publish, so it keeps growing in between.
                            if (chunk > chunkSize || i == fileSizeToDownLoad) {
                                if (System.currentTimeMillis() - lastTime > 333L) {
                                    lastTime = System.currentTimeMillis();
                                    publishProgress(new Integer[]{progress = computeProgress(i, fileSizeToDownLoad, 0, 1, false)});

                                    chunk = 0L;
                                }
                            }

                            try {
                                // A 5 ms pause per buffer; an interrupt from cancel(true) is
                                // swallowed here and picked up by the check below.
                                Thread.sleep(5L);
                            } catch (Exception e) {
                                //
                            }

                            // The thrown exception reaches the catch below, which rethrows it, and
                            // the outer catch then returns 1 for a cancelled task.
                            if (this.isCancelled() || isStopRequested()) {
                                throw new Exception();
                            }

                            // Losing the network mid-transfer goes through the same retry decision
                            // as a read error.
                            if (!networkOk.get()) {
                                throw (new IOException("break on network conditions"));
                            }

                            c = FileUtils.readFully(httpInput, buf);
                        }
                        retry = false;
                    } catch (Throwable e) {
                        if (this.isCancelled() || isStopRequested()) {
                            throw new Exception();
                        }

                        // retry after real progress, otherwise at most 3 times in a row
                        retry = (i - segmentStart) > BUF_SIZE;
                        if (retry) {
                            retries = 0;
                        } else if (retries < 3) {
                            retries++;
                            retry = true;
                        }

                        try {
                            // The broken stream is closed and cleared before any reconnect so it
                            // is not read again.
                            httpInput.close();
                        } catch (Exception e2) {

                        }
                        httpInput = null;

                        if (!retry) {
                            // Rethrowing reaches the outer catch, which releases the item and
                            // returns -3, -2 or -1.
                            throw e;
                        }
                    }

                    // Reaching here without retry means the stream ended normally, so the download
                    // is complete.
                    if (!retry) {
                        break;
                    }

                    // wait for the network, then resume at the current position
                    boolean retrigger = App.getInstance().getNetworkPolicy().isConnected();
                    long nwWaitStart = System.currentTimeMillis();
                    while (!retrigger && (System.currentTimeMillis() - nwWaitStart < 120000l)) {
                        try {
                            Thread.sleep(2000L);
                        } catch (Throwable t) {
                            //
                        }
                        retrigger = App.getInstance().getNetworkPolicy().isConnected();
                    }

                    try {
                        Thread.sleep(2000L);
                    } catch (Throwable t) {
                        //
                    }

                    Response response = null;
                    int responseCode = 0;

                    // Retries the range request every 2 seconds until any HTTP status arrives; it
                    // shares the 120-second budget started before the connectivity wait, though
                    // blockOnNetworkConditions itself can wait longer.
                    do {
                        blockOnNetworkConditions();
                        if (isCancelled()) {
                            // Cancellation while reconnecting becomes an exception, and the outer
                            // catch returns 1.
                            throw new IOException("cancelled");
                        }
                        try {
                            Request.Builder builder = new Request.Builder();
                            builder.url(prevUrl);
                            builder.header("User-Agent", App.getInstance().getAnalyticsConfig().getUserAgent());
                            builder.header("Range", "bytes=" + (i) + "-");

                            Request request = builder.build();
                            OkHttpClient httpClient = App.getInstance().getPushSettings().getDefaultClient();

                            response = httpClient.newCall(request).execute();
                            responseCode = response.code();

                        } catch (Throwable t) {
                            try {
                                Thread.sleep(2000L);
                            } catch (Throwable t2) {
                                //
                            }
                        }
                    }
                    while (responseCode < 100 && System.currentTimeMillis() - nwWaitStart < 120000l);

                    // An error status after reconnecting ends the download through the outer
                    // catch.
                    if (responseCode >= 400) {
                        throw new Exception("Bad HTTP response-" + responseCode + " " + response.message());
                    }
                    // A 200 means the server sent the whole file instead of the range; the partial
                    // bytes are truncated and i restarts at 0 so progress and later Range values
                    // count from the start.
                    if (responseCode == 200) {
                        // full body instead of the requested range: start the file over
                        output.getChannel().truncate(0);
                        i = 0;
                    }
                    httpInput = response.body().byteStream();
                }
                // Recorded for the download log line in onPostExecute.
                endBytes = i;
            } catch (Throwable t) {
                // A cancelled task returns 1 without releasing the item or examining storage and
                // network.
                if (this.isCancelled()) {
                    return 1;
                }
                // Storage is checked before network, so an unmounted card reports -3 even when the
                // network is also gone.
                this.item.release();
                if (!DownloadManager.isStorageMounted()) {
                    return -3;
                } else if (!manager.isNetworkAvailable()) {
                    return -2;
                } else {
                    return -1;
                }
            } finally {

                // Both closes are guarded and any exception is swallowed, since either stream may
                // be unset or already closed at this point.
                try {
                    output.close();
                } catch (Exception e) {

                }

                try {
                    httpInput.close();
                } catch (Exception e) {

                }
            }
        }

        // From here the alias tells onPostExecute that a failure happened while opening the
        // archive, and zipOpened makes stop() ignore further requests.
        this.item.setAlias("OPEN ZIP FILE");
        zipOpened.set(true);
        // UNZIP DOWNLOAD FILE
        try {
            // The first pass over the entries creates directories, collects entries whose names
            // end in .zip, and sums uncompressed sizes as the progress total for the copy pass.
            Vector<String> nestedZips = new Vector<String>(5);
            ZipFile zf = new ZipFile(fileName);
            Enumeration index = zf.entries();

            this.item.setAlias("UNZIP FILE");

            long size = 0;
            boolean hasNestedZips = false;


            while (index.hasMoreElements()) {
                ZipEntry zipEntry = (ZipEntry) index.nextElement();

                if (zipEntry.isDirectory()) {
                    final File file = new File(this.item.getDirectory(), zipEntry.getName());
                    String canonicalPath = file.getCanonicalPath();
                    // A directory entry must resolve to the item directory itself or a path below
                    // it; an entry such as ../x throws, and the outer catch then deletes the
                    // download's parent directory and returns -1.
                    if (!canonicalPath.equals(this.item.getDirectory().getCanonicalPath()) && !canonicalPath.startsWith(this.item.getDirectory().getCanonicalPath() + File.separator)) {
                        throw new SecurityException("zt");
                    }
                    if (!file.isDirectory()) {
                        file.mkdirs();
                    }
                } else {
                    if (zipEntry.getName().endsWith(".zip")) {
                        nestedZips.add(zipEntry.getName());
                        hasNestedZips = true;
                    }
                    size += zipEntry.getSize();
                }
            }

            // A fresh enumeration is needed because the first one was used up by the scanning
            // pass.
            index = zf.entries();

            long processed = 0;
            long t = 0;

            // Cancellation is checked between entries and between buffers, leaving the current
            // file partly written.
            while (index.hasMoreElements() && !isCancelled()) {
                ZipEntry zipEntry = (ZipEntry) index.nextElement();


                if (!zipEntry.isDirectory()) {
                    final File file = new File(this.item.getDirectory(), zipEntry.getName());
                    String canonicalPath = file.getCanonicalPath();
                    // File entries must resolve strictly below the item directory; the extra
                    // separator keeps a sibling such as dir2 from matching dir.
                    if (!canonicalPath.startsWith(this.item.getDirectory().getCanonicalPath() + File.separator)) {
                        throw new SecurityException("zt");
                    }
                    // Parent directories are created here because the archive need not contain
                    // explicit directory entries.
                    if (!file.getParentFile().isDirectory()) {
                        file.getParentFile().mkdirs();
                    }

                    final FileOutputStream fos = new FileOutputStream(file);
                    InputStream zipEis = zf.getInputStream(zipEntry);
                    // With 40 MB of 80 MB copied, progress is 950 without nested zips or 925 with
                    // them; publishing happens at most every 100 ms.
                    for (int c = zipEis.read(buf); c > 0 && !isCancelled(); ) {
                        fos.write(buf, 0, c);
                        processed += c;
                        progress = computeProgress(1, 1, processed, size, hasNestedZips);
                        if ((System.currentTimeMillis() - t) > 100) {
                            publishProgress(new Integer[]{progress});
                            t = System.currentTimeMillis();
                        }

                        c = zipEis.read(buf);


                    }
                    fos.close();
                }


            }
            zf.close();

            // Without nested zips the work ends here: the archive is deleted, the alias cleared
            // and the unpacked byte count saved, or 1 is returned if cancelled meanwhile.
            if (nestedZips.isEmpty()) // no more work to do
            {
                if (!isCancelled()) {
                    fileName.delete();
                    this.item.setAlias(null);
                    this.item.saveUnzippedSize(processed);
                    return 3;
                } else {
                    return 1;
                }
            }

            // The nested archives are opened from their extracted copies; this pass creates their
            // directories and sums their sizes as the total for the 950-1000 range.
            Vector<ZipFile> nestedFiles = new Vector<ZipFile>(5);
            size = 0;
            for (String z : nestedZips) {
                // Nested zip names are resolved against the item directory, and their entries are
                // likewise written relative to that directory, not to the nested zip's own folder.
                File nestedZipName = new File(this.item.getDirectory(), z);
                ZipFile f = new ZipFile(nestedZipName);
                nestedFiles.add(f);

                index = f.entries();

                while (index.hasMoreElements()) {
                    ZipEntry zipEntry = (ZipEntry) index.nextElement();

                    if (zipEntry.isDirectory()) {
                        final File file = new File(this.item.getDirectory(), zipEntry.getName());
                        String canonicalPath = file.getCanonicalPath();
                        if (!canonicalPath.equals(this.item.getDirectory().getCanonicalPath()) && !canonicalPath.startsWith(this.item.getDirectory().getCanonicalPath() + File.separator)) {
                            throw new SecurityException("zt");
                        }
                        if (!file.isDirectory()) {
                            file.mkdirs();
                        }
                    } else {
                        size += zipEntry.getSize();
                    }

                }


            }

            // Counts bytes copied from nested archives only; this count is what gets saved as the
            // unzipped size on this path.
            long prevProgress = 0;
            for (ZipFile f : nestedFiles) {
                index = f.entries();
                while (index.hasMoreElements() && !isCancelled()) {
                    ZipEntry zipEntry = (ZipEntry) index.nextElement();
                    if (!zipEntry.isDirectory()) {
                        final File nestedFile = new File(this.item.getDirectory(), zipEntry.getName());
                        String canonicalPath = nestedFile.getCanonicalPath();
                        if (!canonicalPath.startsWith(this.item.getDirectory().getCanonicalPath() + File.separator)) {
                            throw new SecurityException("zt");
                        }
                        if (!nestedFile.getParentFile().isDirectory()) {
                            nestedFile.getParentFile().mkdirs();
                        }

                        final FileOutputStream fos = new FileOutputStream(nestedFile);
                        InputStream zipEis = f.getInputStream(zipEntry);
                        for (int c = zipEis.read(buf); c > 0 && !isCancelled(); ) {
                            fos.write(buf, 0, c);
                            prevProgress += c;
                            progress = computeZipProgress(prevProgress, size);
                            if ((System.currentTimeMillis() - t) > 100) {
                                publishProgress(new Integer[]{progress});
                                t = System.currentTimeMillis();
                            }
                            c = zipEis.read(buf);
                        }
                        fos.close();

                        // deal with nested zips
                        if (nestedFile.getName().endsWith(".zip")) {
                            FileUtils.unzip(nestedFile, new File(this.item.getDirectory(), nestedFile.getName().replace('.', '_')), true);
                        }
                    }
                }
                f.close();
            }

            // The extracted nested archives are deleted once their contents have been copied out.
            for (String z : nestedZips) {
                File nestedZipName = new File(this.item.getDirectory(), z);
                nestedZipName.delete();
            }

            if (!isCancelled()) {
                fileName.delete();
                this.item.setAlias(null);
                this.item.saveUnzippedSize(prevProgress);
                return 3;
            } else {
                return 1;
            }

        } catch (Throwable t) {
            // A cancelled task returns 1 and keeps its files; otherwise the item is released and
            // -3 is reported for unmounted storage.
            if (isCancelled()) {
                return 1;
            }
            // As after a failed download, the item leaves the running state.
            this.item.release();
            if (!DownloadManager.isStorageMounted()) {
                return -3;
            } else {
                try {
                    // Deletes the directory holding the downloaded file, discarding partial output
                    // before -1 is returned; deletion errors are ignored.
                    DownloadManager.deleteRecursive(fileName.getParentFile());
                } catch (Throwable t2) {

                }
                return -1;
            }
        }
    }

    /**
     * Setting stopRequested before cancel(true) means the worker's next per-buffer check already
     * sees the stop request when the interrupt lands.
     */
    public void cancelDownload() {
        stopRequested = true;
        cancel(true);
    }

    /**
     * Plain read of the value the worker writes, on the 0-1000 scale.
     */
    public int getProgress() {
        return progress;
    }

    public boolean isStopRequested() {
        return stopRequested;
    }

    /**
     * Runs on the UI thread; a negative result is a failure. The log reports endBytes minus the
     * resume point.
     */
    @Override
    protected void onPostExecute(Object aVoid) {
        Integer o = ((Integer) aVoid);
        long bytes = endBytes - startSize;
        long time = System.currentTimeMillis() - startTime;
        Log.i("DlManager", FontLoader.formatSize(bytes) + " downloaded(" + (o < 0 ? "INCOMPLETE" : "COMPLETE") + ") in " + time + "ms");

        // On failure, progress listeners get the negative code itself through onProgress.
        if (o < 0) {
            synchronized (progressListeners) {
                // make a copy due to concurrent changes
                ArrayList<ProgressListener> tmp = new ArrayList<ProgressListener>();
                for (ProgressListener r : progressListeners.keySet()) {
                    tmp.add(r);
                }
                for (ProgressListener r : tmp) {
                    r.onProgress(this, o);
                }
            }

            DownloadRecord dirUpdateEvent = null;

            // The alias left by the worker picks the event code: unset or DOWNLOAD FAILED gives 5,
            // OPEN ZIP FILE gives 6, UNZIP FILE gives 7; any other alias posts a null event.
            if (item.getAlias() == null || item.getAlias().equals("DOWNLOAD FAILED")) {
                dirUpdateEvent = new DownloadRecord(item, 5);
            } else if (item.getAlias().equals("OPEN ZIP FILE")) {
                dirUpdateEvent = new DownloadRecord(item, 6);
            } else if (item.getAlias().equals("UNZIP FILE")) {
                dirUpdateEvent = new DownloadRecord(item, 7);
            }

            EventPoster.post("evIssueDirUpdate", dirUpdateEvent);

        } else {
            // Non-negative results land here; because AsyncTask skips onPostExecute for a
            // cancelled task, in practice this is the result 3 of a completed unpack.
            this.item.setAlias(null);
            this.item.setState(3);

            synchronized (progressListeners) {
                // make a copy due to concurrent changes
                ArrayList<ProgressListener> tmp = new ArrayList<ProgressListener>();
                for (ProgressListener r : progressListeners.keySet()) {
                    tmp.add(r);
                }
                for (ProgressListener r : tmp) {
                    r.onProgressRange(this, progress, 1000);
                }
            }
            synchronized (completionListeners) {
                // make a copy due to concurrent changes
                ArrayList<DownloadCallback> tmp = new ArrayList<DownloadCallback>();
                for (DownloadCallback r : completionListeners.keySet()) {
                    tmp.add(r);
                }
                for (DownloadCallback r : tmp) {
                    r.onTaskChanged(this);
                }
            }

            // Posts the cached code-4 event and then a code-3 event for the finished item.
            notifyDirUpdate();
            EventPoster.post("evIssueDirUpdate", new DownloadRecord(item, 3));
        }

        // The manager drops the task on both success and failure.
        manager.removeTask(this);
    }

    @Override
    protected void onPreExecute() {
        // Registration happens on the UI thread before the worker starts, so no network change
        // after this point is missed.
        EventPoster.register("evNetworkMonitorStatusUpdate", this);
        // Seeds networkOk so an already-online device does not leave the worker waiting for an
        // event in blockOnNetworkConditions.
        networkOk.set(App.getInstance().getNetworkPolicy().isOnline());

        synchronized (progressListeners) {
            // make a copy due to concurrent changes
            ArrayList<ProgressListener> tmp = new ArrayList<ProgressListener>();
            for (ProgressListener r : progressListeners.keySet()) {
                tmp.add(r);
            }
            for (ProgressListener r : tmp) {
                r.onProgressRange(this, progress, 1000);
            }
        }

    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        synchronized (this) {
            int nrProgress = progress;

            if (nrProgress != lastProgress) {
                lastProgress = nrProgress;

                synchronized (progressListeners) {
                    // make a copy due to concurrent changes
                    ArrayList<ProgressListener> tmp = new ArrayList<ProgressListener>();
                    for (ProgressListener r : progressListeners.keySet()) {
                        tmp.add(r);
                    }
                    for (ProgressListener r : tmp) {
                        r.onProgressRange(this, progress, 1000);
                    }
                }
                notifyDirUpdate();
            }
        }
    }

    /**
     * Once extraction has started this returns immediately. Otherwise it sets stopRequested to
     * false, cancels the task, moves the item to state 4, posts event code 2 and removes the task
     * from the manager; the worker still exits, because cancel(true) makes isCancelled() return
     * true.
     */
    @Override
    public void stop() {
        if (zipOpened.get()) {
            return;
        }
        stopRequested = false;
        cancel(true);
        this.item.setState(4);
        EventPoster.post("evIssueDirUpdate", new DownloadRecord(item, 2));

        manager.removeTask(this);
    }

}
