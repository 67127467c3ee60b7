package com.obnomex.p4p.core.config;

/**
 * Process-wide fixed values, reached through App.getConfiguration(). The names the purchase
 * verification reads (algorithms and the reflective verifier) are not set in this build, so no
 * purchase signature verifies.
 */
public class Configuration {

    public String KEY_FACTORY_ALGORITHM;
    public String SIGNATURE_ALGORITHM;
    public String STUB_CLASS_NAME;
    public String CALLBACK_CLASS_NAME;
    public String GET_STUB_METHOD;
    public String SET_CALLBACK_METHOD;
    public String VERIFY_METHOD_NAME;
    public String BYTE_ARRAY_CLASS_NAME;
    public String VERIFY_RESULT_METHOD;

    /**
     * Product ids starting with this are free issues, claimed without a store purchase.
     */
    public final String SUBSCRIPTION_PRODUCT_PREFIX = "freeIssue.";

    public final AppInfo appInfo = new AppInfo();

    public static class AppInfo {
        /**
         * Mixed into the cloud bookmark folder hash.
         */
        public final String secret = "cloud-secret-kiosk-01";
    }
}
