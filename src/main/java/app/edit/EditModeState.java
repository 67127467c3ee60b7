package app.edit;

import app.bookmarks.BookmarkEditor;
import app.bookmarks.IssueItem;
import app.magazine.group.Issue;
import app.magazine.group.IssueSelection;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

/**
 * In edit mode, each select or deselect pushes a new list onto historyStack, and the UI shows the
 * top of that stack.
 */
public class EditModeState {

	protected Stack<Object> selection = new Stack<>(); //contains all selected items and groups
	protected Stack<List<Object>> historyStack = new Stack<>();
	protected List<Object> items = new ArrayList<>();
	protected boolean frozen = false;

	protected boolean inEditMode = false;

	/**
	 * creates new editmode state
	 *
	 * @param frozen when set, items can not be deselected
	 */
	public EditModeState(boolean frozen) {
		this.frozen = frozen;
	}

	public void endEditMode() {
		if (!inEditMode) {
			return;
		}
		inEditMode = false;

		EventPoster.post("evEditModeStateChanged", this);
	}

	/**
	 * deletes selected items in the background and leaves edit mode
	 */
	public void deleteSelected() {
		// Edit mode ends before deletion. The task receives the selection stack itself, not a
		// copy.
		inEditMode = false;

		List selected = selection;
		if (!selected.isEmpty()) {
			// The in-progress flag is set only when something is selected. EditDeleteTask clears
			// it when done.
			EventPoster.post("evEditModeDeleteInProgress", Boolean.TRUE);

			EditDeleteTask runnable = new EditDeleteTask(this, selected);
			App.getInstance().getIoExecutor().execute(runnable);
		}

		EventPoster.post("evEditModeStateChanged", this);
	}

	/**
	 * returns current or history items for UI
	 */
	public List<Object> getCurrentItems() {
		// In edit mode this peeks historyStack, which throws EmptyStackException if nothing was
		// pushed.
		return inEditMode ? historyStack.peek() : items;
	}

	public int getSelectionCount() {
		return selection.size();
	}

	public boolean isSelected(Object o) {
		return selection.contains(o);
	}

	public boolean isEditMode() {
		return inEditMode;
	}

	public void select(Object s) {

		// Pushed without a duplicate check, so selecting an item twice adds it twice.
		selection.push(s);

		ArrayList<Object> currentitems = new ArrayList<>();
		List<Object> currentdata = getCurrentItems();
		if (s instanceof Issue) {
			int id = ((Issue) s).getId();
			for (Object o : currentdata) {
				if (o instanceof Issue) {
					// When an issue is selected, the matching Issue is removed from the list and
					// from groups. Any other item, such as an IssueItem, is kept.
					if (id != ((Issue) o).getId()) {
						currentitems.add(o);
					}
				} else if (o instanceof IssueSelection) {
					IssueSelection ns = new IssueSelection((IssueSelection) o);

					for (Iterator<Issue> iterator = ns.getIssues().iterator(); iterator.hasNext(); ) {
						Issue i = iterator.next();
						// Only the first matching issue per group is removed. Groups left empty
						// are still added.
						if (i.getId() == id) {
							iterator.remove();
							break;
						}
					}

					currentitems.add(ns);
				} else {
					currentitems.add(o);
				}
			}
		} else if (s instanceof IssueSelection) {
			IssueSelection ss = (IssueSelection) s;
			for (Object o : currentdata) {
				if (o instanceof IssueSelection) {
					IssueSelection st = ((IssueSelection) o);
					// Groups are matched by timestamp and bookmarks by identity, as two bookmarks
					// may have the same size.
					if (st.getTimestamp() != ss.getTimestamp()) {
						currentitems.add(o);
					}
				} else {
					currentitems.add(o);
				}
			}
		} else if (s instanceof IssueItem ) {
			IssueItem ss = (IssueItem) s;
			for (Object o : currentdata) {
				if (o instanceof IssueItem) {
					IssueItem st = ((IssueItem) o);
					if (st != ss) {
						currentitems.add(o);
					}
				} else {
					currentitems.add(o);
				}
			}
		}


		historyStack.push(currentitems);
		EventPoster.post("evEditModeStateChanged", this);

	}

	protected long deleteItem(BookmarkEditor bm, IssueItem i) {
		bm.remove(i);
		return 0L;
	}

	public void deselect(Object s) {
		// A frozen state ignores deselection.
		if (frozen) {
			return;
		}

		ArrayList<Object> currentselected = new ArrayList<Object>();

		if (selection.contains(s)) {
			selection.remove(s);
		}

		// The pushed entry is the item list without the items still selected. These are then
		// selected again on it, so that they are also left out of groups, as select leaves them out.
		currentselected.addAll(items);
		currentselected.removeAll(selection);
		historyStack.push(currentselected);
		List<Object> stillSelected = new ArrayList<>(selection);
		selection.clear();
		for (Object o : stillSelected) {
			select(o);
		}
		EventPoster.post("evEditModeStateChanged", this);
	}
}
