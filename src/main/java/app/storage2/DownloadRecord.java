/*
 * Pairs a download item with an integer state code and tells whether that code counts as active,
 * pending or canceled. Equality compares against a request, an item or an id.
 */
package app.storage2;

import app.magazine.group.Issue;

public class DownloadRecord {
    protected int state;
    protected DownloadItem item;

    public DownloadRecord(DownloadItem item, int state) {
        this.item = item;
        this.state = state;
    }

    public DownloadItem getItem() {
        return this.item;
    }

    public boolean isActive() {
        int currentState = this.state;
        // Only states 5, 6 and 7 count as active, so pending (3) and canceled (9) do not.
        switch(currentState) {
        case 5:
        case 6:
        case 7:
            return true;
        default:
            return false;
        }
    }

    public boolean isPending() {
        return this.state == 3;
    }

    public boolean isCanceled() {
        return this.state == 9;
    }

    // Matches a request, another item or a raw id against this record's item.
    @Override
    public boolean equals(Object obj) {
        if(obj instanceof Issue) {
            return ((Issue)obj).getId() == this.item.getId();
        } else if(obj instanceof DownloadItem) {
            DownloadItem item2 = (DownloadItem)obj;
            // Both id and completion must match, so a completed item never equals a record holding
            // the incomplete item with that id.
            return item2.getId() == this.item.getId() && item2.isCompleted() == this.item.isCompleted();
        } else if(obj instanceof Integer) {
            return ((Integer)obj).intValue() == this.item.getId();
        } else {
            return false;
        }
    }
}
