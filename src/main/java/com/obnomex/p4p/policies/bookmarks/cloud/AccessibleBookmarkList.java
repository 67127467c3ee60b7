/*
 * Builds a bookmark snapshot from the manager's cloud bookmarks, keeping only those whose id the
 * stats state reports as an accessible issue.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.bookmarks.BookmarkSnapshot;
import app.bookmarks.IssueItem;
import app.document.state.IssueSnapshot;

public class AccessibleBookmarkList extends BookmarkSnapshot {

    protected AccessibleBookmarkList() {
        items = new ArrayList<>();
        List<CloudBookmark> bookmarks = CloudBookmarkManager.getInstance().getBookmarks(false);
        IssueSnapshot issueSnapshot = App.getInstance().getStatsManager().getState();
        items.addAll(bookmarks);
        for (Iterator<IssueItem> iter = items.iterator(); iter.hasNext();) {
            IssueItem b = iter.next();
            // With no stats state, nothing is removed and every bookmark is kept.
            if (issueSnapshot != null && !issueSnapshot.hasAccessibleIssue(b.getId())) {
                iter.remove();
            }
        }
    }
}
