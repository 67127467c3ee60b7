package com.obnomex.p4p.core;

/**
 * Dialog button action that runs onClick() directly on the click.
 */
public abstract class ConfirmCallback implements DialogCallback {

    @Override
    public final void call() {
        onClick();
    }

    public abstract void onClick();
}
