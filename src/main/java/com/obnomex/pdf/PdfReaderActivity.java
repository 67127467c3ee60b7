/*
 * Runs a paged PDF reader. A worker thread opens the file, the pages are grouped into spreads, and
 * a ViewPager shows one spread per item while the visible raw and logical page indexes are kept
 * current. The document, search overlay, bookmark actions, thumbnail controller, page cache and
 * media list sit in static fields, so an instance re-created without finish() reuses them;
 * otherwise DocumentLoader builds them and hands over to loadPages. On each page change,
 * setPrimaryItem records the last read page and, for multi-file documents, asks PdfPPDService for
 * missing pages, which report back through onPagesAvailable. finish() closes the document, and
 * onDestroy then drops the statics.
 */
package com.obnomex.pdf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.kiosk.analytics.ActionTracker;
import app.media.OverlayCache;
import app.media.PageMediaList;
import app.pdf.tracking.PdfRichMediaTracker;
import app.pdf.tracking.RichMediaTracker;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarkManager;
import com.obnomex.pdf.engine.BasePageFragment;
import com.obnomex.pdf.engine.GalleryRect;
import com.obnomex.pdf.engine.MultiFileDocument;
import com.obnomex.pdf.engine.PDFCore;
import com.obnomex.pdf.engine.ReaderState;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PageSpread;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.RenderedPage;
import com.obnomex.pdf.interactive2.InteractiveObjectManager;
import com.obnomex.pdf.tools.BookmarkActions;
import com.obnomex.pdf.tools.CutModeController;
import com.obnomex.pdf.tools.PageProgressOverlay;
import com.obnomex.pdf.tools.PageShareController;
import com.obnomex.pdf.tools.SearchOverlay;
import com.obnomex.pdf.search.SearchResult;
import com.obnomex.pdf.search.WordIndexSearchProvider;
import com.obnomex.util.TextToBitmap;

import de.motorpresse.ams.digimagkiosk.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Subclasses must set viewPager in initViewPager, or onCreate finishes at once, and must supply
 * the overlay show, hide and refresh methods. The class listens to PdfPPDService for page
 * availability, to three named events posted through EventPoster, and to system UI visibility
 * changes on the decor view.
 */
public abstract class PdfReaderActivity extends PdfReaderBaseActivity implements PdfPPDService.PageListener, EventListener, View.OnSystemUiVisibilityChangeListener
{

    public static final String TAG = PdfReaderActivity.class.getSimpleName();

    /**
     * Set only by DocumentLoader.onPostExecute after a successful open, and cleared in onDestroy
     * when finish() ran. onCreate compares its name with the file path to decide between reusing
     * it and loading.
     */
    protected static  PdfDocument document = null;
    /**
     * Built on the loader's worker thread. It is null when neither server nor local search
     * applies, so onOverlayReady and getOverlay can see null; finish() sets it to null.
     */
    protected static  SearchOverlay overlay = null;
    /**
     * Created for every load by createSelectionHelper; finish() detaches it and sets it to null.
     */
    protected static  BookmarkActions selectionHelper = null;
    /**
     * Null for issues with a preview page limit, see createThumbController.
     */
    protected static  PageShareController thumbController = null;
    /**
     * Created once by the loader while null and then kept across instances. loadPages fills it
     * under its own lock, finish() releases it, and onDestroy clears it only when finishing.
     */
    protected static ReaderState pageCache;
    /**
     * Loaded only when hasMedia() is true, so it stays null for issues without media and
     * getArticleItems then returns null.
     */
    protected static PageMediaList articleData = null;
    /**
     * The instance created last. It is set in onCreate, cleared in onDestroy, and used by
     * loadPages to count the document's pages.
     */
    private static PdfReaderActivity currentActivity = null;

    /**
     * Read from resources in onCreate; when the configured minimum single width is larger, all of
     * them are scaled up to it.
     */
    protected int thumbWidth, doubleThumbWidth, thumbHeight, singleThumbMinWidth;

    protected ViewPager viewPager;

    protected PagePagerAdapter pagerAdapter;
    protected List<PageSpread> pageItems;
    protected TextToBitmap photoDescription;

    private PdfPPDService.PPDBroadcastReceiver ppdReceiver;
    /**
     * Created lazily by openArticleItem or trackArticles; trackArticles casts it to
     * PdfRichMediaTracker, the only type created here.
     */
    protected RichMediaTracker articleHandler;

    /**
     * Opens the file given to execute() on a worker thread, builds the reader helpers there, and
     * publishes the result on the UI thread. onCreate starts it only when the static document is
     * null and the file exists.
     */
    public class DocumentLoader extends AsyncTask<File, Integer, Boolean>
    {
        /**
         * Holds the opened document from doInBackground until onPostExecute publishes it or
         * onCancelled closes it.
         */
        PdfDocument doc = null;

        /**
         * A directory is opened as a MultiFileDocument only when a URL template exists, and the
         * page service is then told to open it. Anything else, including a directory without a
         * template, goes to PDFCore by absolute path. A document that reports not ready yields
         * null, which doInBackground turns into false.
         */
        protected PdfDocument openDocument(File f)
        {
            PdfDocument doc=null;

            if (f.isDirectory() && getUrlTemplate()!=null)
            {
                doc = new MultiFileDocument(f);
                if (doc.isReady())
                {
                    // Runs on the loader's worker thread, before the static document is published.
                    PdfPPDService.startOpen(PdfReaderActivity.this, getFile(), getAkamaiUrlTemplate(), getUrlTemplate(), isSecureDownload(), true);
                }
                else
                {
                    return null;
                }
            }
            else
            {
                doc = new PDFCore(f.getAbsolutePath(), 64);
                if (!doc.isReady())
                {
                    return null;
                }
            }

            return doc;
        }

        /**
         * Order matters: the media list and helpers need the opened document, and the cache is
         * built last. Every step runs off the UI thread, so overrides of the create hooks and
         * onDocumentPreparing run there too. Any Throwable turns into false, and loadPages(false)
         * then finishes the activity.
         */
        @Override
        protected Boolean doInBackground(File... f)
        {

            try
            {

                doc=openDocument(f[0]);
                if (doc==null) return false;

                if (hasMedia())
                {

                    // The overlay cache is rooted at the parent of the document's cache directory,
                    // while the media list is read from the cache directory itself.
                    OverlayCache.init(doc.getCacheDir().getParentFile());
                    articleData = OverlayCache.loadMediaList(doc.getCacheDir());
                }

                selectionHelper = createSelectionHelper();

                onDocumentPreparing();
                overlay = createTextOverlay(doc);

                thumbController = createThumbController(doc);
                onThumbControllerReady(thumbController);

                // Created only while the static is null, so a re-created activity keeps the
                // existing cache with its entries.
                if (PdfReaderActivity.pageCache == null)
                {
                    File dir = getDirectory();
                    int cacheSize = getCacheSize();
                    // One entry may take a third of the cache, capped at 64 MiB. A cache of
                    // 240,000,000 bytes gives 80,000,000, which the cap lowers to 67,108,864.
                    int maxEntrySize = Math.min(getCacheSize() / 3, 64 * 1024 * 1024);
                    PdfReaderActivity.pageCache = new ReaderState(dir, cacheSize, maxEntrySize);
                }
                return true;
            }
            catch (Throwable t)
            {

            }
            return false;
        }

        /**
         * Runs on the UI thread. On failure the media list is cleared along with the document, and
         * loadPages(false) finishes the activity. Clearing documentLoader keeps onDestroy from
         * cancelling a task that has already completed.
         */
        @Override
        protected void onPostExecute(Boolean result)
        {
            if (result)
            {
                PdfReaderActivity.document = doc;
            }
            else
            {
                PdfReaderActivity.document = null;
                PdfReaderActivity.articleData = null;
            }

            loadPages(result);
            documentLoader = null;
        }

        @Override
        protected void onCancelled(Boolean result)
        {
            // The activity is gone: the document opened here is not published, so close it.
            if (doc != null)
            {
                // Closing runs on the app's scheduled executor, away from the UI thread.
                App.getInstance().getScheduledExecutor().execute(new PdfCoreCloser(PdfReaderActivity.this, doc));
                // Cleared so the same document is not handed to a closer twice.
                doc = null;
            }
        }
    }

    /**
     * Non-null while a load is running. onDestroy cancels it, which leads to onCancelled instead
     * of onPostExecute.
     */
    protected DocumentLoader documentLoader = null;
    protected PageProgressOverlay progressOverlay = null;
    protected  CutModeController cutMode = null;
    /**
     * Read from resources in onCreate; when false, a back press never just hides the overlay.
     */
    protected boolean overlayToggleEnabled = true;

    /**
     * Guards the open-issue tracking in loadPages, so it is sent once per instance and only counts
     * once it succeeded.
     */
    protected boolean pageTracked = false;

    /**
     * Read from the configuration in onCreate; loadPages uses it to choose between one page per
     * spread and paired spreads.
     */
    protected boolean portrait =true;
    /**
     * False until loadPages has built the spreads; onRestoreInstanceState uses it to decide
     * whether to apply its bundle now or keep it.
     */
    private boolean pagesLoaded=false;

    /**
     * A saved state that arrived before the pages existed; loadPages applies it and then clears
     * it.
     */
    private Bundle savedBundle = null;

    public static PdfReaderActivity getInstance()
    {
        return currentActivity;
    }

    public static PdfDocument getDocument()
    {
        return document;
    }

    /**
     * Built on first use and kept for the life of the instance.
     */
    public TextToBitmap getPhotoDescription()
    {
        if (photoDescription == null)
        {
            photoDescription = TextToBitmap.forLayout(R.layout.pdf_photo_description).build();
        }
        return photoDescription;
    }

    public PageShareController getThumbController()
    {
        return thumbController;
    }

    public SearchOverlay getOverlay()
    {
        return overlay;
    }

    public ReaderState getPageCache()
    {
        return pageCache;
    }

    /**
     * Returns null for an index outside the spread list or before any spreads exist.
     */
    public PageSpread getPageItem(int index)
    {
        if (pageItems != null && index >=0 && index < pageItems.size())
        {
            return pageItems.get(index);
        }
        return null;
    }

    protected BookmarkActions createSelectionHelper()
    {
        return new BookmarkActions(this);
    }

    /**
     * Returns null for issues with a preview page limit, so onThumbControllerReady and
     * getThumbController can yield null.
     */
    protected PageShareController createThumbController(PdfDocument doc)
    {
        if (!hasPreviewMaxPages()) return new PageShareController(this);
        return null;
    }

    /**
     * Prefers the server word index. When that index is unavailable, it falls back to searching
     * the document itself if local search is enabled and the document allows it. Example: server
     * search on, index missing and local search off gives null, so no search overlay exists.
     */
    protected SearchOverlay createTextOverlay(PdfDocument doc)
    {

        if(isServerTextSearchEnabled()) {
            WordIndexSearchProvider provider = new WordIndexSearchProvider(getDirectory(), doc);
            if (provider.isAvailable()) {
                return new SearchOverlay(this, provider);
            } else if(isLocalTextSearchEnabled() && doc.isAvailable()) {
                return new SearchOverlay(this, doc);
            }
        } else if(isLocalTextSearchEnabled() && doc.isAvailable()) {
            return new SearchOverlay(this, doc);
        }

        return null;
    }

    public boolean isPortrait() { return portrait;}

    protected boolean shouldSkipHint() { return false;}

    /**
     * Returns true when the first item was handled here, even if the player or URL did not open.
     * Article and HTML5 items return false so the caller can deal with them. Only a jump to a PDF
     * page is tracked with true as the second argument.
     */
    public boolean openArticleItem(List<PageMediaList.Media> items)
    {
        if (items == null || items.isEmpty()) return false;

        PageMediaList.Media item = items.get(0); // only the first item is handled


        if (item != null)
        {
            if (articleHandler == null)
            {
                articleHandler = new PdfRichMediaTracker(this);

            }

            if (item instanceof PageMediaList.VideoMedia)
            {
                PageMediaList.VideoMedia vm = (PageMediaList.VideoMedia) item;
                // play() reports whether a player was started; tracking happens only then.
                boolean startPlayer = vm.play(this, getText(R.string.pdf_pick_video_player));
                if (startPlayer) articleHandler.track(item, false);
                return true;

            }
            else if (item instanceof PageMediaList.ArticleHtmlMedia || item instanceof PageMediaList.ArticleMedia)
            {
                return false;
            }
            else if (item instanceof PageMediaList.Html5Media)
            {
                return false;
            }
            else if (item instanceof PageMediaList.UrlMedia)
            {
                PageMediaList.UrlMedia um = (PageMediaList.UrlMedia) item;
                boolean openUrl = um.open(this);
                if (openUrl) articleHandler.track(item, false);
                return true;
            }

            else if (item instanceof PageMediaList.PdfPageMedia)
            {

                PageMediaList.PdfPageMedia pm = (PageMediaList.PdfPageMedia) item;

                // The target is treated as a single logical page index and reached without
                // animation, so goToLogicalPage's one-element rules apply.
                goToLogicalPage(new int[]{pm.getGoToPage()}, false);
                articleHandler.track(item, true);
                return true;
            }



            else if (item instanceof PageMediaList.BrightcoveMedia)
            {
                // Any failure while parsing the id or starting the view intent is ignored, and the
                // item still counts as handled. Tracking is skipped in that case because it
                // follows startActivity.
                try
                {
                    PageMediaList.BrightcoveMedia pm = (PageMediaList.BrightcoveMedia) item;
                    String videoId = pm.getVideoId();

                    Intent appIntent = new Intent(Intent.ACTION_VIEW);
                    appIntent.setData(Uri.parse(videoId));

                    startActivity(appIntent);

                    articleHandler.track(item, false);
                }
                catch (Throwable t)
                {
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Sends one tracking action for the first article item that has an id and returns true; later
     * items are not looked at. Items of other types are skipped, and false comes back when none
     * qualifies. items must not be null.
     */
    public boolean trackArticles(List<PageMediaList.Media> items, String prefix)
    {
        if (articleHandler == null)
        {
            articleHandler = new PdfRichMediaTracker(this);
        }

        boolean tracked = false;
        for (PageMediaList.Media item: items)
        {

            String trackText = prefix;

            PdfRichMediaTracker riMediaTracker=(PdfRichMediaTracker)articleHandler;

            if (item instanceof PageMediaList.ArticleMedia)
            {
                PageMediaList.ArticleMedia am = (PageMediaList.ArticleMedia) item;
                String articleId = am.getArticleId();
                // An empty or missing article id falls back to the content field. That field may
                // also be null, in which case the item is skipped.
                if (articleId == null ||  articleId.length() <= 0)
                {
                    articleId = am.getContentString("articleId");
                }
                if (articleId != null)
                {
                    int pageNo = riMediaTracker.getPageNumber(am);
                    String subtitle = riMediaTracker.getResort(am);
                    // An empty subtitle keeps toUpperCase() from failing on a missing section.
                    if (subtitle == null) subtitle = "";
                    String title = am.getContentString("title");
                    // strip HTML tags from the title
                    if (title != null) title = title.replaceAll("<[^>]+>", "");
                    // The action id is the prefix plus "_article", and the time is in whole
                    // seconds. A title such as "<b>Sport</b> news" arrives as "Sport news".
                    ActionTracker.getInstance().trackAction(
                            trackText + "_article", // actionId
                            articleId, // actionName
                            pageNo,
                            subtitle.toUpperCase(),
                            title,
                            System.currentTimeMillis()/1000,
                            0, 0, 0
                            );
                    tracked = true;
                }
            }

            // Stops the loop after the first item that was tracked.
            if (tracked) return true;
        }
        return false;
    }

    /**
     * Walks the hotspots of every visible raw page and stops at the first HTML5 media item.
     */
    protected boolean checkArticleLinks(com.obnomex.pdf.engine.PageFragment v, int[] rawPageIdx)
    {
        for (int i = 0; i < rawPageIdx.length; i++)
        {
            List<PageMediaList.Media> items = v.getHotspots(rawPageIdx[i]);
            if (items != null)
            {
                for (int j = 0; j < items.size(); j++)
                {
                    PageMediaList.Media item = items.get(j);
                    if (item instanceof PageMediaList.Html5Media)
                    {
                        return false;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Searches the spreads in order and moves the pager to the first match. A one-element array
     * matches a single page or either half of a double spread, and a two-element array matches by
     * its second index. Any other length only matches a custom spread whose logical indexes equal
     * the whole array and start with -1000. pageIdx must not be empty. Returns false when nothing
     * matches or no spreads exist.
     */
    public boolean goToLogicalPage(int[] pageIdx, boolean smooth)
    {

        if (pageItems == null || pageItems.size() == 0) return false;
        boolean pageFound = false;

        if (pageIdx.length == 1)
        {
            for (int i = 0; i < pageItems.size(); i++)
            {
                PageSpread pi = pageItems.get(i);

                // Custom spreads carry no PDF page indexes and are only matched by the branch for
                // marked arrays.
                if (pi.isCustom()) continue;

                int[] logicalPageIdxs = pi.getLogicalIdxs();

                if (logicalPageIdxs.length == 1 && (logicalPageIdxs[0] == pageIdx[0]))
                {
                    // The visible indexes are set before moving the pager, so callers see the new
                    // page at once, before the pager reports its primary item.
                    visiblePhysicalPages = pi.getRawIdxs();
                    visibleLogicalPages = pi.getLogicalIdxs();
                    visibleLogicalPagesNo = pi.getLogicalNos();
                    pageFound = true;
                    viewPager.setCurrentItem(i, smooth);
                    break;
                }
                else if (logicalPageIdxs.length == 2 && (logicalPageIdxs[0] == pageIdx[0] || logicalPageIdxs[1] == pageIdx[0]))
                {
                    visiblePhysicalPages = pi.getRawIdxs();
                    visibleLogicalPages = pi.getLogicalIdxs();
                    visibleLogicalPagesNo = pi.getLogicalNos();
                    pageFound = true;
                    viewPager.setCurrentItem(i, smooth);
                    break;
                }
            }
        }
        else if (pageIdx.length == 2)
        {
            for (int i = 0; i < pageItems.size(); i++)
            {

                PageSpread pi = pageItems.get(i);
                if (pi.isCustom()) continue;
                int[] logicalPageIdxs = pi.getLogicalIdxs();
                // For a pair the second index decides: {6, 7} lands on a spread holding 7, whether
                // single {7} or double {7, 8}.
                if (logicalPageIdxs.length == 1 && (logicalPageIdxs[0] == pageIdx[1]))
                {
                    visiblePhysicalPages = pi.getRawIdxs();
                    visibleLogicalPages = pi.getLogicalIdxs();
                    visibleLogicalPagesNo = pi.getLogicalNos();
                    pageFound = true;
                    viewPager.setCurrentItem(i, smooth);
                    break;
                }
                else if (logicalPageIdxs.length == 2 && (logicalPageIdxs[0] == pageIdx[1] || logicalPageIdxs[1] == pageIdx[1]))
                {
                    visiblePhysicalPages = pi.getRawIdxs();
                    visibleLogicalPages = pi.getLogicalIdxs();
                    visibleLogicalPagesNo = pi.getLogicalNos();
                    pageFound = true;
                    viewPager.setCurrentItem(i, smooth);
                    break;
                }
            }
        }
        else
        {
            // custom (non-PDF) pages
            if (pageIdx[0] == -1000)
            {
                // Reached only for arrays longer than two whose first element is -1000. A match
                // needs the custom spread's logical indexes to equal the array exactly.
                for (int i = 0; i < pageItems.size(); i++)
                {
                    PageSpread pi = pageItems.get(i);

                    if (!pi.isCustom()) continue;

                    int[] logicalPageIdxs = pi.getLogicalIdxs();
                    if (Arrays.equals(pageIdx, logicalPageIdxs))
                    {
                        visiblePhysicalPages = pi.getRawIdxs();
                        visibleLogicalPages = pi.getLogicalIdxs();
                        visibleLogicalPagesNo = pi.getLogicalNos();
                        pageFound = true;
                        viewPager.setCurrentItem(i, smooth);
                        break;

                    }
                }
            }
        }
        return pageFound;
    }

    /**
     * Same search as goToLogicalPage, but against the raw page indexes; thumbnails, search
     * results, activity results and restored state use it. Example: {9} lands on a double spread
     * with raw indexes {8, 9}.
     */
    public boolean goToRawPage(int[] pageIdx, boolean smooth)
    {
        if (pageItems == null || pageItems.size() == 0) return false;
        boolean pageFound = false;

        if (pageIdx.length == 1)
        {
            for (int i = 0; i < pageItems.size(); i++)
            {
                PageSpread pi = pageItems.get(i);
                if (pi.isCustom()) continue;
                int[] physicalPageIdxs = pi.getRawIdxs();
                if (physicalPageIdxs.length == 1 && (physicalPageIdxs[0] == pageIdx[0]))
                {
                    visiblePhysicalPages = pi.getRawIdxs();
                    visibleLogicalPages = pi.getLogicalIdxs();
                    visibleLogicalPagesNo = pi.getLogicalNos();
                    pageFound = true;
                    viewPager.setCurrentItem(i, smooth);
                    break;
                }
                else if (physicalPageIdxs.length == 2 && (physicalPageIdxs[0] == pageIdx[0] || physicalPageIdxs[1] == pageIdx[0]))
                {
                    visiblePhysicalPages = pi.getRawIdxs();
                    visibleLogicalPages = pi.getLogicalIdxs();
                    visibleLogicalPagesNo = pi.getLogicalNos();
                    pageFound = true;
                    viewPager.setCurrentItem(i, smooth);
                    break;
                }
            }
        }
        else if (pageIdx.length == 2)
        {
            for (int i = 0; i < pageItems.size(); i++)
            {

                PageSpread pi = pageItems.get(i);
                if (pi.isCustom()) continue;
                int[] physicalPageIdxs = pi.getRawIdxs();
                if (physicalPageIdxs.length == 1 && (physicalPageIdxs[0] == pageIdx[1]))
                {
                    visiblePhysicalPages = pi.getRawIdxs();
                    visibleLogicalPages = pi.getLogicalIdxs();
                    visibleLogicalPagesNo = pi.getLogicalNos();
                    pageFound = true;
                    viewPager.setCurrentItem(i, smooth);
                    break;
                }
                else if (physicalPageIdxs.length == 2 && (physicalPageIdxs[0] == pageIdx[1] || physicalPageIdxs[1] == pageIdx[1]))
                {
                    visiblePhysicalPages = pi.getRawIdxs();
                    visibleLogicalPages = pi.getLogicalIdxs();
                    visibleLogicalPagesNo = pi.getLogicalNos();
                    pageFound = true;
                    viewPager.setCurrentItem(i, smooth);
                    break;
                }

            }
        }
        else
        {
            // custom (non-PDF) pages
            if (pageIdx[0] == -1000)
            {
                // As in goToLogicalPage, marked arrays only match a custom spread whose raw
                // indexes equal them exactly.
                for (int i = 0; i < pageItems.size(); i++)
                {
                    PageSpread pi = pageItems.get(i);

                    if (!pi.isCustom()) continue;

                    int[] physicalPageIdxs = pi.getRawIdxs();
                    if (Arrays.equals(pageIdx, physicalPageIdxs))
                    {
                        visiblePhysicalPages = pi.getRawIdxs();
                        visibleLogicalPages = pi.getLogicalIdxs();
                        visibleLogicalPagesNo = pi.getLogicalNos();
                        pageFound = true;
                        viewPager.setCurrentItem(i, smooth);
                        break;

                    }
                }
            }
        }
        return pageFound;
    }

    /**
     * Events are handled only while the reader is resumed; in that case the result is true for any
     * name, known or not.
     */
    @Override
    public boolean onEvent(String name, Object data)
    {
        if (!isReaderResumed()) return false;

        if (name.equals("evCloudBookmarksUpdated"))
        {
            // Bookmarks are only redrawn while the overlay showing them is visible.
            if (isOverlayShown()) refreshBookmarks();
        }
        else if (name.equals("evThumbSelected"))
        {
            if (data instanceof RenderedPage)
            {
                goToRawPage(new int[]{((RenderedPage) data).getRawPageIdx()}, true);
            }
        }
        else if (name.equals("evSearchResultSelected"))
        {
            if (data instanceof SearchResult)
            {
                goToRawPage(new int[]{((SearchResult) data).getPage().getRawPageIdx()}, true);
                // The overlay is hidden after the jump so the found page is not covered.
                hideOverlay(true);
            }
        }
        return true;
    }

    /**
     * Called by the page download service. The multi-file document learns which pages exist on the
     * calling thread, and the progress figures are updated on the UI thread. If the reported page
     * is one of those on screen, the current page view is invalidated so it redraws.
     */
    @Override
    public void onPagesAvailable(final int rawPageCount, final int requestedPageIdx, final boolean[] available)
    {
        if (document!=null && document instanceof MultiFileDocument) {

            ((MultiFileDocument)document).setPageEnabled(available);
        }

        runOnUiThread(new Runnable(){
            public void run()
            {
                // lastAvailableIdx is the 1-based position of the last available page, and 1 when
                // none is. For example, {true, false, true, false} gives numAvailable 2 and
                // lastAvailableIdx 3.
                int lastAvailableIdx = 1, numAvailable = 0;
                for (int i = 0; i < available.length; i++)
                {
                    if (available[i])
                    {
                        numAvailable++;
                        lastAvailableIdx = i + 1;
                    }
                }
                if (progressOverlay != null)
                {
                    progressOverlay.update(isOverlayShown(), available.length, lastAvailableIdx, numAvailable);
                }

                if (isOverlayShown())
                {
                    refreshProgress();
                }
            }
        });

        // Before any page has been shown there is nothing to redraw.
        if (visiblePhysicalPages == null) return;

        for (int i = 0; i < visiblePhysicalPages.length; i++)
        {
            if (requestedPageIdx == visiblePhysicalPages[i])
            {
                if (pagerAdapter != null  && pagerAdapter.currentView instanceof PageFragment )
                {
                    if (((PageFragment) pagerAdapter.currentView).getPdfView() != null)
                    {
                        ((PageFragment) pagerAdapter.currentView).getPdfView().invalidate();
                    }
                }
            }
        }
    }


    /**
     * Builds one fragment per spread from pageItems and tracks the primary fragment and its
     * position. The activity reads these for back handling, redraws and getCurrentPageSpread.
     */
    public class PagePagerAdapter extends FragmentStatePagerAdapter
    {

        BasePageFragment currentView;
        /**
         * -1 before the first primary item, so the first call always counts as a page change.
         */
        int currentPosition = -1;

        public PagePagerAdapter()
        {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount()
        {
            return (pageItems == null ? 0 : pageItems.size());
        }

        @Override
        public int getItemPosition(Object object)
        {
            // A fragment looks up its spread's index in the current list, so a rebuilt list can
            // move or drop it; any other object is dropped.
            if (!(object instanceof BasePageFragment)) return POSITION_NONE;

            return ((BasePageFragment) object).findSpreadIndex(pageItems);
        }

        /**
         * The pager calls this repeatedly for the same position. The visible indexes are refreshed
         * on each call, while page-change work runs only when the position differs from the last
         * call.
         */
        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object)
        {
            super.setPrimaryItem(container, position, object);
            final boolean posChanged = (currentPosition != position);
            currentPosition = position;

            // Kept so the previous fragment can be told it was deselected once the new one is
            // known.
            final BasePageFragment lastView = currentView;
            currentView = (BasePageFragment) object;
            if (object instanceof PageFragment)
            {
                final PageFragment ppv = (PageFragment) object;

               // Without a spread, the previous visible indexes stay.
               if (ppv.findSpread() != null)
                 {
                visiblePhysicalPages = ppv.findSpread().getRawIdxs();
                visibleLogicalPages = ppv.findSpread().getLogicalIdxs();
                visibleLogicalPagesNo = ppv.findSpread().getLogicalNos();
                       }

                   if (posChanged) {

                   // Snapshots the arrays passed to the page-change hook and used for the
                   // last-read page.
                   final int[] rawPageIdx = visiblePhysicalPages;
                   final int[] logicalPageIdx = visibleLogicalPages;
                   final int[] logicalPageNos = visibleLogicalPagesNo;
                // The page is redrawn 500 ms after becoming primary.
                ppv.postRedrawDelayed(500);
                onPageChanged(ppv, position, rawPageIdx, logicalPageIdx, logicalPageNos);
                checkArticleLinks(ppv, rawPageIdx);

                // The last-read position is stored only for issue ids of zero or more. The cloud
                // manager gets the first raw index, and the shared preferences get the first
                // logical index under the issue id as key.
                if (getIssueId() >= 0) {
                    if (CloudBookmarkManager.getInstance() != null) {
                        CloudBookmarkManager.getInstance().setLastReadPage(getIssueId(), rawPageIdx[0]);
                    }

                    App.getInstance().getSharedPreferences("pdfReaderLastReadPagePrefs", Context.MODE_MULTI_PROCESS).edit()
                            .putInt(Integer.toString(getIssueId()), logicalPageIdx[0]).apply();
                }

                        // init download depending on this page for PPD
                    if(document!=null && document instanceof  MultiFileDocument ) {

                        // Requests only pages that are not yet enabled. The first slots hold the
                        // source pages of the visible pages, the rest those of the pages after the
                        // last visible one, and enabled pages are marked -1.
                        final MultiFileDocument mfd = (MultiFileDocument) document;

                        // Example: with visible {4, 5}, page 4 enabled and pages 5 to 7 not, the
                        // four slots become {-1, source of 5, source of 6, source of 7}, and one
                        // download request covers them.
                        if (visiblePhysicalPages != null) {
                            // pageidx are phys, and have to be big enough for spreads
                            int[] startIdx = new int[visiblePhysicalPages.length * 2];
                            boolean thereArePages = false;
                            int lastIdx = -1;
                            for (int xx = 0; xx < visiblePhysicalPages.length; xx++) {
                                startIdx[xx] = mfd.getSourcePage(visiblePhysicalPages[xx]);

                                if (mfd.isPageEnabled(visiblePhysicalPages[xx])) {
                                    startIdx[xx] = -1;
                                }
                                if (startIdx[xx] > -1) {
                                    thereArePages = true;
                                }
                                if(visiblePhysicalPages[xx]>lastIdx){
                                    lastIdx = visiblePhysicalPages[xx];
                                }
                            }

                            // add the pages following the last visible one
                            if(lastIdx>-1) {
                                // Fills the second half with as many following pages as there are
                                // visible ones, counting up from the highest visible index.
                                for (int start = visiblePhysicalPages.length; start < visiblePhysicalPages.length * 2; start++) {

                                    lastIdx++;

                                    startIdx[start] = mfd.getSourcePage(lastIdx);
                                    if (mfd.isPageEnabled(lastIdx)) {
                                        startIdx[start] = -1;
                                    }
                                    if (startIdx[start] > -1) {
                                        thereArePages = true;
                                    }
                                }
                            }

                            // No request is sent when every slot is -1.
                            if (thereArePages) {
                                PdfPPDService.startDownload(PdfReaderActivity.this, getFile(), getAkamaiUrlTemplate(), getUrlTemplate(), isSecureDownload(), startIdx);
                            }

                        }
                    }


                    }
            }
            else
            {
                // A custom page fragment supplies its own spread; onNonPdfPageSelected runs once
                // per position change.
                if(currentView.getPageSpread()!=null) {
                    visiblePhysicalPages = currentView.getPageSpread().getRawIdxs();
                    visibleLogicalPages =  currentView.getPageSpread().getLogicalIdxs();
                    visibleLogicalPagesNo = currentView.getPageSpread().getLogicalNos();
                }
                   if (posChanged)
                {
                    onNonPdfPageSelected();
                }

            }

            // The old fragment is told first, then the new one, each receiving the other.
            if (posChanged)
            {
                if (lastView != null)
                {
                    lastView.onPageDeselected(currentView);
                }
                if (currentView != null)
                {
                    currentView.onPageSelected(lastView);
                }

                // check for last page
                if (position >= (getCount() - 1))
                {
                    // Lets a subclass suppress the preview dialog shown on reaching the last
                    // spread. Returning here skips nothing else, since this is the final step.
                    if (shouldSkipHint()) return;
                    // Reaching the last spread of a preview-limited issue posts the preview
                    // dialog.
                    if (hasPreviewMaxPages())
                    {

                        runOnUiThread(new PreviewDialogRunnable(PdfReaderActivity.this));

                    }

                }
            }
        }


        /**
         * Custom spreads need a subclass that overrides createArticleFragment, since the default
         * returns null. PDF spreads get a PageFragment built with the spread index.
         */
        @Override
        public Fragment getItem(int i)
        {
            if (pageItems.get(i).isCustom())
            {
                return createArticleFragment();
            }
            return new com.obnomex.pdf.engine.PageFragment(i);
        }

        public BasePageFragment getCurrentPageView(){
            return currentView;
        }
    }

    public PagePagerAdapter getPagerAdapter(){
        return pagerAdapter;
    }

    /**
     * Called from the loader's worker thread, after the selection helper is created and before the
     * search overlay.
     */
    protected void onDocumentPreparing() {}

    /**
     * Called on the UI thread once per position change, with the indexes of the new spread.
     */
    protected void onPageChanged(PageFragment v, int position, int[] rawPageIdx, int[] logicalPageIdx, int[] logicalPageNo){}

    protected void onNonPdfPageSelected() {}

    protected void onCreateViews() {}

    /**
     * Called on the worker thread; the controller is null for preview-limited issues.
     */
    protected void onThumbControllerReady(PageShareController controller) {}

    /**
     * Called from loadPages on the UI thread once the pager has its adapter; the overlay may be
     * null.
     */
    protected void onOverlayReady(SearchOverlay overlay) {}

    public void onCloudSynced() {}

    public boolean supportsSharing() { return false; }

    public boolean supportsPrinting() { return false; }

    protected BasePageFragment createArticleFragment() { return null; }

    protected void onPagesReady() {}

    /**
     * Must assign viewPager; onCreate finishes the activity when it stays null.
     */
    protected abstract void initViewPager();

    protected abstract void initThumbViews();

    public abstract void refreshBookmarks();

    public abstract void refreshProgress();

    public abstract boolean isOverlayShown();

    public abstract void showOverlay(boolean allowAnimation);

    public abstract void hideOverlay(boolean allowAnimation);

    /**
     * Null until a document has been published.
     */
    public RenderedPage[] getPages()
    {

        if (document==null) {return null;}
        return document.getPages();

    }

    /**
     * Turns the document's pages into spreads and installs a fresh adapter. Portrait, and
     * landscape with 50% zoom, give one spread per page. Otherwise the first page, the last page
     * and pages marked single stand alone, and a page followed by a double page is paired with it,
     * with the loop skipping that next page. A failed load finishes the activity instead.
     */
    protected void loadPages(boolean success)
    {
        if (!success)
        {
            finish();
            return;
        }

        // create page items


        if (portrait)
        {
            // single page mode in portrait, and single, double and landscape 50% in landscape

            List<PageSpread> items = new ArrayList<>();

            int idx = 0;
            for (int i = 0; i < document.getPageCount(); i++)
            {
                PageSpread psi = new PageSpread(document.getPage(i), idx);
                items.add(psi);
                // The next spread starts at the index this spread hands on.
                idx = psi.getNextPageIdx();
            }

            pageItems = items;
        }
        else
        {

            List<PageSpread> items = new ArrayList<>();

            int idx = 0;
            for (int i = 0; i < document.getPageCount(); i++)
            {
                RenderedPage page = document.getPage(i);

                    if (isLandscape50zoom())
                    {
                        PageSpread psi = new PageSpread(page, idx);
                        items.add(psi);
                        idx = psi.getNextPageIdx();
                    } else if (page.isSinglePage() || i == 0 || i == document.getPageCount() - 1)
                    {
                        PageSpread psi = new PageSpread(page, idx);
                        items.add(psi);
                        idx = psi.getNextPageIdx();
                    } else if (i < (document.getPageCount() - 1) && document.getPage(i + 1).isDoublePage())
                    {
                        PageSpread psi = new PageSpread(page, document.getPage(i + 1), idx);
                        items.add(psi);
                        idx = psi.getNextPageIdx();
                        i++;
                    } else if (i < (document.getPageCount() - 1))
                    {
                        PageSpread psi = new PageSpread(page, idx);
                        items.add(psi);
                        idx = psi.getNextPageIdx();
                    }
            }

            pageItems = items;
        }

        // cutMode must exist here; onCreate creates it before any load can finish.
        cutMode.hideOverlay();

        // A new adapter on every call, so the pager rebuilds its fragments from the new list.
        pagerAdapter = new PagePagerAdapter();
        viewPager.setAdapter(pagerAdapter);

        // While holding the cache's lock, puts a null entry for every page index from the last
        // down to 0. The page count is read through getInstance(), which is this activity after
        // onCreate.
        synchronized (pageCache)
        {
            int page_nb=getInstance().getPages().length;

            while (--page_nb >= 0)
            {
                pageCache.put(page_nb, null);
            }
        }

        onOverlayReady(overlay);

        // only go to page on first opening of this activity
        if (getIntent() != null)
        {
            // A logical start page wins over a raw one. Both extras are removed afterwards, so a
            // later loadPages with the same intent does not jump again.
            if (getIntent().hasExtra("PDF_START_LOGICAL_PAGE_IDX"))
            {
                goToLogicalPage(new int[]{getIntent().getIntExtra("PDF_START_LOGICAL_PAGE_IDX", 0)}, false);
            }
            else if (getIntent().hasExtra("PDF_START_RAW_PAGE_IDX"))
            {
                goToRawPage(new int[]{getIntent().getIntExtra("PDF_START_RAW_PAGE_IDX", 0)}, false);
            }

            getIntent().removeExtra("PDF_START_LOGICAL_PAGE_IDX");
            getIntent().removeExtra("PDF_START_RAW_PAGE_IDX");

            if (!pageTracked)
            {
                try
                {
                    // The page number is 1-based, so raw index 0 is page 1. If no page is visible
                    // yet the lookup throws; the error is ignored and pageTracked stays false, so
                    // the next loadPages tries again.
                    int pageNo = visiblePhysicalPages[0] + 1;
                    App.getInstance().getTrackingPrefs().openIssue(getIssueId(), getGroupId(), pageNo, "pdf");
                    pageTracked=true;
                } catch (Throwable t)
                {
                }
            }
        }

        pagesLoaded = true;

        // State restored before the pages existed is applied now.
        if(savedBundle!=null) {
            onRestoreInstanceState(savedBundle);
            savedBundle = null;
        }

        // Bookmarks are refreshed now and once more after one second; errors in the delayed run
        // are ignored.
        refreshBookmarks();

        // run bookmark refresh again after a delay
        viewPager.postDelayed(new Runnable(){

            @Override
            public void run() {
                try {
                    refreshBookmarks();
                }catch (Throwable tt){

                }
            }
        }, 1000);

        // The subclass hook comes last, after the start page and restored state are applied.
        onPagesReady();
    }

    /**
     * Formats one or two page numbers as given, with no offset: {12} fills the single format with
     * "12". Null or any other length gives null.
     */
    public String getPageLabel(int[] pageIdx)
    {
        if (pageIdx != null && pageIdx.length == 1)
        {
            return getString(R.string.pdf_singlePageFormat, "" + pageIdx[0]);
        }
        else if (pageIdx != null && pageIdx.length == 2)
        {
            return getString(R.string.pdf_doublePageFormat, "" + pageIdx[0], "" + pageIdx[1]);
        }
        return null;
    }

    /**
     * For request code 1002 with a non-zero result, the result minus one is a raw page index:
     * result 8 opens raw page 7. When that page cannot be reached yet, it is stored in the intent
     * for loadPages and in any pending saved state. The logical key is removed there because
     * restore prefers it over the raw one.
     */
    @Override
    protected  void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 1002 && resultCode != 0)
        {

            int page= resultCode -1;

            boolean isIt =goToRawPage(new int[]{page}, true);

            if(!isIt) {
                // page not reachable yet, remember it for later
                if(getIntent()!=null){
                    getIntent().putExtra("PDF_START_RAW_PAGE_IDX", page);
                }
                if (savedBundle != null) {
                    savedBundle.remove("logicalPageIdx");
                    savedBundle.putIntArray("rawPageIdx", new int[]{page});
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * A back press first hides the overlay when toggling is enabled, is ignored while the current
     * page is zoomed, and otherwise finishes the reader.
     */
    @Override
    public void onBackPressed()
    {
        if (overlayToggleEnabled && isOverlayShown())
        {
            hideOverlay(true);
            return;
        }
        if (pagerAdapter != null && pagerAdapter.currentView != null && pagerAdapter.currentView.isZoomed()) return;
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A static document from a different file is closed through finish(). onCreate carries on,
        // but the static stays set until onDestroy and its name does not match, so neither the
        // loader nor the reuse branch below runs.
        if (document != null && (document.getName() == null || !document.getName().equals(getFilePath())))
        {
            finish();
        }

        pagesLoaded = false;
        savedBundle = null;

        doubleThumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageDoubleThumbWidth);
        thumbWidth = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbWidth);
        thumbHeight = getResources().getDimensionPixelSize(R.dimen.pdfPageThumbHeight);

        singleThumbMinWidth = this.getResources().getInteger(R.integer.pdfSinglePageThumbMinPixelWidth);
        // Example: width 100, height 140 and minimum 150 give height 140*150/100 = 210, width 150
        // and double width 300. Multiplying before dividing keeps the ratio in integers.
        if (singleThumbMinWidth > thumbWidth)
        {
            thumbHeight = (thumbHeight * singleThumbMinWidth / thumbWidth);
            thumbWidth = singleThumbMinWidth;
            doubleThumbWidth = singleThumbMinWidth << 1;
        }

        overlayToggleEnabled = getResources().getBoolean(R.bool.pdfOverlayToggleEnabled);

        // Set before the views are built and before any load, since loadPages reads the page count
        // through it.
        currentActivity = this;

        // The soft keyboard stays hidden, and the window pans instead of resizing.
        if (getWindow() != null) getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        initViewPager();
        if (viewPager == null)
        {
            finish();
            return;
        }
        // The pager does not save its own position; the reader stores page indexes through
        // onSaveInstanceState instead.
        viewPager.setSaveEnabled(false);

        // Fixed for this instance; the spread layout in loadPages follows it.
        portrait = this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        PageProgressOverlay ppo = new PageProgressOverlay();

        // Each download progress bar is bound only when its layout includes it.
        View ppi1 = findViewById(R.id.pdfReaderInclPPDBar);
        if (ppi1 != null)
        {
            ppo.bindPrimary(ppi1, (ProgressBar) ppi1.findViewById(R.id.ppdProgressBar), (TextView) ppi1.findViewById(R.id.ppdProgressTextView));
        }
        View ppi2 = findViewById(R.id.pdfReaderOverlayInclPPDBar);
        if (ppi2 != null)
        {
            ppo.bindSecondary(ppi2, (ProgressBar) ppi2.findViewById(R.id.ppdProgressBar), (TextView) ppi2.findViewById(R.id.ppdProgressTextView));
        }
        progressOverlay = ppo;

        onCreateViews();

        // Without a URL template there is no page download, so the progress bars are hidden.
        if(!hasUrlTemplate()){
            progressOverlay.hide();
        }


        initThumbViews();

        // Created before the load starts because loadPages hides its overlay.
        cutMode = new CutModeController(this);

        attachCutMode(cutMode);

        // load document and create pages
        if (document == null)
        {
            // The loader runs only when the file exists; a missing file or any error here finishes
            // the activity.
            boolean loadSuccess = false;
            try
            {
                java.io.File file = new java.io.File(getFilePath());
                if (file.exists())
                {
                    documentLoader = new DocumentLoader();
                    documentLoader.execute(file);
                    loadSuccess = true;
                }
            }
            catch (Throwable t)
            {
            }

            if (!loadSuccess)
            {
                finish();
                return;
            }
        }
        // When the document is already loaded for this file, the pages are built without a loader,
        // once the pager is laid out (as after a load): only then does setting its adapter show the
        // first spread at once, which the open is tracked with.
        if (document != null)
        {
            if (document.getName()!=null && document.getName().equals(getFilePath())) viewPager.post(new Runnable() {
                @Override
                public void run() {
                    loadPages(true);
                }
            });
        }
    }

    /**
     * Binds the controller to the cut mode overlay, its final options container and its action
     * menu from the current layout.
     */
    public void attachCutMode(CutModeController ctrl){
        ctrl.attach(findViewById(R.id.pdfReaderCutModeOverlay), findViewById(R.id.pdfCutFinalOptsContainer), (ActionMenuView) findViewById(R.id.pdfCutFinalOptsActionMenu));
    }

    /**
     * Takes the largest of three values: half the maximum heap (clamped to the int range first),
     * 32 bytes per screen pixel, and 24,000,000 bytes. Example: a 1080x1920 screen gives
     * 66,355,200 and a 256 MiB heap gives 134,217,728, so the cache gets 134,217,728 bytes.
     */
    protected int getCacheSize()
    {
        long maxmem = Runtime.getRuntime().maxMemory();
        if (maxmem > Integer.MAX_VALUE) maxmem = Integer.MAX_VALUE;
        maxmem = maxmem >> 1;

        Display dp = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        dp.getMetrics(outMetrics);

        int fixSize = outMetrics.widthPixels * outMetrics.heightPixels * 4 * 8;
        return Math.max(24000000, Math.max(fixSize, (int) maxmem));
    }

    /**
     * When the framework restores state before the loader has built the pages, the bundle is kept
     * and loadPages applies it later. The logical page index is preferred over the raw one, and
     * the overlay comes back without animation.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        if(!pagesLoaded)
        {
            this.savedBundle = savedInstanceState;
            return;
        }

        int[] logicalPageIdx = savedInstanceState.getIntArray("logicalPageIdx");
        int[] rawPageIdx = savedInstanceState.getIntArray("rawPageIdx");

        if (logicalPageIdx != null)
        {
            goToLogicalPage(logicalPageIdx, false);
        }
        else if (rawPageIdx != null)
        {
            goToRawPage(rawPageIdx, false);
        }

        if(savedInstanceState.getBoolean("isOverlayShown", false)) {
            showOverlay(false);
        }
    }

    /**
     * The event listeners and the system UI listener are attached on each resume; onEvent ignores
     * events unless the reader is resumed.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        EventPoster.register("evCloudBookmarksUpdated", this);
        EventPoster.register("evThumbSelected", this);
        EventPoster.register("evSearchResultSelected", this);
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(this);
    }

    /**
     * Stores the visible indexes and the overlay state under the keys onRestoreInstanceState
     * reads. An array that is still null is stored as null, and restore then falls back to the
     * other key.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        outState.putIntArray("logicalPageIdx", visibleLogicalPages);
        outState.putIntArray("rawPageIdx", visiblePhysicalPages);
        outState.putBoolean("isOverlayShown", isOverlayShown());
    }

    public BookmarkActions getSelectionHelper()
    {
        return selectionHelper;
    }

    public PageSpread getCurrentPageSpread()
    {
        // Reads the adapter's primary position; returns null before any page became primary or
        // when the position lies outside the list.
        if (pagerAdapter != null && pageItems != null && pagerAdapter.currentPosition >= 0 && pagerAdapter.currentPosition < pageItems.size())
        {
            return pageItems.get(pagerAdapter.currentPosition);
        }
        return null;
    }

    public int getDoubleThumbWidth()
    {
        return doubleThumbWidth;
    }

    public CutModeController getCutMode()
    {
        return cutMode;
    }

    /**
     * The size pages are shown at: the pager's size, or the display's before the pager is laid
     * out.
     */
    public Size getRenderSize()
    {
        if (viewPager != null && viewPager.getWidth() > 0 && viewPager.getHeight() > 0)
        {
            return new Size(viewPager.getWidth(), viewPager.getHeight());
        }
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return new Size(dm.widthPixels, dm.heightPixels);
    }

    /**
     * Clears the finishing flag that finish() sets and onDestroy reads. With a URL template, the
     * page receiver is registered before the service is asked to open the file, so its reports
     * reach onPagesAvailable.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        finishing.set(false);

        CloudBookmarkManager.init();

        if (hasUrlTemplate()) {
            ppdReceiver = PdfPPDService.registerPageReceiver(this, getFile(), this);
            PdfPPDService.startOpen(this, getFile(), getAkamaiUrlTemplate(), getUrlTemplate(), isSecureDownload(), true);
        }
    }



    @Override
    protected void onStop()
    {
        super.onStop();

        CloudBookmarkManager.getInstance().disconnectService();

        // The receiver is nulled after unregistering, so a second stop does not unregister it
        // again.
        if (ppdReceiver != null)
        {
            unregisterReceiver(ppdReceiver);
            ppdReceiver = null;
        }
    }

    public PageMediaList getArticleData()
    {
        return articleData;
    }

    /**
     * Null when no media list was loaded.
     */
    public List<PageMediaList.Media> getArticleItems(int rawPageIdx)
    {
        if (articleData == null) return null;
        return articleData.getPageMedia(rawPageIdx);
    }

    /**
     * Keeps the reader overlay in step with the system bars, animating both ways; registered on
     * the decor view in onResume.
     */
    @Override
    public void onSystemUiVisibilityChange(int visibility)
    {
        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0)
        {
            // The system bars are visible: show the overlay.
            showOverlay(true);
        }
        else
        {
            // The system bars are not visible: hide the overlay.
            hideOverlay(true);
        }
    }

    public int getThumbHeight()
    {
        return thumbHeight;
    }

    public int getThumbWidth()
    {
        return thumbWidth;
    }

    /**
     * Set by finish() and cleared in onStart. onDestroy drops the static document, media list and
     * cache only when it is set, so a re-creation without finish() keeps them for the next
     * instance.
     */
    protected AtomicBoolean finishing = new AtomicBoolean(false);

    /**
     * The cleanup steps share one try, so a failure is printed and skips the rest of that block,
     * while the cache release and the background close of the document still run. The static
     * document stays set until onDestroy.
     */
    @Override
    public void finish()
    {
        finishing.set(true);
        try
        {
            if (selectionHelper != null)
            {
                selectionHelper.detach();
            }
            selectionHelper = null;
            SearchOverlay currentOverlay = overlay;
            overlay = null;

                GalleryRect.releaseCaches();

            if (CloudBookmarkManager.getInstance() != null)
            {
                // Saves the first visible raw index. Before any page was shown this throws into
                // the catch below, which skips clearing the selection.
                CloudBookmarkManager.getInstance().setLastReadPage(getIssueId(), visiblePhysicalPages[0]);
                CloudBookmarkManager.getInstance().disconnectService();
            }


            InteractiveObjectManager.getInstance().clearSelection();
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }
        if (pageCache != null)
        {

            pageCache.release();
        }

        if (document != null)
        {
            // close the document in the background
            PdfCoreCloser closer = new PdfCoreCloser(this, document);
            // The document is closed on the app's scheduled executor rather than on the UI thread.
            App.getInstance().getScheduledExecutor().execute(closer);

        }
        super.finish();
    }

    /**
     * Cancelling without interrupting lets the loader finish its work and then close the
     * unpublished document in onCancelled. Errors while recycling bitmaps are ignored.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        currentActivity = null;

        if (documentLoader != null)
        {
            documentLoader.cancel(false);
            documentLoader = null;
        }

            try
            {
                GalleryRect glg = GalleryRect.getInstance();
                if(glg!=null)   glg.recycleBitmaps();

            } catch (Throwable t)
            {
            }


        // Only a finished reader drops the shared state; a re-created one finds the document,
        // media list and cache still set.
        if (finishing.get())
        {
            document = null;
            articleData = null;
            pageCache = null;
        }
    }

}
