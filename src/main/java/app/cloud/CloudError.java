/*
 * Carries one cloud-manager failure and broadcasts it as evCloudManagerError through three static
 * post methods, each of which sets a fixed numeric type. postInitError takes the code and message
 * from the throwable's class name and message, postError takes them from the caller, and
 * postSyncError wraps a list of sub-errors. toString renders the type as a name for logging.
 */
package app.cloud;

import java.util.List;

import com.obnomex.events.EventPoster;

public class CloudError {

    private int              errorType;
    private String           errorCode;
    private String           errorMessage;
    private List<CloudError> issues;


    public CloudError(CloudManager source, int errorType, String errorCode, String errorMsg, Throwable err, SyncTask syncTask, CloudItem file) {
        this.errorType = errorType;
        this.errorCode = errorCode;
        this.errorMessage = errorMsg;
    }

    public static void postInitError(CloudManager source, Throwable err) {
        EventPoster.post("evCloudManagerError", new CloudError(source, 1, err.getClass().getName(), err.getMessage(), err, null, null));
    }

    public static void postError(CloudManager source, String err, String errMsg, Throwable throwable) {
        EventPoster.post("evCloudManagerError", new CloudError(source, 2, err, errMsg, throwable, null, null));
    }

    /**
     * The sub-error list is attached after construction; toString prints it through the list's own
     * toString, so each element appears as a nested CloudError{...}.
     */
    public static void postSyncError(CloudManager source, SyncTask task, List<CloudError> errors) {
        CloudError err = new CloudError(source, 3, "sync error", "check sub errors for details", null, task, null);
        err.issues = errors;
        EventPoster.post("evCloudManagerError", err);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("CloudError{");
        sb.append("mType=");
        // The post methods here produce only types 1 to 3; values 4 to 6 have names but no post
        // method here, and any other value prints CloudError-UNKNOWN.
        switch (errorType) {
            case 1:
                sb.append("INIT_ERROR");
                break;
            case 2:
                sb.append("MERGE_TO_SSO_ERROR");
                break;
            case 3:
                sb.append("SYNC_ERROR");
                break;
            case 4:
                sb.append("SYNC_SUB_ERROR");
                break;
            case 5:
                sb.append("FILE_DOWNLOAD_ERROR");
                break;
            case 6:
                sb.append("SAVE_LOCAL_ERROR");
                break;
            default:
                sb.append("CloudError-UNKNOWN");
        }
        sb.append(", mMsg='").append(errorMessage).append('\'');
        sb.append(", mErrCode='").append(errorCode).append('\'');
        sb.append(", mSubErrors=").append(issues);
        sb.append('}');
        return sb.toString();
    }
}
