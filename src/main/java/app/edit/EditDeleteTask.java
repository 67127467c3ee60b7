/*
 * Runs on the IO executor and deletes the items chosen in edit mode. Issues and the issues of
 * groups are removed from a single store builder and their preview entries are flushed, while
 * bookmarks go through a single bookmark editor. Both are created only when needed and saved once
 * at the end. "evEditModeDeleteInProgress" with FALSE is always posted, even after a failure.
 */
package app.edit;

import app.bookmarks.BookmarkEditor;
import app.bookmarks.IssueItem;
import app.document.state.IssueStore;
import app.download.manager.ZipIssueEntry;
import app.magazine.group.Issue;
import app.magazine.group.IssueSelection;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import java.util.List;

class EditDeleteTask implements Runnable {

	final List items;
	final EditModeState owner;

	EditDeleteTask(EditModeState owner, List items) {
		this.owner = owner;
		this.items = items;
	}

	@Override
	public void run() {
		// Both stay null unless an item of their kind is present, so nothing is saved that was not
		// touched.
		IssueStore store = null;
		BookmarkEditor bm = null;

		try {
			for (int i = 0; i < items.size(); i++) {
				Object o = items.get(i);
				if (o instanceof Issue) {
					if (store==null) {
						store =  App.getInstance().getStatsManager().getState().toBuilder();
					}
					Issue issue = (Issue) o;
					store.removeIssue(issue.getId());
					((ZipIssueEntry) issue.getPreviewItem()).flushIssue();
				} else if (o instanceof IssueSelection) {
					if (store == null) {
						store = App.getInstance().getStatsManager().getState().toBuilder();
					}

					// A group deletes every issue it contains.
					for (Issue s : ((IssueSelection) o).getIssues()) {
						store.removeIssue(s.getId());
						((ZipIssueEntry) s.getPreviewItem()).flushIssue();
					}
				} else if (o instanceof IssueItem) {
					if (bm==null) {
						bm=  App.getInstance().getBookmarkStore().getBookmarks().toEditor();
					}
					owner.deleteItem(bm,(IssueItem)o);
				}
			}

			// One save per store after the loop, instead of one save per item.
			if (store!=null)
				store.save(true);

			if (bm!=null)
				bm.save(true);

		}
		catch (Throwable e) {
			// failures while deleting are ignored
		}

		// Posted even when an exception stopped the loop, so the progress state always ends.
		EventPoster.post("evEditModeDeleteInProgress", Boolean.FALSE);
	}
}
