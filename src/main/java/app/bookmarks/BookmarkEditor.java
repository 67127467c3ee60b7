/*
 * Keeps an editable list of issue items, moves removed ones into a separate list and marks the
 * editor changed. save queues a task on the app's I/O executor that builds a snapshot and passes
 * it to the bookmark store's setBookmarks.
 */
package app.bookmarks;

import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.List;

public class BookmarkEditor {
    protected boolean dirty = false;
    protected List<IssueItem> items = new ArrayList<IssueItem>();
    protected List<IssueItem> removed = new ArrayList<IssueItem>();

    /**
     * forced skips the change check, so save(true) queues the store update even when nothing was
     * edited.
     */
    public void save(boolean forced) {
        if (!dirty && !forced)
            return;

        Runnable toRun = new Runnable() {

            @Override
            public void run() {

                try {
                    BookmarkSnapshot snap = snapshot();
                    App.getInstance().getBookmarkStore().setBookmarks(snap);
                } catch (Throwable e) {
                }

            }
        };

        // The store update runs on the I/O executor, so save returns before the bookmarks change.
        App.getInstance().getIoExecutor().execute(toRun);
    }




    public boolean remove(IssueItem item) {
        dirty = true;
        // The changed flag is set before the lookup, so a miss also marks the editor as changed.
        // indexOf uses equals, so only the first equal entry is moved, and the list's own instance
        // goes to removed.
        int pos = items.indexOf(item);
        if (pos < 0)
            return false;

        removed.add(items.get(pos));
        items.remove(pos);
        return true;
    }

    public BookmarkSnapshot snapshot() {
        throw null;
    }

}
