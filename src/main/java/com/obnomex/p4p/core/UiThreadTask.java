/*
 * Marker type; dispatch runs its instances on the UI thread.
 */
package com.obnomex.p4p.core;

public abstract class UiThreadTask extends DispatchableTask {
    public UiThreadTask() {
    }
}
