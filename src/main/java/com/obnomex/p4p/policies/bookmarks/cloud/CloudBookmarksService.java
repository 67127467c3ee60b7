/*
 * Android bound service that exposes bookmark operations to other processes through an
 * ICloudBookmarksService binder. Binding and unbinding start and stop a session on the app's
 * activity tracker, and START_STICKY asks the system to recreate the service after it is killed.
 * Each binder method forwards to CloudBookmarkManager.getInstance(), so that instance must exist
 * in the service's process.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.cloud.CloudItem;
import app.cloud.ICloudBookmarksService;
import app.lifecycle.ActivityTracker;

import com.obnomex.p4p.core.App;

import java.util.Date;

public class CloudBookmarksService extends Service
{

    @Override public boolean onUnbind(Intent intent)
    {
        ActivityTracker tracker = App.getInstance().getActivityRegistry();
        getClass().getSimpleName();
        tracker.stopSession();
        return super.onUnbind(intent);
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        ActivityTracker tracker = App.getInstance().getActivityRegistry();
        getClass().getSimpleName();
        tracker.startSession();
        return binder;
    }

    /**
     * Each method forwards as the calls show, not as its name reads: markBookmark clears a page
     * bookmark, createBookmark clears an av bookmark, removeBookmark stores the last-read page and
     * getBookmarkCount returns it.
     */
    private final ICloudBookmarksService.Stub binder = new ICloudBookmarksService.Stub()
    {

        @Override
        public boolean isBookmarked(int pdfId, int pageId)
        {
            return CloudBookmarkManager.getInstance().hasBookmark(pdfId, pageId);
        }

        @Override
        public void updateBookmark(int pdfId, int groupId, long releaseDate, int pageId)
        {
            // releaseDate arrives as epoch milliseconds and is wrapped in a Date for the manager.
            Date releaseDateDate = new Date(releaseDate);
            CloudBookmarkManager.getInstance().setBookmark(pdfId, groupId, releaseDateDate, pageId);
        }

        @Override
        public boolean isBookmarkNamed(int pdfId, int pageId, String title)
        {
            return CloudBookmarkManager.getInstance().hasAvBookmark(pdfId, pageId, title);
        }

        @Override
        public void renameBookmark(int pdfId, int pageId, String path)
        {
            // The path argument becomes the title segment of the av key.
            CloudBookmarkManager.getInstance().setAvBookmark(pdfId, pageId, path);
        }

        @Override
        public void markBookmark(int pdfId, int pageId)
        {
            CloudBookmarkManager.getInstance().unsetBookmark(pdfId, pageId);
        }

        @Override
        public void createBookmark(int pdfId, int pageId, String title)
        {
            CloudBookmarkManager.getInstance().unsetAvBookmark(pdfId, pageId, title);
        }

        @Override
        public void syncBookmarks()
        {
            CloudBookmarkManager.getInstance().syncCloud();
        }

        @Override
        public void removeBookmark(int pdfId, int pageId)
        {
            CloudBookmarkManager.getInstance().setLastReadPage(pdfId, pageId);
        }

        @Override
        public int getBookmarkCount(int pdfId)
        {
            return CloudBookmarkManager.getInstance().getLastReadPage(pdfId);
        }

        // Resolves the bookmark from its JSON, stores it and returns the path of its file.
        @Override
        public String fetchBookmarks(String key)
        {
            // The JSON must resolve to a bookmark with a cloud file; its path is read before the
            // bookmark is stored, and a null at either step throws before anything is stored.
            CloudBookmark bookmark = CloudBookmarkManager.getConverter().fromJsonString(key);
            CloudItem file = bookmark.getCloudFile();
            String result = file.getFile().getAbsolutePath();
            CloudBookmarkManager.getInstance().storeBookmark(bookmark);
            return result;
        }

    };

}
