package app.base.tracking;

import java.util.Map;

/**
 * Supplies the app's own values that go with every tracking event.
 */
public interface AppCallbacks {

    /**
     * Puts the app's tracking parameters into params; throws IllegalStateException while they are
     * not known yet.
     */
    void fillTrackingParams(Map<String, Object> params);
}
