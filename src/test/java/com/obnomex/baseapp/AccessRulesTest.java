package com.obnomex.baseapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.obnomex.baseapp.kiosk.KioskModel;
import com.obnomex.p4p.core.App;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import app.magazine.group.Issue;

/**
 * What access decides: recommendations are the configured groups' latest issues the user can't read
 * yet, and IssueListPolicy lists the issues the user can read (or claim for free).
 */
@RunWith(RobolectricTestRunner.class)
public class AccessRulesTest {

    @BeforeClass
    public static void server() throws Exception {
        AppHost.startServer();
    }

    private static String ids(List<Issue> issues) {
        List<Integer> ids = new ArrayList<>();
        for (Issue issue : issues) ids.add(issue.getId());
        return ids.toString();
    }

    private static String visible() {
        SparseArray<Issue> items = App.getInstance().getStatsManager().getVisibleItems(App.getInstance().getStatsManager().getState());
        List<Issue> issues = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) issues.add(items.valueAt(i));
        return ids(issues);
    }

    @Test
    public void recommendationsAndListedIssuesFollowAccess() throws Exception {
        Tabs.start();
        assertTrue(AppHost.runUntil(() -> App.getInstance().getStatsManager().getState() != null, 10000));
        // One of the user's issues they can no longer read.
        App.getInstance().getStatsManager().updateItems(true, Tabs.issue(2001));
        assertTrue(AppHost.runUntil(() -> App.getInstance().getStatsManager().getState().getIssue(2001) != null, 5000));
        // parameters.recommended of the stand-in's config is "ams,mk": Motor Weekly, then Classic Drive.
        assertEquals("[1003, 2003]", ids(KioskModel.getInstance().getUnownedRecommended()));
        // 2/2024 of Motor Weekly has a free product in the stand-in's catalogue.
        assertEquals("[1002]", visible());

        Tabs.signIn("reader@example.com", "reader-pass", 1003);
        assertEquals("[2003]", ids(KioskModel.getInstance().getUnownedRecommended()));
        assertEquals("[1001, 1002, 1003]", visible());
    }
}
