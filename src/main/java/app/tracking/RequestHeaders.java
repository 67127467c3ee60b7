package app.tracking;

/**
 * Names used for the HTTP header of the tracking requests.
 */
public class RequestHeaders {

    public static class Values {
        /**
         * Name of the header that carries the client's identity values.
         */
        public static final String SECTION = "X-Tracking-Client";
        /**
         * Tracking parameters that can be listed in that header.
         */
        public static final String APP_ID = "app_id";
        public static final String APP_VERSION = "app_version";
        public static final String SSO_ID = "sso_id";
    }
}
