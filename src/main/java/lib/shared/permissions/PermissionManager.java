package lib.shared.permissions;

/**
 * Receives the results of the runtime permission requests made through it. No request of this app
 * goes through it, so it claims no result and the activity handles each one itself.
 */
public class PermissionManager {

    private static final PermissionManager INSTANCE = new PermissionManager();

    public static PermissionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Returns whether the result belonged to a request made through this manager.
     */
    public boolean handlePermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        return false;
    }
}
