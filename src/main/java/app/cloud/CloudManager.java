/*
 * Keeps one account's cloud files and key/value entries in two in-memory maps, saves both to
 * encrypted files in a cache directory, and runs loading and syncing on one background thread. A
 * static instance is replaced through refresh(), which hands the current instance to a replaceable
 * factory. startInit queues a load of the cached maps, and startSync and syncNow queue SyncTask
 * runs. Each SyncTask run ends in applySyncResult, which merges the results into the maps, writes
 * the cache and posts events. Because the executor has one thread, queued tasks run strictly in
 * submission order. Readers and writers of the maps synchronize on the manager.
 */
package app.cloud;

import com.obnomex.events.EventPoster;
import com.obnomex.util.CryptoUtil;
import com.obnomex.util.FileUtils;
import com.obnomex.util.HttpRequests;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;
import org.json.JSONObject;

public class CloudManager {

    /**
     * Cloud items keyed by item name; a put with an existing name replaces the earlier item.
     */
    protected HashMap<String,CloudItem> files = new HashMap<>();
    /**
     * Key/value entries keyed by their key; SyncTask snapshots this map under the manager lock
     * before comparing it with the server.
     */
    protected HashMap<String,CloudKeyValue> values = new HashMap<>();

    private static CloudManager instance;
    /**
     * Used by refresh(); setFactory swaps it, for example for the offline factory.
     */
    private static CloudManagerFactory factory=new CloudManagerFactory();
    /**
     * Non-null from startInit until InitTask finishes, which keeps startInit from queueing a
     * second load.
     */
    private InitTask initTask;
    /**
     * Single-threaded, so init, merge, save and sync tasks never overlap and run in the order they
     * were queued.
     */
    private ExecutorService executor;

    protected final File cacheDir;
    /**
     * Encrypted cache of the key/value map; its layout is written by saveValues and read by
     * loadValues.
     */
    protected final File kvFile;
    /**
     * Encrypted cache of the file map; its layout is written by saveFiles and read by loadFiles.
     */
    protected final File fileIndexFile;
    protected final String encryptionKey;
    protected final String secret;
    protected final String baseUrl;


    protected final String appId;
    protected final String ssoId;
    protected final String kvUrl;
    protected final String queryString;
    protected final String indexUrl;
    protected final String addUrl;
    protected final String deleteUrl;
    protected final String mergeUrl;

    protected final String cachePath;
    private boolean initialized=false;

    /**
     * Offline constructor: every URL, id and query string is empty, and the single string argument
     * is stored as encryptionKey, the key used for both cache files.
     */
    protected CloudManager(File cacheDir, String secret) {
        this.cacheDir = cacheDir;
        this.kvFile = new File(cacheDir, "kv");
        this.fileIndexFile = new File(cacheDir, "fi");
        this.encryptionKey = secret;

        this.secret = "";
        this.baseUrl = "";
        this.appId = "";
        this.ssoId = "";
        this.queryString = "";
        this.kvUrl = "";
        this.addUrl = "";
        this.deleteUrl = "";
        this.mergeUrl = "";
        this.cachePath = "";
        this.indexUrl = "";

        this.executor= Executors.newSingleThreadExecutor();

    }

    protected CloudManager(File cacheDir, String secret, String encryptionKey, String serviceBaseUrl, String baseUrl, String appId, String ssoId) {
        this.cacheDir = cacheDir;
        this.kvFile = new File(cacheDir, "kv");
        this.fileIndexFile = new File(cacheDir, "fi");
        this.secret = secret;
        this.encryptionKey=encryptionKey;
        this.baseUrl = baseUrl;
        this.appId = appId;
        this.ssoId = ssoId;

        // For example, appId "a1" with ssoId "s9" gives "appId=a1&ssoId=s9", and a null ssoId
        // gives just "appId=a1".
        this.queryString = "appId=" + appId + (ssoId == null ? "" : "&ssoId=" + ssoId);
        // serviceBaseUrl is appended to directly, so it must end with "/", which
        // CloudManagerFactory ensures.
        this.kvUrl = serviceBaseUrl + "kvstore";
        this.addUrl = serviceBaseUrl + "add";
        this.deleteUrl = serviceBaseUrl + "del";
        this.mergeUrl = serviceBaseUrl + "merge";

        // The path under baseUrl is the md5 hex of the ssoId (or the appId when ssoId is null)
        // followed by the secret. The index and files for this account are read from that folder.
        this.cachePath = new StringBuilder().append(baseUrl)
                .append(CryptoUtil.md5Hex(new StringBuilder().append(ssoId==null?appId:ssoId).append(secret).toString()))
                .append("/")
                .toString();

        this.indexUrl  = cachePath + "index.json";

        this.executor= Executors.newSingleThreadExecutor();
    }



    /**
     * Null until refresh() has run, and again after refresh() if the factory failed and returned
     * null.
     */
    public static CloudManager getInstance() {
        return CloudManager.instance;
    }

    /**
     * Passes the current instance so that the factory can reuse it when the account is unchanged.
     */
    public static void refresh() {
        CloudManager.instance = factory.create(CloudManager.instance);
    }

    /**
     * Becomes true once InitTask has run, even if loading the cache failed.
     */
    public static boolean isInitialized() {
        return (CloudManager.instance != null && CloudManager.instance.initialized);
    }

    public static void setFactory(CloudManagerFactory factory){
        CloudManager.factory=factory;
    }

    /**
     * Called at the end of SyncTask.run on the executor thread. Each part of the maps is replaced
     * or merged only when the matching task flag shows that step succeeded, so a failed request
     * leaves the cached data in place.
     */
    synchronized void applySyncResult(SyncTask task) {
        // mode 0: full reload
        if (task.mode == 0) {
            // In mode 0 the task cleared its snapshots, so every remote entry arrives as new, and
            // each map is rebuilt from scratch.
            if (task.valuesFetched) {
                this.values.clear();
                for (CloudKeyValue kv : task.remoteValues) {
                    this.values.put(kv.key, kv);
                }
            }
            if (task.indexFetched) {
                this.files.clear();
                for (CloudItem item : task.newFiles) {
                    files.put(item.name, item);
                    item.downloadFile();
                }
            }
        // mode 2: upload local changes, then reload
        } else if (task.mode == 2) {


            //update kv store
            if (task.valuesUploaded && task.valuesFetched) {
                // Server values overwrite local ones. removedValues holds the local keys the
                // server did not return, so those keys are dropped. For example, local {x, y} with
                // server {x} leaves only x.
                for (CloudKeyValue kv : task.remoteValues) {
                    this.values.put(kv.key, kv);
                }
                for (CloudKeyValue kv : task.removedValues) {
                    this.values.remove(kv.key);
                }
            }

            //update local values
            if (task.filesUploaded) {
                // These are synced copies of local items that were unsynced but not newer on the
                // server.
                for (CloudItem item : task.unchangedFiles) {
                    this.files.put(item.name, item);
                }
            }

            //remove deleted files
            if (task.filesUploaded) {
                for (CloudItem item : task.deletedFiles) {
                    // Only deletions whose request succeeded without a server error were marked
                    // synced. Failed deletions stay in the map, still marked deleted, and are
                    // retried on the next sync.
                    if (item.synced) {
                        files.remove(item.name);
                    }
                }
            }

            //add new or modified files
            if (task.indexFetched) {
                // Stale entries are local items absent from the remote index. They are removed
                // before new and updated items are added.
                for (CloudItem item : task.staleFiles) {
                    this.files.remove(item.name);
                }
                for (CloudItem item : task.newFiles) {
                    files.put(item.name, item);
                    item.downloadFile();
                }

                for (CloudItem item : task.updatedFiles) {
                    this.files.put(item.name, item);
                    item.downloadFile();
                }
            }
        }

        // Runs after every sync, even when nothing was fetched, so the cache files always reflect
        // the current maps.
        saveAll();

        // 2 = done, 3 = failed
        if (task.status == 2 || task.status == 3) {
            EventPoster.post("evCloudManagerSync", task);
        }
    }

    /**
     * Returns a new list, so callers can iterate without holding the lock. The items in it are the
     * same objects as in the map.
     */
    public synchronized List<CloudItem> getFiles() {
        return new ArrayList<CloudItem>(this.files.values());
    }

    public synchronized CloudKeyValue getValue(String key) {
        return values.get(key);
    }

    public synchronized List<CloudKeyValue> getValues() {
        return new ArrayList<CloudKeyValue>(this.values.values());
    }

    /**
     * Does nothing once initialized or while a load is still pending.
     */
    public void startInit() {
        if (!initialized && initTask == null) {
            initTask = new InitTask();
            executor.execute(initTask);
        }
    }

    /**
     * Reads the layout that saveFiles writes: int version (read but not checked), int count, then
     * for each item its name, a time where Long.MIN_VALUE means null, the synced, downloaded and
     * deleted flags, and metadata as a JSON string. Entries are added to the existing map without
     * clearing it first.
     */
    protected synchronized void loadFiles() throws IOException, JSONException {
        InputStream is = FileUtils.openDecrypted(fileIndexFile, encryptionKey);
        DataInputStream dis = new DataInputStream(is);

        int version = dis.readInt();
        int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            String name = dis.readUTF();
            long t = dis.readLong();
            Date lastModified = (t == Long.MIN_VALUE) ? null : new Date(t);
            boolean synced = dis.readBoolean();
            boolean downloaded = dis.readBoolean();
            boolean deleted = dis.readBoolean();
            JSONObject metadata = new JSONObject(dis.readUTF());


            CloudItem item = new CloudItem(this, name, lastModified, metadata, synced);
            item.setDownloaded(downloaded);
            if (deleted) {
                item.markDeleted();
            }
            this.files.put(item.name, item);
        }
        is.close();
        dis.close();
    }

    /**
     * Clears the map, then reads the saveValues layout: version, count, and for each entry its
     * key, value, synced flag and deleted flag.
     */
    protected synchronized void loadValues() throws IOException {
        this.values.clear();
        InputStream is = FileUtils.openDecrypted(kvFile, encryptionKey);
        DataInputStream dis = new DataInputStream(is);

        int version = dis.readInt();
        int count = dis.readInt();
        for (int i = 0; i < count; i++) {
            String key = dis.readUTF();
            String value = dis.readUTF();
            CloudKeyValue kv = new CloudKeyValue(this, key, value);
            kv.synced = dis.readBoolean();
            if (dis.readBoolean()) kv.markDeleted();
            this.values.put(key, kv);
        }
        is.close();
        dis.close();
    }

    /**
     * Does nothing unless this manager has an ssoId. The request is queued on the executor behind
     * any earlier tasks.
     */
    public void mergeToSso(CloudManager content) {
        if (ssoId == null) return;
        executor.execute(new MergeToSsoTask(content));
    }

    public synchronized void putFile(CloudItem file) {
        this.files.put(file.name, file);
    }

    public synchronized CloudKeyValue createValue(String key, String value) {
        CloudKeyValue kv = new CloudKeyValue(this, key, value);
        this.values.put(key, kv);
        return kv;
    }

    public synchronized void putValue(CloudKeyValue value) {
        this.values.put(value.key, value);
    }

    /**
     * Writes version 1 and then the records, in exactly the field order loadFiles reads them. A
     * null lastModified is stored as Long.MIN_VALUE.
     */
    protected synchronized void saveFiles() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        if(!cacheDir.exists()){
            cacheDir.mkdirs();
        }

        OutputStream os = FileUtils.openEncrypted(fileIndexFile, encryptionKey);
        DataOutputStream dos = new DataOutputStream(os);

        int version = 1;
        dos.writeInt(version);

        dos.writeInt(this.files.size());
        for (CloudItem item : files.values()) {
            dos.writeUTF(item.name);
            dos.writeLong(item.lastModified == null ? Long.MIN_VALUE : item.lastModified.getTime());
            dos.writeBoolean(item.synced);
            dos.writeBoolean(item.downloaded);
            dos.writeBoolean(item.deleted);
            dos.writeUTF(item.metadata.toString());
        }

        dos.flush();
        dos.close();
    }

    /**
     * Writes version 1, the count, and for each entry its key, value, synced flag and deleted
     * flag, matching loadValues.
     */
    protected synchronized void saveValues() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        if(!cacheDir.exists()){
            cacheDir.mkdirs();
        }

        OutputStream os = FileUtils.openEncrypted(kvFile, encryptionKey);
        DataOutputStream dos = new DataOutputStream(os);

        int version = 1;
        dos.writeInt(version);

        dos.writeInt(this.values.size());
        for (CloudKeyValue kv : this.values.values()) {
            dos.writeUTF(kv.key);
            dos.writeUTF(kv.getValue());
            dos.writeBoolean(kv.synced);
            dos.writeBoolean(kv.deleted);
        }

        dos.flush();
        dos.close();
    }

    /**
     * Saves values before files, so a failure in saveValues also skips saveFiles. Any Throwable is
     * posted as evCloudManagerError instead of being thrown, and the method returns false.
     */
    public synchronized boolean saveAll() {
        try {

            if(!cacheDir.exists()){
                cacheDir.mkdirs();
            }

            this.saveValues();
            this.saveFiles();
            return true;
        } catch (Throwable t) {
            EventPoster.post("evCloudManagerError", new CloudError(this, 6,
                    t.getClass().getName(),
                    t.getMessage(),
                    t, null, null));
        }
        return false;
    }

    /**
     * Mode 0 replaces the local maps with the server state.
     */
    public synchronized void startSync() {
        SyncTask task = new SyncTask(this, 0);
        executor.execute(task);
    }

    /**
     * The save-and-post runnable is queued first, so the cache is written and evCloudManagerSync
     * is posted with the task at status 0 before the upload-then-reload task starts.
     */
    public void syncNow() {
        final SyncTask task = new SyncTask(this, 2);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                saveAll();
                EventPoster.post("evCloudManagerSync", task);
            }
        });
        executor.execute(task);
    }

    /**
     * When loading fails, an init error is posted and a full reload is queued behind this task.
     * Either way, the manager is marked initialized and evCloudManagerInitialized is posted.
     */
    private class InitTask implements Runnable {

        @Override
        public void run() {
            try {
                loadValues();
                loadFiles();
            }catch(Throwable t){
                CloudError.postInitError(CloudManager.this, t);
                startSync();
            }

            initialized = true;
            EventPoster.post("evCloudManagerInitialized", CloudManager.this);
            initTask = null;
        }
    }

    /**
     * Sends a GET to mergeUrl with this manager's query string and only reports the outcome; it
     * changes no local state.
     */
    private class MergeToSsoTask implements Runnable {

        MergeToSsoTask(CloudManager content) {

        }

        @Override
        public void run() {
            try {
                String url = new StringBuilder()
                        .append(mergeUrl)
                        .append("?")
                        .append(queryString)
                        .toString();


                HttpRequests.ApiResult res = HttpRequests.get(url);

                if(res.isSuccess()) {
                    String jsonString = (String) res.getBody();
                    JSONObject json = new JSONObject(jsonString);
                    // getString throws if errorCode is missing. That exception is caught below and
                    // posted as a "run() Error".
                    String errorCode = json.getString("errorCode");
                    String msg = json.optString("error","No Error Msg");
                    if(errorCode.equalsIgnoreCase("ERROR")) {
                        /** post this error if there is a server-side error msg*/
                        CloudError.postError(CloudManager.this, "MergeToSsoTask: "+errorCode, msg, res.getError());
                    }
                } else{
                    CloudError.postError(CloudManager.this, "MergeToSsoTask", "commStatus NOT Ok", res.getError());
                }
            } catch (Throwable t) {
                CloudError.postError(CloudManager.this, "MergeToSsoTask", "run() Error", t);
            }
        }
    }
}
