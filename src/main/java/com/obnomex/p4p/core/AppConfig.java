// Mapping: a=ApiUrl, b=AppVersion/VersionName/BaseUrl, c=ApplicationId, d=AppId, e=SetResetFlagUrl, f=AuthUser, g=AuthPassword, h=PayLibConfig, i=CacheKey, j=EncryptionKey/StorageKey, k=CryptoKey/Secret
package com.obnomex.p4p.core;

/**
 * The build's local settings (server addresses, app identity, credentials and file keys). The
 * subclass made by the app returns each value from its single-letter getter; everything else reads
 * them through the named getters.
 */
public abstract class AppConfig {

    public abstract String a();

    public abstract String b();

    public abstract String c();

    public abstract String d();

    public abstract String e();

    public abstract String f();

    public abstract String g();

    public abstract String h();

    public abstract String i();

    public abstract String j();

    public abstract String k();

    /**
     * URL that tracking events are sent to.
     */
    public String getApiUrl() {
        return a();
    }

    /**
     * The installed versionName must start with this.
     */
    public String getAppVersion() {
        return b();
    }

    public String getVersionName() {
        return b();
    }

    /**
     * Compared by AppLoader with the version it reads from the device info.
     */
    public String getBaseUrl() {
        return b();
    }

    public String getApplicationId() {
        return c();
    }

    /**
     * Id of this app in the server's config list; appended to the config URL.
     */
    public String getAppId() {
        return d();
    }

    /**
     * URL of the server config, to which the app id is appended.
     */
    public String getSetResetFlagUrl() {
        return e();
    }

    public String getAuthUser() {
        return f();
    }

    public String getAuthPassword() {
        return g();
    }

    /**
     * Base64 public key that purchase signatures are verified with.
     */
    public String getPayLibConfig() {
        return h();
    }

    /**
     * XOR key of the cached server data files.
     */
    public String getCacheKey() {
        return i();
    }

    public String getEncryptionKey() {
        return j();
    }

    public String getStorageKey() {
        return j();
    }

    public String getCryptoKey() {
        return k();
    }

    public String getSecret() {
        return k();
    }
}
