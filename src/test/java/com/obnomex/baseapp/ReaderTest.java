/*
 * Drives the app's reader end to end under Robolectric. Most tests start the main activity against
 * the server from AppHost, download or preview an issue, and open the reader through the app's own
 * tracker. They then act on views, touch events and dialogs, and check pages, bookmarks, intents
 * or files. The static helpers are used in order: started registers sync listeners and waits for
 * the cloud manager, downloaded waits for the issue entry, and openIssue turns the captured intent
 * into a reader held in open, which closeReader tears down after each test. Every wait polls
 * through AppHost.runUntil with a timeout.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.cloud.CloudManager;
import app.download.manager.ZipIssueEntry;
import app.magazine.group.Issue;
import app.media.OverlayCache;
import app.media.PageMediaList;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmark;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarkManager;
import com.obnomex.pdf.PdfPPDService;
import com.obnomex.pdf.PdfReaderActivity;
import com.obnomex.pdf.engine.MultiFileDocument;
import com.obnomex.pdf.engine.PageFragment;
import com.obnomex.pdf.engine.PdfView;
import com.obnomex.pdf.engine.ReaderState;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import de.motorpresse.ams.digimagkiosk.R;

/** A downloaded issue read in MPReaderActivity: its pages through the renderer stand-in, the pages bar, swipes, bookmarks, sharing, cut-outs, search, print, hotspots. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    /**
     * Static because the static helper reader() sets it; null whenever no reader is open, so
     * closeReader can tell whether there is anything to tear down.
     */
    private static ActivityController<MPReaderActivity> open;

    /**
     * Runs once for the whole class, before any test builds an activity.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * Runs after every test, passed or failed: the reader is finished before its lifecycle is
     * walked down, and open is cleared so a test that opened no reader skips this part.
     */
    @After
    public void closeReader() throws Exception {
        if (open != null) {
            open.get().finish();
            open.pause().stop().destroy();
            open = null;
        }
        AppHost.forgetLastApp();
    }

    /**
     * Looks the issue up in the current session; throws NullPointerException while the app state
     * is still null, so callers use it only after started() has waited for that state.
     */
    static Issue issue(int id) {
        return App.getInstance().getCurrentAppState().getSession().getDocumentById(id);
    }

    /** The app started until its catalogue and cloud bookmark store are ready; returns the main screen. */
    static MainActivity started() throws Exception {
        AppHost.mountStorage();
        AppHost.onWifi();
        // Reset because the field is static and a value left by an earlier test in the same JVM
        // would let cloudSettled pass at once.
        lastSync.set(0);
        // Each sync event stamps the wall-clock time, but only once the cloud manager exists.
        cloudSynced = (name, task) -> {
            // not a sync of the last test's cloud, which may still end now
            if (CloudManager.isInitialized()) lastSync.set(System.currentTimeMillis());
            return true;
        };
        // Both event names stamp the same clock, so any further sync activity pushes lastSync
        // forward and delays cloudSettled.
        EventPoster.register("evCloudManagerSyncStarted", cloudSynced);
        EventPoster.register("evCloudManagerSync", cloudSynced);
        // setup() runs create, start and resume; the app state and cloud manager appear later,
        // hence the poll of up to 30 seconds.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(AppHost.runUntil(() -> App.getInstance().getCurrentAppState() != null && CloudManager.isInitialized(), 30000));
        return main;
    }

    private static EventListener cloudSynced;
    /**
     * Millis of the latest sync event seen, 0 until one arrives; atomic so the listener's writes
     * are seen by the polling thread.
     */
    private static final AtomicLong lastSync = new AtomicLong();

    /**
     * Waits until the syncs with the stand-in's cloud store that follow the app's start are over
     * (each one replaces the bookmarks and pages read kept on the device).
     */
    static void cloudSettled() throws InterruptedException {
        // Passes only once a sync has been seen and then 3 s have gone by without another.
        // Example: syncs at t=10.0 s and t=11.5 s hold it until just after t=14.5 s. It fails
        // after 30 s.
        assertTrue(AppHost.runUntil(() -> lastSync.get() > 0 && System.currentTimeMillis() - lastSync.get() > 3000, 30000));
    }

    /** The app started, the issue downloaded (as its download button does); returns the main screen. */
    static MainActivity downloaded(int issueId) throws Exception {
        MainActivity main = started();
        // The download proceeds while runUntil pumps the loopers.
        App.getInstance().getTracker().ensureDownloaded(issue(issueId));
        // The preview item's entry must reach state 3 within 20 s; the cast throws if that item is
        // not a ZipIssueEntry.
        assertTrue(AppHost.runUntil(() -> ((ZipIssueEntry) issue(issueId).getPreviewItem()).getState() == 3, 20000));
        // A condition that is never true just pumps for 300 ms, letting the follow-up work of the
        // finished download run.
        AppHost.runUntil(() -> false, 300);
        // Discards any activity the download started, so the getNextStartedActivity in openIssue
        // sees only the reader's intent.
        shadowOf(main).getNextStartedActivity();
        return main;
    }

    /** The reader started as the app starts it, until its pages are laid out. */
    static MPReaderActivity reader(Intent intent) throws Exception {
        // A null intent means the app started no activity.
        assertNotNull(intent);
        // Stored in open before the wait so closeReader still destroys it if the wait below fails.
        open = Robolectric.buildActivity(MPReaderActivity.class, intent).setup();
        MPReaderActivity reader = open.get();
        // Tests read both the visible page array and the current page view, so both must exist; up
        // to 10 s.
        assertTrue(AppHost.runUntil(() -> reader.getVisiblePhysicalPages() != null && reader.getPagerAdapter().getCurrentPageView() != null, 10000));
        return reader;
    }

    /** Opens the downloaded issue as the grid's open button does. */
    static MPReaderActivity openIssue(MainActivity main, int issueId) throws Exception {
        // The tracker starts the reader from the main activity, and the started intent is then
        // taken from that activity's shadow.
        assertTrue(App.getInstance().getTracker().openIssueInCurrentActivity(issue(issueId), null));
        return reader(shadowOf(main).getNextStartedActivity());
    }

    static PdfView pageView(MPReaderActivity reader) {
        // Throws ClassCastException if the current page view is not a PageFragment.
        return ((PageFragment) reader.getPagerAdapter().getCurrentPageView()).getPdfView();
    }

    static void swipeTo(MPReaderActivity reader, int item) throws InterruptedException {
        ((ViewPager) reader.findViewById(R.id.pdfViewPager)).setCurrentItem(item);
        AppHost.runUntil(() -> false, 300);
    }

    @Test
    public void opensAtTheLastReadPageDrawnByTheRenderer() throws Exception {
        MainActivity main = downloaded(1003);
        // Waits first, since a later sync would replace the last-read page that is set below.
        cloudSettled();
        CloudBookmarkManager.init();
        CloudBookmarkManager.getInstance().setLastReadPage(1003, 3);
        MPReaderActivity reader = openIssue(main, 1003);
        // Opening honours the stored page: raw page 3 is shown instead of page 0.
        assertArrayEquals(new int[]{3}, reader.getVisiblePhysicalPages());

        // the page view asks the render cache for its page, which the renderer stand-in draws:
        // white with a grey line on its edges
        ReaderState.PageEvent page = reader.getPageCache().getNormalResEvent(3, pageView(reader));
        // The bitmap is null until the renderer has drawn the page, so this polls for up to 5 s.
        assertTrue(AppHost.runUntil(() -> page.getBitmap() != null, 5000));
        Bitmap bitmap = page.getBitmap();
        assertEquals(0xFFFFFFFF, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
        assertEquals(0xFFBDBDBD, bitmap.getPixel(0, bitmap.getHeight() / 2));
    }

    @Test
    public void pagesBarShowsThumbnailsAndJumps() throws Exception {
        MPReaderActivity reader = openIssue(downloaded(1003), 1003);
        // Opens the pages bar; the poll then waits until it is shown with more than two rows
        // bound.
        reader.findViewById(R.id.pdf_reader_button_pages).performClick();
        RecyclerView bar = reader.findViewById(R.id.pdf_pages_recycler_view);
        assertTrue(AppHost.runUntil(() -> bar.isShown() && bar.getChildCount() > 2, 5000));
        // The adapter holds all six pages, even if fewer rows are laid out.
        assertEquals(6, bar.getAdapter().getItemCount());
        View third = null;
        // Searches only the bound rows; if the row labelled 3 isn't bound, third stays null and
        // the test fails.
        for (int i = 0; i < bar.getChildCount(); i++) {
            if (((TextView) bar.getChildAt(i).findViewById(R.id.pdfOThumbPageNoTextView)).getText().toString().equals("3")) third = bar.getChildAt(i);
        }
        assertNotNull(third);
        ImageView thumb = third.findViewById(R.id.pdfOThumbSinglePageImage);
        // The thumbnail loads asynchronously; the poll waits until a BitmapDrawable with a bitmap
        // is set.
        assertTrue(AppHost.runUntil(() -> thumb.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) thumb.getDrawable()).getBitmap() != null, 5000));
        third.performClick();
        // Label 3 is physical index 2: labels count from 1, indices from 0.
        assertTrue(AppHost.runUntil(() -> reader.getVisiblePhysicalPages()[0] == 2, 5000));
    }

    @Test
    public void swipeMovesOnePageUprightAndSavesTheLastReadPage() throws Exception {
        MainActivity main = downloaded(1003);
        // Settles the syncs so none overwrites the last-read page asserted at the end.
        cloudSettled();
        MPReaderActivity reader = openIssue(main, 1003);
        // Each item shows exactly one page with the same index, so pager items map one-to-one onto
        // physical pages.
        swipeTo(reader, 0);
        assertArrayEquals(new int[]{0}, reader.getVisiblePhysicalPages());
        swipeTo(reader, 1);
        assertArrayEquals(new int[]{1}, reader.getVisiblePhysicalPages());
        swipeTo(reader, 4);
        assertArrayEquals(new int[]{4}, reader.getVisiblePhysicalPages());
        // saved on the device (logical page) and in the cloud bookmark store (raw page)
        assertEquals(4, App.getInstance().getSharedPreferences("pdfReaderLastReadPagePrefs", 0).getInt("1003", -1));
        assertEquals(4, CloudBookmarkManager.getInstance().getLastReadPage(1003));
    }

    /** The options dialog the reader's button opens (bookmark or share), by its button id. */
    static void option(MPReaderActivity reader, int button, int option) throws InterruptedException {
        reader.findViewById(button).performClick();
        // Taps the reader button, waits up to 5 s for the fragment tagged TAGINI, then taps the
        // option inside its view, which must be non-null by then.
        assertTrue(AppHost.runUntil(() -> reader.getSupportFragmentManager().findFragmentByTag("TAGINI") != null, 5000));
        reader.getSupportFragmentManager().findFragmentByTag("TAGINI").getView().findViewById(option).performClick();
        // Pumps 300 ms so the option's effect runs; callers check it.
        AppHost.runUntil(() -> false, 300);
    }

    /** Whether the dialog that is shown holds the text. */
    static boolean dialogShows(String text) {
        // Only the latest dialog is examined; an older one still showing is not seen.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Matches any substring of the joined texts, so a shorter text also matches a longer
        // message that contains it.
        return dialog != null && dialog.isShowing() && texts(dialog.getWindow().getDecorView()).contains(text);
    }

    static String texts(View view) {
        // A TextView yields its text plus a space and its children aren't visited; a view that is
        // neither a TextView nor a ViewGroup yields an empty string.
        if (view instanceof TextView) return ((TextView) view).getText() + " ";
        StringBuilder out = new StringBuilder();
        // The type test sits in the loop condition, so a plain View ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    /** The intent a share chooser offers. */
    static Intent shared(MPReaderActivity reader) throws InterruptedException {
        // peek leaves the intent queued so the next line can take it.
        assertTrue(AppHost.runUntil(() -> shadowOf(reader).peekNextStartedActivity() != null, 5000));
        Intent chooser = shadowOf(reader).getNextStartedActivity();
        // The page is shared through a chooser; the send intent itself is its EXTRA_INTENT.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    static void drag(View view, float x1, float y1, float x2, float y2) {
        // Down at the current uptime, four evenly spaced moves 20 ms apart, then up at 100 ms.
        // From (40,60) to (200,200) the moves land at (80,95), (120,130), (160,165) and (200,200).
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        for (int i = 1; i <= 4; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x2, y2, 0));
    }

    static void tap(View view, float x, float y) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        // A down and up 50 ms apart at one point, then 500 ms of pumping so the tap's handling
        // runs.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppHost.runUntil(() -> false, 500);
    }

    @Test
    public void bookmarksTheVisiblePageAndRemovesIt() throws Exception {
        MainActivity main = downloaded(1003);
        // Settles the syncs so none restores or drops the bookmark while the test runs.
        cloudSettled();
        MPReaderActivity reader = openIssue(main, 1003);
        swipeTo(reader, 2);
        CloudBookmarkManager cloud = CloudBookmarkManager.getInstance();
        cloud.unsetBookmark(1003, 2); // none left from an earlier run in the stand-in's cloud
        View button = reader.findViewById(R.id.pdf_reader_button_bookmark);
        // Refreshes so the button's activated state matches the cleared bookmark before it is
        // tapped.
        reader.refreshBookmarks();
        // With no bookmark on the page, the button opens the options dialog, and its page option
        // bookmarks physical page 2.
        option(reader, R.id.pdf_reader_button_bookmark, R.id.bookmark_page_button);
        assertTrue(cloud.hasBookmark(1003, 2));
        assertTrue(button.isActivated());
        assertTrue(dialogShows("The page was bookmarked."));
        // Dismissed so the button is tapped with no dialog over the reader.
        ShadowDialog.getLatestDialog().dismiss();

        // an active button removes them at once
        button.performClick();
        AppHost.runUntil(() -> false, 300);
        assertFalse(cloud.hasBookmark(1003, 2));
        assertFalse(button.isActivated());
    }

    @Test
    public void sharesTheVisiblePageByMail() throws Exception {
        MPReaderActivity reader = openIssue(downloaded(1003), 1003);
        swipeTo(reader, 2);
        option(reader, R.id.pdf_reader_button_share, R.id.share_page_button);
        Intent mail = shared(reader);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The subject is the issue's title as the app formats it.
        assertEquals("Motor Weekly - Issue 3/2024", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        Uri page = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The file provider serves the image under external_shared, named page- plus the physical
        // index, here 2.
        assertEquals("content://" + reader.getPackageName() + ".fileprovider/external_shared/page-2.jpg", page.toString());
        // the rendered page, a JPEG in the folder the file provider serves
        byte[] jpeg = Files.readAllBytes(new File(App.getInstance().getDownloadStore().getCacheDirectory(), "sharedFiles/page-2.jpg").toPath());
        // FF D8 is the JPEG start-of-image marker.
        assertEquals(0xFF, jpeg[0] & 0xFF);
        assertEquals(0xD8, jpeg[1] & 0xFF);
    }

    @Test
    public void cutModeCopiesOrBookmarksTheCutOut() throws Exception {
        MainActivity main = downloaded(1003);
        cloudSettled();
        MPReaderActivity reader = openIssue(main, 1003);
        swipeTo(reader, 1);
        View overlay = reader.findViewById(R.id.pdfReaderCutModeOverlay);
        // Share's crop option enters cut mode and shows the overlay.
        option(reader, R.id.pdf_reader_button_share, R.id.share_crop_button);
        assertTrue(overlay.isShown());
        // a drag selects the cut-out and the cut menu moves under it
        drag(pageView(reader), 40, 60, 200, 200);
        View menu = reader.findViewById(R.id.pdfCutFinalOptsContainer);
        // A top margin beyond 200, the drag's lowest y, puts the menu below the selection.
        assertTrue(((FrameLayout.LayoutParams) menu.getLayoutParams()).topMargin > 200);
        // The drag selected a cut-out instead of swiping: the pager is still on item 1.
        assertEquals(1, ((ViewPager) reader.findViewById(R.id.pdfViewPager)).getCurrentItem());
        reader.findViewById(R.id.pdfCutCopyBtn).performClick();
        Intent copy = shared(reader);
        assertEquals("image/png", copy.getType());
        assertNotNull(copy.getParcelableExtra(Intent.EXTRA_STREAM));
        // Copying ends cut mode.
        assertFalse(overlay.isShown());

        CloudBookmarkManager cloud = CloudBookmarkManager.getInstance();
        // Names of cut-out files already stored, so the new one can be told apart from any left by
        // earlier runs.
        List<String> before = cutOuts(cloud);
        option(reader, R.id.pdf_reader_button_bookmark, R.id.bookmark_crop_button);
        drag(pageView(reader), 40, 60, 200, 200);
        reader.findViewById(R.id.pdfCutBookmarkBtn).performClick();
        // The confirmation appears once the bookmark is saved; up to 5 s.
        assertTrue(AppHost.runUntil(() -> dialogShows("Bookmark added."), 5000));
        CloudBookmark added = null;
        // The new cut-out is one with a cloud file whose name wasn't there before; if several are
        // new, the last one wins.
        for (CloudBookmark bookmark : cloud.getBookmarksForIssue(1003)) {
            if (bookmark.getCloudFile() != null && !before.contains(bookmark.getFile().getName())) added = bookmark;
        }
        assertNotNull(added);
        // Its number equals the pager item the cut was made on, 1.
        assertEquals(1, added.getNumber());
        assertTrue(added.getFile().length() > 0);
        // Deleted so a later run starts from the same list.
        cloud.deleteBookmark(added);
    }

    static List<String> cutOuts(CloudBookmarkManager cloud) {
        List<String> names = new ArrayList<>();
        for (CloudBookmark bookmark : cloud.getBookmarksForIssue(1003)) {
            // Only bookmarks that have a cloud file are counted, and always for issue 1003.
            if (bookmark.getCloudFile() != null) names.add(bookmark.getFile().getName());
        }
        return names;
    }

    @Test
    public void searchFindsAWordAndJumpsToIt() throws Exception {
        MPReaderActivity reader = openIssue(downloaded(1003), 1003);
        swipeTo(reader, 0);
        reader.findViewById(R.id.pdf_reader_button_search).performClick();
        ((EditText) reader.findViewById(R.id.reader_search_input)).setText("5");
        RecyclerView results = reader.findViewById(R.id.reader_search_recycler_view);
        assertTrue(AppHost.runUntil(() -> results.getChildCount() == 1, 5000));
        // The label is 1-based: Page 5 is physical index 4, which the jump below checks.
        assertEquals("Page 5", ((TextView) results.getChildAt(0).findViewById(R.id.pdfSearchResultPage)).getText().toString());
        results.getChildAt(0).performClick();
        assertTrue(AppHost.runUntil(() -> reader.getVisiblePhysicalPages()[0] == 4, 5000));
        // Picking a result closes the search overlay.
        assertFalse(reader.findViewById(R.id.pdf_reader_search_overlay).isShown());
        // The overlay keeps the chosen hit, with its 0-based raw page index.
        assertEquals(4, reader.getOverlay().getSearchResult().getPage().getRawPageIdx());
    }

    /** Records what the app hands to the system's print service. */
    @Implements(PrintManager.class)
    public static class PrintRecorder {
        static String job;

        @Implementation
        protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
            job = printJobName;
            return null;
        }
    }

    @Test
    @Config(shadows = PrintRecorder.class)
    public void printsTheFirstVisiblePage() throws Exception {
        MPReaderActivity reader = openIssue(downloaded(1003), 1003);
        swipeTo(reader, 3);
        // Reset because the static name survives from earlier tests.
        PrintRecorder.job = null;
        reader.findViewById(R.id.pdf_reader_button_print).performClick();
        assertTrue(AppHost.runUntil(() -> PrintRecorder.job != null, 5000));
        // The name is issue-, then the issue id, then the physical index of the first visible
        // page.
        assertEquals("issue-1003-3", PrintRecorder.job);
    }

    @Test
    public void hotspotOpensItsLinkOrJumpsToItsPage() throws Exception {
        MPReaderActivity reader = openIssue(downloaded(1001), 1001);
        swipeTo(reader, 0);
        PdfView page = pageView(reader);
        // Draws the page once into an offscreen bitmap so that a draw pass has run before the
        // taps.
        page.draw(new Canvas(Bitmap.createBitmap(page.getWidth(), page.getHeight(), Bitmap.Config.ARGB_8888)));
        // media.json: a link on the upper half of page 1, a jump to page 5 on its lower half
        tap(page, page.getWidth() / 2f, page.getHeight() * 0.3f);
        Intent link = shadowOf(reader).getNextStartedActivity();
        // The upper tap at 30% of the height starts ACTION_VIEW with the hotspot's URL.
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://www.example.com/motor-weekly", link.getDataString());
        tap(page, page.getWidth() / 2f, page.getHeight() * 0.7f);
        // The lower tap at 70% jumps to page 5, which is index 4.
        assertTrue(AppHost.runUntil(() -> reader.getVisiblePhysicalPages()[0] == 4, 5000));
    }

    @Test
    public void previewDownloadsApartAndEndsWithTheBuyDialog() throws Exception {
        MainActivity main = started();
        ZipIssueEntry preview = (ZipIssueEntry) issue(1003).getDownloadItem();
        // Its return value is ignored; the poll below waits for the entry to reach state 3 and for
        // the app to start an activity.
        preview.isComplete();
        assertTrue(AppHost.runUntil(() -> preview.getState() == 3 && shadowOf(main).peekNextStartedActivity() != null, 20000));
        // The preview sits in its own folder, and the issue's preview item stays at state 0.
        assertEquals("1003.preview.zip", preview.getDirectory().getName());
        assertEquals(0, issue(1003).getPreviewItem().getState());
        MPReaderActivity reader = reader(shadowOf(main).getNextStartedActivity());
        // the group's two preview pages
        assertEquals(2, reader.getPagerAdapter().getCount());
        swipeTo(reader, 0);
        // No end notice on item 0; since dialogShows matches substrings, this also rules out the
        // longer message.
        assertFalse(dialogShows("This is the end of the preview."));
        swipeTo(reader, 1);
        assertTrue(AppHost.runUntil(() -> dialogShows("This is the end of the preview. Buy the issue to read on."), 5000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(AppHost.runUntil(reader::isFinishing, 5000));
    }

    @Test
    public void pageByPageIssueFetchesItsMissingPages() throws Exception {
        MPReaderActivity reader = openIssue(downloaded(2003), 2003);
        File folder = ((ZipIssueEntry) issue(2003).getPreviewItem()).getDirectory();
        // Page 4's file is absent right after opening, so the reader has pages to fetch.
        assertFalse(new File(folder, "2003.4.pdf").exists());
        // the reader asks PdfPPDService for the missing pages
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PdfPPDService.class.getName(), load.getComponent().getClassName());
        ServiceController<PdfPPDService> service = Robolectric.buildService(PdfPPDService.class, load).create().startCommand(0, 1);
        // The files for pages 2, 3 and 4 must all appear within 20 s.
        assertTrue(AppHost.runUntil(() -> new File(folder, "2003.2.pdf").isFile() && new File(folder, "2003.3.pdf").isFile() && new File(folder, "2003.4.pdf").isFile(), 20000));
        // and learns that they are there
        assertTrue(AppHost.runUntil(() -> ((MultiFileDocument) PdfReaderActivity.getDocument()).isPageEnabled(3), 5000));
        // Destroyed so the service does not keep running into the next test.
        service.destroy();
    }

    @Test
    public void galleryOfOnePictureHasItsTitleAndDescription() throws Exception {
        // media.json: page 1 holds a gallery of one picture, its title and description under its file name
        File folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "media");
        folder.mkdirs();
        // Keys are page numbers as strings; properties map a picture's file name to its title and
        // description.
        Files.write(new File(folder, "media.json").toPath(), ("{\"1\": [{\"media_type\": \"gallery\", \"x\": 0, \"y\": 0, \"width\": 300, \"height\": 200, \"page\": 1, "
                + "\"media_source\": \"roadster.jpg\", \"properties\": {\"roadster.jpg\": {\"title\": \"The new roadster\", \"description\": \"On the test track\"}}}]}").getBytes("UTF-8"));
        // getPageMedia(0) returns the media listed under key 1, so the page index is 0-based.
        PageMediaList.GalleryMedia gallery = (PageMediaList.GalleryMedia) OverlayCache.loadMediaList(folder).getPageMedia(0).get(0);
        assertEquals("The new roadster", gallery.getTitles()[0]);
        assertEquals("On the test track", gallery.getDescriptions()[0]);
    }
}
