/*
 * Feeds a RecyclerView with a mixed list of issues, issue groups and bookmarks. setItems keeps
 * only those three types and refreshes the whole list. Each type has its own view type and stable
 * id. The view type is the layout resource itself, so onCreateViewHolder inflates it directly, and
 * every row is bound by an IssueViewHolder tied to the host fragment.
 */
package app.edit;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.bookmarks.IssueItem;
import app.magazine.group.Issue;
import app.magazine.group.IssueSelection;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SelectionAdapter extends RecyclerView.Adapter {

	protected List<Object> items;
	protected int itemLayout;
	protected int groupLayout;
	protected int headerLayout;

	protected MyIssuesFragment host;

	public SelectionAdapter(MyIssuesFragment controller, int itemLayout, int gitemLayout,int headerlayout) {
		// Stable ids come from getItemId, where issues use their id and groups their timestamp.
		setHasStableIds(true);
		this.host = controller;
		this.itemLayout = itemLayout;
		this.groupLayout = gitemLayout;
		this.headerLayout = headerlayout;
	}

	@Override
	public int getItemCount() {
		// A null list, which setItems(null) produces, shows no rows.
		return items != null ? items.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		Object o = items.get(position);
		if (o instanceof Issue) {
			return ((Issue) o).getId();
		} else if (o instanceof IssueSelection) {
			return ((IssueSelection) o).getTimestamp();
		}else if (o instanceof IssueItem) {
			// Bookmark ids depend on the position, for example Long.MIN_VALUE at position 0, so a
			// bookmark that moves gets a new id.
			return Long.MIN_VALUE + position;
		}
		// This fallback applies to bookmark items and to types that setItems filters out.
		return Long.MIN_VALUE + position;
	}

	@Override
	public int getItemViewType(int position) {
		// The returned layout resource is reused as the viewType that is inflated in
		// onCreateViewHolder.
		Object o = items.get(position);

		if (o instanceof IssueSelection) {
			return groupLayout;
		} else if  (o instanceof IssueItem) {
			return headerLayout;
		}
		return itemLayout;
	}


	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The cast works because onCreateViewHolder only creates IssueViewHolder instances.
		IssueViewHolder vh = (IssueViewHolder) holder;
		Object o = items.get(position);

		if (o instanceof Issue) {
			vh.bindIssue((Issue) o);
		} else if (o instanceof IssueSelection) {
			vh.bindIssueCollection((IssueSelection) o);
		} else if (o instanceof IssueItem) {
			vh.bindBookmark((IssueItem) o);
		}
	}

	@Override
	public IssueViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View vh = LayoutInflater.from(parent.getContext())
				.inflate(viewType, parent, false);
		return new IssueViewHolder(vh, host);
	}

	public synchronized void setItems(List<? extends Object> items) {
		// A new list is used, so later changes to the caller's list do not reach the adapter.
		this.items = new ArrayList<Object>();
		if (items != null) {
			Iterator<? extends Object> iter = items.iterator();

			while (iter.hasNext()) {
				Object i = iter.next();
				if (i instanceof Issue || i instanceof IssueSelection || i instanceof IssueItem) {
					this.items.add(i);
				} else {
					// Unsupported entries are also removed from the caller's own list through its
					// iterator.
					iter.remove();
				}
			}
		} else {
			this.items = null;
		}
		// The whole list is redrawn on every call, with no item-level change events.
		this.notifyDataSetChanged();
	}
}
