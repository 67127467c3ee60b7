/*
 * Cleanup policy that picks downloaded issues to delete so each issue group keeps at most the
 * storage limit set in prefs. Issues come from the stats manager state in by-name order and are
 * grouped by group id, counting only those whose preview state is 3. In each group above the
 * limit, all but the last limit entries of the reversed list are candidates. Candidates with
 * bookmarks are kept.
 */
package com.obnomex.baseapp.policy;

import app.cleanup.ObsoleteIssuesPolicy;
import app.magazine.group.Issue;
import app.magazine.group.ReadingOrder;

import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.bookmarks.cloud.CloudBookmarkManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ObsoleteIssuePolicy extends ObsoleteIssuesPolicy {

    @Override
    public List<Issue> getObsoleteIssues(Date fromDate, int keepCurrentCount) {
        ArrayList<Issue> issuesToRemove = new ArrayList<>();

        List<Issue> downloadedIssues = App.getInstance().getStatsManager().getState().listIssues(ReadingOrder.BY_NAME);
        // Maps each group id to its qualifying issues, in the by-name order they were read.
        HashMap<Integer, List<Issue>> perGroupIssues = new HashMap<>(); // issue group ID / downloaded issues in group

        // classify downloaded issues into groups
        for (int i = 0; i < downloadedIssues.size(); i++) {
            Issue tmpIssue = downloadedIssues.get(i);

            // only downloaded issues
            if (tmpIssue.getPreviewItem().getState() == 3) {
                List<Issue> tmpIssuesList;

                // The first issue of a group creates its list; later ones append to it.
                if (perGroupIssues.containsKey(tmpIssue.getGroupId())) { // list for group exists
                    tmpIssuesList = perGroupIssues.get(tmpIssue.getGroupId());
                } else { // add new list and issue group ID
                    tmpIssuesList = new ArrayList<>();
                    perGroupIssues.put(tmpIssue.getGroupId(), tmpIssuesList);
                }

                if (tmpIssuesList != null) {
                    tmpIssuesList.add(tmpIssue);
                }

                App.logInfo("P4PLib2", new StringBuilder("getObsoleteIssuesList downloaded issue: ").append(tmpIssue.getId()).append(" date: ").append(tmpIssue.getReleaseDateFullString()).append(" group: ").append(tmpIssue.getGroupId()).toString());
            }
        }

        // remove oldest downloaded issues for each group
        Set<Integer> groupIds = perGroupIssues.keySet();
        Iterator<Integer> iter = groupIds.iterator();
        while (iter.hasNext()) {
            int groupId = iter.next();
            List<Issue> groupDownloadedIssues = perGroupIssues.get(groupId);
            int groupDownloadedIssuesCount;

            if (groupDownloadedIssues != null) groupDownloadedIssuesCount = groupDownloadedIssues.size();
            else groupDownloadedIssuesCount = 0;

            // Groups at or under the limit are skipped entirely.
            if (groupDownloadedIssuesCount <= getStorageLimit()) { // no more issues than the storage limit
                continue;
            }

            // Reversing the by-name list puts the last-named issues first, so those become the
            // candidates. Example: with 7 issues and limit 5, the loop runs for i = 0 and 1 and
            // queues the two issues that came last by name.
            Collections.reverse(groupDownloadedIssues);
            for (int i = 0; i < groupDownloadedIssues.size() - getStorageLimit(); i++) { // don't queue last storage limit issues to remove
                Issue tmpIssue = groupDownloadedIssues.get(i);
                // An issue with any bookmark stays on the device, so a group can end up above the
                // limit.
                if (CloudBookmarkManager.getInstance().getBookmarksForIssue(tmpIssue.getId()).size() == 0)
                    issuesToRemove.add(tmpIssue);

                // This log line is written for every candidate, including those kept because of
                // bookmarks.
                App.logInfo("P4PLib2", new StringBuilder("getObsoleteIssuesList issue to remove: ").append(groupDownloadedIssues.get(i).getId()).append(" date: ").append(groupDownloadedIssues.get(i).getReleaseDateFullString()).append(" group: ").append(groupDownloadedIssues.get(i).getGroupId()).toString());
            }
        }

        return issuesToRemove;
    }

    @Override
    public int getStorageLimit() {
        // Reads the user's chosen count, defaulting to 5; it is read again on each loop check
        // above.
        return App.getInstance().getPrefs().getInt("autoDeleteOldIssuesNumber", 5);
    }
}
