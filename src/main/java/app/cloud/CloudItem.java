/*
 * Describes one user file in the cloud that is mirrored in a local cache directory, with flags for
 * sync, download and deletion state. toJson and fromJson round-trip those fields with a GMT
 * "yyyy-MM-dd HH:mm:ss" timestamp. downloadFile fetches the file from the manager's cache path
 * into getFile and posts evCloudManagerFileReady on success. getFile resolves names against the
 * cache directory and rejects any that lead outside it.
 */
package app.cloud;

import com.obnomex.events.EventListener;
import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.util.GmtDateFormat;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

/** - Data for a user file in the cloud */
public class CloudItem implements EventListener {

    protected CloudManager manager;

    protected String       name;
    protected Date         lastModified;
    protected JSONObject   metadata;
    protected boolean      synced;
    protected boolean      downloaded;
    protected boolean      deleted;


    /**
     * A new item always starts as not downloaded and not deleted; fromJson restores the download
     * flag afterward.
     */
    public CloudItem(CloudManager mgr, String name, Date lastModified, JSONObject metadata, boolean synced) {
        this.manager = mgr;
        this.name = name;
        this.lastModified = lastModified;
        this.metadata = metadata;
        this.downloaded = false;
        this.synced = synced;
    }

    /**
     * ************************ JSON Serialization **************************
     */

    public JSONObject toJson() {
        try {
            final JSONObject json = new JSONObject();
            json.put("name", this.name);
            // This format must match the one fromJson parses, or stored items fail to load.
            json.put("lastModified", new GmtDateFormat("yyyy-MM-dd HH:mm:ss").format(this.lastModified));
            json.put("metadata", this.metadata);
            json.put("isSync", this.synced);
            json.put("isDeleted", this.deleted);
            json.put("isDownloaded", this.downloaded);
            return json;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    public static CloudItem fromJson(JSONObject json) {
        if (json == null)
            return null;

        // A missing key or an unparsable date throws into the catch below, so one bad entry
        // returns null instead of an item.
        try {
            SimpleDateFormat fmt = new GmtDateFormat("yyyy-MM-dd HH:mm:ss");
            CloudItem kvo = new CloudItem(CloudManager.getInstance(), json.getString("name"), fmt.parse(json.getString("lastModified")), json.getJSONObject("metadata"), json.getBoolean("isSync"));
            kvo.setDownloaded(json.getBoolean("isDownloaded"));
            // A stored deletion is replayed by removing the local file; if that removal fails, the
            // item comes back with deleted still false.
            if (json.getBoolean("isDeleted")) {
                kvo.delete2();
                return kvo;
            }

            return kvo;
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * ************************ misc **************************
     */

    public synchronized void markDeleted() {
        this.deleted = true;
        this.synced = false;
    }

    /**
     * Returns true when there was no local file or it was removed; deleted takes that result, so a
     * failed removal sets it to false and keeps downloaded.
     */
    public boolean delete2() {
        boolean deletionSuccess = true;

        File localFile = getFile();
        if (localFile.exists()) {
            deletionSuccess = localFile.delete();
        }

        this.deleted = deletionSuccess;
        if (this.deleted)
            this.downloaded = false;

        return deletionSuccess;
    }

    public synchronized void downloadFile() {
        // Does nothing when already downloaded.
        if (!downloaded) {
            EventPoster.register("P4PHttp_asyncReqDone", this);

            P4PHttp.RequestBuilder request =
                App.getInstance().getPushSettings().getDefaultRequestByString(manager.cachePath +
                this.name);


            // getFile throws IllegalArgumentException for a name outside the cache before any
            // request is made.
            request.setProcessor(new P4PHttp.FileDownloadProcessor(this.getFile()));

            P4PHttp.Response response = request.execute();
            // A null or failed response leaves downloaded false and posts nothing, so a later call
            // tries again.
            if (response != null && response.isOk()) {
                this.downloaded = true;
                EventPoster.post("evCloudManagerFileReady", this);
            }
        }
    }

    @Override
    public boolean onEvent(String e, Object data) {
        if (data == null && e.equals("P4PHttp_asyncReqDone")) {
            throw new NullPointerException();
        }
        return true;
    }

    /**
     * ************************ getters **************************
     */

    public File getFile() {
        File file = new File(manager.cacheDir, name);
        try {
            // Both paths are compared in canonical form with a trailing separator, so a name like
            // "../x", or a sibling directory such as "cache2" that shares the text "cache", is
            // rejected.
            String base = new File(manager.cacheDir, ".").getCanonicalPath();
            if (!base.endsWith(File.separator))
                base = base + File.separator;
            if (!file.getCanonicalPath().startsWith(base))
                throw new IllegalArgumentException("Invalid file name: " + name);
        } catch (IOException e) {
            throw new IllegalArgumentException("Invalid file name: " + name, e);
        }
        return file;
    }

    public String getMetadataString(String key, String defval) {
        return metadata.optString(key, defval);
    }

    public boolean isDeleted() {
        return deleted;
    }

    public synchronized void setDownloaded(boolean downloaded) {
        this.downloaded = downloaded;
    }
}
