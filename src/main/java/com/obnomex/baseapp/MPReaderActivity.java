/*
 * Reader screen on top of PdfReaderActivity with its own layout and toolbar: back, pages strip,
 * share, bookmark, print and search. initViewPager inflates the layout and binds every view field,
 * so it must run before any method that touches those fields. The pages bar and search overlay are
 * kept exclusive: opening either closes the other, and Back closes whichever is open before
 * leaving. The thumbnail adapter is created lazily and refreshed on page and bookmark changes.
 * onThumbControllerReady fills in the share subject and body, and onStop pushes bookmarks to the
 * cloud.
 */
package com.obnomex.baseapp;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.ActionMenuView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.print.PrintHelper;
import androidx.viewpager.widget.ViewPager;

import app.magazine.group.Issue;
import app.edit.DialogFactory.DialogBuilder;
import com.obnomex.baseapp.view.GridSpacingItemDecoration;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarkManager;
import com.obnomex.pdf.PageListener;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfDocument;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.RenderedPage;
import com.obnomex.pdf.engine.ReaderState.PageEvent;
import com.obnomex.pdf.gui.CenteredLinearLayoutManager;
import com.obnomex.pdf.gui.PageThumbAdapter;
import com.obnomex.pdf.gui.PageThumbHolder;
import com.obnomex.pdf.tools.BookmarkActions;
import com.obnomex.pdf.tools.CutModeController;
import com.obnomex.pdf.tools.PageShareController;
import com.obnomex.pdf.tools.SearchOverlay;
import com.obnomex.uilib.PositionableDialogFragment;

import de.motorpresse.ams.digimagkiosk.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MPReaderActivity extends PdfReaderActivity implements View.OnClickListener {

    /**
     * Assigned in initViewPager. searchOverlayBackground may stay null if the layout lacks that
     * view.
     */
    private View pagesBar, searchOverlay, searchOverlayBackground;

    RecyclerView pagesRecycler;
    private RecyclerView searchRecycler;

    private TextView backButton;
    private ImageView pagesButton, shareButton, printButton, bookmarkButton, searchButton, searchClearButton;
    private EditText searchInput;

    /**
     * Null until the first initThumbViews call. onPageChanged and refreshBookmarks dereference it,
     * so they depend on that call having happened.
     */
    private PageAdapter pageAdapter;
    private BookmarkOptionsDialog bookmarkOptions;
    private ShareOptionsDialog shareOptions;

    private PdfView getCurrentPdfView() {
        // Returns null when the pager's current view is not a PageFragment. Callers must check
        // before use.
        if (getPagerAdapter().getCurrentPageView() != null && getPagerAdapter().getCurrentPageView() instanceof PageFragment) {
            return ((PageFragment) getPagerAdapter().getCurrentPageView()).getPdfView();
        }
        return null;
    }

    private void showSearchOverlay() {
        // Leaving cut mode first keeps a half-finished selection from staying on screen under the
        // search overlay.
        PdfView currentPdfView = getCurrentPdfView();
        if (currentPdfView != null) {
            currentPdfView.cancelCutMode();
        }
        if (pagesBar.getVisibility() == View.VISIBLE) {
            hidePagesBar();
        }

        searchOverlay.setVisibility(View.VISIBLE);
        // Focus is requested before showKeyboard(getCurrentFocus()), so the keyboard targets the
        // search input. Reversing the order would pass whatever view had focus before.
        searchInput.requestFocus();

        showKeyboard(getCurrentFocus());
    }

    private void hideSearchOverlay() {
        searchOverlay.setVisibility(View.GONE);
        hideKeyboard(searchButton);
    }

    private void showPagesBar() {
        PdfView currentPdfView = getCurrentPdfView();
        if (currentPdfView != null) {
            currentPdfView.cancelCutMode();
        }

        getCutMode().hideOverlay();

        // Scrolls the strip straight to the first visible physical page, then posts a PageJumpTask
        // for the same position 10 ms later. For visible pages {4,5}, both use position 4.
        if (getVisiblePhysicalPages() != null && getVisiblePhysicalPages().length > 0) {
            final int posInPdf = getVisiblePhysicalPages()[0];
            pagesRecycler.scrollToPosition(posInPdf);
            pagesRecycler.postDelayed(new PageJumpTask(this, posInPdf), 10);
        }

        // Closes search so only one panel is visible, and hides the keyboard the search may have
        // opened.
        if (searchOverlay.getVisibility() == View.VISIBLE) {
            hideSearchOverlay();
        }
        pagesBar.setVisibility(View.VISIBLE);
        hideKeyboard(pagesButton);
    }

    private void hidePagesBar() {
        pagesBar.setVisibility(View.GONE);
    }


    /**
     * Share controller whose subject and body are injected from outside. Both stay null until
     * onThumbControllerReady sets them.
     */
    public static class ShareContent extends PageShareController {

        private String subject, body;


        public ShareContent(PdfReaderActivity readerActivity) {
            super(readerActivity);
        }

        @Override
        protected String getBody() {
            return body;
        }

        @Override
        protected String getSubject() {
            return subject;
        }

        public void setBody(String body) {
            this.body = body;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }
    }


    public static class PageHolder extends PageThumbHolder {

        public PageHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bind(RenderedPage item, PdfReaderActivity activity) {
            super.bind(item, activity);
            // Replaces the number that super.bind set with the first logical page index plus one,
            // so index 0 shows "1". A null or empty index array keeps the superclass label.
            if (item.getLogicalPageIdxs() != null && item.getLogicalPageIdxs().length >= 1) {
                pageNumberView.setText(String.valueOf(item.getLogicalPageIdxs()[0] + 1));
            }
        }
    }

    /**
     * Differs from its parent only in building PageHolder, to get the logical page numbering.
     */
    public static class PageAdapter extends PageThumbAdapter {

        public PageAdapter(PdfReaderActivity readerActivity) {
            super(readerActivity);
        }

        @Override
        public PageThumbHolder createHolder(View view) {
            return new PageHolder(view);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs after super.onStop, then announces the update so listeners of
        // evCloudBookmarksUpdated can reload.
        CloudBookmarkManager.getInstance().syncCloud();
        EventPoster.post("evCloudBookmarksUpdated", this);
    }

    @Override
    public PageShareController getThumbController() {
        return super.getThumbController();
    }

    @Override
    protected void initThumbViews() {
        // The adapter is created only on the first call. Later calls only call
        // notifyDataSetChanged() on the existing one.
        if (pageAdapter == null) {
            pageAdapter = new PageAdapter(this);
            pagesRecycler.setAdapter(pageAdapter);

            // refresh the thumbnails again after 3, 6 and 9 seconds
            Runnable t = new Runnable() {
                @Override
                public void run() {
                    try {
                        pageAdapter.notifyDataSetChanged();
                    } catch (Throwable t) {

                    }
                }
            };

            pagesRecycler.postDelayed(t, 3000);
            pagesRecycler.postDelayed(t, 6000);
            pagesRecycler.postDelayed(t, 9000);
        } else {
            pageAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected PageShareController createThumbController(PdfDocument pdfDocument) {
        return new ShareContent(this);
    }

    @Override
    protected SearchOverlay createTextOverlay(PdfDocument pdfDocument) {
        return super.createTextOverlay(pdfDocument);
    }

    @Override
    public boolean isOverlayShown() {
        // Always false, whatever panel is currently visible.
        return false;
    }

    @Override
    public void refreshProgress() {

    }

    @Override
    protected void onPageChanged(PageFragment pageFragment, int page, int[] physicalPages, int[] widePhysicalPageIndexes, int[] logicalpageNumbers) {
        // Thumbnails are redrawn so the current-page highlight moves. The strip then
        // smooth-scrolls to the first physical page shown, so {6,7} scrolls to position 6.
        pageAdapter.notifyDataSetChanged();
        if (physicalPages != null) {
            int posInPdf = physicalPages[0];
            pagesRecycler.smoothScrollToPosition(posInPdf);
        }
        refreshBookmarks();
    }

    @Override
    public void refreshBookmarks() {
        pageAdapter.notifyDataSetChanged();
        BookmarkActions bookmarkActions = getSelectionHelper();
        int[] visiblePhysicalPages = getVisiblePhysicalPages();
        // The button is activated only when every visible page is bookmarked. If either value is
        // null, the button keeps its previous state.
        if (visiblePhysicalPages != null && bookmarkActions != null) {
            bookmarkButton.setActivated(bookmarkActions.areAllBookmarked(visiblePhysicalPages));
        }

    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void initViewPager() {
        setContentView(R.layout.pdf_reader_mp_activity);

        // The whole toolbar is hidden when hasPreviewMaxPages() is true.
        findViewById(R.id.reader_menu_container).setVisibility(hasPreviewMaxPages() ? View.GONE : View.VISIBLE);

        viewPager = (ViewPager) findViewById(R.id.pdfViewPager);

        pagesBar = findViewById(R.id.pdf_reader_pages_bar);
        pagesBar.setOnClickListener(this);
        pagesRecycler = (RecyclerView) findViewById(R.id.pdf_pages_recycler_view);
        pagesRecycler.setLayoutManager(new CenteredLinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
        pagesRecycler.addItemDecoration(new GridSpacingItemDecoration(this, -1, (int) getResources().getDimension(R.dimen.pdf_page_spacing), false));

        searchOverlay = findViewById(R.id.pdf_reader_search_overlay);
        searchOverlayBackground = findViewById(R.id.search_overlay_background);
        // This background view is optional in the layout, hence the null check before adding the
        // listener.
        if (searchOverlayBackground != null) {
            searchOverlayBackground.setOnClickListener(this);
        }
        searchRecycler = (RecyclerView) findViewById(R.id.reader_search_recycler_view);
        searchRecycler.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));

        backButton = (TextView) findViewById(R.id.pdf_reader_button_back);
        backButton.setOnClickListener(this);
        pagesButton = (ImageView) findViewById(R.id.pdf_reader_button_pages);
        pagesButton.setOnClickListener(this);
        shareButton = (ImageView) findViewById(R.id.pdf_reader_button_share);
        shareButton.setOnClickListener(this);
        bookmarkButton = (ImageView) findViewById(R.id.pdf_reader_button_bookmark);
        bookmarkButton.setOnClickListener(this);
        printButton  = (ImageView) findViewById(R.id.pdf_reader_button_print);
        printButton.setOnClickListener(this);
        searchButton = (ImageView) findViewById(R.id.pdf_reader_button_search);
        searchButton.setOnClickListener(this);
        searchClearButton = (ImageView) findViewById(R.id.reader_search_input_remove_icon);
        searchClearButton.setOnClickListener(this);
        searchInput = ((EditText) findViewById(R.id.reader_search_input));

        // Both dialogs are created once here and reused on every share or bookmark click.
        shareOptions = new ShareOptionsDialog();
        bookmarkOptions = new BookmarkOptionsDialog();
    }

    @Override
    public void attachCutMode(CutModeController cmController) {
        cmController.attach(findViewById(R.id.pdfReaderCutModeOverlay)
                , findViewById(R.id.pdfCutFinalOptsContainer)
                , (ActionMenuView) findViewById(R.id.pdfCutFinalOptsActionMenu));
    }

    @Override
    protected void onThumbControllerReady(PageShareController thumbController) {
        // Subject reads "<group> - " plus the issue_name string. A title without "/" is replaced
        // by "x/" and the four-digit release year, so a 2020 release gives "x/2020". A title like
        // "3/2021" is used unchanged.
        Issue issue = App.getInstance().getCurrentAppState().getSession().getDocumentById(getIssueId());
        String prefix = issue.getGroup().getGroupName() + " - ";


        String formatedDate = null;
        String title = issue.getTitle();
        if (!title.contains("/")) {
            SimpleDateFormat idf = new SimpleDateFormat("yyyy", Locale.GERMANY);
            formatedDate = idf.format(issue.getReleaseDate());
            formatedDate = prefix + getString(R.string.issue_name, "x/" + formatedDate);
        } else {
            formatedDate = prefix + getString(R.string.issue_name, title);
        }

        (((ShareContent) thumbController)).setSubject(formatedDate);
        (((ShareContent) thumbController)).setBody(getString(R.string.send_with, getString(R.string.app_name)));
    }

    /**
     * Unlike hideOverlay, this also leaves cut mode.
     */
    public void hideAllOverlays() {
        hideSearchOverlay();
        hidePagesBar();
        getCutMode().exitCutMode();
    }

    @Override
    public void showOverlay(boolean showOverlay) {
        // noop
    }

    @Override
    public void hideOverlay(boolean showOverlay) {
        // The argument is ignored, and both panels are always closed.
        hidePagesBar();
        hideSearchOverlay();
    }

    @Override
    protected void onOverlayReady(SearchOverlay textOverlay) {
        // Search views are bound only when an overlay exists. Otherwise the input stays
        // unconnected.
        if (textOverlay != null)
            textOverlay.bindSearchViews(searchInput, searchRecycler);
    }


    public void toggleBookmark() {
        // If getSelectionHelper() returns null, only the panels close.
        hidePagesBar();
        hideSearchOverlay();

        BookmarkActions ba = getSelectionHelper();
        if (ba != null) {
            int[] pages = getVisiblePhysicalPages();
            // When every visible page is already bookmarked, all of them are removed. Otherwise
            // all are added, including ones already marked, and a confirmation dialog is shown.
            if (ba.areAllBookmarked(pages)) {
                ba.removeBookmarks(pages);
                bookmarkButton.setActivated(false);
            } else {
                ba.addBookmarks(pages);
                bookmarkButton.setActivated(true);
                DialogBuilder msg= App.getInstance().getJsonParser().createBuilder(R.string.bookmark_add_success);
                msg.setPositiveButton(R.string.ok, null);
                msg.show();
            }
            // The event is posted before the local refresh, so listeners learn of the change even
            // though syncing waits for onStop.
            EventPoster.post("evCloudBookmarksUpdated", this);
            refreshBookmarks();
        }
    }

    public void sharePages() {
        hideSearchOverlay();
        hidePagesBar();
        // Nothing is shared while the controller is still null.
        if (MPReaderActivity.super.getThumbController() != null)
            MPReaderActivity.super.getThumbController().sharePages(getVisiblePhysicalPages());
    }

    @Override
    public void onBackPressed() {
        // Back closes the pages bar first, then search, and only then leaves the screen.
        if (pagesBar.getVisibility() == View.VISIBLE) {
            hidePagesBar();
        } else if (searchOverlay.getVisibility() == View.VISIBLE) {
            hideSearchOverlay();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            hideKeyboard(backButton);
            // With search open, the back button only closes it rather than finishing the activity.
            if (searchOverlay.getVisibility() == View.VISIBLE) {
                hideSearchOverlay();
            } else {
                finish();
            }
        } else if (v == pagesButton) {
            if (pagesBar.getVisibility() == View.VISIBLE) {
                hidePagesBar();
            } else {
                showPagesBar();
            }
        } else if (v == pagesBar) {
            hidePagesBar();
        } else if (v == searchOverlayBackground) {
            hideSearchOverlay();
        } else if (v == searchButton) {
            if (searchOverlay.getVisibility() == View.VISIBLE) {
                hideSearchOverlay();
            } else {
                showSearchOverlay();
            }
        } else if (v == searchClearButton) {
            searchInput.setText("");
        } else if (v == shareButton) {
            // Centres the dialog horizontally on the share button at the options_dialog_width
            // size, and places it below the button.
            PositionableDialogFragment d = shareOptions;
            d.positionHorizontally(shareButton, Gravity.CENTER, 0, (int) shareButton.getResources().getDimension(R.dimen.options_dialog_width));
            d.positionVertically(shareButton, Gravity.BOTTOM, 0, Integer.MIN_VALUE);
            shareOptions.show(getSupportFragmentManager(), "TAGINI");
        } else if (v == bookmarkButton) {
            // An activated button means all visible pages are bookmarked, so one tap removes them
            // directly. Otherwise the options dialog opens.
            if (bookmarkButton.isActivated())    toggleBookmark();
            else {
                PositionableDialogFragment d = bookmarkOptions;
                d.positionHorizontally(bookmarkButton, Gravity.CENTER, 0, (int) bookmarkButton.getResources().getDimension(R.dimen.options_dialog_width));
                d.positionVertically(bookmarkButton, Gravity.BOTTOM, 0, Integer.MIN_VALUE);
                bookmarkOptions.show(getSupportFragmentManager(), "TAGINI");
            }
        } else if (v == printButton) {
            PageListener listener = new PageListener() {
                @Override
                public void onPageChanged(PageEvent pageEvent, boolean fromCache) {
                    shareBitmap(pageEvent);
                }
            };
            // Requests the first visible page at the render size. The listener prints when the
            // page is delivered, and a non-null return is printed at once.
            PageEvent pageEvent = getPageCache().requestPage(getVisiblePhysicalPages()[0], false, true, getRenderSize().getWidth(), getRenderSize().getHeight(), listener);
            if (pageEvent != null) {
               shareBitmap(pageEvent);
            }
        }
    }

    private void shareBitmap(PageEvent pageEvent) {
        // The job name is the issue string, the issue id and the first visible page index joined
        // by "-". For id 42 on page 3 that gives "<issue>-42-3".
        String filename = getResources().getString(R.string.issue) +  "-" + getIssueId() + "-" + getVisiblePhysicalPages()[0];
        Bitmap bmp = pageEvent.getBitmap();
        if (bmp != null) {
            try {
                PrintHelper bl = new PrintHelper(this);
                // 2 is PrintHelper's SCALE_MODE_FIT, so the whole page fits on the sheet.
                bl.setScaleMode(2);
                // A null bitmap prints nothing, and any exception from printing is swallowed.
                bl.printBitmap(filename,bmp);
            } catch (Exception e) {}
        }
    }
}
