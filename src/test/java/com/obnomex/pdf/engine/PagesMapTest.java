/*
 * Writes a three-entry PagesMap.json into a temporary issue folder, then checks how
 * MultiFileDocument and PageCache read it. Only page 1's PDF and thumbnail exist. The test
 * therefore covers what comes from the map alone (page layout, widths, printed page numbers) and
 * what depends on files on disk (which pages count as rendered).
 */
package com.obnomex.pdf.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.baseapp.AppHost;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** A page-by-page issue's PagesMap.json: its pages, their sizes and numbers, and which are there. */
@RunWith(RobolectricTestRunner.class)
public class PagesMapTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @Test
    public void readsPagesSizesNumbersAndWhichAreThere() throws Exception {
        // The folder name 2003 is the issue id, and page files are named from it as 2003.<n>.pdf.
        File issue = tmp.newFolder("2003");
        Files.write(new File(issue, "PagesMap.json").toPath(), ("{"
                + "\"1\": {\"PageNumber\": 1, \"RealPageNumber\": 1, \"DoublePage\": false, \"Box\": \"{{0, 0}, {600, 800}}\"},"
                + "\"2\": {\"PageNumber\": 2, \"RealPageNumber\": 2, \"DoublePage\": true, \"Box\": \"{{0, 0}, {1200, 800}}\", \"SecondPageNumber\": 3},"
                + "\"3\": {\"PageNumber\": 3, \"RealPageNumber\": 4, \"DoublePage\": false, \"Box\": \"{{0, 0}, {600, 800}}\"}}").getBytes("UTF-8"));
        // page 1 is there, with its thumbnail; pages 2 and 3 are still to fetch
        new File(issue, "2003.1.pdf").createNewFile();
        new File(issue, "Page_1.png").createNewFile();

        MultiFileDocument document = new MultiFileDocument(issue);
        assertTrue(document.isReady());
        RenderedPage[] pages = document.getPages();
        assertEquals(3, pages.length);
        // Going by these asserts, isDoublePage holds for the 600-wide entry with DoublePage false,
        // and isSinglePage for the 1200-wide entry with DoublePage true.
        assertTrue(pages[0].isDoublePage()); // upright
        assertTrue(pages[1].isSinglePage()); // wide: two printed pages
        assertEquals(1200, pages[1].docWidth);

        PageCache map = new PageCache(issue);
        // findPage takes the map's page number. Entry 2 has RealPageNumber 2 and SecondPageNumber
        // 3, which gives printed pages {2, 3}, while entry 3 gives {4} alone.
        assertArrayEquals(new int[]{2, 3}, map.findPage(2).realPages);
        assertArrayEquals(new int[]{4}, map.findPage(3).realPages);
        // getPage takes a zero-based index, so index 2 is entry "3" and its PDF is 2003.3.pdf.
        assertEquals(new File(issue, "2003.3.pdf"), map.getPage(2).pdfFile);
        // Index 0 finds 2003.1.pdf and counts as rendered, and afterwards a cache/0.thumb file
        // exists in the issue folder.
        assertTrue(map.getPage(0).checkRendered());
        assertTrue(new File(issue, "cache/0.thumb").isFile());
        assertFalse(map.getPage(1).checkRendered());
        // There is one flag per page in index order, and only index 0 has its PDF.
        assertArrayEquals(new boolean[]{true, false, false}, map.getRenderedFlags());
    }
}
