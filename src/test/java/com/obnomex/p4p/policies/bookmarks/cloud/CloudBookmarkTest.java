package com.obnomex.p4p.policies.bookmarks.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.baseapp.AppHost;
import com.obnomex.p4p.core.App;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.cloud.CloudKeyValue;

/** What the cloud keys of bookmarks say, and the sizes (list ids) that pack them. */
@RunWith(RobolectricTestRunner.class)
public class CloudBookmarkTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @Test
    public void keysNameIssuePageOrArticleAndSizesPackThem() throws Exception {
        assertTrue(AppHost.runUntil(() -> App.getInstance().getCurrentAppState() != null, 30000));
        CloudBookmarkConverter converter = CloudBookmarkManager.getConverter();

        // bmp_<issue>_<page from 1>, value: when it was set
        CloudBookmark page = converter.fromCloudKey(new CloudKeyValue(null, "bmp_1003_3", "1700000000"));
        assertEquals(1003, page.getId());
        assertEquals(101, page.getGroupId());
        assertEquals(2, page.getNumber());
        assertEquals(1700000000L, page.timestamp);
        assertEquals((1003L << 32) | (2 << 4) | 1, page.getSize());

        // av_<group>_<issue>_<article>, the article id may hold underscores; no page
        CloudBookmark article = converter.fromCloudKey(new CloudKeyValue(null, "av_101_1003_story_7", "1700000000"));
        assertEquals(1003, article.getId());
        assertEquals("story_7", article.articleId);
        assertEquals(1003L, article.getSize() >>> 32);
        assertEquals(5L, article.getSize() & 0xF);

        // Keys of another form are no bookmarks; a broken one is marked deleted.
        CloudKeyValue broken = new CloudKeyValue(null, "bmp_1003_3_1", "1");
        assertNull(converter.fromCloudKey(broken));
        assertTrue(broken.isDeleted());
        assertNull(converter.fromCloudKey(new CloudKeyValue(null, "lrp_1003", "5")));
    }

    @Test
    public void pageBookmarkOfAnIssueNotInTheCatalogueSurvivesJson() throws Exception {
        assertTrue(AppHost.runUntil(() -> App.getInstance().getCurrentAppState() != null && App.getInstance().getStatsManager().getState() != null, 30000));
        CloudBookmarkConverter converter = CloudBookmarkManager.getConverter();
        // issue 4711 is not in the catalogue, so the bookmark has no release date
        CloudBookmark page = converter.fromCloudKey(new CloudKeyValue(null, "bmp_4711_5", "1700000000"));
        CloudBookmark back = converter.fromJson(page.toJson());
        assertNotNull(back);
        assertEquals(4711, back.getId());
        assertEquals(4, back.getNumber());
    }
}
