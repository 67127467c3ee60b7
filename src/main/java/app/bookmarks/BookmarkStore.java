/*
 * Holds the current bookmark snapshot under the store's lock and posts evBookmarksUpdated with the
 * new snapshot on every set. Subclasses supply the editors.
 */
package app.bookmarks;

import com.obnomex.events.EventPoster;

public abstract class BookmarkStore {

    private BookmarkSnapshot bookmarks;

    public synchronized BookmarkSnapshot getBookmarks() {
        return bookmarks;
    }

    public synchronized void setBookmarks(BookmarkSnapshot bookmarks) {
        this.bookmarks = bookmarks;
        EventPoster.post("evBookmarksUpdated", bookmarks);
    }


    public abstract BookmarkEditor createEditor();
}
