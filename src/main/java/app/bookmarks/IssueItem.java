/*
 * Getter-only view of a bookmarked issue. ReaderLauncher.openItem reads its issue, and reads its
 * number as the page to open.
 */
package app.bookmarks;

import app.magazine.group.Issue;

import java.io.File;
import java.util.Date;

public interface IssueItem {


    public int getId();

    public Issue getIssue();

    public File getFile();

    public int getNumber();

    public long getSize();

    public Date getReleaseDate();

    public int getVersion();

    public int getGroupId();

    public boolean isDownloaded();

}
