/*
 * Factory that always keeps an existing manager. Otherwise it creates an OfflineCloudManager whose
 * cache folder name comes from the md5 hex of "OFFLINE_CLOUD" plus the app id, so it is shared by
 * all accounts of the app. It starts the load and returns null after posting an init error if
 * anything throws.
 */
package app.cloud;

import com.obnomex.p4p.core.App;
import com.obnomex.util.CryptoUtil;

import java.io.File;

public class OfflineCloudManagerFactory extends CloudManagerFactory {

    @Override
    public CloudManager create(CloudManager old) {

        // Any existing manager is returned as is, whether or not it is an offline one.
        if(old!=null)
            return old;

        try {

            File downloadDir = App.getInstance().getDownloadStore().getDataDirectory();
            File cacheDir = new File(downloadDir, new StringBuilder()
                    .append("cm")
                    .append(CryptoUtil.md5Hex(new StringBuilder()
                            .append("OFFLINE_CLOUD")
                            .append(App.getInstance().getAppConfig().getAppId())
                            .toString()))
                    .toString());

            if(!cacheDir.exists()){
                cacheDir.mkdirs();
            }

            String dk = App.getInstance().getAppConfig().getEncryptionKey();
            // The app's encryption key becomes the cache encryption key.
            CloudManager newManager = new OfflineCloudManager(cacheDir, dk);
            // Loads the cached maps on the manager's background thread.
            newManager.startInit();

            return newManager;

        }catch(Throwable t){
            CloudError.postInitError(null, t);
        }
        return null;
    }
}
