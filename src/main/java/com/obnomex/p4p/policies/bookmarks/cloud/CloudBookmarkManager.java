/*
 * Reads and writes page bookmark, clipping, av bookmark and last-read-page records in the
 * CloudManager store and turns them into CloudBookmark objects. init must run first: in the main
 * process it creates a plain manager that relays three CloudManager events as
 * evCloudBookmarksUpdated, and in other processes it installs a CloudServiceConnection bound to
 * CloudBookmarksService. Keys follow the patterns bmp_<pdfId>_<page>, av_<pdfId>_<page>_<title>
 * and lrp_<pdfId>, where bmp and lrp pages are stored one-based from the zero-based values callers
 * pass. Most operations first check that CloudManager is initialized and otherwise return an empty
 * or default result.
 */
package com.obnomex.p4p.policies.bookmarks.cloud;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.cloud.CloudItem;
import app.cloud.CloudKeyValue;
import app.cloud.CloudManager;
import app.cloud.SyncTask;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public class CloudBookmarkManager implements EventListener
{

    /**
     * Null until init runs, and null again when binding the service throws.
     */
    private static CloudBookmarkManager instance;
    /**
     * Shared converter, created once when the class loads, that turns cloud key-values, cloud
     * files and JSON into CloudBookmark objects.
     */
    private static CloudBookmarkConverter converter;

    static
    {
        converter = new CloudBookmarkConverter();
    }

    protected CloudBookmarkManager()
    {

    }

    public static CloudBookmarkManager getInstance()
    {
        return instance;
    }

    public static CloudBookmarkConverter getConverter()
    {
        return converter;
    }

    public static void init()
    {
        Context context = App.getInstance();

        // Unbinds any connection held by a previous instance before replacing it, so repeated init
        // calls do not leave bindings behind.
        if (instance != null)
        {
            instance.disconnectService();
        }

        if (App.getInstance().isMainProcess())
        {
            instance = new CloudBookmarkManager();

            EventPoster.register("evCloudManagerInitialized", instance);
            EventPoster.register("evCloudManagerSync", instance);
            EventPoster.register("evCloudManagerFileReady", instance);

        } else
        {
            // other processes reach the cloud through the bound service
            CloudServiceConnection ws = null;

            try
            {
                ws = new CloudServiceConnection();
                Intent intent = new Intent(context, CloudBookmarksService.class);
                // BIND_AUTO_CREATE starts the service if it is not running; the connection object
                // receives the binder once it connects.
                context.bindService(intent, ws.connection, Context.BIND_AUTO_CREATE);

            } catch (Throwable err)
            {
                err.printStackTrace();
                ws = null;
            }

            // The connection is assigned as the manager, so getInstance callers in this process go
            // through it.
            instance = ws;
        }
    }

    public boolean storeBookmark(CloudBookmark bookmark)
    {
        if (!CloudManager.isInitialized())
        {
            return false;
        }

        boolean stored = false;
        // Returns true when at least one record was handed to CloudManager; a bookmark with
        // neither record returns false.
        if (bookmark.cloudFile != null)
        {
            CloudManager.getInstance().putFile(bookmark.cloudFile);
            stored = true;
        }

        if (bookmark.cloudKv != null)
        {
            CloudManager.getInstance().putValue(bookmark.cloudKv);
            stored = true;
        }

        return stored;
    }

    public List<CloudBookmark> getBookmarks(boolean excludeBookmarks)
    {
        List<CloudBookmark> ret = new ArrayList<>();

        if (!CloudManager.isInitialized())
        {
            return ret;
        }

        try
        {
            ArrayList<CloudKeyValue> cloudValues = (ArrayList<CloudKeyValue>) CloudManager.getInstance().getValues();
            for (CloudKeyValue value : cloudValues)
            {
                // Only bookmarks resolved to an issue with a group are kept; with excludeBookmarks
                // set, only those passing isCutOut are kept.
                CloudBookmark b = converter.fromCloudKey(value);
                if (b != null && b.resource != null && b.resource.getGroup() != null)
                {
                    if (!excludeBookmarks)
                    {
                        ret.add(b);

                    } else
                    {
                        if (b.isCutOut())
                        {
                            ret.add(b);
                        }
                    }
                }
            }

            // Files go through the same filter as the key-value records.
            ArrayList<CloudItem> cloudFiles = (ArrayList<CloudItem>) CloudManager.getInstance().getFiles();
            for (CloudItem file : cloudFiles)
            {
                CloudBookmark b = converter.fromRecord(file);
                if (b != null && b.resource != null && b.resource.getGroup() != null)
                {
                    if (!excludeBookmarks)
                    {
                        ret.add(b);

                    } else
                    {
                        if (b.isCutOut())
                        {
                            ret.add(b);
                        }
                    }
                }
            }

            if (ret.size() > 1)
            {
                // Newest first, via BookmarkTimeComparator.
                Collections.sort(ret, new BookmarkTimeComparator());
            }

        } catch (Throwable err)
        {
            // On any exception the list collected so far is returned, possibly unsorted.
            err.printStackTrace();
        }

        return ret;
    }

    @Override
    public boolean onEvent(String eventType, Object data)
    {
        // Every event returns true; each branch only posts evCloudBookmarksUpdated with this
        // manager as data.
        if (eventType.equals("evCloudManagerInitialized"))
        {
            EventPoster.post("evCloudBookmarksUpdated", this);

        } else if (eventType.equals("evCloudManagerSync"))
        {
            SyncTask task = (SyncTask) data;
            // Refreshes listeners when the sync status is 0 or when values or the index were
            // fetched.
            if (task.getStatus() == 0 || task.isValuesFetched() || task.isIndexFetched())
            {
                EventPoster.post("evCloudBookmarksUpdated", this);
            }

        } else if (eventType.equals("evCloudManagerFileReady"))
        {
            CloudItem item = (CloudItem) data;
            // Files without Type metadata count as plain bookmarks and post nothing; only cut_out
            // and text_cut files trigger a refresh.
            String type = item.getMetadataString("Type", "bookmark");

            if (type.equals("cut_out") || type.equals("text_cut"))
            {
                EventPoster.post("evCloudBookmarksUpdated", this);
            }
        }
        return true;
    }

    /**
     * Collects page bookmarks with the "bmp_<issue>_" prefix, av bookmarks whose key contains
     * "_<issue>_", and files whose Issueid metadata equals the issue id. Results are sorted newest
     * first.
     */
    public List<CloudBookmark> getBookmarksForIssue(int issueId)
    {
        List<CloudBookmark> ret = new ArrayList<>();

        if (!CloudManager.isInitialized())
        {
            return ret;
        }

        try
        {
            String issueKey = Integer.toString(issueId);
            // The trailing underscore lets issue 42 match bmp_42_3 but not bmp_420_3.
            String key = "bmp_" + issueKey + "_";

            ArrayList<CloudKeyValue> values = (ArrayList<CloudKeyValue>) CloudManager.getInstance().getValues();
            for (CloudKeyValue value : values)
            {
                if (value.getKey().startsWith(key))
                {
                    CloudBookmark b = converter.fromCloudKey(value);
                    if (b != null)
                    {
                        if (b.resource != null && b.resource.getGroup() != null)
                        {
                            ret.add(b);
                        }
                    }

                } else if (value.getKey().startsWith("av_"))
                {
                    // For av keys the issue id must appear between underscores somewhere in the
                    // key, for example av_42_3_title for issue 42.
                    String avKey = "_" + issueKey + "_";
                    if (value.getKey().contains(avKey))
                    {
                        CloudBookmark b = converter.fromCloudKey(value);
                        if (b != null)
                        {
                            if (b.resource != null && b.resource.getGroup() != null)
                            {
                                ret.add(b);
                            }
                        }
                    }
                }
            }

            ArrayList<CloudItem> files = (ArrayList<CloudItem>) CloudManager.getInstance().getFiles();
            for (CloudItem file : files)
            {
                // Files without Issueid metadata read as -1, and the comparison is between
                // strings.
                String s = file.getMetadataString("Issueid", "-1");
                if (issueKey.equals(s))
                {
                    CloudBookmark b = converter.fromRecord(file);
                    if (b != null)
                    {
                        if (b.resource != null && b.resource.getGroup() != null)
                        {
                            ret.add(b);
                        }
                    }
                }
            }

            if (ret.size() > 1)
            {
                Collections.sort(ret, new BookmarkTimeComparator());
            }

        } catch (Throwable err)
        {
            err.printStackTrace();
        }

        return ret;
    }

    public int getLastReadPage(int pdfId)
    {
        if (!CloudManager.isInitialized())
        {
            return 0;
        }

        try
        {
            // The stored page is one-based, so a stored 5 yields 4; a missing key yields -1, while
            // an uninitialized store or a parse failure yields 0.
            String key = String.format("lrp_%1$s", pdfId);
            CloudKeyValue value = CloudManager.getInstance().getValue(key);
            if (value == null)
            {
                return -1;
            }

            return Integer.parseInt(value.getValue()) - 1;

        } catch (Throwable err)
        {
            Log.e("P4PLib2", "getLastReadPage", err);
        }

        return 0;
    }

    public boolean hasAvBookmark(int pdfId, int pageId, String title)
    {
        if (!CloudManager.isInitialized())
        {
            return false;
        }

        try
        {
            boolean ret = false;
            String key = String.format("av_%1$s_%2$s_%3$s", pdfId, pageId, title);
            CloudKeyValue value = CloudManager.getInstance().getValue(key);
            // A value marked deleted counts as absent, so after unsetAvBookmark this returns false
            // even though the key still exists.
            if (value != null && !value.isDeleted())
            {
                ret = true;
            }

            return ret;

        } catch (Throwable err)
        {
            Log.e("P4PLib2", "hasAvBookmark", err);
        }

        return false;
    }

    public boolean hasBookmark(int pdfId, int pageId)
    {
        if (!CloudManager.isInitialized())
        {
            return false;
        }

        // Callers pass a zero-based page and keys hold it one-based, so page 0 of pdf 12 checks
        // bmp_12_1; the av methods do not shift pageId.
        pageId = pageId + 1;

        try
        {
            boolean ret = false;
            String key = String.format("bmp_%1$s_%2$s", pdfId, pageId);
            CloudKeyValue value = CloudManager.getInstance().getValue(key);
            if (value != null && !value.isDeleted())
            {
                ret = true;
            }

            return ret;

        } catch (Throwable err)
        {
            Log.e("P4PLib2", "hasBookmark", err);
        }
        return false;
    }

    public void deleteBookmark(CloudBookmark bookmark)
    {
        if (!CloudManager.isInitialized())
        {
            return;
        }

        if (bookmark.cloudKv != null)
        {
            // A sync replaces the stored values with fresh copies, so the bookmark's own copy may
            // no longer be the stored one; the stored value for its key is the one marked.
            CloudKeyValue stored = CloudManager.getInstance().getValue(bookmark.cloudKv.getKey());
            (stored != null ? stored : bookmark.cloudKv).markDeleted();
        }

        if (bookmark.cloudFile != null)
        {
            bookmark.cloudFile.delete2();
        }
    }

    public void setAvBookmark(int pdfId, int pageId, String title)
    {
        if (!CloudManager.isInitialized())
        {
            return;
        }

        try
        {
            String key = String.format("av_%1$s_%2$s_%3$s", pdfId, pageId, title);
            // The value is the current time in seconds from App, not a page number.
            String date = Long.toString(App.getInstance().getCurrentTimeSeconds());
            CloudManager.getInstance().createValue(key, date);

        } catch (Throwable err)
        {
            Log.e("P4PLib2", "setAvBookmark", err);
        }
    }

    public void setBookmark(int pdfId, int groupId, Date publicationDate, int pageId)
    {
        if (!CloudManager.isInitialized())
        {
            return;
        }

        // Same shift as hasBookmark and unsetBookmark, so all three address the same bmp key; its
        // value is the current time in seconds.
        pageId = pageId + 1;

        try
        {
            String key = String.format("bmp_%1$s_%2$s", pdfId, pageId);
            String date = Long.toString(App.getInstance().getCurrentTimeSeconds());
            CloudManager.getInstance().createValue(key, date);

        } catch (Throwable err)
        {
            Log.e("P4PLib2", "setBookmark", err);
        }
    }

    public void setLastReadPage(int pdfId, int pageId)
    {
        if (!CloudManager.isInitialized())
        {
            return;
        }

        pageId = pageId + 1;

        try
        {
            String key = String.format("lrp_%1$s", pdfId);
            // The one-based page is stored as text, which getLastReadPage turns back into the
            // zero-based value.
            String pageNo = Integer.toString(pageId);
            CloudManager.getInstance().createValue(key, pageNo);

        } catch (Throwable err)
        {
            Log.e("P4PLib2", "setLastReadPage", err);
        }
    }

    public void disconnectService()
    {
        // Acts on the static instance, not this object; only a bound service connection is
        // unbound, and unbind errors are ignored.
        if (instance instanceof CloudServiceConnection)
        {
            try
            {
                CloudServiceConnection ws = (CloudServiceConnection) instance;
                App.getInstance().unbindService(ws.connection);

            } catch (Throwable err)
            {
            }
        }
    }

    public void syncCloud()
    {
        // Checks only that a CloudManager instance exists, not isInitialized as the other methods
        // do.
        if (CloudManager.getInstance() != null)
        {
            CloudManager.getInstance().syncNow();
        }
    }

    public void unsetAvBookmark(int pdfId, int pageId, String title)
    {
        if (!CloudManager.isInitialized())
        {
            return;
        }

        try
        {
            String key = String.format("av_%1$s_%2$s_%3$s", pdfId, pageId, title);
            CloudKeyValue value = CloudManager.getInstance().getValue(key);

            // A missing key is a no-op; an existing one is marked deleted rather than removed,
            // which hasAvBookmark treats as absent.
            if (value != null)
            {
                value.markDeleted();
            }

        } catch (Throwable err)
        {
            Log.e("P4PLib2", "unsetAvBookmark", err);
        }
    }

    public void unsetBookmark(int pdfId, int pageId)
    {
        if (!CloudManager.isInitialized())
        {
            return;
        }

        // Same zero-based to one-based shift as setBookmark, so the key setBookmark wrote is the
        // one marked deleted.
        pageId = pageId + 1;

        try
        {
            String key = String.format("bmp_%1$s_%2$s", pdfId, pageId);
            CloudKeyValue value = CloudManager.getInstance().getValue(key);

            if (value != null)
            {
                value.markDeleted();
            }

        } catch (Throwable err)
        {
            Log.e("P4PLib2", "unsetBookmark", err);
        }
    }

}
