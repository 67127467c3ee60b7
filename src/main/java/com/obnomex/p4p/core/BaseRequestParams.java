/*
 * Gathers app, user and device facts from the App singleton and attaches them to outgoing
 * requests, either as URL query parameters or as form fields. The getters read user ids from the
 * account manager, locale from the default Locale, and device data from Build and the window
 * display. Version code, device info and user agent are computed once and cached in fields.
 * appendQueryParams and putParams both call every getter before adding anything, so a getter that
 * throws leaves the URL or map without any of the added values.
 */
package com.obnomex.p4p.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import app.p4p.device.DeviceRegistry;
import app.tracking.TrackingManager;
import text.util.TextUtils2;

import de.motorpresse.ams.digimagkiosk.R;

import java.util.Locale;
import java.util.Map;

public class BaseRequestParams implements TrackingManager.TrackingListener {

    /**
     * Cached version code; -1 means not read yet or the lookup failed, so a failed lookup is
     * retried on the next call.
     */
    protected int versionCode = -1;
    /**
     * Both strings are built lazily on first use and then reused for the lifetime of this object.
     */
    protected volatile String userAgent;
    protected volatile String deviceInfo;

    BaseRequestParams() {
    }

    /**
     * Null when the account manager has no user id.
     */
    public String getAppId() {
        String ret = null;
        if( App.getInstance().getAccountManager().getUserId() != null ) {
            ret = App.getInstance().getAccountManager().getUserId().appId;
        }
        return ret;
    }

    public String getAppName() {
        return App.getInstance().getAppConfig().getVersionName();
    }

    /**
     * Reads the package's versionCode from the package manager and keeps it after the first
     * success; any exception is swallowed and -1 returned.
     */
    public int getVersionCode() {
        if( this.versionCode >= 0 ) {
            return this.versionCode;
        }
        try {
            PackageInfo info = App.getInstance().getPackageManager().getPackageInfo(App.getInstance().getPackageName(), 128);
            this.versionCode = info.versionCode;
        } catch( Throwable t ) {
            // NOP
        }
        return this.versionCode;
    }

    public String getCarrier() {
        Configuration config = App.getInstance().getResources().getConfiguration();
        // Mobile country code and network code from the current configuration, joined by
        // TextUtils2.concat.
        return TextUtils2.concat(Integer.toString(config.mcc), Integer.toString(config.mnc));
    }

    /**
     * Country and language come from the JVM default locale at call time, so a locale change
     * reaches later calls but not the cached user agent.
     */
    public String getCountry() {
        return java.util.Locale.getDefault().getCountry();
    }

    public String getLanguage() {
        return java.util.Locale.getDefault().getLanguage();
    }

    /**
     * Format is manufacturer;model;WxH;dpi, with width and height in density-independent units and
     * the smaller side first; if the display lookup throws, resolution stays 0x0 and dpi 0.
     * Example: 1080x2400 pixels at density 3.0 gives 360x800.
     */
    public String getDeviceInfo() {
        if( this.deviceInfo == null ) {
            String manufacturer = Build.MANUFACTURER;
            String model = Build.MODEL;
            String resolution = "0x0";
            String densityDpi = "0";
            try {
                Display display = ((WindowManager)App.getInstance().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                // getRealMetrics overwrites the same object with the full display size, so the
                // pixel counts used below include areas such as system bars.
                display.getRealMetrics(metrics);
                float densityX = App.getInstance().getResources().getDisplayMetrics().density;
                int screenHeight = Math.round((float)metrics.heightPixels / densityX);
                int screenWidth = Math.round((float)metrics.widthPixels / densityX);
                // smaller side first
                if( screenHeight < screenWidth ) {
                    int tmp = screenHeight;
                    screenHeight = screenWidth;
                    screenWidth = tmp;
                }

                resolution = Integer.toString(screenWidth) + "x" + Integer.toString(screenHeight);
                densityDpi = Integer.toString(metrics.densityDpi);
            } catch (Throwable t) {
                // NOP
            }

            this.deviceInfo = manufacturer + ";" + model + ";" + resolution + ";" + densityDpi;
        }

        return this.deviceInfo;
    }

    /**
     * 1 on a device with the phone layout, 2 on one with the tablet layout.
     */
    public int getDeviceType() {
        return App.getInstance().getResources().getBoolean(R.bool.isSmartphoneUi) ? 1 : 2;
    }

    public String getSsoId() {
        String ret = null;
        if( App.getInstance().getAccountManager().getUserId() != null ) {
            ret = App.getInstance().getAccountManager().getUserId().p4pSsoId;
        }
        return ret;
    }

    /**
     * Prefers the logged-in user's udid and falls back to the device registry id when no user id
     * exists.
     */
    public String getUdid() {
        String ret = null;
        if( App.getInstance().getAccountManager().getUserId() != null ) {
            ret = App.getInstance().getAccountManager().getUserId().udid;
        } else {
            ret = DeviceRegistry.getDeviceId();
        }

        return ret;
    }

    /**
     * Fields are platform, OS release, package name, version name, language and country, each
     * followed by a semicolon, then the whole string is lower-cased; it is built once and cached.
     */
    public String getUserAgent() {
        if( this.userAgent == null ) {
            TrackingManager.getInstance().isTrackingEnabled();
            this.userAgent = String.format("%1$s;%2$s;%3$s;%4$s;%5$s;%6$s;", "android", Build.VERSION.RELEASE, App.getInstance().getPackageName(), this.getAppName(), this.getLanguage(), this.getCountry()).toLowerCase();
        }

        return this.userAgent;
    }

    /**
     * Adds each parameter only if the original url lacks a query parameter of that name, so
     * caller-supplied values win; checks go against url, not the builder. Both spellings of a key
     * (appid and appId, p4pssoId and p4pSsoId, application_id and applicationId) are checked and
     * added independently. Example: for a url ending in ?udid=abc the udid is kept and not
     * appended again.
     */
    public Uri appendQueryParams(Uri url) {
        android.net.Uri.Builder b = url.buildUpon();

        try {
            String udid = this.getUdid();
            String appId = this.getAppId();
            String ssoId = this.getSsoId();
            String appConfId = App.getInstance().getAppConfig().getApplicationId();
            String lng = this.getLanguage();
            String country = this.getCountry();
            String os = Build.VERSION.RELEASE;
            String deviceInfo = this.getDeviceInfo();
            String appName = this.getAppName();
            String carrier = this.getCarrier();
            // Added with no presence check, unlike the keys below.
            b.appendQueryParameter("p4p_api", "1");
            if( url.getQueryParameter("udid") == null ) {
                b.appendQueryParameter("udid", udid);
            }

            // The appid and sso id keys are skipped when no user is logged in.
            if( appId != null ) {
                if( url.getQueryParameter("appid") == null ) {
                    b.appendQueryParameter("appid", appId);
                }

                if( url.getQueryParameter("appId") == null ) {
                    b.appendQueryParameter("appId", appId);
                }
            }

            if( ssoId != null ) {
                if( url.getQueryParameter("p4pssoId") == null ) {
                    b.appendQueryParameter("p4pssoId", ssoId);
                }

                if( url.getQueryParameter("p4pSsoId") == null ) {
                    b.appendQueryParameter("p4pSsoId", ssoId);
                }
            }

            if( url.getQueryParameter("application_id") == null ) {
                b.appendQueryParameter("application_id", appConfId);
            }

            if( url.getQueryParameter("applicationId") == null ) {
                b.appendQueryParameter("applicationId", appConfId);
            }

            if( url.getQueryParameter("sys") == null ) {
                b.appendQueryParameter("sys", "android");
            }

            if( url.getQueryParameter("os_type") == null ) {
                b.appendQueryParameter("os_type", "android");
            }

            if( url.getQueryParameter("language") == null ) {
                b.appendQueryParameter("language", lng);
            }

            if( url.getQueryParameter("os") == null ) {
                b.appendQueryParameter("os", os);
            }

            if( url.getQueryParameter("os_version") == null ) {
                b.appendQueryParameter("os_version", os);
            }

            if( url.getQueryParameter("device_version") == null ) {
                b.appendQueryParameter("device_version", deviceInfo);
            }

            if( url.getQueryParameter("country") == null ) {
                b.appendQueryParameter("country", country);
            }

            if( url.getQueryParameter("app_version") == null ) {
                b.appendQueryParameter("app_version", appName);
            }

            if( url.getQueryParameter("app") == null ) {
                b.appendQueryParameter("app", appName);
            }

            if( url.getQueryParameter("carrier") == null ) {
                b.appendQueryParameter("carrier", carrier);
            }
        } catch (Throwable t) {
            // NOP
        }

        return b.build();
    }

    /**
     * Unlike appendQueryParams, existing entries are overwritten. Values are put as they are; the
     * form body they are sent in encodes them.
     */
    public Map<String, String> putParams(Map<String, String> data) {
        // All values are read before the first put, so an exception from a getter leaves the map
        // unchanged; a later exception can leave it partly filled.
        try {
            String udid = this.getUdid();
            String appId = this.getAppId();
            String ssoId = this.getSsoId();
            String appConfId = App.getInstance().getAppConfig().getApplicationId();
            String sys = "android";
            String lng = this.getLanguage();
            String country = this.getCountry();
            String os = Build.VERSION.RELEASE;
            String deviceInfo = this.getDeviceInfo();
            String appName = this.getAppName();
            String carrier = this.getCarrier();
            data.put("p4p_api", "1");
            data.put("udid", udid);
            if( appId != null ) {
                data.put("appid", appId);
                data.put("appId", appId);
            }

            if( ssoId != null ) {
                data.put("p4pssoId", ssoId);
                data.put("p4pSsoId", ssoId);
            }

            data.put("application_id", appConfId);
            data.put("applicationId", appConfId);
            data.put("sys", sys);
            data.put("os_type", sys);
            data.put("language", lng);
            // Device, OS, country, version and carrier fields go in only when tracking is enabled;
            // appendQueryParams adds them regardless.
            if( TrackingManager.getInstance().isTrackingEnabled() ) {
                data.put("os", os);
                data.put("os_version", os);
                data.put("device_version", deviceInfo);
                data.put("country", country);
                data.put("app_version", appName);
                data.put("app", appName);
                data.put("carrier", carrier);
            }
        } catch (Throwable t) {
            // NOP
        }

        // Returns the same map it was given, now modified.
        return data;
    }
}
