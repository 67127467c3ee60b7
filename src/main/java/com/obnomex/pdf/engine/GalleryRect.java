/*
 * Shows the images of one page media item, either a single photo or a gallery of files, and lets
 * the user swipe between them. It works in one of two modes: a compact overlay that fills the
 * canvas with a dimmed backdrop, close icon and page dots, or an inline view clipped to the
 * media's own bounds on the page. draw lays each image out in a horizontal strip where image i
 * starts at width()*i, shifts the canvas by -scrollX and paints the neighbours and then the
 * visible image. onScroll drags scrollX and onFling changes currentIndex, which sets targetScroll.
 * Each draw then eases scrollX toward targetScroll unless a drag is still active, and returns true
 * while another frame is needed.
 */
package com.obnomex.pdf.engine;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.obnomex.p4p.core.App;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.util.TextToBitmap;

import app.media.PageMediaList;

import com.obnomex.pdf.engine.bitmap.PageBitmap;

import de.motorpresse.ams.digimagkiosk.R;

import java.io.File;

/**
 * RectF implements Parcelable, and this subclass declares no CREATOR of its own, so the lint check
 * for that is suppressed.
 */
@SuppressLint("ParcelCreator")
public class GalleryRect extends RectF {
    private static Paint paint = new Paint();
    /**
     * Selects the overlay mode in draw (canvas-sized bounds, dimmed backdrop, close icon, dots,
     * text under the image) and makes the touch handlers ignore their offset arguments.
     */
    private boolean compact;
    /**
     * Held only through setInstance and getInstance; neither constructor assigns it.
     */
    private static GalleryRect instance = null;
    /**
     * files, bitmaps, bitmapPaths and thumbPaths are parallel arrays that setSource sizes to the
     * file count; bitmaps[i] lazily caches the rendering of bitmapPaths[i].
     */
    private File[] files = new File[0];
    private Bitmap[] bitmaps = null;
    private String[] bitmapPaths = new String[0];
    private String[] thumbPaths = new String[0];
    private Matrix matrix = new Matrix();
    /**
     * pageRect, thumbRect and sourceRect are scratch rects that fitPageRect and layoutWithThumb
     * overwrite for each image drawn.
     */
    private RectF pageRect = new RectF();
    private RectF thumbRect = new RectF();
    private RectF sourceRect = new RectF();
    private PageMediaList.Media source;
    private Rect srcRect = new Rect();
    /**
     * The canvas size from the previous compact draw; a change makes draw snap the scroll position
     * instead of animating it.
     */
    private int lastCanvasWidth;
    private int lastCanvasHeight;
    /**
     * Selected image index, changed only by the defaultIndex constructor and onFling; targetScroll
     * is always derived from it.
     */
    private int currentIndex = 0;
    /**
     * Strip offset in pixels; scrollX == width()*i shows image i exactly.
     */
    private float scrollX = 0;
    private float targetScroll;
    /**
     * Set by onScroll during a drag so draw does not ease scrollX against the finger; only
     * stopScrolling clears it.
     */
    private boolean scrolling = false;
    /**
     * width() is only known once draw has set the bounds, so the first draw snaps scrollX to the
     * current index.
     */
    private boolean firstDraw = true;
    private int closeBtnMargin;
    private int landscapeMarginTop;
    private int landscapeMarginBottom;
    private Bitmap closeIcon;
    private Bitmap[] dotBitmaps;
    /**
     * Shared by all instances so the resources are decoded once; releaseCaches drops them.
     */
    protected static Bitmap closeButtonCache;
    protected static Bitmap[] dotBitmapCache;

    /**
     * Only the static references are cleared; instances already built keep their closeIcon and
     * dotBitmaps, and the next load decodes the resources again.
     */
    public static void releaseCaches() {
        dotBitmapCache = null;
        closeButtonCache = null;
    }

    public static GalleryRect getInstance() {
        return instance;
    }

    /**
     * Needs PdfReaderActivity.getInstance() to be non-null for the margin dimensions.
     */
    public GalleryRect(boolean compact, PageMediaList.Media media) {
        super();
        this.compact = compact;
        setSource(media);
        closeBtnMargin = PdfReaderActivity.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
        landscapeMarginTop = PdfReaderActivity.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
        landscapeMarginBottom = PdfReaderActivity.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);
        closeIcon = loadCloseButton();
        dotBitmaps = loadDotBitmaps();
    }

    public GalleryRect(boolean compact, PageMediaList.Media media,
                       int defaultIndex) {
        super();
        this.compact = compact;
        // setSource must run before the range check, because files.length comes from the source;
        // an out-of-range defaultIndex leaves index 0.
        setSource(media);
        if (defaultIndex >= 0 && defaultIndex < this.files.length) {
            this.currentIndex = defaultIndex;
        }
        closeBtnMargin = PdfReaderActivity.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.pdfGalleryCloseBtnMargin);
        landscapeMarginTop = PdfReaderActivity.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginTop);
        landscapeMarginBottom = PdfReaderActivity.getInstance().getResources()
                .getDimensionPixelSize(R.dimen.pdfGalleryLandscapeVerticalMarginBottom);
        closeIcon = loadCloseButton();
        dotBitmaps = loadDotBitmaps();
    }

    /**
     * Renders the text at bitmapPaths[index] once, at the width of the rect passed on the first
     * call, and keeps it in bitmaps[index]; later calls return the cached bitmap whatever the
     * width until recycleBitmaps clears it. Returns null when there is no text for that index.
     */
    private Bitmap loadBitmap(int index, RectF bitmapRect) {
        if (bitmaps[index] == null && bitmapPaths[index] != null) {
            TextToBitmap generator = PdfReaderActivity.getInstance()
                    .getPhotoDescription();
            generator.setWidth((int) bitmapRect.width());
            bitmaps[index] = generator.renderText(bitmapPaths[index]);
        }
        return bitmaps[index];
    }

    /**
     * Lets a drag run half a page past the last image: with width 1000 and 3 files this is 2000 +
     * 500 = 2500.
     */
    private float maxScroll() {
        return (width() * (files.length - 1)) + width() * 0.5f;
    }

    public static Bitmap loadCloseButton() {
        if (closeButtonCache == null) {
            closeButtonCache =
                    BitmapFactory.decodeResource(App.getInstance().getResources(),
                            R.drawable.close_x_btn);
        }
        return closeButtonCache;
    }

    /**
     * Slot 0 is drawn for inactive pages and slot 1 for the visible page.
     */
    public static Bitmap[] loadDotBitmaps() {
        if (dotBitmapCache == null) {
            dotBitmapCache = new Bitmap[2];
            dotBitmapCache[0] =
                    BitmapFactory.decodeResource(App.getInstance().getResources(),
                            R.drawable.pdf_media_dot_e);
            dotBitmapCache[1] =
                    BitmapFactory.decodeResource(App.getInstance().getResources(),
                            R.drawable.pdf_media_dot_p);
        }
        return dotBitmapCache;
    }

    private float indexOffset() {
        return width() * currentIndex;
    }

    public static void setInstance(GalleryRect inst) {
        instance = inst;
    }

    /**
     * Scales the bitmap to fit inside this rect with its aspect ratio kept, centres it, and moves
     * it to strip slot index. Example: bounds 1000x500 (ratio 2) and bitmap 800x600 (ratio 1.33)
     * take the else branch, giving 666.67x500; hdiff = (1000 - 666.67) / 2 = 166.67, so the rect
     * starts at left + 166.67 + 1000*index - 0.5.
     */
    protected void fitPageRect(int index, Bitmap bitmap) {
        if ((float) bitmap.getWidth() / (float) bitmap.getHeight() > width()
                / height()) {
            pageRect.set(left, top, left + width(), top
                    + width() * bitmap.getHeight() / bitmap.getWidth());
        } else {
            pageRect.set(left, top, left + bitmap.getWidth() * height()
                    / bitmap.getHeight(), top + height());
        }
        float vdiff = (height() - pageRect.height()) / 2f;
        float hdiff = Math.abs(pageRect.width() - width()) / 2f;
        pageRect.offset(hdiff + width() * index - 0.5f, vdiff - 0.5f);
    }

    /**
     * Stacks the text bitmap under the page bitmap, scaled to the page bitmap's width, fits the
     * combined block like fitPageRect, and then splits it between pageRect and thumbRect. Example:
     * bitmap 800x600 and thumb 400x100 give thumbHeight 200 and a block of 800x800; in bounds
     * 1000x500 this becomes 500x500 centred with hdiff 250, and the split falls at top +
     * 500*600/800 = top + 375.
     */
    protected void layoutWithThumb(int index, Bitmap bitmap, Bitmap thumb) {
        int width = bitmap.getWidth();
        // Integer arithmetic, so the scaled height is truncated.
        int thumbHeight = thumb.getHeight() * width / thumb.getWidth();
        sourceRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight() + thumbHeight);
        if (sourceRect.width() / sourceRect.height() > width() / height()) {
            pageRect.set(left, top, left + width(), top
                    + width() * sourceRect.height() / sourceRect.width());
        } else {
            pageRect.set(left, top, left + sourceRect.width() * height()
                    / sourceRect.height(), top + height());
        }
        float vdiff = (height() - pageRect.height()) / 2f;
        float hdiff = Math.abs(pageRect.width() - width()) / 2f;
        pageRect.offset(hdiff + width() * index - 0.5f, vdiff - 0.5f);
        thumbRect.set(pageRect);
        thumbRect.top =
                pageRect.top + pageRect.height() * bitmap.getHeight()
                        / (bitmap.getHeight() + thumbHeight);
        pageRect.bottom = thumbRect.top;
    }

    /**
     * Recycles only the cached text bitmaps; page bitmaps come from the reader state and are not
     * touched. Each slot is nulled before recycle so loadBitmap renders it again next time, and
     * any Throwable is swallowed.
     */
    public void recycleBitmaps() {
        try {
            if (bitmaps != null) {
                for (int i = 0; i < bitmaps.length; i++) {
                    if (bitmaps[i] != null) {
                        Bitmap bm = bitmaps[i];
                        bitmaps[i] = null;
                        bm.recycle();
                    }
                }
            }
        } catch (Throwable e) {
            // ignore
        }
    }

    /**
     * Returns true when scrollX had not reached targetScroll at the end of this frame, so the
     * caller should draw again.
     */
    public boolean draw(Canvas canvas, PdfView view) {

        boolean differentSize = false;
        canvas.save();
        differentSize =
                !(lastCanvasWidth == canvas.getWidth() && lastCanvasHeight == canvas
                        .getHeight());
        // The clip is set before getClipBounds so the bounds are the full canvas; the top and
        // bottom margins then leave room for the dots below.
        if (compact) {
            canvas.clipRect(0, 0, canvas.getWidth(), canvas.getHeight());
            set(canvas.getClipBounds());
            top += landscapeMarginTop;
            bottom -= landscapeMarginBottom;
            // Dims what lies beneath with black at alpha 100 of 255.
            canvas.drawARGB(100, 0, 0, 0);
        } else {
            // Inline mode detects a resize by comparing the source bounds with this rect before
            // set() replaces them.
            differentSize =
                    !(source.getBounds().width() == width() && source.getBounds()
                            .height() == height());
            set(source.getBounds());
            canvas.clipRect(this);
        }

        lastCanvasWidth = canvas.getWidth();
        lastCanvasHeight = canvas.getHeight();

        if (firstDraw) {
            firstDraw = false;
            scrollX = indexOffset();
            targetScroll = indexOffset();
        }
        if (files != null && files.length != 0) {
            // A single image needs no strip translation or dots; it always sits in slot 0.
            if (files.length == 1) {
                PageBitmap bmp =
                        view.getReaderState().getMediaBitmap(files[0], source.getPageIndex(),
                                view.getViewBounds().width(),
                                view.getViewBounds().height(), view);
                if (bmp != null) {
                    fitPageRect(0, bmp.getBitmap());
                    // The text is rendered at the width of the fitted page rect.
                    Bitmap thumb = loadBitmap(0, pageRect);
                    // The text below the image is laid out only in compact mode; inline mode shows
                    // just the page bitmap.
                    if (thumb != null && compact) {
                        layoutWithThumb(0, bmp.getBitmap(), thumb);
                        canvas.drawBitmap(bmp.getBitmap(), bmp.getSrcRect(), pageRect, null);
                        srcRect.set(0, 0, thumb.getWidth(), thumb.getHeight());
                        canvas.drawBitmap(thumb, srcRect, thumbRect, null);
                    } else {
                        canvas.drawBitmap(bmp.getBitmap(), bmp.getSrcRect(), pageRect, null);
                    }
                    if (compact) {
                        // The close icon sits inside the top-right corner of the image, inset by
                        // closeBtnMargin.
                        canvas.drawBitmap(closeIcon, pageRect.right - closeBtnMargin
                                - closeIcon.getWidth(), pageRect.top + closeBtnMargin, null);
                    }
                }
            } else {
                canvas.save();
                // round the scroll position to the nearest page
                int index = (int) scrollX / ((int) width() - 1);
                if (((int) scrollX) % ((int) width() - 1) > (((int) width() - 1) >> 1)) {
                    index++;
                }
                if (index >= files.length) {
                    index = files.length - 1;
                }
                if (index < 0) {
                    index = 0;
                }

                // The target follows currentIndex, not the rounded index, so after a drag the
                // strip eases back to the selected image unless a fling changed it.
                targetScroll = indexOffset();
                // After a resize the old offset no longer matches the new width, so the strip
                // jumps straight to the target.
                if (differentSize) {
                    scrollX = targetScroll;
                }
                canvas.translate(-scrollX, 0);
                // Neighbours are drawn first so that the visible image, drawn last, lies on top
                // where they overlap.
                if (index > 0) {
                    PageBitmap bmp =
                            view.getReaderState()
                                    .getMediaBitmap(files[index - 1], source.getPageIndex(),
                                            view.getViewBounds().width(),
                                            view.getViewBounds().height(), view);
                    if (bmp != null) {
                        fitPageRect(index - 1, bmp.getBitmap());
                        Bitmap thumb = loadBitmap(index - 1, pageRect);
                        if (thumb != null && compact) {
                            layoutWithThumb(index - 1, bmp.getBitmap(), thumb);
                            canvas.drawBitmap(bmp.getBitmap(), bmp.getSrcRect(), pageRect, null);
                            srcRect.set(0, 0, thumb.getWidth(), thumb.getHeight());
                            canvas.drawBitmap(thumb, srcRect, thumbRect, null);
                        } else {
                            canvas.drawBitmap(bmp.getBitmap(), bmp.getSrcRect(), pageRect, null);
                        }
                        if (compact) {
                            canvas.drawBitmap(
                                    closeIcon,
                                    pageRect.right - closeBtnMargin - closeIcon.getWidth(),
                                    pageRect.top + closeBtnMargin, null);
                        }
                    }
                }
                if (index < files.length - 1) {
                    PageBitmap bmp =
                            view.getReaderState()
                                    .getMediaBitmap(files[index + 1], source.getPageIndex(),
                                            view.getViewBounds().width(),
                                            view.getViewBounds().height(), view);
                    if (bmp != null) {
                        fitPageRect(index + 1, bmp.getBitmap());
                        Bitmap thumb = loadBitmap(index + 1, pageRect);
                        if (thumb != null && compact) {
                            layoutWithThumb(index + 1, bmp.getBitmap(), thumb);
                            canvas.drawBitmap(bmp.getBitmap(), bmp.getSrcRect(), pageRect, null);
                            srcRect.set(0, 0, thumb.getWidth(), thumb.getHeight());
                            canvas.drawBitmap(thumb, srcRect, thumbRect, null);
                        } else {
                            canvas.drawBitmap(bmp.getBitmap(), bmp.getSrcRect(), pageRect, null);
                        }
                        if (compact) {
                            canvas.drawBitmap(
                                    closeIcon,
                                    pageRect.right - closeBtnMargin - closeIcon.getWidth(),
                                    pageRect.top + closeBtnMargin, null);
                        }
                    }
                }
                PageBitmap bmp =
                        view.getReaderState().getMediaBitmap(files[index], source.getPageIndex(),
                                view.getViewBounds().width(),
                                view.getViewBounds().height(), view);
                if (bmp != null) {
                    fitPageRect(index, bmp.getBitmap());
                    Bitmap thumb = loadBitmap(index, pageRect);
                    if (thumb != null && compact) {
                        layoutWithThumb(index, bmp.getBitmap(), thumb);
                        canvas.drawBitmap(bmp.getBitmap(), bmp.getSrcRect(), pageRect, null);
                        srcRect.set(0, 0, thumb.getWidth(), thumb.getHeight());
                        canvas.drawBitmap(thumb, srcRect, thumbRect, null);
                    } else
                        canvas.drawBitmap(bmp.getBitmap(), bmp.getSrcRect(), pageRect, null);
                    if (compact) {
                        canvas.drawBitmap(closeIcon, pageRect.right - closeBtnMargin
                                - closeIcon.getWidth(), pageRect.top + closeBtnMargin, null);
                    }
                }
                // Undoes the strip translation so the dots stay fixed while the images move.
                canvas.restore();

                if (files.length > 1 && compact) {
                    // Half the bottom margin is used both as the gap between dots and as the
                    // distance below the image area, which centres the dots vertically in that
                    // margin.
                    int dotSpacing = landscapeMarginBottom >> 1;
                    int dotWidth = dotBitmaps[0].getWidth();
                    int dotHeight = dotBitmaps[0].getHeight();
                    float dotTop =
                            bottom + dotSpacing - (dotHeight >> 1);
                    // Centres the row of dots: 3 dots 20 px wide with spacing 30 take 3*20 + 2*30
                    // = 120 px, so in a width of 1000 the first starts at 440.
                    float dotLeft =
                            (width() - (files.length * (dotWidth) + (files.length - 1)
                                    * dotSpacing)) / 2f;
                    for (int i = 0; i < files.length; i++) {
                        // The highlighted dot follows the rounded visible index, so it changes
                        // while dragging.
                        canvas.drawBitmap(dotBitmaps[i == index ? 1 : 0], dotLeft,
                                dotTop, null);
                        dotLeft += dotWidth + dotSpacing;
                    }
                }
            }
        }

        canvas.restore();

        // Taken before the easing step, so the frame that snaps to the target still reports true
        // and one more draw follows.
        boolean ret = scrollX != targetScroll;
        if (!scrolling) {
            float diffScroll = targetScroll - scrollX;
            // Moves 20% of the remaining distance per frame and snaps once the gap is under 1% of
            // the width. Example: width 1000 and target 1000 from 0 give 200, 360, 488 and so on
            // until the gap falls below 10.
            scrollX += diffScroll * 0.2d;
            if (Math.abs(diffScroll) < width() * 0.01) {
                scrollX = targetScroll;
            }
        }
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        // Two rects are equal when they show the same source object in the same mode; their bounds
        // and scroll state are ignored.
        if (o != null && o instanceof GalleryRect) {
            GalleryRect r = (GalleryRect) o;
            if (source == r.source && compact == r.compact) {
                return true;
            }
        }
        return false;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public PageMediaList.Media getSource() {
        return source;
    }

    public boolean isCompact() {
        return compact;
    }

    /**
     * Without this call draw never eases scrollX after a drag or fling.
     */
    public void stopScrolling() {
        scrolling = false;
    }

    public boolean hitTest(float x, float y, MotionEvent ev) {
        if (compact) {
            // In compact mode the bounds already cover the canvas, so the raw event coordinates
            // are tested; otherwise x and y are added to the event coordinates first.
            x = y = 0;
        }
        if (contains(ev.getX() + x, ev.getY() + y)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A negative flingwidth moves to the next image and a positive one to the previous, clamped to
     * the ends. It returns true for any fling inside the bounds, even when the index did not
     * change.
     */
    public boolean onFling(float x, float y, MotionEvent ev, float flingwidth) {
        if (compact) {
            x = y = 0;
        }
        if (contains(ev.getX() + x, ev.getY() + y)) {
            if (flingwidth < 0) {
                if (currentIndex < files.length - 1) {
                    currentIndex++;
                }
            }
            if (flingwidth > 0) {
                if (currentIndex > 0) {
                    currentIndex--;
                }
            }
            // Only the target moves; draw eases toward it once stopScrolling has cleared the drag
            // flag.
            targetScroll = indexOffset();
            return true;
        } else {
            return false;
        }
    }

    public boolean onScroll(float x, float y, MotionEvent ev, float value) {
        if (compact) {
            x = y = 0;
        }
        if (contains(ev.getX() + x, ev.getY() + y)) {
            scrolling = true;
            // Clamped to half a page before the first image and half a page past the last.
            scrollX += value;
            if (scrollX > maxScroll()) {
                scrollX = maxScroll();
            }
            if (scrollX < width() * -0.5f) {
                scrollX = width() * -0.5f;
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * A photo gives one file; a gallery copies its files, descriptions and titles. The
     * descriptions and titles arrays must not be longer than the file array, or the copy throws.
     * Other media types, or a gallery with no files, leave the arrays as they were.
     */
    public void setSource(PageMediaList.Media source) {
        this.source = source;
        if (source instanceof PageMediaList.PhotoMedia) {
            PageMediaList.PhotoMedia pm = (PageMediaList.PhotoMedia) source;
            files = new File[1];
            bitmaps = new Bitmap[files.length];
            bitmapPaths = new String[files.length];
            thumbPaths = new String[files.length];
            files[0] = pm.getPhotoFile();
        } else if (source instanceof PageMediaList.GalleryMedia) {
            PageMediaList.GalleryMedia gm = (PageMediaList.GalleryMedia) source;
            File[] files = gm.getFiles();
            if (files != null) {
                this.files = new File[files.length];
                this.bitmaps = new Bitmap[files.length];
                System.arraycopy(files, 0, this.files, 0, files.length);
                bitmapPaths = new String[files.length];
                System.arraycopy(gm.getDescriptions(), 0, bitmapPaths, 0,
                        gm.getDescriptions().length);
                thumbPaths = new String[files.length];
                System.arraycopy(gm.getTitles(), 0, thumbPaths, 0,
                        gm.getTitles().length);
            }
        }
    }

}
