/*
 * Task whose refresh simply dispatches it through DispatchableTask.
 */
package com.obnomex.p4p.core;

public abstract class RefreshingJob extends DispatchableTask {

    public void refresh() {
        dispatch();
    }

}
