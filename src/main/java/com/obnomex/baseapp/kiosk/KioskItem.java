/*
 * Holds one kiosk list entry, built either from a key and title or from a publication with an
 * initial enabled state; index is stored as given.
 */
package com.obnomex.baseapp.kiosk;


import com.obnomex.p4p.core.App;

public class KioskItem {
    private String key;
    private int index;
    private boolean enabled;
    private String title;
    private app.magazine.group.IssueGroup publication;

    public KioskItem(String key, int index, String defaultTry) {
        this.key = key;
        this.index = index;
        this.title = defaultTry;
    }

    public KioskItem(app.magazine.group.IssueGroup p, int index, boolean defaultTry) {
        this.publication = p;
        this.index = index;
        this.enabled = defaultTry;
    }

    public String getTitle() {
        return title;
    }

    public app.magazine.group.IssueGroup getPublication() {
        return publication;
    }

    public String getKey() {
        return key;
    }

    public int getIndex() {
        return index;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets the flag and saves it asynchronously in the private preference file fName, keyed by the
     * publication's group id as a string; this needs an item built from a publication.
     */
    public void persistEnabled(boolean value, String fName) {
        enabled = value;

        App.getInstance().getSharedPreferences(fName, 0).edit().putBoolean(String.valueOf(publication.getGroupId()), enabled).apply();
    }
}
