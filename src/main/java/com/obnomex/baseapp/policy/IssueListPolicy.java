/*
 * Issue list source that keeps only issues the user can access or that have an available product.
 * getVisibleItems merges issues from the snapshot with every document in the current session into
 * one SparseArray keyed by issue id. buildGroupedItems flattens that array into a list, and
 * returns null until the app state exists.
 */
package com.obnomex.baseapp.policy;

import android.util.SparseArray;

import app.magazine.group.Issue;
import app.access.PurchaseManager;
import app.document.state.DocumentStateHolder;
import app.document.state.IssueSnapshot;

import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.List;

public class IssueListPolicy extends DocumentStateHolder {

    @Override
    public SparseArray<Issue> getVisibleItems(IssueSnapshot snapshot) {
        // Keying by id collapses duplicates; an issue found in both sources keeps the session copy
        // because the second loop puts later.
        SparseArray<Issue> items = new SparseArray<>();

        PurchaseManager sessionStore = App.getInstance().getSessionStore();
        // Passing null asks the snapshot for its issues without a chosen ReadingOrder.
        List<Issue> issues = snapshot.listIssues(null);
        for (int i = 0; i < issues.size(); i++) {
            Issue issue = issues.get(i);

            if (sessionStore.hasAccess(issue) || issue.hasAvailableProduct()) {
                items.put(issue.getId(), issue);
            }
        }

        // This dereferences the current app state, which buildGroupedItems checks for null before
        // calling here.
        List<Issue> yIssues = App.getInstance().getCurrentAppState().getSession().getAllDocs();
        for (int i = 0; i < yIssues.size(); i++) {
            Issue issue = yIssues.get(i);

            if (sessionStore.hasAccess(issue) || issue.hasAvailableProduct()) {
                items.put(issue.getId(), issue);
            }
        }

        return items;
    }

    @Override
    public List<Object> buildGroupedItems(IssueSnapshot snapshot) {
        if (App.getInstance().getCurrentAppState() == null) { // we are not yet 100% init
            return null;
        }

        SparseArray<Issue> items = getVisibleItems(snapshot);

        List<Object> result = new ArrayList<>();
        // SparseArray keeps keys sorted, so the list comes out in ascending issue id order; for
        // ids 42, 7 and 19 it becomes 7, 19, 42.
        for (int i = 0; i < items.size(); i++) {
            result.add(items.valueAt(i));
        }

        return result;
    }
}
