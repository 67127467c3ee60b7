package com.obnomex.p4p.core;

/**
 * Creating one runs AppBootstrap.init() only when AppBootstrap.instance is still null.
 */
public class AppBootstrapGuard {
    public AppBootstrapGuard() {
        if( AppBootstrap.instance == null ) {
            AppBootstrap.init();
        }

    }
}
