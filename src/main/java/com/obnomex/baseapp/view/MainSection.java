/*
 * Enumerates four top-level sections: kiosk, archive, bookmarks, settings.
 */
package com.obnomex.baseapp.view;

public enum MainSection {
    KIOSK,
    ARCHIVE,
    BOOKMARKS,
    SETTINGS
}
