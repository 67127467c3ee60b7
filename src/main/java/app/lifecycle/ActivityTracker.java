/*
 * Counts the app's started activities to decide when a user session begins and ends, and remembers
 * which activity is in the foreground. The tracker registers itself for lifecycle callbacks when
 * it is built. Each onActivityStarted calls startSession, which on the first start with no live
 * session registers the connectivity receiver, notifies the state provider, reinitializes the
 * session store and posts evAppSessionActive true. Each onActivityStopped calls stopSession; when
 * the count reaches zero, stopCheck runs three seconds later, and endSession undoes that setup if
 * no activity has started in between and no newer check is pending. requestExit sets a flag that
 * makes endSession end the process.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.IntentFilter;
import android.os.Bundle;

import com.obnomex.events.EventPoster;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PBaseActivity;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class ActivityTracker implements Application.ActivityLifecycleCallbacks {


    /**
     * Activities between onActivityStarted and onActivityStopped; zero means none of them is
     * visible.
     */
    protected int startedCount = 0;
    /**
     * Becomes true at session setup and false only in endSession, so it stays true during the
     * three-second wait and a restart in that window skips setup.
     */
    protected boolean sessionActive = false;
    /**
     * The P4PBaseActivity last created (when none was set), started or resumed; cleared when that
     * activity stops, so it is null while none is in front.
     */
    protected P4PBaseActivity currentActivity;
    /**
     * Set by requestExit and read by endSession to decide whether to end the process instead of
     * posting the session-ended event.
     */
    protected boolean exitRequested = false;
    /**
     * Scheduled stopChecks that have not run yet. Example: a stop at 0 s makes it 1, a start, then
     * a stop at 1 s makes it 2; the check at 3 s drops it to 1 and does nothing, and the check at
     * 4 s drops it to 0 and ends the session if startedCount is still 0.
     */
    private int pendingStopChecks = 0;

    /**
     * Checks the count again after the delay, so a quick switch between activities (stop, then
     * start) does not end the session. Only the most recently scheduled check may end it.
     */
    protected Runnable stopCheck = new Runnable() {
        @Override
        public void run() {
            // Takes the same lock as the increment in stopSession, so the counter cannot be
            // changed by both at once.
            synchronized (ActivityTracker.this) {
                if (--pendingStopChecks == 0 && startedCount == 0) {
                    endSession();
                }
            }
        }
    };

    /**
     * Callbacks are only delivered after this registration, so activities created before the
     * tracker exists are not counted.
     */
    public ActivityTracker() {
        App.getInstance().registerActivityLifecycleCallbacks(this);
    }


    /**
     * Called from the synchronized onActivityStarted. Setup runs only on a start from zero while
     * no session is live; a start during the grace period finds sessionActive still true and only
     * raises the count.
     */
    public void startSession() {
        if (startedCount == 0) {
            if(!sessionActive) {
                sessionActive = true;
                // Paired with the unregisterReceiver call in endSession; the network policy object
                // serves as the connectivity receiver.
                App.getInstance().registerReceiver(Objects.requireNonNull(App.getInstance().getNetworkPolicy()), new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
                App.getInstance().getAppStateProvider().onSessionStarted();
                App.getInstance().getSessionStore().reinitialize();
                Objects.requireNonNull(App.getInstance().getAccountManager());
                EventPoster.post("evAppSessionActive", Boolean.valueOf(true));
            }
        }
        // Raised on every call, after any setup, so the first activity leaves the count at 1.
        startedCount++;
    }

    /**
     * Instead of ending the session at once, a zero count counts up pendingStopChecks and
     * schedules stopCheck, which decides later.
     */
    public void stopSession() {
        startedCount--;
        if (startedCount == 0) {
            synchronized (this) {
                pendingStopChecks++;
            }
            // Grace period of three seconds that covers the stop-then-start of switching between
            // activities.
            App.getInstance().getScheduledExecutor().schedule(stopCheck, 3000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Runs on the scheduled executor through stopCheck and reverses the steps of startSession.
     */
    protected final void endSession() {
        sessionActive = false;
        App.getInstance().unregisterReceiver(Objects.requireNonNull(App.getInstance().getNetworkPolicy()));
        App.getInstance().getAppStateProvider().onSessionEnded();
        Objects.requireNonNull(App.getInstance().getSessionStore());
        Objects.requireNonNull(App.getInstance().getAccountManager());

        boolean isExitRequested;
        synchronized (this) {
            isExitRequested = exitRequested;
        }
        // When an exit was requested, the process ends here, so the false session event is never
        // posted.
        if (isExitRequested) {
            System.exit(0);
        }
        EventPoster.post("evAppSessionActive", false);
    }

    /**
     * Sets the flag, then finishes the current activity on the UI thread; once it stops and the
     * grace period passes, endSession exits. If there is no current activity, the call on null
     * throws and the catch swallows it, leaving only the flag set.
     */
    public synchronized void requestExit() {
        try {
            exitRequested = true;
            getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Read again when the runnable executes, because the current activity may
                    // change between posting and running.
                    P4PBaseActivity current = getCurrentActivity();
                    if (current != null) {
                        current.finish();
                    }
                }
            });
        } catch (Throwable thr) {
            // no activity to finish
        }
    }

    public synchronized P4PBaseActivity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * False during the grace period, since sessionActive is still true but startedCount is already
     * 0.
     */
    public synchronized boolean isSessionActive() {
        return sessionActive && (startedCount > 0);
    }

    public synchronized boolean isExitRequested() {
        return exitRequested;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Only P4PBaseActivity instances are kept as the current activity.
        if (!(activity instanceof P4PBaseActivity))
            return;

        // Creation fills the slot only when it is empty; start and resume always overwrite it.
        if (currentActivity == null) {
            currentActivity = (P4PBaseActivity) activity;
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (!(activity instanceof P4PBaseActivity))
            return;

        currentActivity = (P4PBaseActivity) activity;
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        String TAG = activity.getClass().getSimpleName();
        // Every activity counts towards the session, including ones that are not P4PBaseActivity,
        // because startSession runs before the type check.
        startSession();
        if (!(activity instanceof P4PBaseActivity))
            return;

        currentActivity = (P4PBaseActivity) activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        String TAG = activity.getClass().getSimpleName();
        // Clears the slot only if the stopping activity is the current one: if A and B are started
        // and A stops while B is current, B stays.
        stopSession();
        if (activity == currentActivity) {
            currentActivity = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

}
