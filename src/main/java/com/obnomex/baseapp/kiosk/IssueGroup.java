/*
 * Combines one publication with any publications merged into it and keeps all their issues in one
 * list. getLatestIssue sorts that list in place by ReadingOrder.BY_NAME and returns its head,
 * while getOtherIssues returns everything after the head. getOtherIssues therefore excludes the
 * latest issue only after getLatestIssue has sorted the list.
 */
package com.obnomex.baseapp.kiosk;

import app.magazine.group.Issue;
import app.magazine.group.ReadingOrder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class IssueGroup {
    private List<Issue> issues = new ArrayList<>();

    private app.magazine.group.IssueGroup publication;
    private List<app.magazine.group.IssueGroup> mergedPublications;

    public IssueGroup(app.magazine.group.IssueGroup publication) {
        this.publication = publication;
        issues.addAll(publication.getIssues());
    }

    public void addPublication(app.magazine.group.IssueGroup p) {
        if (mergedPublications == null) {
            mergedPublications = new ArrayList<>();
        }

        mergedPublications.add(p);
        issues.addAll(p.getIssues());
    }

    /**
     * The id and the name come only from the primary publication, not from merged ones.
     */
    public int getId() {
        return publication.getGroupId();
    }

    public List<Issue> getOtherIssues() {
        if (issues.size() == 0) {
            return new ArrayList<>();
        }

        // Returns a view backed by the list rather than a copy, so a later sort changes what it
        // shows.
        return issues.subList(1, issues.size());
    }

    public Issue getLatestIssue() {
        if (issues.size() == 0) {
            return null;
        }

        Collections.sort(issues, ReadingOrder.BY_NAME);

        return issues.get(0);
    }

    public String getName() {
        return publication.getGroupProperties().getUniqueKey();
    }
}
