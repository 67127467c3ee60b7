package app.storage2;

import app.magazine.group.DispatchableTask;

import java.io.File;

/**
 * One download, identified by getId, which records use for matching.
 */
public interface DownloadItem {
    int getId();
    DispatchableTask getRequest();
    int getPartSize(int i);
    File[] getFiles();
    File getFile();
    boolean isCompleted();
    int getState();
}
