/*
 * Holds mutable issue state that is filled from JSON or copied from a snapshot, edited, and then
 * turned into an IssueSnapshot. build hands its maps to the snapshot without copying them, derives
 * per-product and per-group issue lists, and asks the stats manager for visible and grouped items.
 * save runs build on the IO executor and passes the result to the stats manager's setState. It
 * does so only when the store is dirty or the save is forced. removeIssue is the only method here
 * that sets dirty.
 */
package app.document.state;

import android.util.SparseArray;
import android.util.SparseBooleanArray;

import app.magazine.group.Issue;
import app.magazine.group.IssueGroup;

import com.obnomex.p4p.core.App;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class IssueStore {
    /**
     * Set by removeIssue and never reset here; while it is false, save(false) returns at once.
     */
    protected boolean dirty = false;
    protected SparseArray<Issue> issues;
    protected SparseArray<String[]> accessProducts;
    protected SparseBooleanArray hiddenIssues;
    protected SparseBooleanArray hiddenGroups;
    protected SparseBooleanArray issuesWithLocalAccess;
    /**
     * Keyed by the group's getGroupId; build fills it but does not pass it to the snapshot.
     */
    protected SparseArray<ArrayList<Issue>> issuesByProduct;
    /**
     * Keyed by getResolvedId, so groups with the same resolved id share one list.
     */
    protected SparseArray<ArrayList<Issue>> issuesByGroup;

    /**
     * All maps start empty; issuesByProduct and issuesByGroup stay null until build runs.
     */
    public IssueStore(){
        this.issues = new SparseArray<Issue>();
        this.accessProducts = new SparseArray<String[]>();
        this.hiddenIssues = new SparseBooleanArray();
        this.hiddenGroups = new SparseBooleanArray();
        this.issuesWithLocalAccess = new SparseBooleanArray();
    }

    public IssueSnapshot build(){
        IssueSnapshot snapshot = new IssueSnapshot();
        // The snapshot receives these same map instances, so later edits to this store show
        // through in snapshots built earlier, whereas toBuilder clones them.
        snapshot.issues = this.issues;
        snapshot.accessProducts = this.accessProducts;
        snapshot.hiddenIssues = this.hiddenIssues;
        snapshot.hiddenGroups = this.hiddenGroups;
        snapshot.issuesWithLocalAccess = this.issuesWithLocalAccess;

        // Both grouping maps are recreated on each call, so repeated builds don't add duplicate
        // entries.
        this.issuesByProduct = new SparseArray<ArrayList<Issue>>();
        this.issuesByGroup = new SparseArray<ArrayList<Issue>>();

        // Iteration runs in ascending id order, so each list keeps issues in id order: issues 3
        // and 9 that both resolve to group 2 give issuesByGroup {2:[#3,#9]}.
        for(int i=0;i<this.issues.size();i++){
            final Issue issue = this.issues.valueAt(i);
            // Every issue must have a group here; a null group throws and build fails.
            final IssueGroup group = issue.getGroup();
            final int prodId = group.getGroupId();
            final int groupId = group.getResolvedId();

            ArrayList<Issue> issueList = issuesByProduct.get(prodId);
            if(issueList == null){
                issueList = new ArrayList<Issue>();
                this.issuesByProduct.put(prodId,issueList);
            }

            issueList.add(issue);

            final ArrayList<Issue> issuesForGroup = issuesByGroup.get(groupId);
            if(issuesForGroup == null){
                final ArrayList<Issue> newList = new ArrayList<Issue>();
                this.issuesByGroup.put(groupId, newList);
                newList.add(issue);
            }else{
                issuesForGroup.add(issue);
            }

        }

        snapshot.issuesByGroup = this.issuesByGroup;
        // issuesByGroup is assigned first, so the snapshot these calls receive is complete apart
        // from the two fields they produce.
        snapshot.accessibleIssues = App.getInstance().getStatsManager().getVisibleItems(snapshot);
        snapshot.extraData = App.getInstance().getStatsManager().buildGroupedItems(snapshot);

        return snapshot;
    }

    /**
     * Returns without work when nothing changed and force is false; otherwise build and setState
     * run later on the IO executor, not on the caller's thread.
     */
    public void save(final boolean force) {
        if (!dirty && !force)
            return;

        final Runnable saveTask = new Runnable() {
            @Override
            public void run() {
                // Any Throwable from build or setState is caught and ignored, so the caller gets
                // no signal of the outcome.
                try {
                    final IssueSnapshot snapshot = build();
                    App.getInstance().getStatsManager().setState(snapshot);

                } catch (Throwable th) {
                }
            }
        };

        App.getInstance().getIoExecutor().execute(saveTask);
    }

    /**
     * Adds into the existing maps without clearing them; a repeated id overwrites the earlier
     * entry.
     */
    public void load(JSONObject jsonObject){
        try {
            final JSONArray issuesArray = jsonObject.getJSONArray("issues");
            for(int i=0;i<issuesArray.length();i++){
                // A failing issue is skipped and the remaining ones still load.
                try{
                    final Issue issue = Issue.fromJson(issuesArray.getJSONObject(i));
                    this.issues.put(issue.getId(),issue);
                }catch(Throwable ee){
                }
            }

            // From here on the keys are read with getJSONArray, so a missing one ends the load in
            // the outer catch and keeps what was read so far.
            final JSONArray accessProds = jsonObject.getJSONArray("accessProducts");
            for(int i=0;i<accessProds.length();i++){
                final JSONArray entry = accessProds.getJSONArray(i);
                // An entry of length n yields n-1 SKUs: [12,"a","b"] stores 12 -> {"a","b"}. An
                // empty entry gives a size of -1, throws, and ends the load.
                final String[] skus = new String[entry.length() - 1];

                for(int j=1;j<entry.length();j++){
                    skus[j-1] = entry.getString(j);
                }

                this.accessProducts.put(entry.getInt(0),skus);
            }

            final JSONArray hiddenIssues = jsonObject.getJSONArray("hiddenIssues");
            for(int i=0;i<hiddenIssues.length();i++){
                this.hiddenIssues.put(hiddenIssues.getInt(i),true);
            }

            final JSONArray hiddenGroups = jsonObject.getJSONArray("hiddenGroups");
            for(int i=0;i<hiddenGroups.length();i++){
                this.hiddenGroups.put(hiddenGroups.getInt(i),true);
            }

            // Optional key: data without it loads with no local-access flags.
            final JSONArray localIssuesArray = jsonObject.optJSONArray("issuesWithLocalAccess");
            for(int i=0;localIssuesArray != null && i<localIssuesArray.length();i++){
                this.issuesWithLocalAccess.put(localIssuesArray.getInt(i),true);
            }

        }catch(Throwable t){
        }
    }

    /**
     * Returns false and leaves dirty unchanged when the id is absent. Only the issue and its
     * local-access flag are removed; hidden flags and access products for that id stay.
     */
    public boolean removeIssue(final int issueId){
        final int index = issues.indexOfKey(issueId);
        if(index < 0)
            return false;

        this.dirty = true;
        issues.removeAt(index);
        this.issuesWithLocalAccess.delete(issueId);


        return true;
    }
}
