/*
 * Constructing a configuration also initializes AppBootstrap once, when no instance exists yet.
 */
package com.obnomex.p4p.core;

import com.obnomex.p4p.core.config.Configuration;

public class AppBootstrapGuard extends Configuration {
    public AppBootstrapGuard() {
        if( AppBootstrap.instance == null ) {
            AppBootstrap.init();
        }

    }
}
