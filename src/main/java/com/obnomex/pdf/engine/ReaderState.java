package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.util.SparseArray;
import android.view.View;

import com.obnomex.pdf.FileCallback;
import com.obnomex.pdf.PageListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.bitmap.PageBitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The reader's render cache. One worker thread renders pages of the open document
 * (PdfReaderActivity.getDocument()) through their PdfDocument.storeBitmap, and the bitmaps are
 * kept here: per page a normal-res bitmap (the page fitted into half the view), the page at its
 * present size on screen, a hi-res window of a zoomed page, and a thumbnail (read from
 * cache/&lt;raw&gt;.thumb in the document directory when the download left one). Pages rendered
 * for sharing (renderToFile) and printing (requestPage) go through the same queue. Listeners of
 * a render hear onPageChanged on the UI thread. Gallery photos are decoded on a second thread
 * (getMediaBitmap).
 */
public class ReaderState {

	static final int KIND_NORMAL = 0;
	static final int KIND_PRESENT = 1;
	static final int KIND_HIRES = 2;
	static final int KIND_THUMB = 3;
	static final int KIND_REQUEST = 4;
	static final int KIND_FILE = 5;

	/** Hi-res windows are kept for this many pages. */
	private static final int MAX_HIRES_PAGES = 3;

	/**
	 * One render of a page: the bitmap, the page size it was rendered at (getSize) and the part
	 * of the page that the bitmap holds (getBounds). Listeners hear onPageChanged when it is
	 * rendered.
	 */
	public static class PageEvent extends com.obnomex.pdf.RenderedPage {
		public final AtomicBoolean ready = new AtomicBoolean(false);
		final int kind;
		private final Rect requestRect = new Rect();
		private final Rect drawSrc = new Rect();
		private Bitmap spare;
		boolean queued = false;
		WeakReference<View> view;
		/** A one-off request keeps its listener here, since the listener set is weak. */
		PageListener requester;
		File file;
		Bitmap.CompressFormat format;
		int quality;
		FileCallback fileCallback;

		PageEvent(int rawIdx, int kind, PageListener listener, boolean fullPage) {
			super(rawIdx, listener, fullPage);
			this.kind = kind;
		}

		/**
		 * True when the bitmap is rendered and holds all of rect.
		 */
		public synchronized boolean isReadyFor(Rect rect) {
			return ready.get() && bitmap != null && !bitmap.isRecycled() && pageBounds.contains(rect);
		}

		/**
		 * The part of the page (in page pixels) that the next render of a window fills.
		 */
		public synchronized void setRequestRect(Rect rect) {
			requestRect.set(rect);
		}

		/**
		 * Draws the rendered part of the bitmap into dst.
		 */
		public void draw(Canvas canvas, Rect dst, Paint paint) {
			Bitmap b;
			synchronized (this) {
				b = bitmap;
				drawSrc.set(0, 0, pageBounds.width(), pageBounds.height());
			}
			if (b == null || b.isRecycled()) {
				return;
			}
			canvas.drawBitmap(b, drawSrc, dst, paint);
		}

		synchronized boolean hasPageSize(int w, int h) {
			return pageSize.width() == w && pageSize.height() == h;
		}

		synchronized void setPageSize(int w, int h) {
			pageSize.set(0, 0, w, h);
		}

		synchronized void clearBounds() {
			pageBounds.setEmpty();
		}

		synchronized void initBuffer(int w, int h) {
			if (bitmap == null) {
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			}
		}

		synchronized int byteCount() {
			return bitmap != null ? bitmap.getRowBytes() * bitmap.getHeight() : 0;
		}

		/**
		 * Reads a stored thumbnail. False when the file is missing or unreadable.
		 */
		boolean loadFile(File f) {
			if (!f.exists()) {
				return false;
			}
			Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath());
			if (b == null) {
				return false;
			}
			synchronized (this) {
				bitmap = b;
				pageBounds.set(0, 0, b.getWidth(), b.getHeight());
			}
			ready.set(true);
			return true;
		}

		/**
		 * Renders the whole page, or the requested window of it, at the page size set before.
		 * The result replaces the bitmap only when the page size did not change meanwhile.
		 */
		boolean renderWith(PdfDocument doc) {
			int pw, ph;
			Rect win;
			Bitmap dst;
			synchronized (this) {
				pw = pageSize.width();
				ph = pageSize.height();
				win = fullPage ? new Rect(0, 0, pw, ph) : new Rect(requestRect);
				dst = spare;
				spare = null;
			}
			if (pw <= 0 || ph <= 0 || !win.intersect(0, 0, pw, ph) || win.isEmpty()) {
				return false;
			}
			if (dst == null || dst.isRecycled() || dst.getWidth() != win.width() || dst.getHeight() != win.height()) {
				dst = Bitmap.createBitmap(win.width(), win.height(), Bitmap.Config.ARGB_8888);
			}
			if (!doc.storeBitmap(pageIndex, dst, pw, ph, win.left, win.top, win.width(), win.height())) {
				return false;
			}
			synchronized (this) {
				if (pageSize.width() != pw || pageSize.height() != ph) {
					return false;
				}
				Bitmap old = bitmap;
				bitmap = dst;
				pageBounds.set(win);
				if (kind == KIND_HIRES) {
					spare = old;
				}
			}
			ready.set(true);
			return true;
		}
	}

	/**
	 * The worker: renders queued events, latest first, once triggered.
	 */
	public class RenderQueue implements Runnable {
		private final LinkedList<PageEvent> queue = new LinkedList<>();
		private Thread thread = null;
		private boolean stopped = false;

		synchronized void add(PageEvent ev) {
			if (stopped) {
				return;
			}
			if (ev.queued) {
				queue.remove(ev);
			}
			ev.queued = true;
			queue.addFirst(ev);
		}

		public synchronized void trigger() {
			if (stopped) {
				return;
			}
			if (thread == null) {
				thread = new Thread(this, "ReaderState render");
				thread.setDaemon(true);
				thread.start();
			}
			notifyAll();
		}

		synchronized void stop() {
			stopped = true;
			for (PageEvent ev : queue) {
				ev.queued = false;
			}
			queue.clear();
			notifyAll();
		}

		private synchronized PageEvent next() throws InterruptedException {
			while (!stopped && queue.isEmpty()) {
				wait();
			}
			if (stopped) {
				return null;
			}
			return queue.removeFirst();
		}

		private synchronized void done(PageEvent ev) {
			ev.queued = false;
		}

		@Override
		public void run() {
			while (true) {
				PageEvent ev;
				try {
					ev = next();
				} catch (InterruptedException e) {
					return;
				}
				if (ev == null) {
					return;
				}
				boolean ok = false;
				try {
					ok = render(ev);
				} catch (Throwable t) {
					ok = false;
				}
				done(ev);
				finish(ev, ok);
			}
		}
	}

	public final RenderQueue renderQueue = new RenderQueue();

	private final File directory;
	private final int cacheBytes;
	private final int maxEntryBytes;
	/** Normal-res and present-size pages, eldest first, kept within cacheBytes. */
	private final LinkedHashMap<Integer, PageEvent> pageEvents = new LinkedHashMap<>(16, 0.75f, true);
	private final LinkedHashMap<Integer, PageEvent> hiResEvents = new LinkedHashMap<>(8, 0.75f, true);
	private final SparseArray<PageEvent> thumbs = new SparseArray<>();
	private final LruCache<String, PageBitmap> mediaCache;
	private final Set<String> mediaPending = new HashSet<>();
	private final ExecutorService mediaLoader = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public ReaderState(File directory, int cacheBytes, int maxEntryBytes) {
		this.directory = directory;
		this.cacheBytes = cacheBytes;
		this.maxEntryBytes = maxEntryBytes;
		this.mediaCache = new LruCache<String, PageBitmap>(Math.max(1, cacheBytes / 4)) {
			@Override
			protected int sizeOf(String key, PageBitmap value) {
				return value.getByteCount();
			}
		};
	}

	private static int key(int kind, int rawIdx) {
		return rawIdx * 8 + kind;
	}

	private static RenderedPage enginePage(int rawIdx) {
		PdfDocument document = PdfReaderActivity.getDocument();
		if (document == null || rawIdx < 0 || rawIdx >= document.getPageCount()) {
			return null;
		}
		return document.getPage(rawIdx);
	}

	/**
	 * The largest size with the page's aspect that fits into w x h.
	 */
	private static int[] fitPage(int rawIdx, int w, int h) {
		RenderedPage page = enginePage(rawIdx);
		float aspect = 2f / 3f;
		if (page != null && page.docWidth > 0 && page.docHeight > 0) {
			aspect = (float) page.docWidth / (float) page.docHeight;
		}
		int fw = w;
		int fh = Math.round(w / aspect);
		if (fh > h) {
			fh = h;
			fw = Math.round(h * aspect);
		}
		return new int[]{Math.max(1, fw), Math.max(1, fh)};
	}

	/**
	 * Shrinks w x h, keeping its aspect, until one ARGB bitmap of it fits into maxEntryBytes.
	 */
	private int[] capToEntry(int w, int h) {
		long bytes = 4L * w * h;
		if (maxEntryBytes > 0 && bytes > maxEntryBytes) {
			double f = Math.sqrt((double) maxEntryBytes / (double) bytes);
			w = Math.max(1, (int) (w * f));
			h = Math.max(1, (int) (h * f));
		}
		return new int[]{w, h};
	}

	private PageEvent pageEvent(int kind, int rawIdx) {
		int k = key(kind, rawIdx);
		PageEvent ev = pageEvents.get(k);
		if (ev == null) {
			ev = new PageEvent(rawIdx, kind, null, true);
			pageEvents.put(k, ev);
		}
		return ev;
	}

	private void request(PageEvent ev, int w, int h, View view) {
		if (view != null) {
			ev.view = new WeakReference<>(view);
		}
		if (!ev.hasPageSize(w, h)) {
			if (!ev.queued) {
				ev.setPageSize(w, h);
				enqueue(ev);
				renderQueue.trigger();
			}
		} else if (ev.getBitmap() == null && !ev.queued) {
			enqueue(ev);
			renderQueue.trigger();
		}
	}

	/**
	 * The page fitted into half the view: drawn stretched while better bitmaps are on their way.
	 */
	public synchronized PageEvent getNormalResEvent(int rawIdx, PdfView view) {
		if (enginePage(rawIdx) == null) {
			return null;
		}
		int vw = view != null && view.getWidth() > 0 ? view.getWidth() : 1024;
		int vh = view != null && view.getHeight() > 0 ? view.getHeight() : 1024;
		int[] size = fitPage(rawIdx, Math.max(1, vw / 2), Math.max(1, vh / 2));
		size = capToEntry(size[0], size[1]);
		PageEvent ev = pageEvent(KIND_NORMAL, rawIdx);
		request(ev, size[0], size[1], view);
		return ev;
	}

	/**
	 * The page at its size on screen, w x h. A bitmap of an older size is returned while the new
	 * one renders.
	 */
	public synchronized PageEvent getPresentResEvent(int rawIdx, boolean hiRes, boolean zooming, int w, int h, PdfView view) {
		if (w <= 0 || h <= 0 || enginePage(rawIdx) == null) {
			return null;
		}
		int[] size = capToEntry(w, h);
		PageEvent ev = pageEvent(KIND_PRESENT, rawIdx);
		request(ev, size[0], size[1], view);
		return ev;
	}

	/**
	 * The window of a page rendered at w x h (a zoomed page). The caller sets the wanted window
	 * with setRequestRect and enqueues the event. Null without hiRes.
	 */
	public synchronized PageEvent getHiResEvent(int rawIdx, boolean hiRes, int w, int h, Rect clip, PdfView view) {
		if (!hiRes || w <= 0 || h <= 0 || enginePage(rawIdx) == null) {
			return null;
		}
		PageEvent ev = hiResEvents.get(rawIdx);
		if (ev == null) {
			ev = new PageEvent(rawIdx, KIND_HIRES, null, false);
			hiResEvents.put(rawIdx, ev);
			Iterator<Map.Entry<Integer, PageEvent>> it = hiResEvents.entrySet().iterator();
			while (hiResEvents.size() > MAX_HIRES_PAGES && it.hasNext()) {
				it.next();
				it.remove();
			}
		}
		if (!ev.hasPageSize(w, h)) {
			ev.setPageSize(w, h);
			ev.clearBounds();
			ev.ready.set(false);
		}
		ev.initBuffer(Math.max(1, clip.width()), Math.max(1, clip.height()));
		if (view != null) {
			ev.view = new WeakReference<View>(view);
		}
		return ev;
	}

	public void enqueue(PageEvent ev) {
		renderQueue.add(ev);
	}

	/**
	 * A thumbnail of the page, at the reader's thumbnail height. When it is not there yet the
	 * listener hears onPageChanged once it is.
	 */
	public synchronized PageEvent getThumbnail(int rawIdx, PageListener listener) {
		if (enginePage(rawIdx) == null) {
			return null;
		}
		PageEvent ev = thumbs.get(rawIdx);
		if (ev == null) {
			ev = new PageEvent(rawIdx, KIND_THUMB, listener, true);
			thumbs.put(rawIdx, ev);
		} else {
			ev.addListener(listener);
		}
		if (ev.getBitmap() == null && !ev.queued) {
			int th = PdfReaderActivity.getInstance() != null ? PdfReaderActivity.getInstance().getThumbHeight() : 0;
			if (th <= 0) {
				th = 200;
			}
			int[] size = fitPage(rawIdx, th * 4, th);
			ev.setPageSize(size[0], size[1]);
			enqueue(ev);
			renderQueue.trigger();
		}
		return ev;
	}

	/**
	 * The page fitted into w x h. Returns it at once when a present-size render of that size is
	 * there, otherwise null, and the listener hears onPageChanged once it is rendered.
	 */
	public synchronized PageEvent requestPage(int rawIdx, boolean hiRes, boolean fullPage, int w, int h, PageListener listener) {
		if (enginePage(rawIdx) == null || w <= 0 || h <= 0) {
			return null;
		}
		int[] size = fitPage(rawIdx, w, h);
		PageEvent present = pageEvents.get(key(KIND_PRESENT, rawIdx));
		if (present != null && present.ready.get() && present.getBitmap() != null
				&& present.hasPageSize(size[0], size[1])) {
			return present;
		}
		PageEvent ev = new PageEvent(rawIdx, KIND_REQUEST, listener, true);
		ev.requester = listener;
		ev.setPageSize(size[0], size[1]);
		enqueue(ev);
		renderQueue.trigger();
		return null;
	}

	/**
	 * Renders the page fitted into w x h and writes it to file; the callback hears
	 * onFileReady(file, 1, 1) once it is done, whether the render worked or not.
	 */
	public synchronized void renderToFile(int rawIdx, int w, int h, File file, Bitmap.CompressFormat format, int quality, FileCallback callback) {
		PageEvent ev = new PageEvent(rawIdx, KIND_FILE, null, true);
		int[] size = fitPage(rawIdx, w, h);
		ev.setPageSize(size[0], size[1]);
		ev.file = file;
		ev.format = format;
		ev.quality = quality;
		ev.fileCallback = callback;
		enqueue(ev);
		renderQueue.trigger();
	}

	/**
	 * A gallery photo decoded to about w x h. Null while it loads; the view is redrawn when it is
	 * there.
	 */
	public PageBitmap getMediaBitmap(final File file, int pageIdx, final int w, final int h, View view) {
		if (file == null) {
			return null;
		}
		final String key = file.getAbsolutePath();
		PageBitmap pb = mediaCache.get(key);
		if (pb != null) {
			return pb;
		}
		synchronized (mediaPending) {
			if (!mediaPending.add(key)) {
				return null;
			}
		}
		final WeakReference<View> viewRef = new WeakReference<>(view);
		Runnable load = new Runnable() {
			@Override
			public void run() {
				try {
					BitmapFactory.Options opts = new BitmapFactory.Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeFile(key, opts);
					int sample = 1;
					while (w > 0 && h > 0 && opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
						sample *= 2;
					}
					opts = new BitmapFactory.Options();
					opts.inSampleSize = sample;
					Bitmap b = BitmapFactory.decodeFile(key, opts);
					if (b != null) {
						mediaCache.put(key, new PageBitmap(b));
						View v = viewRef.get();
						if (v != null) {
							v.postInvalidate();
						}
					}
				} catch (Throwable t) {
					// an unreadable photo is left out
				} finally {
					synchronized (mediaPending) {
						mediaPending.remove(key);
					}
				}
			}
		};
		try {
			mediaLoader.execute(load);
		} catch (RejectedExecutionException e) {
			// released: nothing is loaded any more
			synchronized (mediaPending) {
				mediaPending.remove(key);
			}
		}
		return null;
	}

	/**
	 * Stores ev as the page's present-size render; null drops everything cached for the page.
	 */
	public synchronized void put(int rawIdx, PageEvent ev) {
		pageEvents.remove(key(KIND_NORMAL, rawIdx));
		pageEvents.remove(key(KIND_PRESENT, rawIdx));
		hiResEvents.remove(rawIdx);
		if (ev != null) {
			pageEvents.put(key(KIND_PRESENT, rawIdx), ev);
		}
	}

	/**
	 * Stops the worker and drops all bitmaps.
	 */
	public void release() {
		renderQueue.stop();
		mediaLoader.shutdownNow();
		synchronized (this) {
			pageEvents.clear();
			hiResEvents.clear();
			thumbs.clear();
		}
		mediaCache.evictAll();
	}

	private File thumbFile(int rawIdx) {
		return new File(new File(directory, "cache"), rawIdx + ".thumb");
	}

	private boolean render(PageEvent ev) {
		if (ev.kind == KIND_THUMB && ev.loadFile(thumbFile(ev.getPageIndex()))) {
			return true;
		}
		RenderedPage page = enginePage(ev.getPageIndex());
		if (page == null) {
			return false;
		}
		PdfDocument doc = page.getDocument();
		if (doc == null) {
			return false;
		}
		return ev.renderWith(doc);
	}

	private void finish(PageEvent ev, boolean ok) {
		if (ev.kind == KIND_FILE) {
			Bitmap b = ev.getBitmap();
			if (ok && b != null) {
				try {
					OutputStream out = new FileOutputStream(ev.file);
					try {
						b.compress(ev.format, ev.quality, out);
					} finally {
						out.close();
					}
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}
			if (ev.fileCallback != null) {
				ev.fileCallback.onFileReady(ev.file, 1, 1);
			}
			return;
		}
		if (!ok) {
			return;
		}
		if (ev.kind == KIND_NORMAL || ev.kind == KIND_PRESENT) {
			trim();
		}
		final PageEvent done = ev;
		final List<PageListener> listeners = new ArrayList<>(ev.getListeners());
		if (ev.requester != null && !listeners.contains(ev.requester)) {
			listeners.add(ev.requester);
		}
		ev.requester = null;
		if (!listeners.isEmpty()) {
			// listeners hear it on the UI thread
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					for (PageListener l : listeners) {
						l.onPageChanged(done, false);
					}
				}
			});
		}
		View v = ev.view != null ? ev.view.get() : null;
		if (v != null) {
			v.postInvalidate();
		}
	}

	/**
	 * Drops the eldest page renders until the kept ones fit into cacheBytes.
	 */
	private synchronized void trim() {
		long total = 0;
		for (PageEvent e : pageEvents.values()) {
			total += e.byteCount();
		}
		Iterator<PageEvent> it = pageEvents.values().iterator();
		while (total > cacheBytes && it.hasNext()) {
			PageEvent e = it.next();
			if (e.queued) {
				continue;
			}
			total -= e.byteCount();
			it.remove();
		}
	}
}
