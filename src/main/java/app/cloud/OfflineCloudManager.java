/*
 * Manager that works only from the local cache: all sync and merge calls are ignored, and syncNow
 * just saves the maps to disk.
 */
package app.cloud;

import java.io.File;

public class OfflineCloudManager extends CloudManager {

    protected OfflineCloudManager(File cacheDir, String secret) {
        super(cacheDir, secret);
    }

    @Override
    synchronized void applySyncResult(SyncTask task) {
        //do nothing
    }

    @Override
    public synchronized void startSync() {
        //do nothing
    }

    @Override
    public synchronized void syncNow() {
        saveAll();
    }

    @Override
    public void mergeToSso(CloudManager content) {
        // do nothing
    }
}
