package com.obnomex.p4p.core;

/**
 * Marks the process as bootstrapped; init() runs once per process, first thing in App.onCreate
 * (through AppBootstrapGuard).
 */
public class AppBootstrap {

    static AppBootstrap instance;

    static synchronized void init() {
        if (instance == null) {
            instance = new AppBootstrap();
        }
    }
}
