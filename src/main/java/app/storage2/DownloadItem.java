/*
 * Describes one download by its id, request, files, part sizes and completion state.
 */
package app.storage2;

import app.magazine.group.Issue;

import java.io.File;

public interface DownloadItem {
    int getId();
    Issue getRequest();
    int getPartSize(int i);
    File[] getFiles();
    File getFile();
    boolean isCompleted();
    int getState();
}
