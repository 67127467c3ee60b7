/*
 * Keeps the current IssueSnapshot and derives the lists the UI shows from it. The first
 * "evAppInitDone" queues a LoadIssuesTask when no snapshot exists yet. updateItems merges issues
 * into a builder made from the snapshot and saves it. setState installs a snapshot, posts
 * "evUserIssuesUpdated", starts or reschedules the RefreshTimer and queues a SaveIssuesTask.
 * buildGroupedItems merges the user's own accessible issues with visible session documents and
 * sorts them into IssueSelection groups.
 */
package app.document.state;

import android.util.SparseArray;

import app.magazine.group.Issue;
import app.magazine.group.IssueGroup;
import app.magazine.group.IssueSelection;
import app.magazine.group.MixedOrder;
import app.magazine.group.ReadingOrder;
import app.magazine.group.SelectedRegions;
import app.access.PurchaseManager;

import com.obnomex.events.EventAccumulator;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Stores the Issue / Document metadata information
 */
public class DocumentStateHolder implements EventListener {

	/**
	 * Created on the first setState call; each later setState call reschedules it instead.
	 */
	protected DocumentStateHolder.RefreshTimer timer;
	protected IssueSnapshot state;

	/**
	 * Stays null until the first buildGroupedItems call creates an empty SelectedRegions.
	 */
	protected SelectedRegions pageFilter = null;

	public DocumentStateHolder() {
		// Registering here lets onEvent start the initial load once app init is done.
		EventPoster.register("evAppInitDone", this);
	}

	/**
	 * inserts new items into the store, replaces existing items when overwrite is set
	 */
	public boolean updateItems(boolean overwrite, Issue... issues) {
		// Called with no issues, it returns false and touches no state.
		if (issues.length == 0) {
			return false;
		}

		IssueSnapshot state = getState();
		// Nothing is merged until a snapshot has been loaded.
		if (state == null)
			return false;

		// All changes go into this builder, and the held snapshot stays unchanged until the
		// builder is saved.
		IssueStore store = state.toBuilder();

		for (int i = 0; i < issues.length; i++) {
			Issue issue = issues[i];
			boolean exists = false;

			if (store.issues.get(issue.getId()) != null) {
				exists = true;
			}

			// New ids are always stored, but existing ones only with overwrite. For example, with
			// overwrite false and id 7 already stored, issue 7 is skipped, including the refresh
			// of its access data.
			if (!exists || overwrite) {
				store.dirty = true;
				store.issues.put(issue.getId(), issue);

				String[] products = App.getInstance().getSessionStore().getGrantedIds(issue);
				boolean hasexternal = App.getInstance().getSessionStore().hasExternalAboAccess(issue);
				int id = issue.getId();
				boolean hasLocal = store.issuesWithLocalAccess.get(id, false);

				// The local-access flag follows external subscription access: it is set when
				// access appears and deleted when access is gone.
				if (hasexternal) {
					if (!hasLocal) {
						store.issuesWithLocalAccess.put(id, true);
						store.dirty = true; //update only
					}
				} else {
					if (hasLocal) {
						store.issuesWithLocalAccess.delete(id);
						store.dirty = true; //update only
					}
				}

				store.accessProducts.put(issue.getId(), products);

				int issueId = issue.getId();

				// Storing an issue un-hides both the issue and its group.
				if (store.hiddenIssues.get(issueId, false)) {
					store.hiddenIssues.delete(issueId);
					store.dirty = true; //reactivate issue
				}

				int groupId = issue.getGroupId();
				if (store.hiddenGroups.get(groupId, false)) {
					store.hiddenGroups.delete(groupId);
					store.dirty = true; //reactivate group of issue
				}
			}
		}

		// Saved and reported as true whenever a snapshot exists, even if no issue was actually
		// changed.
		store.save(false);
		return true;
	}

	/**
	 * Needs a non-null snapshot, and keys the result by issue id, keeping only issues the session
	 * store grants access to.
	 */
	public SparseArray<Issue> getVisibleItems(IssueSnapshot state) {
		SparseArray<Issue> items = new SparseArray<>();
		PurchaseManager pm = App.getInstance().getSessionStore();
		for (int i = 0; i < state.issues.size(); i++) {
			Issue issue = state.issues.valueAt(i);
			if (pm.hasAccess(issue)) {
				items.put(issue.getId(), issue);
			}
		}
		return items;
	}

	/**
	 * Synchronized with setState, so readers see the latest assigned snapshot.
	 */
	public synchronized IssueSnapshot getState() {
		return state;
	}

	@Override
	public boolean onEvent(String event, Object data) {
		// Only an "evAppInitDone" that arrives while no snapshot is held starts a load, and in
		// that case the method returns true. When a snapshot already exists it returns false.
		if (event.equals("evAppInitDone")) {
			if (getState() != null) {
				return false;
			}
			LoadIssuesTask task = new LoadIssuesTask(this);
			App.getInstance().getIoExecutor().execute(task);
		}
		return true;
	}


	/************
	 * do grouping & sorting
	 */
	public List<Object> buildGroupedItems(IssueSnapshot state) {
		AppState appstate = App.getInstance().getCurrentAppState();
		if (appstate == null) {
			// Callers must handle a null list while there is no current app state.
			return null;
		}

		Collection<Issue> groupedIssues = appstate.getSession().getAllDocs();

		if (pageFilter == null) {
			pageFilter = new SelectedRegions();
		}
		final SelectedRegions pageSelection = pageFilter;

		final Comparator<Object> order = MixedOrder.MIXED_ORDER;
		final Comparator<Issue> issueCompare = ReadingOrder.DEFAULT_ORDER;

		PurchaseManager sessionStore = App.getInstance().getSessionStore();

		// the user's own issues, limited to the accessible ones
		List<Issue> issues = new ArrayList<Issue>(state.issues.size());
		for (int j = 0; j < state.issues.size(); j++) {
			issues.add((Issue) state.issues.valueAt(j));
		}
		// Without a session store, none of the own issues is filtered out.
		if (sessionStore != null) {
			Iterator<Issue> iterator = issues.iterator();
			while (iterator.hasNext()) {
				if (!sessionStore.hasAccess(iterator.next())) {
					iterator.remove();
				}
			}
		}

		if (groupedIssues != null) { //additionally add grouped issues that are accessible
			for (Issue i : groupedIssues) {
				// Session documents outside the selected regions are skipped.
				if (pageSelection != null && !pageSelection.isVisibleInRegions(i)) { //we have a selection
					continue;
				}

				IssueGroup group = i.getGroup();

				// A document is dropped if its group is hidden, if its parent group (parentId >=
				// 0) is hidden, otherwise if the issue itself is hidden, and also if it is not
				// accessible. Example: group 3 has parent 1 and group 1 is hidden, so the issue is
				// dropped even though it is not hidden itself.
				if ((state.hiddenGroups.get(group.getGroupId(), false) || group.getParentId() >= 0 &&
						state.hiddenGroups.get(group.getParentId(), false)
						? true : state.hiddenIssues.get(i.getId(), false))
						|| sessionStore != null && !sessionStore.hasAccess(i)) { //sort out hidden or inaccessible issues
					continue;
				}

				// Ids already in the own list are not added twice.
				if (state.issues.indexOfKey(i.getId()) < 0) {
					issues.add(i);
				}
			}
		}
		// Sorting before grouping makes the first issue in reading order the one that creates its
		// group's IssueSelection.
		Collections.sort(issues, issueCompare);

		SparseArray<IssueSelection> mapped = new SparseArray<IssueSelection>();  //build groups

		for (int j = 0; j < issues.size(); j++) {
			Issue i = issues.get(j); //sorted
			int groupId = i.getGroup().getResolvedId();

			IssueSelection g = mapped.get(groupId);
			if (g == null) {
				g = new IssueSelection(i);
				mapped.put(groupId, g);
			} else {
				g.addIssue(i, false);
			}
		}

		List<Object> mixed = new ArrayList<Object>(mapped.size());
		for (int i = 0; i < mapped.size(); i++) {
			mixed.add(mapped.valueAt(i));
		}
		// The order of the groups comes from MIXED_ORDER.
		Collections.sort(mixed, order);

		//override current issue to set it to parent if set
		for (Object o : mixed) {
			if (o instanceof IssueSelection) {
				IssueSelection currentSelection = (IssueSelection)o;
				// For a group with a parent, the current issue is replaced by the parent's issue
				// with the matching parentId, and kept when none is found.
				if (currentSelection.getCurrentIssue().getGroup().getParentId() >= 0) {
					Issue copyOfIssue = currentSelection.getCurrentIssue().getGroup().getParent().findIssueById(currentSelection.getCurrentIssue().getParentId());
					if (copyOfIssue != null)
						currentSelection.setCurrentIssue(copyOfIssue);
				}

			}
		}

		return mixed;
	}

	public synchronized void setState(IssueSnapshot state) {
		this.state = state;

		EventPoster.post("evUserIssuesUpdated", state.extraData);

		if (timer == null)
			timer = new RefreshTimer();
		else
			timer.resetAndSchedule();

		// Saving runs asynchronously on the IO executor, after the new snapshot is already
		// visible.
		SaveIssuesTask task = new SaveIssuesTask(this, state);
		App.getInstance().getIoExecutor().execute(task);
	}

	protected class RefreshTimer extends EventAccumulator {

		public RefreshTimer() {
			super(2000L, "evAppInitDone", "evDocAccessUpdated", "evRegionChangedForGroup");
		}

		@Override
		public void processEvents(List<AccumulatedEvent> events) {
			beginBatch();
			// Does nothing while no snapshot is held, and otherwise saves the current snapshot
			// again through a fresh builder.
			if (getState() != null)
				getState().toBuilder().save(true);
		}
	}
}
