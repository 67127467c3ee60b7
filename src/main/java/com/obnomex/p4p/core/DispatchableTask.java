/*
 * A runnable task that routes itself by subclass: dispatch picks the thread, run calls execute,
 * and as a dialog callback call dispatches it.
 */
package com.obnomex.p4p.core;

public abstract class DispatchableTask implements Runnable, DialogCallback {

    /**
     * Only UiThreadTask and UpdateAction subclasses run; any other subclass is silently not
     * scheduled.
     */
    public void dispatch() {
        if( this instanceof UiThreadTask) {
            try {
                App.getInstance().getCurrentActivity().runOnUiThread(this);
            } catch (Throwable t) {
                App.logWarning("P4PLib2", "runOnUiThread EX", t);
            }
        } else if( this instanceof UpdateAction ) {
            App.getInstance().getScheduledExecutor().execute(this);
        }

    }

    /**
     * As a dialog button action the task is dispatched.
     */
    @Override
    public void call() {
        dispatch();
    }

    @Override
    public final void run() {
        this.execute();
    }

    public abstract void execute();
}
