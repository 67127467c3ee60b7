/*
 * Holds the app-wide tracking switch as a singleton: init builds the instance, which reads the
 * flag once from private preferences, with tracking on by default.
 */
package app.tracking;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;

public class TrackingManager {

    private static TrackingManager instance;

    protected Application application;
    private boolean trackingEnabled;
    private HashSet<TrackingListener> listeners = new HashSet<TrackingListener>();

    protected TrackingManager(Application application) {
        this.application = application;

        final SharedPreferences settings = application.getSharedPreferences("prefTrackingManager", Context.MODE_PRIVATE);
        trackingEnabled = settings.getBoolean("prefTrackingIsOn" , true);
    }

    /**
     * Returns null until init has been called; each init call replaces the instance.
     */
    public static TrackingManager getInstance() {
        return instance;
    }

    public static void init(Application application) {
        instance = new TrackingManager(application);
    }

    /**
     * Backed by a HashSet, so adding the same listener twice keeps one entry.
     */
    public void addListener(TrackingListener listener) {
        listeners.add(listener);
    }

    public interface TrackingListener {

    }

    public boolean isTrackingDisabled() {
        return !trackingEnabled;
    }

    public boolean isTrackingEnabled() {
        return trackingEnabled;
    }
}
