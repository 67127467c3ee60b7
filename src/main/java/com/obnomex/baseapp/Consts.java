package com.obnomex.baseapp;

import com.obnomex.p4p.core.App;

import de.motorpresse.ams.digimagkiosk.R;

/**
 * Settings of the subscription login (SSO). The base URL is the server_base_url setting plus
 * "sso/"; the paths are relative to it. Built on first use, which needs App.getInstance().
 */
public class Consts {

    public static final Consts get = new Consts();

    public final String SSO_URL_PROD;
    /** application id sent to the SSO server */
    public final String APPLICATION_ID;
    /** POST username, password, appId, deviceId; the reply body is the token */
    public final String SSO_LOGIN_PATH = "login";
    /** POST token, appId, deviceId; the reply body is a new token */
    public final String SSO_REFRESH_PATH = "refresh";
    /** GET ?token=&appId=&deviceId=; the reply is a JSON array of entitlement keys */
    public final String SSO_PRODUCTS_PATH = "products";
    /** POST token, appId, deviceId */
    public final String SSO_LOGOUT_PATH = "logout";

    private Consts() {
        SSO_URL_PROD = App.getInstance().getString(R.string.server_base_url) + "sso/";
        APPLICATION_ID = App.getInstance().getAppConfig().getApplicationId();
    }
}
