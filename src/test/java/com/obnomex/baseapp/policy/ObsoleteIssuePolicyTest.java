/*
 * Checks the auto delete policy that the app returns as its tracking helper. The tests cover which
 * downloaded issues it lists as obsolete for a given keep count, and the range it holds that count
 * to. obsolete() sets the count and then asks for the obsolete issues as of now, returning their
 * ids in the policy's order, so each call sees only the count it passed. The first test reuses
 * SideMenuTest's start, signIn and download to put four issues on the device; the second reads the
 * policy without starting an activity.
 */
package com.obnomex.baseapp.policy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnomex.baseapp.AppHost;
import com.obnomex.baseapp.MainActivity;
import com.obnomex.baseapp.account.SideMenuTest;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarkManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import app.cloud.CloudManager;
import app.magazine.group.Issue;

/** Which downloaded issues auto delete removes, and the number of issues it keeps. */
@RunWith(RobolectricTestRunner.class)
public class ObsoleteIssuePolicyTest {

    /**
     * Started once for the class; the download test needs it through SideMenuTest's helpers.
     */
    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    @After
    public void nextApp() throws Exception {
        AppHost.forgetLastApp();
    }

    static List<Integer> obsolete(ObsoleteIssuePolicy policy, int keep) {
        // Sets the count before each query, so consecutive calls with 3, 2 and 1 do not depend on
        // one another.
        policy.setKeepIssuesCount(keep);
        List<Integer> ids = new ArrayList<>();
        for (Issue issue : policy.getObsoleteIssues(new Date(), 0)) ids.add(issue.getId());
        return ids;
    }

    @Test
    public void theOldestDownloadsOfAPublicationBeyondTheCountButNoBookmarkedOne() throws Exception {
        MainActivity activity = SideMenuTest.start().get();
        SideMenuTest.signIn("both@example.com", "both-pass", 2003);
        // 1001 to 1003 belong to one publication and 2003 to another; the account unlocks both.
        // With a count of 3 nothing is obsolete. A count of 2 lists the oldest, 1001, and a count
        // of 1 lists 1001 and 1002. 2003 never appears because it is the only download of its
        // publication.
        for (int id : new int[] {1001, 1002, 1003, 2003}) SideMenuTest.download(activity, id);
        ObsoleteIssuePolicy policy = (ObsoleteIssuePolicy) App.getInstance().getTrackingHelper();

        assertEquals(Arrays.asList(), obsolete(policy, 3));
        assertEquals(Arrays.asList(1001), obsolete(policy, 2));
        assertEquals(Arrays.asList(1001, 1002), obsolete(policy, 1));

        // Bookmarks need the cloud manager, so the test waits up to 10 s for it before setting
        // one.
        assertTrue(AppHost.runUntil(CloudManager::isInitialized, 10000));
        CloudBookmarkManager.getInstance().setBookmark(1001, 101, new Date(), 2);
        assertTrue(AppHost.runUntil(() -> CloudBookmarkManager.getInstance().getBookmarksForIssue(1001).size() == 1, 5000));
        // With a bookmark on 1001, a count of 1 lists only 1002, although 1001 is older.
        assertEquals(Arrays.asList(1002), obsolete(policy, 1));
    }

    @Test
    public void theCountIsFiveUntilSetAndStaysBetweenOneAndThirty() throws Exception {
        ObsoleteIssuePolicy policy = (ObsoleteIssuePolicy) App.getInstance().getTrackingHelper();
        assertEquals(5, policy.getStorageLimit());
        assertEquals(1, policy.setKeepIssuesCount(0));
        assertEquals(1, policy.getStorageLimit());
        assertEquals(30, policy.setKeepIssuesCount(31));
        assertEquals(30, policy.getStorageLimit());
        assertEquals(17, policy.setKeepIssuesCount(17));
        assertEquals(17, policy.getStorageLimit());
    }
}
