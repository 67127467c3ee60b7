/*
 * One sync pass, run on the manager's executor. It copies the manager's maps, talks to the server,
 * and sorts the outcome into lists and success flags. It then passes itself to
 * manager.applySyncResult, which reads those lists and flags. Mode 0 only downloads: the key/value
 * store and the file index. Mode 2 first uploads unsynced values, sends delete requests and
 * uploads unsynced files, then reloads the index. A failed step adds a CloudError instead of
 * stopping the run, so the later steps still run, and status is set to 2 or 3 from whether any
 * error was collected.
 */
package app.cloud;

import com.obnomex.events.EventPoster;
import com.obnomex.util.GmtDateFormat;
import com.obnomex.util.HttpRequests;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncTask implements Runnable {

    // 2 = done, 3 = failed
    protected int status = 0;

    protected CloudManager manager;
    // 0 = full reload, 2 = upload local changes, then reload
    protected int mode;

    /**
     * A copy of the manager's items. The delete loop removes deleted items from it, so the upload
     * loop never sees them.
     */
    protected List<CloudItem> localFiles = new ArrayList<>();
    /**
     * Every item marked deleted whose delete request was attempted, whether or not the request
     * succeeded.
     */
    protected List<CloudItem> deletedFiles = new ArrayList<>();
    /**
     * Server copies of local items that are unsynced, not deleted, and not older on the server
     * than locally.
     */
    protected List<CloudItem> unchangedFiles = new ArrayList<>();


    /**
     * Snapshot items that no remote index entry matched.
     */
    protected List<CloudItem> staleFiles = new ArrayList<>();
    protected List<CloudItem> newFiles = new ArrayList<>();
    protected List<CloudItem> updatedFiles = new ArrayList<>();


    protected List<CloudKeyValue> localValues = new ArrayList<>();
    protected List<CloudKeyValue> valuesToSend = new ArrayList<>();
    protected List<CloudKeyValue> conflictingValues = new ArrayList<>();
    /**
     * Snapshot values whose keys the server did not return.
     */
    protected List<CloudKeyValue> removedValues = new ArrayList<>();
    protected List<CloudKeyValue> newValues = new ArrayList<>();

    /**
     * Every key/value pair the server returned, marked synced.
     */
    protected List<CloudKeyValue> remoteValues = new ArrayList<>();

    /**
     * Working copies of the maps. Matched entries are removed as the server response is processed,
     * so whatever is left over is stale or removed.
     */
    protected HashMap<String, CloudItem> fileSnapshot;
    protected HashMap<String, CloudKeyValue> valueSnapshot;

    /**
     * Each flag is set only when its step completed, and applySyncResult applies only the parts
     * whose flags are set.
     */
    protected boolean valuesFetched = false;
    protected boolean valuesUploaded = false;
    protected boolean indexFetched = false;
    protected boolean filesUploaded = false;
    protected boolean filesDeleted = false;

    private List<CloudError> errors = new ArrayList<>();

    public SyncTask(CloudManager manager, int mode) {
        this.manager = manager;
        this.mode = mode;
    }

    /**
     * GETs index.json under the manager's cachePath: a JSON array of objects with name, optional
     * lastModified in GMT "yyyy-MM-dd HH:mm:ss", and optional metadata. For example, a snapshot {a
     * dated 5, b dated 5} with remote [a dated 9, c] makes a updated, c new and b stale.
     */
    private void loadFileIndex() {
        try {
            HttpRequests.ApiResult fileCommStatus = HttpRequests.get(manager.indexUrl);
            if(fileCommStatus.isSuccess()) {
                JSONArray jsonArray = new JSONArray((String) fileCommStatus.getBody());
                SimpleDateFormat format = new GmtDateFormat("yyyy-MM-dd HH:mm:ss");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject file = jsonArray.getJSONObject(i);
                    Date lastModified;
                    if (file.has("lastModified")) {
                        lastModified = format.parse(file.getString("lastModified"));
                    } else {
                        // With no date the entry is stamped now, so an existing local copy with an
                        // earlier date counts as updated.
                        lastModified = new Date();
                    }

                    String fileName = file.getString("name");
                    JSONObject metadata = file.optJSONObject("metadata");
                    if (metadata == null) metadata = new JSONObject();

                    CloudItem existingFile = fileSnapshot.get(fileName);
                    if (existingFile == null) {
                        CloudItem newFile = new CloudItem(manager, fileName, lastModified, metadata, true);
                        newFiles.add(newFile);
                    } else if (lastModified.after(existingFile.lastModified)) {
                        CloudItem updatedFile = new CloudItem(manager, fileName, lastModified, metadata, true);
                        updatedFiles.add(updatedFile);
                        fileSnapshot.remove(fileName);
                    } else {
                        // A remote copy that is not newer replaces the local entry only when the
                        // local one is unsynced and not deleted. applySyncResult applies these
                        // only if the file upload step completed.
                        if (!existingFile.synced && !existingFile.deleted) {
                            CloudItem unchangedFile = new CloudItem(manager, fileName, lastModified, metadata, true);
                            unchangedFiles.add(unchangedFile);
                        }
                        fileSnapshot.remove(fileName);
                    }
                }

                //all remaining files are stale
                staleFiles.addAll(fileSnapshot.values());
                indexFetched = true;
            }else{
                CloudError err = new CloudError(manager, 4, "downloadFileIndexError","commError", fileCommStatus.getError(),this, null);
                errors.add(err);
            }
        } catch (Throwable t) {
            CloudError err = new CloudError(manager, 4, "downloadFileIndexError", t.getClass().getCanonicalName(), t, this, null);
            errors.add(err);
        }
    }

    public boolean isIndexFetched() {
        return indexFetched;
    }

    public int getStatus() {
        return status;
    }

    public boolean isValuesFetched() {
        return valuesFetched;
    }

    @Override
    public void run() {

        EventPoster.post("evCloudManagerSyncStarted", this);

        // getFiles and getValues each take the manager lock to return copies. The snapshots below
        // are then taken under the lock again.
        this.localFiles = manager.getFiles();
        this.localValues = manager.getValues();

        synchronized (manager) {
            valueSnapshot = new HashMap<>(manager.values);
        }
        synchronized (manager) {
            fileSnapshot = new HashMap<>(manager.files);
        }

        if (mode == 0) {
            // Clearing the snapshots makes every remote value and file count as new, and leaves
            // nothing stale or removed.
            this.localValues.clear();
            valueSnapshot.clear();

            this.localFiles.clear();
            fileSnapshot.clear();

            try {
                String url = new StringBuilder()
                        .append(manager.kvUrl)
                        .append("?")
                        .append(manager.queryString)
                        .toString();
                long time = System.currentTimeMillis();
                // A POST carrying only the query string returns the whole store: an array of
                // objects, where each key of each object becomes one entry.
                HttpRequests.ApiResult<String> commStatus = HttpRequests.post(url);
                if(commStatus.isSuccess()) {
                    String jsonString = commStatus.getBody();
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject element = jsonArray.getJSONObject(i);
                        Iterator<String> keys = element.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = element.getString(key);
                            CloudKeyValue kv = new CloudKeyValue(manager, key, value, true);
                            remoteValues.add(kv);

                        }
                    }
                    valuesFetched = true;
                }else{
                    CloudError err = new CloudError(manager, 4, "downloadValuesError","commError", commStatus.getError(),this, null);
                    errors.add(err);
                }
            } catch (Throwable t) {
                CloudError err = new CloudError(manager, 4, "downloadValuesError", t.getClass().getCanonicalName(), t, this, null);
                errors.add(err);
            }

            loadFileIndex();

        } else if (mode == 2) {

            // Upload stuff
            for (CloudKeyValue localValue : this.localValues) {
                if (!localValue.synced) {
                    valuesToSend.add(localValue);
                }
            }

            try {
                String kvUrl = manager.kvUrl;
                HashMap<String,String> params = new HashMap<String,String>();
                params.put("appId", manager.appId);
                if (manager.ssoId != null) params.put("ssoId",manager.ssoId);
                // With nothing to send, the POST still goes out with just the ids, and the reply
                // is the full remote store.
                if(!valuesToSend.isEmpty()) {
                    JSONArray paramData = new JSONArray();
                    for (CloudKeyValue value : valuesToSend) {
                        JSONObject kv = new JSONObject();
                        kv.put(value.key, value.deleted ? "" : value.getValue());
                        paramData.put(kv);
                    }
                    params.put("data", paramData.toString());
                }
                long time = System.currentTimeMillis();
                HttpRequests.ApiResult<String> commStatus = HttpRequests.postWithParams(kvUrl, params);
                if(commStatus.isSuccess()) {
                    String jsonString = commStatus.getBody();
                    JSONArray jsonArray = new JSONArray(jsonString);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject element = jsonArray.getJSONObject(i);
                        Iterator<String> keys = element.keys();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            String value = element.getString(key);
                            CloudKeyValue kv = new CloudKeyValue(manager, key, value);
                            kv.synced = true;
                            remoteValues.add(kv);

                            // For example, a snapshot {x:"1", y:"2"} with the reply {x:"3"} puts x
                            // in conflictingValues and leaves y to become a removed value, so
                            // applySyncResult drops y locally.
                            CloudKeyValue oldValue = valueSnapshot.get(key);
                            if (oldValue == null) {
                                newValues.add(kv);
                            } else {
                                if (!kv.getValue().equals(oldValue.getValue())) {
                                    conflictingValues.add(kv);
                                }
                                valueSnapshot.remove(key);
                            }
                        }
                    }
                    removedValues.addAll(valueSnapshot.values());
                    valuesFetched = true;
                    valuesUploaded = true;
                }else{
                    CloudError err = new CloudError(manager, 4, "downloadValuesError","commError", commStatus.getError(),this, null);
                    errors.add(err);
                }
            } catch (Throwable t) {
                CloudError err = new CloudError(manager, 4, "sendValuesError", t.getClass().getCanonicalName(), t, this, null);
                errors.add(err);
            }

            // The item name is appended URL-encoded, e.g. "...del?appId=a1&package=doc.pdf".
            String deleteUrl = new StringBuilder()
                    .append(manager.deleteUrl)
                    .append("?")
                    .append(manager.queryString)
                    .append("&package=")
                    .toString();

            //delete files
            Iterator<CloudItem> it = this.localFiles.iterator();
            // A deleted item is dropped from localFiles and fileSnapshot, so it is neither
            // uploaded nor reported as stale. Only a success reply without errorCode ERROR marks
            // it synced, which lets applySyncResult remove it.
            while (it.hasNext()) {
                CloudItem item = it.next();
                //translate local deletion into http delete request
                if (item.deleted) {
                    it.remove();
                    fileSnapshot.remove(item.name);
                    deletedFiles.add(item);
                    try {
                        HttpRequests.ApiResult<String> commStatus = HttpRequests.get(deleteUrl+URLEncoder.encode(item.name, "UTF-8"));
                        if(commStatus.isSuccess()){
                            JSONObject json = new JSONObject((String)commStatus.getBody());

                            if(json.optString("errorCode", "OK").equals("ERROR")){
                                //if there is a server-side error msg
                                CloudError err = new CloudError(manager, 4, "deleteFilesError",json.optString("error", "server returned error"), null, this, item);
                                errors.add(err);
                            }else{
                                //no server-side error: mark as synced
                                item.synced = true;
                            }
                            // Set on any successful HTTP reply, including one that reports a
                            // server error.
                            filesDeleted=true;
                        }else{
                            CloudError err = new CloudError(manager, 4, "deleteFilesError","commError", commStatus.getError(),this, item);
                            errors.add(err);
                        }
                    } catch (Throwable t) {
                        CloudError err = new CloudError(manager, 4, "deleteFilesError", t.getClass().getCanonicalName(), t,this, item);
                        errors.add(err);
                    }
                }
            }

            if(filesDeleted){
                //wait before reloading the file index
                try {
                    // Waits five seconds after deletions before the index is fetched again. An
                    // interruption only shortens the wait.
                    Thread.sleep(5000);
                }catch(Throwable t){}
            }

            //upload new or updated files
            String addUrl = manager.addUrl;
            HashMap<String,String> params = new HashMap<String, String>();
            CloudItem item=null;
            // A communication failure leaves the whole labeled block, as does an exception. In
            // both cases filesUploaded stays false, so applySyncResult skips the unchanged and
            // deleted files. A server-reported error for one item does not stop the loop.
            upload:
            try {
                for (Iterator<CloudItem> iterator = localFiles.iterator(); iterator.hasNext(); ) {
                    item = iterator.next();
                    params.clear();
                    if (item.synced) continue;
                    if (item.deleted) continue;
                    params.put("appId", manager.appId);
                    if(manager.ssoId!=null) params.put("ssoId",manager.ssoId);
                    params.put("metadata", item.metadata.toString());

                    // Sends the item's file under the field name "package", together with the ids
                    // and the item's metadata as JSON.
                    HttpRequests.ApiResult<String> commStatus = HttpRequests.upload(addUrl, params, "package", item.getFile());
                    if(commStatus.isSuccess()){
                        JSONObject json = new JSONObject((String) commStatus.getBody());

                        if(json.optString("errorCode", "OK").equals("ERROR")){
                            //if there is a server-side error msg
                            CloudError err = new CloudError(manager, 4, "uploadFilesError",json.optString("error", "server returned error"), null, this, item);
                            errors.add(err);
                        }else{
                            //no server-side error: mark as synced
                            item.synced = true;
                        }
                    }else{
                        CloudError err = new CloudError(manager, 4, "uploadFilesError","commError", commStatus.getError(),this, item);
                        errors.add(err);
                        break upload;
                    }
                }
                filesUploaded = true;

            } catch (Throwable t) {
                CloudError err = new CloudError(manager, 4, "uploadFilesError", t.getClass().getCanonicalName(), t,this, item);
                errors.add(err);
            }

            // Runs after the deletes and uploads, so the fetched index includes their results.
            loadFileIndex();
        }

        if (errors.isEmpty()) {
            status = 2;
        } else {
            status = 3;
            CloudError.postSyncError(manager, this, errors);
        }

        // Runs synchronized on the manager and ends by saving the cache. When status is 2 or 3 it
        // also posts evCloudManagerSync.
        manager.applySyncResult(this);

    }
}
