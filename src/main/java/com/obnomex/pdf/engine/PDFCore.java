/*
 * Java side of a native PDF engine: isReady opens the file at the given resolution and builds a
 * RenderedPage for each page from the native page sizes, and setBusy(false) releases the native
 * file again. setCurrentPage selects a page natively so that storeBitmap can use
 * renderSelectedPage for it and renderPage for any other page. When the instance belongs to a
 * MultiFileDocument, each file holds one page, so page numbers are forwarded to the parent and
 * mapped to 0 locally. The synchronized methods keep calls on one instance from interleaving in
 * the native code.
 */
package com.obnomex.pdf.engine;

import android.graphics.Bitmap;

import com.obnomex.pdf.search.SearchCallback;
import com.obnomex.pdf.search.SearchTask;

import java.io.File;

public class PDFCore implements EntryStore {
    static {
        // Runs at class load, before any native method can be called; if the library is missing,
        // class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("pdf");
    }

    private String path = null;
    private File file = null;
    private int pageCount;
    private File parentDir = null;
    private RenderedPage[] pages = null;
    private String displayName = null;
    private long timestamp = 0;
    private int resolution = 16;
    private MultiFileDocument parentDocument = null;

    /**
     * The display name is the parent directory's name cut at its first dot (unless the dot is the
     * first character) plus ".pdf", so "1234.cache" gives "1234.pdf". The path must have a parent
     * directory.
     */
    public PDFCore(String path, int resolution) {
        super();
        this.path = path;
        this.file = new File(this.path);
        this.parentDir = this.file.getParentFile();
        this.displayName = parentDir.getName();
        // strip the extension from the directory name
        if (displayName.indexOf('.') > 0) {
            displayName = displayName.substring(0, displayName.indexOf('.'));
        }
        try {
            Integer.parseInt(displayName);
        } catch (Throwable e) {
            // ignore
        }
        this.displayName = displayName + ".pdf";
        this.resolution = resolution;
    }

    public PDFCore(MultiFileDocument doc, File file, int resolution) {
        super();
        this.file = file;
        this.path = file.getAbsolutePath();
        this.parentDir = this.file.getParentFile();
        // No extension is stripped here: directory "issue" gives "issue.pdf".
        this.displayName = parentDir.getName() + ".pdf";
        this.resolution = resolution;
        this.parentDocument = doc;
    }

    @Override
    public SearchTask search(String text, SearchCallback callback) {
        return null;
    }

    @Override
    public synchronized void setBusy(boolean b) {
        // Only false has an effect: the native file is released, and the page table and selection
        // are cleared so isReady must open the file again.
        if (b) {
            return;
        }
        releaseFile();
        pages = null;
        pageCount = -1;
        selectedPage = -1;
    }

    /**
     * -1 means no page is selected natively, which forces the next setCurrentPage to call
     * selectPage.
     */
    private int selectedPage = -1;

    @Override
    public synchronized void setCurrentPage(int n) {
        if (parentDocument != null) {
            parentDocument.setCurrentPage(n);
            // A page file holds only page 0, so after the parent has recorded the real page number
            // the local selection is always 0.
            n = 0;
        }
        if (selectedPage == n) {
            return;
        }
        selectPage(n);
        selectedPage = n;
    }

    @Override
    public synchronized boolean isReady() {
        try {
            // Opens the file again on every call; a page count of zero or less, or any Throwable,
            // counts as not ready.
            pageCount = openFile(path, resolution);
            if (pageCount <= 0) {
                return false;
            }
            pages = new RenderedPage[pageCount];
            for (int i = 0; i < pageCount; i++) {
                pages[i] = new RenderedPage(this, i, getPageWidth(i), getPageHeight(i));
            }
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
        return parentDir;
    }

    @Override
    public synchronized boolean storeBitmap(int index, Bitmap b, int pageW,
                                            int pageH, int x, int y, int w, int h) {
        if (parentDocument != null) {
            // As in setCurrentPage, a page file of a multi-file document is always rendered as
            // page 0.
            index = 0;
        }
        long t;
        t = System.currentTimeMillis();
        boolean ret;
        // The page chosen by setCurrentPage uses the native selected-page path; other pages go
        // through renderPage with their index.
        if (index == selectedPage) {
            ret = renderSelectedPage(b, pageW, pageH, x, y, w, h);
            t = System.currentTimeMillis() - t;
        } else {
            ret = renderPage(index, b, pageW, pageH, x, y, w, h);
            t = System.currentTimeMillis() - t;
        }
        return ret;
    }

    @Override
    public int getPageCount() {
        return pageCount;
    }

    @Override
    public String getPath() {
        return path;
    }

    private native int openFile(String filename, int resolution);

    private native void releaseFile();

    private native void selectPage(int index);

    private native int getPageWidth(int index);

    private native int getPageHeight(int index);

    private native boolean renderPage(int index, Bitmap b, int pageW, int pageH,
                                      int x, int y, int w, int h);

    private native boolean renderSelectedPage(Bitmap b, int pageW, int pageH, int x,
                                              int y, int w, int h);

    @Override
    public RenderedPage getPage(int arrayIndex) {
        if (pages == null) {
            return null;
        }
        return pages[arrayIndex];
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

}
