/*
 * Builds the kiosk's view of the session's publications: groups, the latest issue of each
 * publication, splash entries and recommended issues. The constructor fills all these lists at
 * once. setInstance publishes the model as the shared instance and posts KIOSK_MODEL_UPDATED with
 * it. Without a state or session, every list stays empty and publications is null.
 */
package com.obnomex.baseapp.kiosk;

import app.magazine.group.Issue;
import app.magazine.group.ReadingOrder;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class KioskModel {
    private static KioskModel instance;
    private final List<app.magazine.group.IssueGroup> publications;

    private List<app.magazine.group.IssueGroup> splashItems = new ArrayList<>();
    private List<Issue> issues = new ArrayList<>();
    private List<Issue> recommendedIssues = new ArrayList<>();
    private List<IssueGroup> groups = new ArrayList<>();

    public KioskModel(AppState state) {
        if (null == state || null == state.getSession()) {
            publications = null;
            return;
        }

        publications = state.getSession().getGroups();

        for (final app.magazine.group.IssueGroup p : publications) {
            // Because && binds tighter than ||, a group is created for every publication without a
            // short name, plus any publication whose unique key is the one special key checked
            // here, even if it has a short name.
            if (p.getShortName() == null || p.getGroupProperties().getUniqueKey() != null && p.getGroupProperties().getUniqueKey().equals("ams-pro")) {
                groups.add(new IssueGroup(p));
            }
            if (p.getLatestIssue() != null) {
                issues.add(p.getLatestIssue());
            }
        }

        // Runs after all groups exist, so a publication whose short name equals a group's unique
        // key has its issues added to that group whatever the list order; a short name with no
        // matching group adds its issues to no group.
        for (final app.magazine.group.IssueGroup p : publications) {
            if (p.getShortName() != null) {
                IssueGroup g = findGroupByName(p.getShortName());
                if (g != null) {
                    g.addPublication(p);
                }
            }
        }

        //sort by splash icon index
        for (String name : App.getInstance().getString(R.string.splash_icon_values).split(",")) {
            // Takes at most one publication per listed key, the first one that has a latest issue,
            // so splashItems follows the resource order and skips names with no issue.
            for (app.magazine.group.IssueGroup p : publications) {
                if (p.getGroupProperties().getUniqueKey().equals(name) && p.getLatestIssue() != null) {
                    splashItems.add(p);
                    break;
                }
            }
        }

        //recommendations
        String r = state.getConfig().getParameters().optString("recommended").trim();
        // Recommended issues follow the configured order; names with no group or an issueless
        // group are skipped, and getLatestIssue sorts that group's issues as a side effect.
        for (String n : r.split(",")) {
            IssueGroup g = findGroupByName(n);
            if (g != null && g.getLatestIssue() != null) {
                recommendedIssues.add(g.getLatestIssue());
            }
        }

        // Only issues is sorted; splashItems and recommendedIssues keep their configured order.
        Collections.sort(issues, ReadingOrder.BY_NAME);
    }

    public static KioskModel getInstance() {
        return instance;
    }

    public static void setInstance(KioskModel model) {
        instance = model;

        EventPoster.post("KIOSK_MODEL_UPDATED", model);
    }

    public List<Issue> getIssues() {
        return issues;
    }

    public List<app.magazine.group.IssueGroup> getSplashItems() {
        return splashItems;
    }

    public IssueGroup findGroupById(int id) {
        for (IssueGroup g : groups) {
            if (g.getId() == id) {
                return g;
            }
        }

        return null;
    }

    /**
     * Compares each group's primary unique key and returns the first match, or null if none
     * matches.
     */
    public IssueGroup findGroupByName(String name) {
        for (IssueGroup g : groups) {
            if (g.getName().equals(name)) {
                return g;
            }
        }

        return null;
    }

    /**
     * Builds a new list on each call and keeps only the recommended issues the session store
     * reports no access to.
     */
    public List<Issue> getUnownedRecommended() {
        List<Issue> rs = new ArrayList<>();
        for (Issue v : recommendedIssues) {
            if (!App.getInstance().getSessionStore().hasAccess(v)) {
                rs.add(v);
            }
        }
        return rs;
    }
}
