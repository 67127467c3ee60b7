/*
 * Writes a two-page map and a word index for the first page only, then searches it with
 * WordIndexSearchProvider by page index. The search is case-insensitive, matches within words and
 * reports each occurrence. A phrase can match across neighbouring words, and a page with no index
 * file gives an empty list.
 */
package com.obnomex.pdf.search;

import static org.junit.Assert.assertEquals;

import com.obnomex.baseapp.AppHost;
import com.obnomex.pdf.engine.MultiFileDocument;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The issue's word index (wordindex/<page>.json) searched: every occurrence, in any case, over words. */
@RunWith(RobolectricTestRunner.class)
public class WordIndexSearchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    /**
     * Builds one word entry: its text t and its box from x1,y1 to x2,y2 in page units. y1 is
     * written as a quoted number and the other coordinates as plain numbers.
     */
    private static String word(String t, int x1, int y1, int x2, int y2) {
        return "{\"t\": \"" + t + "\", \"x1\": " + x1 + ", \"y1\": \"" + y1 + "\", \"x2\": " + x2 + ", \"y2\": " + y2 + "}";
    }

    @Test
    public void findsEveryOccurrenceInAnyCase() throws Exception {
        File issue = tmp.newFolder("2003");
        Files.write(new File(issue, "PagesMap.json").toPath(), ("{"
                + "\"1\": {\"PageNumber\": 1, \"RealPageNumber\": 1, \"DoublePage\": false, \"Box\": \"{{0, 0}, {600, 800}}\"},"
                + "\"2\": {\"PageNumber\": 2, \"RealPageNumber\": 2, \"DoublePage\": false, \"Box\": \"{{0, 0}, {600, 800}}\"}}").getBytes("UTF-8"));
        File index = new File(issue, "wordindex");
        index.mkdir();
        // 1.json belongs to page index 0 and matches the 600 by 800 size in the map. Three words
        // sit on the line at y 700, followed by roadsters at y 640.
        Files.write(new File(index, "1.json").toPath(), ("{\"pageWidth\": 600, \"pageHeight\": 800, \"words\": ["
                + word("Classic", 50, 700, 190, 736) + "," + word("Roads", 200, 700, 300, 736) + "," + word("and", 310, 700, 370, 736) + ","
                + word("roadsters", 50, 640, 230, 676) + "]}").getBytes("UTF-8"));
        MultiFileDocument document = new MultiFileDocument(issue);
        document.isReady();
        WordIndexSearchProvider provider = new WordIndexSearchProvider(issue, document);

        // ROAD hits Roads and roadsters, so there are two results on index 0. Each snippet runs
        // from the hit word to the last word, with a space after every word: "Roads and roadsters
        // " and "roadsters ".
        List<SearchResult> hits = provider.searchPage(0, "ROAD");
        assertEquals(2, hits.size());
        assertEquals(0, hits.get(0).getPage().getRawPageIdx());
        assertEquals("Roads and roadsters ", hits.get(0).getSnippet());
        assertEquals("roadsters ", hits.get(1).getSnippet());
        // a phrase over two words; a page without an index has no hits
        assertEquals("Classic Roads and roadsters ", provider.searchPage(0, "classic roads").get(0).getSnippet());
        // Index 1 is in the map but has no 2.json, and the search returns an empty list rather
        // than failing.
        assertEquals(0, provider.searchPage(1, "road").size());
    }
}
