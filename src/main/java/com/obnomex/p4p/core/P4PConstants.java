package com.obnomex.p4p.core;

/**
 * Fixed values of the HTTP layer: the credentials of the in-app message requests, the certificate
 * pins of the publisher host and the status names of the entitlement sync reply.
 */
public class P4PConstants {

    public static final P4PConstants INSTANCE = new P4PConstants();

    public final String httpUser;
    public final String httpPassword;

    private P4PConstants() {
        // Same credentials as the app's default client.
        this.httpUser = App.getInstance().getAppConfig().getAuthUser();
        this.httpPassword = App.getInstance().getAppConfig().getAuthPassword();
    }

    public static class HeaderNames {
        /**
         * Host pattern the pins apply to; other hosts are not pinned.
         */
        public static final String PINNED_HOST = "*.publisher.example";
        public static final String PIN_PRIMARY = "sha256/AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA=";
        public static final String PIN_SECONDARY = "sha256/BBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBBA=";
        public static final String PIN_TERTIARY = "sha256/CCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCCA=";

        /**
         * JSON key of the status message in an entitlement sync reply.
         */
        public static final String STATUS_MESSAGE = "statusMessage";
        /**
         * Status messages after which the item stays unsynced and is sent again.
         */
        public static final String STATUS_RETRY = "retry";
        public static final String STATUS_PENDING = "pending";
    }
}
