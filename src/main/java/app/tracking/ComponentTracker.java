package app.tracking;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands the start and stop of the app's components ("componentStart", "componentStop") on to its
 * listeners.
 */
public class ComponentTracker {

    public interface ComponentListener {
        /**
         * Returns whether the event was handled.
         */
        boolean onComponentEvent(String event, String name);
    }

    protected final List<ComponentListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Returns whether any listener handled the event.
     */
    public boolean onComponentEvent(String event, String name) {
        boolean handled = false;
        for (ComponentListener listener : listeners) {
            handled |= listener.onComponentEvent(event, name);
        }
        return handled;
    }
}
