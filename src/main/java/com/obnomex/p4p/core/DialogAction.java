package com.obnomex.p4p.core;

/**
 * Dialog button action whose execute() runs on the current activity's UI thread.
 */
public abstract class DialogAction extends UiThreadTask {
}
