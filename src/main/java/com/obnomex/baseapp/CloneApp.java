/*
 * Application subclass that supplies an AppConfig whose every getter reads a field of
 * CloneConfig.config, once createAppConfig has called CloneConfig.init(). It also maps short
 * string keys to logo drawables, falling back to a generic missing-logo image. getInstance2
 * exposes the shared App instance typed as this class.
 */
package com.obnomex.baseapp;

import android.graphics.drawable.Drawable;

import com.obnomex.baseapp.base.BaseApp;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppConfig;

import de.motorpresse.ams.digimagkiosk.R;

public class CloneApp extends BaseApp {

    /**
     * Casts App.getInstance(). This throws ClassCastException when the running instance is not a
     * CloneApp.
     */
    public static CloneApp getInstance2() {
        return (CloneApp) App.getInstance();
    }

    @Override
    protected AppConfig createAppConfig() {

        // Runs before the anonymous config is created and returned, so the getters below see
        // CloneConfig.config after init.
        CloneConfig.init();

        // Each getter reads CloneConfig.config at call time rather than copying values in. A later
        // change to CloneConfig.config is therefore seen by every following call.
        return new AppConfig() {


            @Override
            public String a() {
                return CloneConfig.config.j;
            }

            @Override
            public String b() {
                return CloneConfig.config.d;
            }

            @Override
            public String c() {
                return CloneConfig.config.h;
            }

            @Override
            public String d() {
                return CloneConfig.config.i;
            }

            @Override
            public String e() {
                return CloneConfig.config.g;
            }

            @Override
            public String f() {
                return CloneConfig.config.q;
            }

            @Override
            public String g() {
                return CloneConfig.config.l;
            }

            @Override
            public String h() {
                return CloneConfig.config.k;
            }

            @Override
            public String i() {
                return CloneConfig.config.n;
            }

            @Override
            public String j() {
                return CloneConfig.config.s;
            }

            @Override
            public String k() {
                return CloneConfig.config.f;
            }
        };
    }

    /**
     * Matching is exact and case-sensitive, so "AMS" or "ams " fall through to logo_missing like
     * any unknown key. A null key throws NullPointerException, because switch on a String
     * dereferences it.
     */
    public Drawable getLogoDrawable(String key) {
        switch (key) {
            case "as":
                return getDrawable(R.drawable.logo_auto_strassenverkehr);
            case "mk":
                return getDrawable(R.drawable.logo_motor_klassik);
            case "sa":
                return getDrawable(R.drawable.logo_sport_auto);
            case "ams-pro":
                return getDrawable(R.drawable.logo_ams_pro);
            case "yt":
                return getDrawable(R.drawable.logo_youngtimer);
            case "ams":
                return getDrawable(R.drawable.logo_ams);
            case "msa":
                return getDrawable(R.drawable.logo_motorsport_aktuell);
            case "amse":
                return getDrawable(R.drawable.logo_ams_edition);
            case "amsm":
                return getDrawable(R.drawable.logo_ams_moove);
            // Every unmatched key ends here and reaches the fallback drawable below.
            default:
                break;
        }
        return getDrawable(R.drawable.logo_missing);
    }
}
