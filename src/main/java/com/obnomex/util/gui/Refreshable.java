package com.obnomex.util.gui;

/**
 * Told to refresh its views when the data it shows has changed.
 */
public interface Refreshable {
    void onRefresh();
}
