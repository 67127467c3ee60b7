/*
 * Checks how the reader groups PDF pages into spreads and which page it opens at. readerWithPages
 * downloads issue 1003 through ReaderTest, overwrites its PDF with a minimal generated file whose
 * page sizes are chosen per page, and opens it. spreads renders each spread as its raw indexes and
 * its logical page numbers. The same six pages are compared in portrait and landscape, and the
 * start page is read from the intents the tracker builds.
 */
package com.obnomex.baseapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.download.manager.ZipIssueEntry;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmark;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarkManager;
import com.obnomex.pdf.engine.PageSpread;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The reader's rules: how pages become spreads, upright and across, and which page it opens at. */
@RunWith(RobolectricTestRunner.class)
public class ReaderRulesTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void closeReader() throws Exception {
        // A new ReaderTest is created just to call its closeReader after each test.
        new ReaderTest().closeReader();
    }

    /** Issue 1003 downloaded, its PDF then replaced by one whose pages have these sizes (points). */
    static MPReaderActivity readerWithPages(int[]... sizes) throws Exception {
        MainActivity main = ReaderTest.downloaded(1003);
        // Object 1 is the catalog and object 2 the pages node, whose Count is the number of sizes;
        // page objects follow from object 3.
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n2 0 obj << /Type /Pages /Count " + sizes.length + " >> endobj\n");
        for (int i = 0; i < sizes.length; i++) {
            // Page i becomes object i+3 with MediaBox [0 0 width height] in points.
            pdf.append(i + 3).append(" 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 ").append(sizes[i][0]).append(' ').append(sizes[i][1]).append("] >> endobj\n");
        }
        pdf.append("trailer << /Root 1 0 R >>\n%%EOF\n");
        // Overwrites the downloaded 1003.pdf in the issue's directory, so the reader opens the
        // generated pages.
        Files.write(new File(((ZipIssueEntry) ReaderTest.issue(1003).getPreviewItem()).getDirectory(), "1003.pdf").toPath(), pdf.toString().getBytes("US-ASCII"));
        return ReaderTest.openIssue(main, 1003);
    }

    /**
     * UPRIGHT is taller than wide; WIDE has twice UPRIGHT's width at the same height and counts as
     * two logical pages.
     */
    private static final int[] UPRIGHT = {600, 800}, WIDE = {1200, 800};

    /** Each spread: its raw pages, then the page numbers it shows. */
    static String spreads(MPReaderActivity reader) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < reader.getPagerAdapter().getCount(); i++) {
            PageSpread spread = reader.getPageItem(i);
            // A spread is rendered as, for example, "[2]=[3, 4]": raw page 2 showing logical pages
            // 3 and 4.
            out.add(Arrays.toString(spread.getRawIdxs()) + "=" + Arrays.toString(spread.getLogicalNos()));
        }
        return out.toString();
    }

    @Test
    public void uprightDeviceShowsOnePagePerSpreadAndAWidePageCountsTwo() throws Exception {
        MPReaderActivity reader = readerWithPages(UPRIGHT, UPRIGHT, WIDE, UPRIGHT, UPRIGHT, UPRIGHT);
        // Each raw page is its own spread; the wide third page takes numbers 3 and 4 and shifts
        // the rest, so six raw pages give seven numbers.
        assertEquals("[[0]=[1], [1]=[2], [2]=[3, 4], [3]=[5], [4]=[6], [5]=[7]]", spreads(reader));
    }

    @Test
    @Config(qualifiers = "land")
    public void deviceAcrossPairsUprightPagesButNotTheFirstLastOrWideOnes() throws Exception {
        MPReaderActivity reader = readerWithPages(UPRIGHT, UPRIGHT, WIDE, UPRIGHT, UPRIGHT, UPRIGHT);
        // Across, raw pages 3 and 4 share a spread; raw 1 stays alone because the page after it is
        // wide, and the first, the wide and the last pages also stand alone.
        assertEquals("[[0]=[1], [1]=[2], [2]=[3, 4], [3, 4]=[5, 6], [5]=[7]]", spreads(reader));
        // a swipe shows the next spread's two pages
        ReaderTest.swipeTo(reader, 3);
        // At spread 3 the visible pages are the raw indexes 3 and 4.
        assertArrayEquals(new int[]{3, 4}, reader.getVisiblePhysicalPages());
    }

    @Test
    public void startPageIsTheCloudsLastReadPageOrTheBookmarksPage() throws Exception {
        MainActivity main = ReaderTest.downloaded(1003);
        // The cloud is let settle before the last-read page is written.
        ReaderTest.cloudSettled();
        // the last page read, as the cloud bookmark store keeps it (raw page)
        CloudBookmarkManager cloud = CloudBookmarkManager.getInstance();
        cloud.setLastReadPage(1003, 4);
        // With -1 as the page, the start comes from the cloud's last-read raw page 4, and no
        // logical extra is set.
        Intent resume = App.getInstance().getTracker().createPdfReader(main, ReaderTest.issue(1003), -1, false, false).getIntent();
        assertEquals(4, resume.getIntExtra("PDF_START_RAW_PAGE_IDX", -1));
        assertFalse(resume.hasExtra("PDF_START_LOGICAL_PAGE_IDX"));

        // a page asked for: a logical one, or a bookmark's raw page
        Intent logical = App.getInstance().getTracker().createPdfReader(main, ReaderTest.issue(1003), 2, false, false).getIntent();
        // A page that is asked for passes unchanged into the logical start extra.
        assertEquals(2, logical.getIntExtra("PDF_START_LOGICAL_PAGE_IDX", -1));
        cloud.setBookmark(1003, 101, ReaderTest.issue(1003).getReleaseDate(), 5);
        CloudBookmark bookmark = null;
        for (CloudBookmark b : cloud.getBookmarksForIssue(1003)) {
            // Among the issue's bookmarks, picks the one without a cloud file at raw page 5.
            if (b.getCloudFile() == null && b.getNumber() == 5) bookmark = b;
        }
        assertTrue(App.getInstance().getTracker().openItem(bookmark, null));
        // Opening a bookmark starts the reader at the bookmark's raw page.
        assertEquals(5, shadowOf(main).getNextStartedActivity().getIntExtra("PDF_START_RAW_PAGE_IDX", -1));
        // The bookmark is removed so it is not left in the cloud store after the test.
        cloud.unsetBookmark(1003, 5);
    }
}
