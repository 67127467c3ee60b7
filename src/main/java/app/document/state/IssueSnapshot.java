/*
 * Holds a read-only view of issue state that IssueStore.build produces: issues keyed by id,
 * access-product SKUs per key, hidden issue and group flags, local-access flags, and issues
 * grouped by resolved group id. It also holds the visible items and grouped data that the stats
 * manager computes. Queries read these maps directly. toBuilder copies the maps into a new
 * IssueStore for editing, and toJson writes the persisted form that IssueStore.load reads back.
 * Code in this package assigns the fields directly, so an instance is only complete after build
 * has filled them.
 */
package app.document.state;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import app.magazine.group.Issue;
import app.magazine.group.IssueGroup;

import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IssueSnapshot {
    /**
     * Issues keyed by Issue id; build assigns the store's own map here, not a copy.
     */
    protected SparseArray<Issue> issues;
    /**
     * Result of the stats manager's getVisibleItems; hasAccessibleIssue only checks whether a key
     * is present.
     */
    protected SparseArray<Issue> accessibleIssues;
    /**
     * Per-key array of SKU strings; toJson writes each entry as the key followed by its SKUs.
     */
    protected SparseArray<String[]> accessProducts;
    protected SparseBooleanArray hiddenIssues;
    protected SparseBooleanArray hiddenGroups;
    protected SparseBooleanArray issuesWithLocalAccess;
    /**
     * Lists keyed by the group's resolved id; build creates a list only when adding an issue to
     * it, so no list is empty.
     */
    protected SparseArray<ArrayList<Issue>> issuesByGroup;
    protected List<Object> extraData;

    /**
     * Package-private, so only code in this package, such as IssueStore.build, creates snapshots
     * and fills their fields.
     */
    IssueSnapshot(){

    }

    /**
     * Copies the values in SparseArray order, which is ascending issue id, then sorts with the
     * comparator when one is given; the list is new but the Issue objects are shared.
     */
    public List<Issue> listIssues(final Comparator<Issue> comparator){
        final ArrayList<Issue> issueList = new ArrayList<Issue>(issues.size());
        for(int i=0;i<issues.size();i++) {
            issueList.add(issues.valueAt(i));
        }

        if(comparator != null){
            Collections.sort(issueList,comparator);
        }

        return issueList;

    }

    /**
     * Returns null when no issue has that id, as SparseArray.get does.
     */
    public Issue getIssue(final int id){
        return issues.get(id);
    }


    /**
     * Yields one IssueGroup per resolved group id, taken from the first issue in each list; it
     * reads issuesByGroup, which only build sets.
     */
    public List<IssueGroup> listProducts(final Comparator<IssueGroup> comparator){
        final ArrayList<IssueGroup> prodList = new ArrayList<IssueGroup>();
        for(int i=0;i<issuesByGroup.size();i++){
            prodList.add(issuesByGroup.valueAt(i).get(0).getGroup());
        }

        if(comparator != null){
            Collections.sort(prodList,comparator);
        }

        return prodList;
    }


    public List<Object> getExtraData() {
        return extraData;
    }

    /**
     * Tests for presence of the key only, so an entry stored under the id counts whatever its
     * value.
     */
    public boolean hasAccessibleIssue(final int issueId){
        return accessibleIssues.indexOfKey(issueId) >= 0;
    }

    /**
     * Ids with no entry read as false.
     */
    public boolean hasLocalAccess(final int issueId){
        return this.issuesWithLocalAccess.get(issueId,false);
    }


    /**
     * Shallow copy: the Issue objects are shared, while the maps are new.
     */
    public IssueStore toBuilder(){
        App.getInstance().getStatsManager();
        final IssueStore store = new IssueStore();
        // Cloning the maps keeps edits to the store from reaching this snapshot. issuesByGroup,
        // accessibleIssues and extraData are not carried over; the next build recomputes them. The
        // new store starts with dirty false, so save(false) does nothing until something changes
        // it.
        store.issues = this.issues.clone();
        store.accessProducts = this.accessProducts.clone();
        store.hiddenIssues = this.hiddenIssues.clone();
        store.hiddenGroups = this.hiddenGroups.clone();
        store.issuesWithLocalAccess = this.issuesWithLocalAccess.clone();

        return store;
    }


    public JSONObject toJson() throws JSONException {
        final JSONObject obj = new JSONObject();

        final JSONArray issuesArray = new JSONArray();
        // Each issue serialises itself and no separate key is written; load takes the key back
        // from Issue.getId.
        for(int i=0;i< this.issues.size();i++){
            issuesArray.put( this.issues.valueAt(i).toJson());
        }
        obj.put("issues",issuesArray);

        // Each entry holds the key at index 0 and then the SKUs, e.g. key 12 with {"a","b"}
        // becomes [12,"a","b"]; load splits entries the same way.
        final JSONArray accessProds = new JSONArray();
        for(int i=0;i<this.accessProducts.size();i++){
            final JSONArray accessProdsEntry = new JSONArray();
            accessProdsEntry.put(this.accessProducts.keyAt(i));
            final String[] values = this.accessProducts.valueAt(i);
            for(int j=0;j<values.length;j++)
                accessProdsEntry.put(values[j]);
            accessProds.put(accessProdsEntry);
        }
        obj.put("accessProducts",accessProds);

        // Only keys whose value is true are written: hiddenIssues {5:true, 7:false} becomes [5].
        // Load sets each listed key to true, so false entries disappear on a round trip. The two
        // loops below follow the same rule.
        final JSONArray hiddenIssuesEntry = new JSONArray();
        for(int i=0;i<this.hiddenIssues.size();i++){
            if(this.hiddenIssues.valueAt(i) == true)
                hiddenIssuesEntry.put(this.hiddenIssues.keyAt(i));
        }
        obj.put("hiddenIssues",hiddenIssuesEntry);


        final JSONArray hiddenGroupsEntry = new JSONArray();
        for(int i=0;i< this.hiddenGroups.size();i++){
            if(this.hiddenGroups.valueAt(i) == true)
                hiddenGroupsEntry.put(this.hiddenGroups.keyAt(i));
        }
        obj.put("hiddenGroups",hiddenGroupsEntry);


        final JSONArray localIssuesEntry = new JSONArray();
        for(int i=0;i< this.issuesWithLocalAccess.size();i++){
            if(this.issuesWithLocalAccess.valueAt(i) == true)
                localIssuesEntry.put(this.issuesWithLocalAccess.keyAt(i));
        }
        obj.put("issuesWithLocalAccess",localIssuesEntry);

        return obj;
    }

}
