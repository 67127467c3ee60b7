/*
 * Keeps the shared bookmark store in step with cloud bookmarks. An "evCloudBookmarksUpdated" event
 * replaces the store's contents with a new AccessibleBookmarkList. While the app session is
 * active, a debounced updater syncs the cloud after access, issue or network events. Editors made
 * by createEditor delete removed cloud bookmarks and then trigger a sync.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import com.obnomex.p4p.core.App;

import java.util.List;

import app.bookmarks.BookmarkEditor;
import app.bookmarks.BookmarkSnapshot;
import app.bookmarks.BookmarkStore;
import app.bookmarks.IssueItem;

import com.obnomex.events.EventAccumulator;
import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;

public class CloudBookmarkManager2 extends BookmarkStore implements EventListener {

	private DebouncedUpdater updater = null;
	
	public CloudBookmarkManager2(){
		EventPoster.register("evCloudBookmarksUpdated",this);
		EventPoster.register("evAppSessionActive",this);
		CloudBookmarkManager.init();		
	}
	
	@Override
	public BookmarkEditor createEditor() {
		return new BookmarkSyncTask();
	}
	
	@Override
	public boolean onEvent(String name, Object arg) {
		if (name.equals("evCloudBookmarksUpdated")) {
			setBookmarks(new AccessibleBookmarkList());
		} else if (name.equals("evAppSessionActive")){
			// The argument must be a Boolean. A true value starts a new updater, and a false value
			// stops the current one and drops it.
			if ((Boolean)arg){				
				updater = new DebouncedUpdater();
			} else if (updater!=null){
				updater.deactivate();
				updater = null;
			}
		}		
		return true;
	}
	
	
	private class DebouncedUpdater extends EventAccumulator {
		
		DebouncedUpdater(){
			// Events arriving within 5000 ms are collected into one processEvents call.
			super(5000,
					"evDocAccessUpdated",
					"evUserIssuesUpdated",
					"evNetworkMonitorStatusUpdate"
					);
		} 

		@Override
		public void processEvents(List<AccumulatedEvent> items) {
			beginBatch();
			// A batch made up only of a network status change while offline skips the sync; any
			// other batch syncs.
			if (items.size() == 1 && items.get(0).eventName.equals("evNetworkMonitorStatusUpdate")
					&& !App.getInstance().getNetworkPolicy().isOnline()){
				// ignore
			} else {
				CloudBookmarkManager.getInstance().syncCloud();
			}
			resetAndSchedule();
		}
	}
	
	
	class BookmarkSyncTask extends BookmarkEditor {
		
		@Override
		public BookmarkSnapshot snapshot() {
			for (int i=0; i<removed.size(); i++){
				IssueItem item = removed.get(i);
				if (item instanceof CloudBookmark){
					CloudBookmarkManager.getInstance().deleteBookmark((CloudBookmark)item);
				}
			}
			// The snapshot is taken after the deletions but before the sync starts, so it does not
			// include that sync's results.
			BookmarkSnapshot ret = new AccessibleBookmarkList(); 			
			CloudBookmarkManager.getInstance().syncCloud();
			return ret;
		}		
	}
}
