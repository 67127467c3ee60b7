package com.obnomex.p4p.core;

/**
 * Action of a dialog button; call() runs when the button is clicked.
 */
public interface DialogCallback {
    void call();
}
