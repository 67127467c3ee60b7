package com.obnomex.baseapp;

import com.obnomex.p4p.core.App;

import de.motorpresse.ams.digimagkiosk.R;

/**
 * This build's settings, read by CloneApp's AppConfig (see the mapping at the top of
 * com.obnomex.p4p.core.AppConfig). Server addresses come from the string resource
 * server_base_url.
 */
public class CloneConfig {

    public static CloneConfig config;

    /** tracking URL (AppConfig a) */
    public String j;
    /** app version, equal to the manifest versionName (AppConfig b) */
    public String d;
    /** application id sent with requests (AppConfig c) */
    public String h;
    /** app id in the server config (AppConfig d) */
    public String i;
    /** server config URL (AppConfig e) */
    public String g;
    /** HTTP user (AppConfig f) */
    public String q;
    /** HTTP password (AppConfig g) */
    public String l;
    /** billing public key, left empty (AppConfig h) */
    public String k;
    /** cache file key (AppConfig i) */
    public String n;
    /** encryption key of the app's stored files (AppConfig j) */
    public String s;
    /** key of the user id and login store (AppConfig k) */
    public String f;

    /**
     * Builds the settings; needs App.getInstance() for the server_base_url resource.
     */
    public static void init() {
        CloneConfig c = new CloneConfig();
        String base = App.getInstance().getString(R.string.server_base_url);
        c.j = base + "track";
        c.d = "1.0";
        c.h = "com.example.newsstand.appreader";
        c.i = "kiosk";
        c.g = base + "config/";
        c.q = "kiosk";
        c.l = "kiosk-local";
        c.k = "";
        c.n = "cache-key-kiosk-01";
        c.s = "files-key-kiosk-01";
        c.f = "store-key-kiosk-01";
        config = c;
    }
}
