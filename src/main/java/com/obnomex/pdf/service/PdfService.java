/*
 * Runs a bound Android service that renders PDF pages on request and streams the pixels to clients
 * over local sockets. A client first calls startServer, which opens the document and starts a
 * PdfServerThread listening on a local socket named after the service class, the document id and
 * the page mode. The client then calls enqueueRequest, which stores a PdfRequest under a fresh id
 * in that thread's queue, and finally connects to the socket and writes the id. The thread takes
 * the request out of the queue, renders into a pooled bitmap, writes header values and then the
 * pixels through writeBitmap, and returns the bitmap to the pool. Shared state sits behind
 * synchronized blocks: serverThreads locks on itself, a queue locks on its thread object, and pool
 * use in PdfRequest locks on the service instance.
 */
package com.obnomex.pdf.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.LruCache;
import android.util.SparseArray;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruBitmapPool;
import com.obnomex.pdf.ThumbnailCache;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.PageCache;
import com.obnomex.pdf.engine.PdfDocument;

import de.motorpresse.ams.digimagkiosk.R;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

public class PdfService extends Service {
    /**
     * Holds at most three server threads. Starting a fourth evicts the least recently used one,
     * which ThreadCache.entryRemoved then closes.
     */
    protected ThreadCache serverThreads = new ThreadCache(3);
    /**
     * Byte budget of bitmapPool, set in onCreate.
     */
    protected long cacheSize;
    protected int memoryClass;
    protected int thumbMinPixelWidth;
    protected BitmapPool bitmapPool;
    /**
     * Last clock value used to derive a request id; read and written only inside synchronized
     * (PdfService.this) in enqueueRequestImp.
     */
    private long lastRequestTime;

    // does nothing by default
    protected void onReset() {
    }

    /**
     * Returns 0 by default, and the binder answers both getRequestLimit and checkCache with this
     * value.
     */
    protected int getRequestLimit() {
        return 0;
    }

    /**
     * Handed out by onBind; its methods run on binder threads and forward to the service.
     */
    private final IPdfServiceInterface.Stub binder = new IPdfServiceInterface.Stub() {
        @Override
        public String startServer(String filePath, int pdfId, String legacyPath, boolean singlePdfPerPage) throws RemoteException {
            return startServerImp(filePath, pdfId, legacyPath, singlePdfPerPage);
        }

        @Override
        public int enqueueRequest(String socketId, int pageIndex, boolean selectPageHint, int renderedPageWidth, int renderedPageHeight, int left, int top, int right, int bottom, int renderPageTimeout) {
            return enqueueRequestImp(socketId, pageIndex, selectPageHint, renderedPageWidth, renderedPageHeight, left, top, right, bottom, renderPageTimeout);
        }

        @Override
        public int checkCache(String filePath, int pdfId, int pageIndex, int param) {
            return PdfService.this.getRequestLimit();
        }

        @Override
        protected int getRequestLimit() {
            return PdfService.this.getRequestLimit();
        }

        @Override
        protected void onReset() {
            PdfService.this.onReset();
        }

        @Override
        protected boolean stopServer(String socketId) {
            boolean stopped = false;
            // Returns true only when a thread was registered under socketId; removing it from the
            // cache also triggers entryRemoved.
            synchronized (serverThreads) {
                PdfServerThread pdfServerThread = serverThreads.remove(socketId);
                if (pdfServerThread != null) {
                    pdfServerThread.close();
                    stopped = true;
                }
            }
            return stopped;
        }

        @Override
        protected String getRenderingProperties(String socketId) {
            synchronized (serverThreads) {
                PdfServerThread pdfServerThread = serverThreads.get(socketId);
                if (pdfServerThread == null) {
                    return null;
                }
                // JSON text of the page properties captured when the document was opened; the
                // method gives null when no thread runs under socketId.
                return pdfServerThread.renderingPropertiesCache.toString();
            }
        }
    };

    public PdfService() {
    }

    protected String startServerImp(String filePath, int pdfId, String legacyPath, boolean singlePdfPerPage) throws RemoteException {
        try {
            // For example, PdfTileService with pdfId 7 and singlePdfPerPage false gives
            // "/PdfTileService/7/multipagePdf". Using the runtime class name keeps subclasses on
            // separate sockets.
            String socketId = "/" + PdfService.this.getClass().getSimpleName() +
                    "/" + pdfId +
                    (singlePdfPerPage ? "/" + "singlePdfPerPage" : "/" + "multipagePdf");

            // Lookup, open and insert happen under one lock, so two concurrent calls for the same
            // socketId cannot start two threads. An existing thread is reused, and its socketId is
            // returned without reopening the file.
            synchronized (serverThreads) {
                PdfServerThread pdfServerThread = serverThreads.get(socketId);
                if (pdfServerThread == null) {
                    // In multipage mode filePath is a directory that holds "<pdfId>.pdf"; for
                    // example, "/docs" with 7 gives "/docs/7.pdf".
                    String path = singlePdfPerPage ? filePath : new File(filePath, "" + pdfId + ".pdf").getAbsolutePath();
                    pdfServerThread = new PdfServerThread(socketId, path, pdfId);
                    // Only a thread that opened its document is cached and started; otherwise the
                    // caller gets null.
                    if (pdfServerThread.open()) {
                        serverThreads.put(socketId, pdfServerThread);
                        pdfServerThread.start();
                    } else socketId = null;
                }
            }
            return socketId;
        } catch (Throwable t) {
            // Any failure, unchecked ones included, reaches the client as a RemoteException
            // carrying only the message.
            throw new RemoteException(t.getMessage());
        }
    }

    public static final int defaultFlags = 0;

    /**
     * Keeps the running server threads; a thread that drops out of the cache is closed.
     */
    protected class ThreadCache extends LruCache<String, PdfServerThread> {
        public ThreadCache(int maxSize) {
            super(maxSize);
        }

        @Override
        protected void entryRemoved(boolean evicted, String key, PdfServerThread oldValue, PdfServerThread newValue) {
            // LruCache calls this on eviction, explicit remove, evictAll and replacement, so every
            // way out of the cache closes the thread.
            oldValue.close();
        }
    }

    protected class PdfServerThread extends Thread {
        /**
         * Loop condition of run; close clears it, so the loop ends once the current connection has
         * been handled.
         */
        protected AtomicBoolean active = new AtomicBoolean(true);
        protected String socketId;
        protected JSONObject renderingPropertiesCache;
        protected String filePath;
        protected PdfDocument pdfCore;
        protected AtomicBoolean busy = new AtomicBoolean(false);
        protected android.net.LocalServerSocket serverSocket;
        /**
         * Pending requests keyed by request id. enqueueRequestImp fills it and run drains it, both
         * synchronized on this thread object, and close sets it to null.
         */
        protected SparseArray<PdfRequest> requestQueue;

        protected PdfServerThread(String socketId, String path, int docId) {
            new AtomicLong(Long.MAX_VALUE);
            requestQueue = new SparseArray<PdfRequest>();
            setPriority(Thread.MAX_PRIORITY);
            this.socketId = socketId;
            this.filePath = path;
        }

        public boolean open() {
            boolean opened = false;
            try {
                long t1 = System.currentTimeMillis();

                File file = new File(filePath);

                // A missing or non-regular file throws, but the throw is caught below, so open
                // simply returns false.
                if (file != null && file.isFile() && file.exists()) {
                    pdfCore = new PDFCore(filePath, 64);

                    // The page properties are captured once here and served later through
                    // getRenderingProperties.
                    opened = pdfCore.isReady();
                    if (opened) {
                        renderingPropertiesCache = PageCache.toJson(pdfCore.getPages());
                    }
                } else
                    throw new IllegalStateException("Not found: " + file);
            } catch (Throwable t) {
                opened = false;
            }

            return opened;
        }

        /**
         * Called from stopServer, from entryRemoved and at the end of run.
         */
        protected void close() {
            active.set(false);
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
            requestQueue = null;
            pdfCore.setBusy(false);
        }

        @Override
        public void run() {
            try {
                // The socket is named socketId, so a client finds it with the string startServer
                // returned.
                this.serverSocket = new android.net.LocalServerSocket(socketId);
                PdfRequest currRequest;
                while (active.get()) {
                    android.net.LocalSocket socket = serverSocket.accept();
                    currRequest = null;
                    try {
                        socket.getSendBufferSize();
                        // A 100 KiB send buffer matches the batch size writeBitmap uses, and the
                        // 2-second timeout bounds the wait for the request id.
                        socket.setSendBufferSize(100 * 1024);
                        socket.setSoTimeout(2 * 1000);
                        DataInputStream ds = new DataInputStream(socket.getInputStream());
                        DataOutputStream os = new DataOutputStream(socket.getOutputStream());

                        // Each connection carries one request: the client sends its request id as
                        // a 4-byte int.
                        Integer requestId = ds.readInt();

                        int requestQueueSize;
                        // The request is looked up and removed under the thread's lock, so each id
                        // is served at most once.
                        synchronized (PdfServerThread.this) {
                            currRequest = requestQueue.get(requestId);
                            requestQueue.remove(requestId);
                            requestQueueSize = requestQueue.size();
                        }

                        if (currRequest != null) {
                            // Reply layout: a header long and the remaining queue size; after
                            // rendering, the same long followed by 0; then a second header long
                            // followed by writeBitmap's width, height and pixels.
                            os.writeLong(0x8000000000000064L);
                            os.writeInt(requestQueueSize);
                            if (currRequest.selectPageHint)
                                pdfCore.setCurrentPage(currRequest.rawPageIdx);
                            // Renders into the request's pooled bitmap. While that bitmap is not
                            // recycled, getBitmap returns the same instance until releaseBitmap,
                            // so the bitmap written and saved below holds this rendering.
                            pdfCore.storeBitmap(currRequest.rawPageIdx, currRequest.getBitmap(), currRequest.renderedPageWidth, currRequest.renderedPageHeight, currRequest.left, currRequest.top, currRequest.right - currRequest.left, currRequest.bottom - currRequest.top);
                            os.writeLong(0x8000000000000064L);
                            os.writeInt(0);
                            os.writeLong(0x8000000000000065L);
                            writeBitmap(os, currRequest.getBitmap());
                            os.flush();
                            // Thumbnail requests are also saved in the document's cache dir unless
                            // they are already there. A failed save deletes the thumb file, and
                            // all thumbnail errors are ignored, so the reply already sent stands.
                            if (currRequest.thumbnail) {
                                try {
                                    ThumbnailCache is = ThumbnailCache.create(pdfCore.getCacheDir());
                                    try {
                                        if (!is.hasThumb(currRequest.rawPageIdx)) {
                                            is.saveThumb(currRequest.rawPageIdx, currRequest.getBitmap());
                                        }
                                    } catch (Throwable t) {
                                        is.getThumbFile(currRequest.rawPageIdx).delete();
                                    }
                                } catch (Throwable t) {
                                }
                            }
                        } else
                            socket.close();
                    } catch (Throwable t) {
                    } finally {
                        // The finally block runs whether or not the request was found or an error
                        // occurred: it returns the bitmap to the pool and closes the socket, so
                        // one failing client does not end the loop.
                        if (currRequest != null) {
                            currRequest.releaseBitmap();
                        }
                        socket.close();
                    }
                }
            } catch (Throwable t) {
            }

            active.get();

            // Reached when the loop ends or the server socket fails.
            close();

            synchronized (serverThreads) {
                // Removes the entry only if it still holds this thread, so a newer thread started
                // under the same socketId is left in place.
                if (serverThreads.get(socketId) == PdfServerThread.this) {
                    serverThreads.remove(socketId);
                }
            }
        }

        @Override
        public String toString() {
            return "PdfServerThread{" +
                    "mIsActive=" + active +
                    ", mSocketId='" + socketId + '\'' +
                    ", mBusy=" + busy +
                    ", mRequestQueue=" + requestQueue +
                    ", mCurrRequest=" + null +
                    '}';
        }
    }

    /**
     * The thread lookup and the id generation use separate locks. The request is queued under the
     * thread's own lock, the same lock run uses to take requests out.
     */
    private int enqueueRequestImp(String socketId, int pageIndex, boolean selectPageHint, int renderedPageWidth, int renderedPageHeight, int left, int top, int right, int bottom, int renderPageTimeout) {
        PdfServerThread st;
        synchronized (serverThreads) {
            st = serverThreads.get(socketId);
        }
        if (st != null) {
            int requestId;
            synchronized (PdfService.this) {
                // Takes the low 28 bits of the clock, or of one past the previous value when the
                // clock has not moved on, so ids differ. 0 is skipped, so ids stay positive and -1
                // means no server.
                long next = Math.max(System.currentTimeMillis(), lastRequestTime + 1);
                while ((0xfffffffL & next) == 0) next += 1;
                lastRequestTime = next;
                requestId = (int) (0xfffffffL & next);
                while (requestId <= 0) requestId += 1;
            }
            // The client should connect only after this returns, because run looks up the id once
            // per connection and closes the connection when that id is not queued.
            PdfRequest r = new PdfRequest(requestId, pageIndex, selectPageHint, renderedPageWidth, renderedPageHeight, left, top, right, bottom, renderPageTimeout);

            synchronized (st) {
                st.requestQueue.size();
                st.requestQueue.put(requestId, r);
                // Wakes a thread waiting on st, if there is one.
                st.notify();
            }
            return requestId;
        } else {
            return -1;
        }
    }

    /**
     * One queued render: the rectangle to deliver, the page size to render at, and a pooled bitmap
     * sized to the rectangle.
     */
    protected class PdfRequest implements Runnable {
        public final int requestId;
        public final int renderedPageWidth;

        public final int renderedPageHeight;

        public final int left;
        public final int top;
        public final int right;
        public final int bottom;
        public final int renderPageTimeout;
        public final boolean selectPageHint;

        private Bitmap mBitmap;
        public final boolean thumbnail;
        public final int rawPageIdx;

        public PdfRequest(int requestId, int rawPageIdx, boolean selectPageHint, int desiredPageWidth, int desiredPageHeight, int left, int top, int right, int bottom, int renderPageTimeout) {
            this.requestId = requestId;
            this.rawPageIdx = rawPageIdx;
            // Portrait pages compare their width against thumbMinPixelWidth and landscape pages
            // twice their width; for example, 600x400 gives 1200.
            int avgPageWidth = desiredPageWidth < desiredPageHeight ? desiredPageWidth : desiredPageWidth << 1;
            // A request for the whole page with a small enough page is rendered as a whole
            // thumbnail page. Example: desired 300x400 with thumbMinPixelWidth 400 gives 400x533.
            if (left == 0 && top == 0 && right >= desiredPageWidth - 1 && bottom >= desiredPageHeight - 1 && PdfService.this.thumbMinPixelWidth >= avgPageWidth) {
                thumbnail = true;
                this.left = 0;
                this.top = 0;
                // The height keeps the requested aspect ratio with integer division. For example,
                // landscape 500x400 with thumbMinPixelWidth 1000 gives 2000x1600, and the right
                // and bottom below cover that whole page.
                renderedPageWidth = desiredPageWidth < desiredPageHeight ? thumbMinPixelWidth : thumbMinPixelWidth << 1;
                renderedPageHeight = (desiredPageHeight * renderedPageWidth) / desiredPageWidth;
                this.right = this.renderedPageWidth;
                this.bottom = this.renderedPageHeight;
            } else {
                thumbnail = false;
                this.renderedPageWidth = desiredPageWidth;
                this.renderedPageHeight = desiredPageHeight;
                this.left = left;
                this.top = top;
                this.right = right;
                this.bottom = bottom;
            }
            this.renderPageTimeout = renderPageTimeout;
            this.selectPageHint = selectPageHint;
        }

        /**
         * Hands the bitmap back to the pool under the service lock, so the next getBitmap fetches
         * a fresh one.
         */
        public void releaseBitmap() {
            synchronized (PdfService.this) {
                Bitmap tmp = mBitmap;
                if (tmp != null) {
                    bitmapPool.put(tmp);
                }
            }
            mBitmap = null;
        }

        public Bitmap getBitmap() {
            // Fetched lazily at the rectangle's size; for example, left 0, right 400, top 0,
            // bottom 533 gives 400x533.
            if (mBitmap == null || mBitmap.isRecycled()) {
                synchronized (PdfService.this) {
                    mBitmap = bitmapPool.get(right - left, bottom - top, Bitmap.Config.ARGB_8888);
                }
            }
            return mBitmap;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            PdfRequest that = (PdfRequest) o;
            return requestId == that.requestId &&
                    rawPageIdx == that.rawPageIdx &&
                    renderedPageWidth == that.renderedPageWidth &&
                    renderedPageHeight == that.renderedPageHeight &&
                    left == that.left &&
                    top == that.top &&
                    right == that.right &&
                    bottom == that.bottom &&
                    renderPageTimeout == that.renderPageTimeout &&
                    selectPageHint == that.selectPageHint;
        }

        @Override
        public int hashCode() {
            return Objects.hash(requestId, rawPageIdx, renderedPageWidth, renderedPageHeight, left, top, right, bottom, renderPageTimeout, selectPageHint);
        }

        @Override
        public void run() {
            try {
                Bitmap bitmap;
                synchronized (PdfService.this) {
                    // After a one-second pause, this fills a 300x400 pooled bitmap with 2-pixel
                    // red bands at the top, bottom, middle, left and right.
                    bitmap = bitmapPool.get(300, 400, Bitmap.Config.ARGB_8888);
                }
                Thread.sleep(1000);
                int w = bitmap.getWidth();
                int h = bitmap.getHeight();
                // For the 300x400 bitmap, 2*h ints cover both band shapes: a horizontal band needs
                // 2*w (600) and a vertical one needs 2*h (800).
                int[] array = new int[h * 2];
                Arrays.fill(array, Color.RED);
                bitmap.setPixels(array, 0, w, 0, 0, w, 2);
                bitmap.setPixels(array, 0, w, 0, h - 2, w, 2);
                bitmap.setPixels(array, 0, w, 0, h / 2 - 1, w, 2);
                bitmap.setPixels(array, 0, 2, 0, 0, 2, h);
                bitmap.setPixels(array, 0, 2, w - 2, 0, 2, h);

                // Stored only after the drawing succeeds; an exception leaves mBitmap as it was.
                mBitmap = bitmap;
            } catch (java.lang.Throwable t) {
            }
        }

        @Override
        public String toString() {
            return "PdfRequest{" +
                    "requestId=" + requestId +
                    ", rawPageIdx=" + rawPageIdx +
                    ", renderedPageWidth=" + renderedPageWidth +
                    ", renderedPageHeight=" + renderedPageHeight +
                    ", left=" + left +
                    ", top=" + top +
                    ", right=" + right +
                    ", bottom=" + bottom +
                    ", renderPageTimeout=" + renderPageTimeout +
                    ", selectPageHint=" + selectPageHint +
                    ", mBitmap=" + mBitmap +
                    '}';
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        memoryClass = ((ActivityManager) getSystemService(
                ACTIVITY_SERVICE)).getMemoryClass();
        // memoryClass is in megabytes, so shifting left by 17 gives an eighth of it in bytes,
        // capped at 33554432. For example, 192 gives 25165824, while 512 gives 67108864, which is
        // capped.
        cacheSize = Math.min(memoryClass << 17, 33554432L);
        bitmapPool = new LruBitmapPool(cacheSize);
        // Minimum thumbnail width, read by PdfRequest when it decides whether a request becomes a
        // thumbnail.
        thumbMinPixelWidth = getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
    }

    @Override
    public void onDestroy() {
        synchronized (serverThreads) {
            // evictAll closes every server thread through entryRemoved before the pool is cleared.
            serverThreads.evictAll();
        }
        bitmapPool.clearMemory();
        bitmapPool = null;
        super.onDestroy();
    }

    @Override
    public void onTrimMemory(int i) {
        super.onTrimMemory(i);
        synchronized (bitmapPool) {
            // Forwards the system's trim level to the pool.
            bitmapPool.trimMemory(i);
        }
    }

    /**
     * Writes width, height and the ARGB pixels of the bitmap, in batches of rows.
     */
    protected static void writeBitmap(DataOutputStream os, Bitmap bitmap) throws IOException {
        int totalWidth = bitmap.getWidth();
        int totalHeight = bitmap.getHeight();
        // Stream layout: width and height as ints, then height*width pixels row by row, 4 bytes
        // each, big-endian as ByteBuffer writes them by default.
        os.writeInt(totalWidth);
        os.writeInt(totalHeight);
        int batchBufferSize = 100 * 1024;
        int sizeInBytesPerBitmapRow = totalWidth * 4;
        // Rows per batch are chosen so a batch fits in 100 KiB. For example, width 1000 gives 4000
        // bytes per row and 25 rows per batch, so height 60 goes out as 25, 25 and 10 rows. Rows
        // of 102400 bytes or more go out one at a time.
        int numOfRowsInBuffer = batchBufferSize > sizeInBytesPerBitmapRow ? batchBufferSize / sizeInBytesPerBitmapRow : 1;
        int[] lineBuffer = new int[totalWidth * numOfRowsInBuffer];
        ByteBuffer byteBuffer = ByteBuffer.allocate(sizeInBytesPerBitmapRow * numOfRowsInBuffer);
        // totalBytesToTransfer holds the number of rows not yet written, and x2 is the first row
        // of the current batch.
        int totalBytesToTransfer = totalHeight;
        // Shared by the whole bitmap: ten failed writes are retried after 20 ms each, and the
        // eleventh throws IOException with the cause attached.
        int exLimit = 10;
        while (totalBytesToTransfer > 0) {
            final int numOfCopiedRows = Math.min(totalBytesToTransfer, numOfRowsInBuffer);
            int x2 = totalHeight - totalBytesToTransfer;
            bitmap.getPixels(lineBuffer, 0, bitmap.getWidth(), 0, x2, totalWidth, numOfCopiedRows);
            byteBuffer.clear();
            // asIntBuffer views the same byte array, so putting ints fills the bytes that os.write
            // then sends.
            byteBuffer.asIntBuffer().put(lineBuffer, 0, totalWidth * numOfCopiedRows);
            try {
                os.write(byteBuffer.array(), 0, sizeInBytesPerBitmapRow * numOfCopiedRows);
                totalBytesToTransfer -= numOfCopiedRows;
            } catch (java.lang.Throwable t) {
                if (exLimit-- > 0) {
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    continue;
                }
                throw new IOException("writeBitmapToStream -> writeExceptions max exceeded", t);

            }
        }
    }
}
