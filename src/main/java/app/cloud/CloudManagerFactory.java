/*
 * Builds the CloudManager for the account currently signed in, taking the service URLs and ids
 * from the app configuration. A manager whose appId and ssoId match the account is reused and told
 * to sync at once. Otherwise a new manager is created with its own cache folder. When the account
 * moves from no ssoId to an ssoId under the same appId, the new manager queues a merge before
 * starting its init. Any failure is posted as an init error and null is returned.
 */
package app.cloud;

import app.p4p.device.DeviceRegistry.UserId;
import app.magazine.group.AppConfig;

import com.obnomex.p4p.core.App;
import com.obnomex.util.CryptoUtil;

import java.io.File;

public class CloudManagerFactory {

    public CloudManager create(CloudManager old){
        try {

            AppConfig appConfig = App.getInstance().getCurrentAppState().getConfig();
            UserId userId = App.getInstance().getAccountManager().getUserId();

            String pitcCloudService = appConfig.getParameters().optString("PITCService", null);
            // The trailing slash makes the "kvstore", "add", "del" and "merge" suffixes become
            // path segments, for example ".../api" becomes ".../api/kvstore".
            if (!pitcCloudService.endsWith("/")) pitcCloudService = pitcCloudService + "/";

            String fileBaseUrl = appConfig.getParameters().optString("PITCContentUrl");
            if (!fileBaseUrl.endsWith("/")) fileBaseUrl = fileBaseUrl + "/";

            //check if old manager valid and reusable
            if (old != null
                    && old.appId.equals(userId.appId)
                    && (userId.p4pSsoId == null && old.ssoId == null || userId.p4pSsoId != null && userId.p4pSsoId.equals(old.ssoId))) {
                // Its state is already loaded, so the manager uploads and reloads instead of
                // running init again.
                old.syncNow();
                return old;
            }

            File downloadDir = App.getInstance().getDownloadStore().getDataDirectory();

            // The local folder is "cm" plus the md5 hex of (ssoId, or appId) followed by the
            // configured app id (AppConfig), so each account gets its own folder.
            File cacheDir = new File(downloadDir, new StringBuilder()
                    .append("cm")
                    .append(CryptoUtil.md5Hex(new StringBuilder()
                            .append(userId.p4pSsoId == null ? userId.appId : userId.p4pSsoId)
                            .append(App.getInstance().getAppConfig().getAppId())
                            .toString()))
                    .toString());

            if(!cacheDir.exists()){
                cacheDir.mkdirs();
            }

            // The app's encryption key becomes the cache encryption key.
            String dk = App.getInstance().getAppConfig().getEncryptionKey();
            String secret = App.getInstance().getConfiguration().appInfo.secret;
            CloudManager newManager = new CloudManager(cacheDir, secret, dk, pitcCloudService, fileBaseUrl, userId.appId, userId.p4pSsoId);
                // The merge is queued before startInit, so on the single-thread executor it runs
                // before the new cache is loaded.
                if(old!=null && old.appId.equals(newManager.appId) && old.ssoId==null && newManager.ssoId!=null)
                    newManager.mergeToSso(old);

            newManager.startInit();
            return newManager;

        }catch(Throwable t){
            // There may be no manager yet, so null is passed as the manager.
            CloudError.postInitError(null, t);
        }
        return null;
    }
}
