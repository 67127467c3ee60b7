/*
 * Rebuilds an editor from the bookmark store, replacing the editor's items with this snapshot's
 * items.
 */
package app.bookmarks;

import com.obnomex.p4p.core.App;

import java.util.List;

public class BookmarkSnapshot {
    protected List<IssueItem> items;

    public BookmarkEditor toEditor() {
        BookmarkEditor ed = App.getInstance().getBookmarkStore().createEditor();
        ed.items.clear();
        ed.items.addAll(items);

        return ed;

    }
}
