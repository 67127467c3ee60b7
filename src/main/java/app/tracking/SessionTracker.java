package app.tracking;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.TimeUnit;

/**
 * Counts started components. The session starts with the first one and ends 10 seconds after the
 * last one stops, unless another starts first.
 */
class SessionTracker implements Application.ActivityLifecycleCallbacks, ComponentTracker.ComponentListener {


    protected AppCore core;

    protected int activeComponents = 0;
    protected boolean sessionStarted = false;
    private int pendingEndTasks = 0;


    // ends the session unless a component was started in the meantime
    protected Runnable endSessionTask = new Runnable() {
        @Override
        public synchronized void run() {
            // Checked again when the task runs, because a component may have started during the
            // 10-second delay; a count above zero leaves the session running. Only the most
            // recently scheduled task may end the session.
            synchronized (SessionTracker.this) {
                pendingEndTasks--;
                if (activeComponents == 0 && pendingEndTasks == 0) {
                    end("delay");
                }
            }
        }
    };


    SessionTracker(AppCore core) {
        this.core = core;
        core.context.application.registerActivityLifecycleCallbacks(this);
        this.core.tracker.listeners.add(this);
    }

    @Override
    public boolean onComponentEvent(String event, String name) {
        if (event.equals("componentStart")) {
            onActivityStarting(name);
            return true;
        }

        if (event.equals("componentStop")) {
            onActivityStopping(name);
            return true;
        }

        // False tells the caller that events other than start and stop were not handled.
        return false;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Reported to core.tracker, where this class is registered as a listener, rather than
        // counted here directly.
        core.tracker.onComponentEvent("componentStart", activity.getClass().getName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        core.tracker.onComponentEvent("componentStop", activity.getClass().getName());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    //
    // Session handling
    //
    protected void onActivityStarting(String name) {
        synchronized (this) {
            // The sessionStarted check stops a second session_start when a component starts while
            // an end is still pending, that is, the count is zero but the session has not ended.
            if (activeComponents == 0 && !sessionStarted) {
                start("component");
            }
            activeComponents++;

            core.log("SessionTracker.componentStart(" + name + ")" + " -> ActiveComponentsCount=" + activeComponents);
        }
    }

    protected void onActivityStopping(String name) {
        synchronized (this) {
            activeComponents--;

            // A new end task is scheduled every time the count drops to zero; an earlier task that
            // runs while a later one is still pending does nothing.
            if (activeComponents == 0) {
                //end session in 10s
                pendingEndTasks++;
                core.scheduler.schedule(endSessionTask, 10, TimeUnit.SECONDS);
            }

            core.log("SessionTracker.componentStop(" + name + ")" + " -> ActiveComponentsCount=" + activeComponents);
        }
    }

    protected synchronized void start(String reason) {
        sessionStarted = true;
        core.logEvent("session_start", null);
        core.accountManager.refresh();
    }

    protected synchronized void end(String reason) {
        sessionStarted = false;
        core.logEvent("session_end", null);
        core.accountManager.refresh();
        core.save(true);
    }

}
