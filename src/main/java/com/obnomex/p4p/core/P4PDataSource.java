/*
 * Keeps one key's downloaded data cached in two alternating files and lets a handler of type T
 * fill itself from that cache or from a fresh download. selectFiles makes the file with the later
 * modification time activeFile and the other backupFile. requestLoad sends the request through
 * P4PHttp; the handler's process copies the body into backupFile while parsing it. On success
 * onLoadResult stamps that file with sourceDate and reruns selectFiles, so the new copy becomes
 * active. load reads the option file first and the active file as a fallback, while state keeps a
 * load and a request from overlapping. Asynchronous finishes post "evP4PDataSourceLoaded" with
 * this source as sender.
 */
package com.obnomex.p4p.core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;

import common.format.enums.EnumUtils;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.util.FileUtils;

/**
 * Implements EventListener so that onEvent can pick up the end of its own asynchronous request.
 */
public class P4PDataSource<T extends P4PDataSource.P4PDataHandler> implements EventListener {
    // Values of state
    private static final int STATE_INITIALIZED = 1;
    private static final int STATE_LOADING = 2;
    private static final int STATE_DONE = 3;
    /**
     * Set when the option file or the active file was read; STATE_DONE is kept for a finished
     * download.
     */
    private static final int STATE_LOCAL_DONE = 4;
    private static final int STATE_ERROR = 5;
    private static final int STATE_LOCAL_ERROR = 6;

    /**
     * Volatile because load's runnable may write it on an executor thread while other threads read
     * it through getState.
     */
    protected volatile int state;
    /**
     * loadCount counts accepted load calls (cache reads); attemptCount counts accepted requestLoad
     * calls (downloads).
     */
    protected int loadCount;
    protected int attemptCount;
    /**
     * Held in whole seconds; the constructor drops the milliseconds.
     */
    protected Date sourceDate;
    /**
     * Modification time of the active file, or time 0 when neither cache file exists.
     */
    protected Date cacheDate;
    protected String key;
    /**
     * Remembered from the last accepted handler so the NewInstance methods can create a fresh one;
     * null until load or requestLoad accepts a handler.
     */
    protected Class dataClass;
    protected T data;
    protected P4PHttp.RequestBuilder requestBuilder;
    protected P4PHttp.Request currentRequest;
    protected File primaryFile;
    protected File secondaryFile;
    protected File activeFile;
    protected File backupFile;
    protected File optionFile;

    public P4PDataSource(String key, String urlToLoad, Date sourceDate) {
        // The URL becomes a GET request on the default authenticated client, with the analytics
        // query parameters added.
        P4PHttp.RequestBuilder requestBuilder = App.getInstance().getPushSettings().getDefaultRequestByString(urlToLoad);
        this.state = STATE_INITIALIZED;
        this.loadCount = 0;
        this.attemptCount = 0;
        this.key = key;
        this.requestBuilder = requestBuilder;
        // Truncates to seconds, e.g. 12345 ms gives utime 12 and a sourceDate of 12000 ms, so the
        // time stamped onto a file is whole seconds and isUpToDate still holds if the stored time
        // keeps no milliseconds.
        long utime = sourceDate.getTime() / 1000;
        this.sourceDate = new Date(utime * 1000);

        File fileDir = App.getInstance().getDownloadStore().getDownloadDirectory();

        // The option file lives beside the two cache files and is only read and written through
        // the handler's onCached and onWriteStart.
        this.optionFile = new File(fileDir, key + "-opt-0");

        // The two cache files take turns: one holds the data in use, the other receives the next
        // download.
        this.primaryFile = new File(fileDir, key + "-0");
        this.secondaryFile = new File(fileDir, key + "-1");

        // Must run before any load so that activeFile, backupFile and cacheDate are set.
        selectFiles();
    }

    /**
     * On success the backup file, just written by process, gets sourceDate as its time and wins
     * the next selectFiles; e.g. primary at 1000 ms and secondary at 2000 ms make primary the
     * backup, and stamping it with 5000 makes it active. On failure it is stamped 0, so it can't
     * beat an active file that has a later time.
     */
    private void onLoadResult(boolean success) {
        if (success) {
            FileUtils.setModifiedTime(backupFile, this.sourceDate.getTime());
            selectFiles();
            this.state = STATE_DONE;
        } else {
            FileUtils.setModifiedTime(backupFile, 0);
            this.state = STATE_ERROR;
        }
    }

    /**
     * A missing file counts as time 0, and because the test is strict a tie goes to secondaryFile,
     * so with no files at all secondary is active, primary is the backup and cacheDate is 0.
     */
    private void selectFiles() {
        File backupFile, activeFile;
        long lpd = 0;
        long lsd = 0;

        if (this.primaryFile.exists()) {
            lpd = FileUtils.getModifiedTime(this.primaryFile);
        }
        if (this.secondaryFile.exists()) {
            lsd = FileUtils.getModifiedTime(this.secondaryFile);
        }

        if (lpd > lsd) {
            this.cacheDate = new Date(lpd);
            activeFile = this.primaryFile;
            backupFile = this.secondaryFile;
        } else {
            this.cacheDate = new Date(lsd);
            activeFile = this.secondaryFile;
            backupFile = this.primaryFile;
        }

        this.activeFile = activeFile;
        this.backupFile = backupFile;
    }

    public Date getCacheDate() {
        return this.cacheDate;
    }

    public T getData() {
        return data;
    }

    @Override
    public boolean onEvent(String eventId, Object sender) {
        // Only the request this source started is handled; for it this returns false after moving
        // state from STATE_LOADING to STATE_DONE or STATE_ERROR, and any other sender gets true.
        if (sender != null && sender == currentRequest) {
            boolean status = this.currentRequest.lastResponse.isOk();
            onLoadResult(status);

            if (!status) {
                // After a failed download getData returns null instead of a half-filled handler.
                this.data = null;
            }

            EventPoster.post("evP4PDataSourceLoaded", this);
            return false;
        } else {
            return true;
        }
    }

    public String getKey() {
        return this.key;
    }

    public int getAttemptCount() {
        return this.attemptCount;
    }

    public int getState() {
        return this.state;
    }

    public boolean hasCache() {
        // False both when no cache file exists and when the active file was stamped 0 after a
        // failed read.
        return this.cacheDate != null && this.cacheDate.getTime() > 0;
    }

    public boolean isUpToDate() {
        // Whole-second sourceDate against the file time written by onLoadResult, so a file stamped
        // from this sourceDate counts as up to date.
        return this.cacheDate.getTime() >= this.sourceDate.getTime();
    }

    /**
     * Returns false without reading when state is STATE_LOADING or dataHandler is null; otherwise
     * returns true even if the read later fails, and the outcome is left in state as
     * STATE_LOCAL_DONE or STATE_LOCAL_ERROR. With a null executor the read finishes before this
     * returns.
     */
    public boolean load(T dataHandler, Executor executor) {
        boolean status = false;
        if (this.state != STATE_LOADING && dataHandler != null) {
            this.state = STATE_LOADING;
            this.dataClass = dataHandler.getClass();
            this.loadCount++;
            try {
                this.data = dataHandler;
                // Marks the handler as filled from local files; requestLoad sets this false for
                // handlers filled from the network.
                dataHandler.cacheValid = true;

                Runnable runnable = new Runnable() {
                    public void run() {
                        // The read stays in STATE_LOADING until it finishes, so no network request
                        // can begin while the file is still being read.
                        state = STATE_LOADING;
                        long startTime = System.currentTimeMillis();

                        // File.length is 0 for a missing file, so the option file is only tried
                        // when it has content. The default onCached throws, so for handlers that
                        // don't override it state becomes STATE_LOCAL_ERROR and the active file is
                        // read next.
                        if (optionFile != null && optionFile.length() > 0) {
                            InputStream is = null;

                            try {
                                if (optionFile != null && optionFile.exists()) {
                                    is = FileUtils.openXorInput(optionFile, App.getInstance().getAppConfig().getCacheKey().getBytes("US-ASCII"));
                                }
                                data.onCached(optionFile.length(), is);
                                state = STATE_LOCAL_DONE;
                            } catch (Throwable t) {
                                state = STATE_LOCAL_ERROR;
                            } finally {
                                try {
                                    is.close();
                                } catch (Throwable t) {
                                    // IGNORE
                                }
                            }
                        }

                        // Reached when there was no option data or reading it failed.
                        if (state != STATE_LOCAL_DONE) {
                            InputStream is = null;

                            try {
                                if (activeFile != null && activeFile.exists()) {
                                    is = FileUtils.openXorInput(activeFile, App.getInstance().getAppConfig().getCacheKey().getBytes("US-ASCII"));
                                }
                                data.readData(activeFile.length(), is);
                                state = STATE_LOCAL_DONE;
                            } catch (Throwable t) {
                                state = STATE_LOCAL_ERROR;
                                // A failed read stamps the active file with time 0, so the next
                                // selectFiles prefers the other file.
                                FileUtils.setModifiedTime(activeFile, 0);
                            } finally {
                                try {
                                    is.close();
                                } catch (Throwable t) {
                                    // IGNORE
                                }
                            }
                        }

                        // Only the executor path posts; a caller that ran the read inline checks
                        // state after load returns.
                        if (executor != null) {
                            EventPoster.post("evP4PDataSourceLoaded", P4PDataSource.this);
                        }
                    }
                };

                if (executor == null) {
                    runnable.run();
                } else {
                    executor.execute(runnable);
                }

            } catch (Throwable t) {
                // A failure while setting up or handing off the read is only printed; status below
                // is still true.
                t.printStackTrace();
            }

            status = true;
        }

        return status;
    }

    /**
     * Creates the option file if it is missing, opens it with the ASCII bytes of the app's cache
     * key and gives the stream to data.onWriteStart, whose default writes nothing. Every error is
     * swallowed and the stream is flushed and closed afterward. It runs inline when no executor is
     * given.
     */
    public void saveOptionData(ScheduledExecutorService scheduledExecutorService) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                long startTime = System.currentTimeMillis();

                OutputStream os = null;
                try {

                    if (optionFile != null) {

                        if (!optionFile.exists()) {
                            optionFile.createNewFile();
                        }
                        os = FileUtils.openXorOutput(optionFile, App.getInstance().getAppConfig().getCacheKey().getBytes("US-ASCII"));

                    }
                    data.onWriteStart(os);

                } catch (Throwable t) {
                } finally {
                    try {
                        os.flush();
                        os.close();
                    } catch (Throwable tt) {
                    }
                }
            }
        };

        if (scheduledExecutorService == null) {
            runnable.run();
        } else {
            scheduledExecutorService.execute(runnable);
        }
    }

    /**
     * If dataClass is still null or the no-argument constructor throws, instance stays null and
     * load returns false.
     */
    public boolean loadWithNewInstance(Executor executor) {
        T instance = null;

        try {
            instance = (T) this.dataClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return load(instance, executor);
    }

    /**
     * Downloads through requestBuilder and copies the body into backupFile while the handler
     * parses it. Returns false when a load or request is already running or dataHandler is null. With async the
     * outcome arrives through onEvent; otherwise onLoadResult runs before this returns.
     */
    public boolean requestLoad(T dataHandler, boolean async) {
        boolean status = false;

        if (this.state == STATE_LOADING || dataHandler == null) {
            status = false;
        } else {
            status = true;
            this.state = STATE_LOADING;
            this.dataClass = dataHandler.getClass();
            this.attemptCount++;
            try {
                this.data = dataHandler;
                // timestamp records when the download started; cacheValid false marks the data as
                // coming from the network.
                this.data.timestamp = System.currentTimeMillis();
                this.data.cacheValid = false;
                // The owner link lets process find this source's backupFile and copy the body into
                // it.
                this.data.owner = new DataSourceOwner(this);

                // The handler becomes the response processor, so the body flows through
                // P4PDataHandler.process.
                this.requestBuilder.processor = this.data;
                this.currentRequest = this.requestBuilder.buildRequest();

                if (async) {
                    // Registered before sending so the listener is in place when the completion
                    // event is posted.
                    EventPoster.register("P4PHttp_asyncReqDone", this);
                    this.currentRequest.sendAsync();
                } else {
                    P4PHttp.Response response = this.currentRequest.sendSync();
                    boolean success = response.isOk();

                    onLoadResult(success);
                    if (!success) {
                        this.data = null;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
                // Any failure while building or sending goes through the failure path, which moves
                // state off STATE_LOADING to STATE_ERROR.
                onLoadResult(false);
            }
        }

        return status;
    }

    /**
     * Same instance creation as loadWithNewInstance: a null dataClass or a failing constructor
     * leaves instance null, and requestLoad then returns false.
     */
    public boolean requestLoadNewInstance(boolean async) {
        T instance = null;

        try {
            instance = (T) this.dataClass.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return requestLoad(instance, async);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("P4PDataSource{ key=").append(this.key).append(" class=")
                .append((this.dataClass == null) ? "null" : this.dataClass.getSimpleName())
                .append("-").append(EnumUtils.nameOf(this.state)).append("-").append(this.isUpToDate() ? "-UpToDate" : "Old")
                .append('}');

        return sb.toString();
    }

    // Links a data handler back to the data source whose backup file receives the downloaded data.
    static class DataSourceOwner implements P4PDataSourceCallback {
        final P4PDataSource dataSource;

        DataSourceOwner(P4PDataSource dataSource) {
            this.dataSource = dataSource;
        }
    }

    /**
     * Base for the handlers that parse the data. readData is used both for cache reads and,
     * through process, for downloads; onCached and onWriteStart are optional hooks for the option
     * file.
     */
    public static abstract class P4PDataHandler implements P4PHttp.ResponseProcessor {
        /**
         * Set only by requestLoad; while it is null, process parses without writing a cache copy.
         */
        P4PDataSourceCallback owner;
        OutputStream cacheStream;
        protected boolean cacheValid = false;
        protected long timestamp = 0;

        public boolean isCacheValid() {
            return this.cacheValid;
        }

        public void onWriteStart(OutputStream os) throws IOException {

        }

        public abstract void readData(long length, InputStream in) throws IOException, JSONException;

        public void onCached(long length, InputStream in) throws Exception {
            // The default signals that there is no option data, which makes load fall back to the
            // active file.
            throw new Exception();
        }

        @Override
        public final P4PHttp.Response process(P4PHttp.Response response) {
            try {
                long startTime = System.currentTimeMillis();
                // OkHttp reports -1 here when the length is unknown, and readData receives that
                // value unchanged.
                long responseLength = response.okResponse.body().contentLength();
                InputStream in = response.okResponse.body().byteStream();

                if (this.owner != null) {
                    // owner is only ever set to a DataSourceOwner by requestLoad, so the cast
                    // holds.
                    P4PDataSource parent = ((DataSourceOwner) this.owner).dataSource;

                    this.cacheStream = this.getOutputStream(parent.backupFile);
                }

                readData(responseLength, (this.cacheStream == null) ? in : new TeeInputStream(in, this.cacheStream));

                startTime = System.currentTimeMillis() - startTime;

            } catch (Throwable t) {
                response.error = t;
            } finally {
                response.okResponse.body().close();
            }

            try {
                // The tee may already have closed this stream at end of input; an error from a
                // second close is ignored.
                if (this.cacheStream != null) {
                    this.cacheStream.close();
                }
            } catch (Throwable t) {
                // IGNORE
            }

            return response;
        }

        /**
         * Returns null when backupFile is null; otherwise it creates the file if needed and opens
         * it with the ASCII bytes of the app's cache key.
         */
        private OutputStream getOutputStream(File backupFile) throws IOException {
            OutputStream out = null;

            if (backupFile != null) {
                if (!backupFile.exists()) {
                    backupFile.createNewFile();
                }
                out = FileUtils.openXorOutput(backupFile, App.getInstance().getAppConfig().getCacheKey().getBytes("US-ASCII"));
            }

            return out;
        }
    }

    /**
     * Buffers the source in 16384-byte blocks and copies each byte returned to the caller into
     * teeOutput. When a read reaches end of stream the copy is flushed, closed and dropped, so
     * later reads copy nothing.
     */
    private static class TeeInputStream extends BufferedInputStream {
        protected OutputStream teeOutput;

        TeeInputStream(InputStream in, OutputStream teeOutput) {
            super(in, 16384);
            this.teeOutput = teeOutput;
        }

        public void close() throws IOException {
            // Closing early leaves the copy holding only the bytes read so far.
            super.close();
            if (this.teeOutput != null) {
                this.teeOutput.flush();
                this.teeOutput.close();
                this.teeOutput = null;
            }
        }

        public int read() throws IOException {
            int val = super.read();

            if (this.teeOutput != null) {
                if (val < 0) {
                    this.teeOutput.flush();
                    this.teeOutput.close();
                    this.teeOutput = null;
                } else {
                    this.teeOutput.write(val);
                }
            }

            return val;
        }

        public int read(byte[] data) throws IOException {
            // Calls the three-argument super.read on purpose: FilterInputStream.read(byte[])
            // forwards to read(byte[], int, int), which this class overrides, so each chunk would
            // be written to the copy twice.
            int val = super.read(data, 0, data.length);

            if (this.teeOutput != null) {
                if (val < 0) {
                    this.teeOutput.flush();
                    this.teeOutput.close();
                    this.teeOutput = null;
                } else {
                    this.teeOutput.write(data, 0, val);
                }
            }

            return val;
        }

        public int read(byte[] data, int offset, int length) throws IOException {
            int val = super.read(data, offset, length);

            if (this.teeOutput != null) {
                if (val < 0) {
                    this.teeOutput.flush();
                    this.teeOutput.close();
                    this.teeOutput = null;
                } else {
                    // Only the val bytes actually read are copied, starting at the caller's
                    // offset.
                    this.teeOutput.write(data, offset, val);
                }
            }
            return val;
        }

        /**
         * A mark and reset would hand the same bytes out again and write them into the copy a
         * second time.
         */
        public boolean markSupported() {
            return false;
        }
    }
}
