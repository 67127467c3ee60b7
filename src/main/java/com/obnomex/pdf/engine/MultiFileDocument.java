/*
 * Presents a directory of single-page PDF files as one document, for the page index in 0-based
 * order. isReady reads page sizes from a PageCache over the directory, builds one RenderedPage per
 * page and creates an LRU cache of at most four open per-page PDFCore objects. openPage finds or
 * creates the PDFCore for an index, keeps the three most recently shown pages fresh in that cache,
 * and checks that the file opens. Evicting an entry releases its native file. setBusy(false) tears
 * everything down, and isReady must run again before openPage or getSourcePage are used.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;
import android.util.SparseArray;

import androidx.collection.LruCache;

import com.obnomex.pdf.search.SearchCallback;
import com.obnomex.pdf.search.SearchTask;

import java.io.File;

public class MultiFileDocument implements EntryStore {
    private String namePattern;
    private File directory;
    private int pageCount;
    private PageCache pageCache;
    private RenderedPage[] pages = null;
    private String path = null;
    private LruCache<Integer, PDFCore> pdfCache;
    private int ringIndex = 0;
    /**
     * Ring of the last three distinct pages passed to setCurrentPage; -1 marks an empty slot.
     */
    private int[] recentPages = new int[]{-1, -1, -1};
    /**
     * When null, getPageFile allows every page while isPageEnabled reports every page as disabled.
     */
    private boolean[] pageEnabledFlags;

    /**
     * Keeps every PDFCore that openPage has created, even after it has left the LRU cache, so
     * reopening an index reuses the same object and only reopens its file.
     */
    private SparseArray<PDFCore> openDocuments = new SparseArray<PDFCore>();

    public MultiFileDocument(File f) {
        super();
        this.directory = f;
        path = f.getAbsolutePath();
        // A directory named "issue" gives "issue.%d.pdf", so page index 0 maps to the file
        // "issue.1.pdf".
        namePattern = this.directory.getName() + ".%d.pdf";
    }

    @Override
    public SearchTask search(String text, SearchCallback callback) {
        return null;
    }

    @Override
    public void setBusy(boolean b) {
        // Only false has an effect: evictAll releases every cached per-page PDFCore through
        // entryRemoved, and the page table, path and count are reset.
        if (b) {
            return;
        }
        if (pdfCache != null) {
            pdfCache.evictAll();
        }
        pages = null;
        path = null;
        pageCount = -1;
    }

    @Override
    public void setCurrentPage(int n) {
        boolean alreadyPresent = false;
        for (int i = 0; i < recentPages.length; i++) {
            if (recentPages[i] == n) {
                alreadyPresent = true;
            }
        }
        // A page already in the ring is not added again; a new one overwrites the oldest slot.
        // Example: after 5, 6 and 7, showing 8 replaces 5.
        if (!alreadyPresent) {
            recentPages[ringIndex] = n;
            ringIndex++;
            ringIndex %= recentPages.length;
        }
    }

    @Override
    public boolean isReady() {
        try {
            // A new PageCache is read on every call, and any Throwable while reading it counts as
            // not ready.
            pageCache = new PageCache(directory);
            pageCount = pageCache.pageCount;
            if (pageCount <= 0) {
                return false;
            }
            pages = new RenderedPage[pageCount];
            for (int i = 0; i < pageCount; i++) {
                PageCache.PageEntry e = pageCache.pages[i];
                pages[i] = new RenderedPage(this, i, e.box.width(), e.box.height());
            }
            // Holds at most four open page documents. evicted is true for size-driven evictions
            // and evictAll but not for remove or put, so openPage releases a failed entry itself.
            pdfCache = new LruCache<Integer, PDFCore>(4) {
                @Override
                protected void entryRemoved(boolean evicted, Integer key, PDFCore oldValue, PDFCore newValue) {
                    if (evicted) {
                        oldValue.setBusy(false);
                    }
                }
            };
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public RenderedPage[] getPages() {
        return pages;
    }

    @Override
    public File getCacheDir() {
        return directory;
    }

    @Override
    public boolean storeBitmap(int index, Bitmap b, int pageW, int pageH, int x,
                               int y, int w, int h) {
        // Rendering happens in the per-page PDFCore returned by openPage, never in this container.
        throw new IllegalStateException("should not ever get in here..");
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public RenderedPage getPage(int index) {
        if (pages == null) {
            return null;
        }
        // index must be within 0 to pageCount - 1; there is no range check here.
        return pages[index];
    }

    public int getSourcePage(int index) {
        // Needs a prior isReady, since pageCache is read without a null check.
        if (index < 0 || index >= pageCache.pageCount) {
            return -1;
        }
        PageCache.PageEntry e = pageCache.pages[index];
        if (e != null) {
            return e.pageNumber;
        } else {
            return -1;
        }
    }

    /**
     * Needs a prior successful isReady, since pdfCache is used without a null check. Returns null
     * when the page file is missing or disabled, when the PDFCore cannot be built, or when the
     * file fails to open.
     */
    public synchronized EntryStore openPage(int index) {
        // touch the recently shown pages so they stay in the cache
        for (int i = 0; i < recentPages.length; i++) {
            // get on -1 or on an uncached index just misses.
            pdfCache.get(recentPages[i]);
        }
        PDFCore ret = pdfCache.get(index);
        if (ret != null) {
            return ret;
        }

        ret = openDocuments.get(index);
        if (ret == null) {
            try {
                File file = getPageFile(index);
                if (file == null) {
                    return null;
                }
                ret = new PDFCore(this, file, 16);
                openDocuments.put(index, ret);
            } catch (Throwable e) {
                ret = null;
            }
        }
        if (ret == null) {
            return null;
        }
        // The entry is put into the cache before it is opened; if opening fails it is released and
        // removed by hand, since remove does not trigger the eviction release.
        pdfCache.put(index, ret);
        if (ret.isReady()) {
            return ret;
        } else {
            ret.setBusy(false);
            pdfCache.remove(index);
            return null;
        }
    }

    public synchronized File getPageFile(int index) {
        // With flags set, index must lie within their length.
        if (pageEnabledFlags != null && !pageEnabledFlags[index]) {
            return null;
        }
        // File numbers are 1-based while page indices are 0-based.
        File ret = new File(directory, String.format(namePattern, index + 1));
        if (ret.exists()) {
            return ret;
        } else {
            return null;
        }

    }

    public boolean isPageEnabled(int n) {
        if (pageEnabledFlags == null) {
            return false;
        }
        if (n >= 0 && n < pageEnabledFlags.length) {
            return pageEnabledFlags[n];
        } else {
            return false;
        }
    }

    /**
     * The array is sized by the first call only, so a later, longer array makes the copy throw,
     * and a shorter one leaves the tail flags unchanged.
     */
    public synchronized void setPageEnabled(boolean[] pageFlags) {
        if (pageEnabledFlags == null) {
            pageEnabledFlags = new boolean[pageFlags.length];
        }
        System.arraycopy(pageFlags, 0, pageEnabledFlags, 0, pageFlags.length);
    }

    @Override
    public boolean isAvailable() {
        return false;
    }
}
